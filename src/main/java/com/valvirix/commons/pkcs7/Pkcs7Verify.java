package com.valvirix.commons.pkcs7;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import sun.security.x509.X500Name;

/**
 * Verifies every signature, then builds and validates a PKIX path from each signer certificate to
 * the root stored under rootAlias; the log text, CN and messFail are left readable afterwards.
 */
public final class Pkcs7Verify {

  private sun.security.pkcs.PKCS7 pkcs7;
  private byte[] data;
  private String rootAlias;
  private KeyStore ks;
  private PKIXBuilderParameters certPathBuildParams;
  private String resultMsg;

  public Pkcs7Verify(String rootAlias, KeyStore ks, sun.security.pkcs.PKCS7 pkcs7, byte[] data) {
    this.rootAlias = rootAlias;
    this.ks = ks;
    this.pkcs7 = pkcs7;
    this.data = data;
  }


  public Pkcs7Verify(String rootAlias, KeyStore ks, sun.security.pkcs.PKCS7 pkcs7) {
    this.rootAlias = rootAlias;
    this.ks = ks;
    this.pkcs7 = pkcs7;
  }

  public void setCertPathBuildParams(PKIXBuilderParameters certPathBuildParams) {
    this.certPathBuildParams = certPathBuildParams;
  }

  private StringBuffer mess = new StringBuffer();
  public String messFail = null;
  public StringBuffer CN = new StringBuffer();

  /**
   * Not reset between calls: mess and CN keep growing on each call.
   */
  public boolean verify() throws Exception {
    sun.security.pkcs.SignerInfo[] allInfos = pkcs7.getSignerInfos();
    X509Certificate[] certificates = pkcs7.getCertificates();
    if (allInfos.length > 0) mess.append("DigestAlgorithm / DigestEncryptionAlgorithm:\n");
    for (int i = 0; i < allInfos.length; i++) {
      mess.append(allInfos[i].getDigestAlgorithmId() + " / ");
      mess.append(allInfos[i].getDigestEncryptionAlgorithmId());
      mess.append("\n");
    }
    if (certificates.length > 0) mess.append("verify certificate subject:\n");
    for (int i = 0; i < certificates.length; i++){
      // Assumes the subject DN object is an X500Name; any other type makes the cast throw out of
      // verify().
      X500Name x500 = (X500Name) certificates[i].getSubjectDN();
      if (i > 0) CN.append(", ");
      CN.append(x500.getCommonName());
      mess.append(x500.getName());
      mess.append("\n");
    }

    // Returns only the signer infos whose signatures check out over data (the attached content
    // when data is null), or null when none do.
    sun.security.pkcs.SignerInfo[] verInfos = pkcs7.verify(data);
    // Normalized so the count can be reported in the failure message below.
    if (verInfos == null) verInfos = new sun.security.pkcs.SignerInfo[0];
    // Valid only if at least one signer exists and every signer verified; no signers gives false.
    boolean valid = allInfos.length > 0 && allInfos.length == verInfos.length;

    if (valid) {
      for (int i = 0; verInfos != null && i < verInfos.length; i++) {

        // A failing signer marks the result invalid, but the loop still checks the rest; messFail
        // keeps the last failure.
        try{
          Certificate cert = verInfos[i].getCertificate(pkcs7);
          mess.append("Cert is verify");
          // Extract the certificate loaded into the keystore under the configured key
          //store instance
          mess.append("\nCall validate Certificate[");
          mess.append(i);
          mess.append("] ");
          mess.append(cert.getType());
          Certificate rootCert = ks.getCertificate(rootAlias);

          if (rootCert != null) {

            // Collect the signer certificate and all keystore certificates for the cert store
            ArrayList<Certificate> certs = new ArrayList<Certificate>();
            // The store holds the signer certificate plus every keystore certificate as possible
            // intermediates.
            certs.add(cert);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
              String alias = aliases.nextElement();
              mess.append("\nkeyStore.alias = ");
              mess.append(alias);
              certs.add(ks.getCertificate(alias));
            }
            CollectionCertStoreParameters par = new CollectionCertStoreParameters(certs);
            CertStore store = CertStore.getInstance("Collection", par);

            // Build the certificate parameters supplying the chain of trusted
            //root certificates. (Currently the chain only contain one certificate.)
            TrustAnchor anchor = new TrustAnchor((X509Certificate) rootCert, null);
            X509CertSelector selector = new X509CertSelector();

            // Pins the path target to this exact signer certificate.
            selector.setCertificate((X509Certificate) cert);

            // Configure the PKIX certificate parameters: a copy of those set through
            // setCertPathBuildParams, else the root alone without revocation checks, so a revoked
            // but otherwise valid chain passes.
            PKIXBuilderParameters params = certPathBuildParams != null
                ? (PKIXBuilderParameters) certPathBuildParams.clone()
                : new PKIXBuilderParameters(Collections.singleton(anchor), new X509CertSelector());
            params.addCertStore(store);
            // Replaces the selector passed to the constructor.
            params.setTargetCertConstraints(selector);
            if (certPathBuildParams == null) params.setRevocationEnabled(false);

            // Create the CertPathBuilder that is used to attempt to build a valid
            //certificate chain for the loaded certificate
            CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
            PKIXCertPathBuilderResult chain = (PKIXCertPathBuilderResult) cpb.build(params);

            // Receive an instance of the certificate path validator
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(chain.getCertPath(), params);

            mess.append("\nCert is valid");
          } else {
            String msg = "Root Certificate [" + rootAlias + "] not found in keystore []";
            mess.append("\n");
            mess.append(msg);
            // Caught below, so a missing root marks the result invalid like a broken chain.
            throw new KeyStoreException(msg);
          }
        } catch (Exception ex){
          valid = false;
          mess.append("\nCert is not valid\n");
          this.messFail = ex.getMessage();
          mess.append(messFail);
          ex.printStackTrace();
        }
      }
    } else {
      valid = false;
      mess.append("\nCert is not valid\n");
      // For example, "Only 1 from 2 signature(s) are valid".
      messFail="Only " + verInfos.length + " from " + allInfos.length + " signature(s) are valid";
      mess.append(messFail);
    }
    return valid;
  }

  public String toString(){
    return mess.toString();
  }
}
