/*
 * Loads user1's key and certificate from the PKCS#12 token made by TestApp.pki(), builds path
 * parameters from the PKI's certstore folder, and signs one UTF-8 document with Pkcs7Sign.
 * Attached and detached signatures are checked with Pkcs7VerifyAv, on the Avest PKCS7, and with
 * Pkcs7Verify, on the JDK PKCS7. Each check pairs a passing case with a failing one, made by
 * flipping one bit of the data or by swapping in path parameters whose only anchor is the server
 * certificate. The last test covers which MyKeyStore aliases count as valid.
 */
package com.valvirix.commons.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvirix.TestApp;
import com.valvirix.commons.security.MyKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signatures made by Pkcs7Sign, checked by Pkcs7VerifyAv and Pkcs7Verify; MyKeyStore's aliases. */
class Pkcs7Test {

	static KeyStore token;
	static PrivateKey key;
	static X509Certificate cert;
	static PKIXBuilderParameters params;
	static byte[] data = "<doc>Документ</doc>".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void keys() throws Exception {
		File pki = TestApp.pki();
		token = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(new File(pki, "tokens/AvPass/user1.p12"))) {
			token.load(is, TestApp.pass.toCharArray());
		}
		key = (PrivateKey) token.getKey("user1", TestApp.pass.toCharArray());
		cert = (X509Certificate) token.getCertificate("user1");
		// These come from the same certstore folder the running program is configured with, so its
		// self-signed certificates are the anchors.
		params = new AvDirPKIXBuilderParameters(new File(pki, "certstore").getPath()).get();
	}

	static byte[] sign(byte[] d, boolean detached) throws Exception {
		// With detached true the content is left out of the encoding, so the verifier must be
		// given the data separately.
		Pkcs7Sign s = new Pkcs7Sign(key, cert, "SHA-256");
		s.sign(d, detached);
		return s.getPkcs7Encoded();
	}

	static byte[] changed() {
		byte[] d = data.clone();
		// Working on a clone leaves data untouched. XOR 1 flips the lowest bit of byte 2, so the
		// copy differs by one bit and a signature over data must fail on it.
		d[2] ^= 1;
		return d;
	}

	@Test
	void attachedAndDetachedSignaturesVerify() throws Exception {
		Pkcs7VerifyAv attached = new Pkcs7VerifyAv(params, new by.avest.crypto.pkcs.pkcs7.PKCS7(sign(data, false)));
		assertTrue(attached.verify(), attached.toString());
		// With one signer, fio is just that signer's common name. nowDate is set only when the
		// signer carries a signing-time attribute, so assertNotNull shows Pkcs7Sign adds one.
		assertEquals("Иванов Иван Иванович", attached.fio.toString());
		assertNotNull(attached.nowDate);

		byte[] detached = sign(data, true);
		assertTrue(new Pkcs7VerifyAv(params, new by.avest.crypto.pkcs.pkcs7.PKCS7(detached), data).verify());
		// The same detached signature passes with the original bytes and fails with the one-bit
		// change.
		assertFalse(new Pkcs7VerifyAv(params, new by.avest.crypto.pkcs.pkcs7.PKCS7(detached), changed()).verify());
	}

	/** Path parameters whose only trust anchor is the stand-in server's certificate. */
	static PKIXBuilderParameters otherAnchor() throws Exception {
		KeyStore server = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(new File(TestApp.pki(), "server.p12"))) {
			server.load(is, TestApp.pass.toCharArray());
		}
		// Only the server certificate is an anchor and no CertStore is added, so no path from
		// user1's certificate can end at it. Revocation is off, as in AvDirPKIXBuilderParameters,
		// so path building alone decides.
		PKIXBuilderParameters other = new PKIXBuilderParameters(Set.of(new TrustAnchor((X509Certificate) server.getCertificate("localhost"), null)),
				new X509CertSelector());
		other.setRevocationEnabled(false);
		return other;
	}

	@Test
	void signerOutsideTheTrustAnchorsFails() throws Exception {
		Pkcs7VerifyAv v = new Pkcs7VerifyAv(otherAnchor(), new by.avest.crypto.pkcs.pkcs7.PKCS7(sign(data, false)));
		assertFalse(v.verify());
		// The failure comes from the certificate check, whose result text is appended to the log.
		assertTrue(v.toString().contains("Certificate is not valid"), v.toString());
	}

	@Test
	void pkcs7VerifyChecksAgainstTheRootInAKeyStore() throws Exception {
		KeyStore roots = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty in-memory store, which then holds only ca.cer under
		// alias root.
		roots.load(null, null);
		roots.setCertificateEntry("root", CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(new File(TestApp.pki(), "certstore/ca.cer"))));
		byte[] detached = sign(data, true);
		assertTrue(new Pkcs7Verify("root", roots, new sun.security.pkcs.PKCS7(sign(data, false))).verify());
		assertTrue(new Pkcs7Verify("root", roots, new sun.security.pkcs.PKCS7(detached), data).verify());
		Pkcs7Verify bad = new Pkcs7Verify("root", roots, new sun.security.pkcs.PKCS7(detached), changed());
		assertFalse(bad.verify());
		// The message counts the valid signatures against all signers: 0 of the single signer
		// here.
		assertEquals("Only 0 from 1 signature(s) are valid", bad.messFail);
		// An alias absent from the store makes verify return false; a thrown exception would fail
		// the test instead.
		assertFalse(new Pkcs7Verify("missing", roots, new sun.security.pkcs.PKCS7(detached), data).verify());
		Pkcs7Verify otherAnchor = new Pkcs7Verify("root", roots, new sun.security.pkcs.PKCS7(detached), data);
		// These parameters replace the ones built from the key-store root, so the same pair that
		// passed above now fails on the path.
		otherAnchor.setCertPathBuildParams(otherAnchor());
		assertFalse(otherAnchor.verify());
	}

	@Test
	void myKeyStoreSortsTheExpiredCertificateOut() throws Exception {
		// MyKeyStore is given a resource path, so the token is copied under test-classes to be
		// found as /pki/user1.p12.
		File onClassPath = new File(TestApp.target, "test-classes/pki/user1.p12");
		onClassPath.getParentFile().mkdirs();
		Files.copy(new File(TestApp.pki(), "tokens/AvPass/user1.p12").toPath(), onClassPath.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		MyKeyStore ks = new MyKeyStore("PKCS12", "/pki/user1.p12", TestApp.pass);
		// aliases lists every entry in the token, while validAliases holds only user1, leaving out
		// the one named expired.
		assertEquals(List.of("expired", "user1"), ks.aliases.stream().sorted().toList());
		assertEquals(List.of("user1"), ks.validAliases);
		assertNotNull(ks.getKey("user1"));
	}
}
