/*
 * Decides whether a server certificate chain is trusted by checking each certificate on its own
 * with CertVerify against the PKIX builder parameters given at construction. One invalid
 * certificate, or an InvalidAlgorithmParameterException from the verifier, makes the whole chain
 * untrusted; authType is not consulted.
 */
package com.valvirix.commons.http;

import by.avest.crypto.cert.verify.CertVerify;
import by.avest.crypto.cert.verify.CertVerifyResult;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvestTrustStrategy implements TrustStrategy{
	static final Logger log = LogManager.getLogger(AvestTrustStrategy.class.getName());

	private PKIXBuilderParameters builderParams = null;

	public AvestTrustStrategy(PKIXBuilderParameters builderParams){
		this.builderParams = builderParams;
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		// A fresh verifier is created on every call from the same builder parameters.
		CertVerify cv = new CertVerify(builderParams,  false);
		for (X509Certificate cert: chain) {
			try {
				CertVerifyResult res = cv.verify(cert);
				log.debug(res);
				if (!res.isCertValid()) {
					return false;
				}
			} catch (InvalidAlgorithmParameterException e) {
				// The exception is logged with its stack trace and answered as untrusted rather
				// than thrown to the TLS layer.
				log.error(e.getMessage(), e);
				return false;
			}
		}
		// Reached only when every certificate in the chain reported valid, which includes an empty
		// chain.
		return true;
	}

}
