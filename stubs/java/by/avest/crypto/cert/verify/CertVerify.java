/*
 * Stand-in for the certificate check of Avest's crypto library (not served by any registry).
 * It builds and validates a PKIX path with the JDK's CertPathBuilder.
 */
package by.avest.crypto.cert.verify;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class CertVerify {

	private final PKIXBuilderParameters params;
	private final boolean revocation;

	/** revocation: whether the path check asks for revocation status. */
	public CertVerify(PKIXBuilderParameters params, boolean revocation) {
		this.params = params;
		this.revocation = revocation;
	}

	/** A certificate that is itself one of the trust anchors is valid. */
	public CertVerifyResult verify(X509Certificate cert) throws InvalidAlgorithmParameterException {
		if (params == null) {
			throw new InvalidAlgorithmParameterException("No PKIX parameters");
		}
		String subject = cert.getSubjectX500Principal().getName();
		for (TrustAnchor anchor : params.getTrustAnchors()) {
			if (cert.equals(anchor.getTrustedCert())) {
				try {
					cert.checkValidity();
					return new CertVerifyResult(true, subject + " (trust anchor)");
				} catch (Exception ex) {
					return new CertVerifyResult(false, subject + ": " + ex.getMessage());
				}
			}
		}
		PKIXBuilderParameters p = (PKIXBuilderParameters) params.clone();
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(cert);
		p.setTargetCertConstraints(target);
		p.setRevocationEnabled(revocation);
		try {
			p.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(cert))));
			CertPathBuilder.getInstance("PKIX").build(p);
			return new CertVerifyResult(true, subject);
		} catch (Exception ex) {
			return new CertVerifyResult(false, subject + ": " + ex.getMessage());
		}
	}
}
