/*
 * Builds a PKCS#7 SignedData structure with one signer over a byte array, using the JDK's internal
 * sun.security.pkcs classes. The constructor fixes the key, certificate, digest algorithm name and
 * content type, and the optional provider setters take effect on the next sign call. sign digests
 * the data, puts that digest with the content type and the signing time into authenticated
 * attributes, signs their DER encoding, and assembles a SignerInfo and PKCS7 kept in result.
 * getPkcs7 and getPkcs7Encoded read result, which is null until a sign call succeeds and is
 * cleared again when each new call starts.
 */
package com.valvirix.commons.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Class for PKCS#7 signature generation.
 */
public class Pkcs7Sign {
  public static final Logger log = LogManager.getLogger(Pkcs7Sign.class);

  public Pkcs7Sign(PrivateKey signerPrivateKey, X509Certificate signerCert, String digestAlgorithmName) {
    // The content type defaults to the plain data OID.
    this(signerPrivateKey, signerCert, digestAlgorithmName, ContentInfo.DATA_OID);
  }

  public Pkcs7Sign(PrivateKey signerPrivateKey,
                   X509Certificate signerCert,
                   String digestAlgorithmName,
                   ObjectIdentifier contentInfo_OID) {
    log.debug("digestAlgorithmName: " + digestAlgorithmName);
    if (signerPrivateKey == null) throw new NullPointerException("PrivateKey signer private key cannot be null.");
    if (signerCert == null) throw new NullPointerException("X509Certificate signer certificate cannot be null.");
    if (digestAlgorithmName == null) throw new NullPointerException("Digest algorithm name cannot be null.");

    this.signerPrivateKey = signerPrivateKey;
    this.signerCert = signerCert;
    this.digestAlgorithmName = digestAlgorithmName;
    // contentInfo_OID is not null-checked, so a null argument overwrites the field's default of
    // the data OID.
    this.contentInfo_OID = contentInfo_OID;
  }

  /**
   * Read on every sign call; null selects the JDK default provider for the signature.
   */
  public void setSignatureProvider(Provider signatureProvider) {
    this.signatureProvider = signatureProvider;
  }

  public void setMessageDigestProvider(Provider messageDigestProvider) {
    this.messageDigestProvider = messageDigestProvider;
  }

  /**
   * The AlgorithmId is resolved once from digestAlgorithmName and cached, so an unknown name fails
   * with NoSuchAlgorithmException on the first sign call.
   */
  private AlgorithmId getDigestAlgorithmId() throws NoSuchAlgorithmException {
    if (digestAlgorithmId == null) {
      digestAlgorithmId = AlgorithmId.get(digestAlgorithmName);
    }
    return digestAlgorithmId;
  }

  private String getSignatureAlgorithmName() throws NoSuchAlgorithmException {
    String digestAlgName = getDigestAlgorithmId().getName();
    // Example: digest "SHA-256" with an RSA key gives "SHA256" + "With" + "RSA" = "SHA256WithRSA";
    // a digest name of "SHA" becomes "SHA1" first, giving "SHA1WithRSA".
    if ("SHA".equalsIgnoreCase(digestAlgName)) digestAlgName = "SHA1";
    return digestAlgName.replaceAll("-", "") + "With" + getSignerPrivateKeyAlgorithmID();
  }

  private AlgorithmId getSignerPrivateKeyAlgorithmID() throws NoSuchAlgorithmException {
    if (signerPrivateKeyAlgorithmID != null) return signerPrivateKeyAlgorithmID;

    // Resolved from the key's algorithm name on each call, without caching.
    return AlgorithmId.get(signerPrivateKey.getAlgorithm());
  }

