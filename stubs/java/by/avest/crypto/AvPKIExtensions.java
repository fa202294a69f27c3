/*
 * Stand-in for the OID constants of Avest's crypto library (not served by any registry).
 */
package by.avest.crypto;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

public class AvPKIExtensions {

	/** The Bign public-key algorithm. */
	public static final ObjectIdentifier BelOidBign;

	static {
		try {
			BelOidBign = ObjectIdentifier.of("1.2.112.0.2.0.34.101.45.2.1");
		} catch (IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}
}
