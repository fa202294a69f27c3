/*
 * Stand-in for the PKCS7 class of Avest's crypto library (not served by any registry).
 * It hands the parsing and verification on to the JDK's sun.security.pkcs.PKCS7.
 */
package by.avest.crypto.pkcs.pkcs7;

import sun.security.pkcs.ParsingException;

public class PKCS7 extends sun.security.pkcs.PKCS7 {

	/** Parses a DER encoded PKCS#7 SignedData. */
	public PKCS7(byte[] bytes) throws ParsingException {
		super(bytes);
	}
}
