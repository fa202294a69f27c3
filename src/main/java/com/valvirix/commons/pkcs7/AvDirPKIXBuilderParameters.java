/*
 * Builds PKIX path-building parameters from every regular file in one folder, read anew on each
 * get() call. Each file is parsed as X.509 certificates: those whose subject equals their issuer
 * become trust anchors, and the rest go into a Collection CertStore that path building can draw
 * intermediates from.
 */
package com.valvirix.commons.pkcs7;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PKIX builder parameters from the certificates in one folder: the self-signed ones are the trust
 * anchors, the others go into a Collection CertStore. Revocation checking is off.
 */
public class AvDirPKIXBuilderParameters {
	static final Logger log = LogManager.getLogger(AvDirPKIXBuilderParameters.class.getName());

	private String dir;

	public AvDirPKIXBuilderParameters(String dir) {
		this.dir = dir;
	}

	public PKIXBuilderParameters get() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Set<TrustAnchor> anchors = new HashSet<>();
		List<Certificate> others = new ArrayList<>();
		// listFiles gives null when dir is missing or not a folder, hence the check. Subfolders
		// are left out by the filter.
		File[] files = new File(dir).listFiles(File::isFile);
		if (files == null) {
			throw new Exception("Certificate store not found: " + dir);
		}
		for (File f : files) {
			try (InputStream is = new FileInputStream(f)) {
				// One file may hold several certificates; generateCertificates reads them all, so
				// a bundle adds each entry.
				for (Certificate c : cf.generateCertificates(is)) {
					X509Certificate x = (X509Certificate) c;
					if (x.getSubjectX500Principal().equals(x.getIssuerX500Principal())) {
						anchors.add(new TrustAnchor(x, null));
					} else {
						others.add(x);
					}
				}
			} catch (Exception ex) {
				// A file that fails to parse is logged and skipped, so one bad file does not stop
				// the rest. Certificates read from that file before the failure stay added.
				log.warn("not a certificate: " + f + ": " + ex.getMessage());
			}
		}
		// The empty X509CertSelector matches any target certificate. The constructor throws on an
		// empty anchor set, so a folder with no self-signed certificate fails here.
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, new X509CertSelector());
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
		params.setRevocationEnabled(false);
		return params;
	}
}