  public void sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    if (data==null) throw new NullPointerException("Input data cannot be null.");
    sign(data, false);
    log.debug("sign complete, data " +  data.length + " bytes");
  }

  public void sign(byte[] data, boolean isSignDetached) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    if (data == null) throw new NullPointerException("Input data cannot be null.");
    // Cleared first so that if any later step throws, getPkcs7 returns null rather than the
    // previous signature.
    result = null;

    AlgorithmId[] digestAlgIdArray = new AlgorithmId[] {getDigestAlgorithmId()};
    ContentInfo contentInfo = prepareContentInfo(data, isSignDetached);
    X509Certificate[] signerCertChain = new X509Certificate[] {signerCert};

    // The attributes must exist before the signature, because the signature covers their DER
    // encoding, not the data; the same attributes object then goes into the SignerInfo.
    PKCS9Attributes authenticatedAttrs = prepareAuthentificatedAttrs(data);
    byte[] encryptedDigest = prepareEncryptedDigest(authenticatedAttrs);
    SignerInfo signerInfoSingle = prepareSignerInfo(authenticatedAttrs, encryptedDigest);

    SignerInfo[] signerInfo = new SignerInfo[] {signerInfoSingle};

    // The certificate list holds only the signer certificate, with no intermediates.
    result = new PKCS7(digestAlgIdArray, contentInfo, signerCertChain, signerInfo);
  }

  public PKCS7 getPkcs7() {
    return result;
  }

  public byte[] getPkcs7Encoded() throws IOException {
    // Returns null when sign has not yet completed successfully.
    if (result == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    result.encodeSignedData(out);
    return out.toByteArray();
  }

  private ObjectIdentifier contentInfo_OID = ContentInfo.DATA_OID;
  private PKCS7 result;
  private PrivateKey signerPrivateKey;
  private X509Certificate signerCert;
  private String digestAlgorithmName;
  private AlgorithmId digestAlgorithmId;
  private AlgorithmId signerPrivateKeyAlgorithmID;
  private Provider signatureProvider; //main signature provider.  If value is null, the JDK default is used
  private Provider messageDigestProvider; //Hash provider for the message digest attribute.  If value is null, the JDK default is used

  private ContentInfo prepareContentInfo(byte[] data, boolean isSignDetached) throws SignatureException {
    DerValue content = null;
    // For a detached signature the content stays null, so the ContentInfo carries only the content
    // type.
    if (!isSignDetached) {
      try {
        DerOutputStream contentDerEncoded = new DerOutputStream();
        // The data is wrapped as a DER OCTET STRING before it becomes the content.
        contentDerEncoded.putOctetString(data);
        content = new DerValue(contentDerEncoded.toByteArray());
      } catch (IOException e) {
        throw new SignatureException("Failed to DER encode data for signing. " + e.getMessage());
      }
    }
    return new ContentInfo(contentInfo_OID, content);
  }

  private SignerInfo prepareSignerInfo(PKCS9Attributes authenticatedAttrs, byte[] encryptedDigest) throws SignatureException, NoSuchAlgorithmException {

    //SignerInfo input data preparing
    X500Name signerName;
    // The signer is identified by its certificate's issuer name and serial number. The issuer
    // principal is used directly when it is already an X500Name, otherwise it is parsed from its
    // encoded form.
    if (signerCert.getIssuerDN() instanceof X500Name) {
      signerName = (X500Name)signerCert.getIssuerDN();
    } else {
      try {
        signerName = new X500Name(signerCert.getIssuerX500Principal().getEncoded());
      } catch (IOException e) {
        throw new SignatureException("Failed to parse signer DN. " + e.getMessage());
      }
    }
    BigInteger signerCertSerial = signerCert.getSerialNumber();
    AlgorithmId signerSignatureAlg = getSignerPrivateKeyAlgorithmID();
    PKCS9Attributes unAuthenticatedAttrs = prepareUnAuthentificatedAttrs();

    return new SignerInfo(signerName, signerCertSerial, getDigestAlgorithmId(),
        authenticatedAttrs, signerSignatureAlg, encryptedDigest, unAuthenticatedAttrs);
  }

  private PKCS9Attributes prepareAuthentificatedAttrs(byte[] data) throws SignatureException, NoSuchAlgorithmException {
    try {
      //Input data preparing
      MessageDigest md = null;
      if (messageDigestProvider == null) {
        // The name string is passed here directly, whereas the SignerInfo records the resolved
        // AlgorithmId, so both must denote the same hash.
        md = MessageDigest.getInstance(digestAlgorithmName);
      } else {
        md = MessageDigest.getInstance(digestAlgorithmName, messageDigestProvider);
      }
      md.update(data);
      byte[] messageDigest = md.digest();

      //PKCS9 Attributes generation
      PKCS9Attribute contentTypeAttr = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, contentInfo_OID);
      // The signing time is the current clock, so signing the same data twice yields different
      // attributes and signatures.
      PKCS9Attribute signingTimeAttr = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date());
      PKCS9Attribute messageDigestAttr = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, messageDigest);

      PKCS9Attribute[] authenticatedAttributesArr = new PKCS9Attribute[] {
          contentTypeAttr,
          signingTimeAttr,
          messageDigestAttr
      };

      return new PKCS9Attributes(authenticatedAttributesArr);
    } catch (IllegalArgumentException e) {
      throw new SignatureException("Failed to generate PKCS9 attrinutes: " + e.getMessage());
    } catch (IOException e) {
      throw new SignatureException("Failed to generate DER encoded PKCS9 attributes: " + e.getMessage());
    }
  }

  private byte[] prepareEncryptedDigest(PKCS9Attributes authenticatedAttrs) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
    try {
      Signature sign = null;
      String signatureAlg = getSignatureAlgorithmName();
      if (signatureProvider == null) {
        sign = Signature.getInstance(signatureAlg);
      } else {
        sign = Signature.getInstance(signatureAlg, signatureProvider);
      }
      sign.initSign(signerPrivateKey);
      // Only the DER encoding of the authenticated attributes is signed; the data is bound to the
      // signature through the message digest attribute.
      sign.update(authenticatedAttrs.getDerEncoding());
      return sign.sign();
    } catch (IOException e) {
      throw new SignatureException("Failed to DER encode PKCS9 attributes. " + e.getMessage());
    }
  }

  private PKCS9Attributes prepareUnAuthentificatedAttrs() {
    // Always null, so the SignerInfo carries no unauthenticated attributes.
    return null;
  }
}
