package com.valvirix.commons.pkcs7;

import by.avest.crypto.cert.verify.CertVerify;
import by.avest.crypto.cert.verify.CertVerifyResult;
import by.avest.crypto.pkcs.pkcs7.PKCS7;

import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.X500Name;

/**
 * Verifies every signature of a PKCS#7 over the given data, or over its attached content, and
 * every signer certificate against the PKIX parameters; the log text, the signers' names and the
 * signing time are left readable afterwards.
 */
public final class Pkcs7VerifyAv {

  private PKIXBuilderParameters params;
  private PKCS7 pkcs7;
  private byte[] data;

  private StringBuffer mess = new StringBuffer();
  public Date nowDate = null;
  public StringBuffer fio = new StringBuffer();

  public Pkcs7VerifyAv(PKIXBuilderParameters params, PKCS7 pkcs7, byte[] data) {
    this.params = params;
    this.pkcs7 = pkcs7;
    this.data = data;
  }

  public Pkcs7VerifyAv(PKIXBuilderParameters params, PKCS7 pkcs7) {
    this(params, pkcs7, null);
  }

  /**
   * True only where there is a signer and every signature and signer certificate passes.
   */
  public boolean verify() throws Exception {
    SignerInfo[] infos = pkcs7.getSignerInfos();
    boolean valid = infos != null && infos.length > 0;
    if (!valid) mess.append("No signers\n");
    CertVerify cv = new CertVerify(params, false);
    for (int i = 0; valid && i < infos.length; i++) {
      X509Certificate cert = infos[i].getCertificate(pkcs7);
      if (cert == null) {
        mess.append("Signer certificate not found\n");
        valid = false;
        break;
      }
      X500Name x500 = (X500Name) cert.getSubjectDN();
      if (i > 0) fio.append(", ");
      fio.append(x500.getCommonName());
      mess.append("signer: ").append(x500.getName()).append("\n");

      PKCS9Attributes attrs = infos[i].getAuthenticatedAttributes();
      if (attrs != null && attrs.getAttributeValue(PKCS9Attribute.SIGNING_TIME_OID) != null) {
        nowDate = (Date) attrs.getAttributeValue(PKCS9Attribute.SIGNING_TIME_OID);
      }

      SignerInfo ok = null;
      try {
        ok = pkcs7.verify(infos[i], data);
      } catch (Exception ex) {
        mess.append(ex.getMessage()).append("\n");
      }
      mess.append(ok != null ? "Signature is valid\n" : "Signature is not valid\n");
      CertVerifyResult res = cv.verify(cert);
      mess.append(res).append("\n");
      valid = ok != null && res.isCertValid();
    }
    return valid;
  }

  public String toString() {
    return mess.toString();
  }
}
