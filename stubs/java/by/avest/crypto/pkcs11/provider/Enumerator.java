/*
 * Stand-in for the token enumerator of Avest's token library (a device, not served by any
 * registry). A token is a PKCS#12 file in the folder of its key store instance:
 * <tokens>/<keyStoreInstance>/*.p12, where <tokens> is the system property stub.tokens.dir
 * (default ~/CABRW/pki/tokens). The serial number is the file's name; deleteEntry is written back.
 */
package by.avest.crypto.pkcs11.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public class Enumerator {

	private final File dir;

	private Enumerator(File dir) {
		this.dir = dir;
	}

	public static Enumerator getInstance(String keyStoreInstance) {
		String tokens = System.getProperty("stub.tokens.dir",
				System.getProperty("user.home") + File.separator + "CABRW" + File.separator + "pki" + File.separator + "tokens");
		return new Enumerator(new File(tokens, keyStoreInstance));
	}

	public Set<Token> enumerate() {
		Set<Token> set = new LinkedHashSet<>();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".p12"));
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				set.add(new Token(f));
			}
		}
		return set;
	}

	public static class Token {
		private final File file;
		private KeyStore keyStore;

		Token(File file) {
			this.file = file;
		}

		public String getSerialNumber() {
			return file.getName();
		}

		/** True when the file does not open with an empty password. */
		public boolean isStorePasswordRequired() {
			try {
				load(new char[0]);
				return false;
			} catch (Exception ex) {
				return true;
			}
		}

		/** A token that does not open with pass shows no entries, as a token not logged in. */
		public void initKeyStore(char[] pass) throws Exception {
			char[] p = pass == null ? new char[0] : pass.clone();
			KeyStore ks;
			boolean opened = true;
			try {
				ks = load(p);
			} catch (Exception ex) {
				ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				opened = false;
			}
			keyStore = new KeyStore(new FileSpi(ks, opened ? file : null, p), null, "PKCS12") {
			};
			keyStore.load(null, null);
		}

		public KeyStore getKeyStore() {
			return keyStore;
		}

		private KeyStore load(char[] pass) throws Exception {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream is = new FileInputStream(file)) {
				ks.load(is, pass);
			}
			return ks;
		}
	}

	/** Hands every call on to the loaded PKCS#12 store and saves the file after a change. */
	private static class FileSpi extends KeyStoreSpi {
		private final KeyStore ks;
		private final File file;
		private final char[] pass;

		FileSpi(KeyStore ks, File file, char[] pass) {
			this.ks = ks;
			this.file = file;
			this.pass = pass;
		}

		private void save() {
			if (file == null) return;
			try (OutputStream os = new FileOutputStream(file)) {
				ks.store(os, pass);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

		private <T> T call(java.util.concurrent.Callable<T> c) {
			try {
				return c.call();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
			try {
				return ks.getKey(alias, password);
			} catch (java.security.KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> ks.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> ks.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> ks.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
			ks.setKeyEntry(alias, key, password, chain);
			save();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws java.security.KeyStoreException {
			ks.setKeyEntry(alias, key, chain);
			save();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
			ks.setCertificateEntry(alias, cert);
			save();
		}

		@Override
		public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
			ks.deleteEntry(alias);
			save();
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(ks::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> ks.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(ks::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> ks.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> ks.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> ks.getCertificateAlias(cert));
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws java.io.IOException {
			save();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
