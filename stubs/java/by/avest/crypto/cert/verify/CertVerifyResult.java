/*
 * Stand-in for the certificate check result of Avest's crypto library (not served by any registry).
 */
package by.avest.crypto.cert.verify;

public class CertVerifyResult {

	private final boolean certValid;
	private final String text;

	CertVerifyResult(boolean certValid, String text) {
		this.certValid = certValid;
		this.text = text;
	}

	public boolean isCertValid() {
		return certValid;
	}

	@Override
	public String toString() {
		return (certValid ? "Certificate is valid: " : "Certificate is not valid: ") + text;
	}
}
