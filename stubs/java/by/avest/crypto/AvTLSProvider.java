/*
 * Stand-in for Avest's security provider (not served by any registry). It supplies the SSLContext
 * "AvTLS" by handing on to the JDK's TLS, and lets the JDK speak TLSv1, which HttpTool asks for.
 */
package by.avest.crypto;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class AvTLSProvider extends Provider {

	public AvTLSProvider() {
		super("AvTLSStandIn", "1.0", "Stand-in provider: SSLContext AvTLS over the JDK's TLS");
		enableTLSv1();
		put("SSLContext.AvTLS", AvTLSContext.class.getName());
	}

	/** Removes TLSv1 from jdk.tls.disabledAlgorithms; must run before the first handshake. */
	public static void enableTLSv1() {
		String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
		if (disabled != null) {
			Security.setProperty("jdk.tls.disabledAlgorithms", disabled.replaceAll("(^|,)\\s*TLSv1\\s*(?=,|$)", "$1").replaceAll("^,\\s*", ""));
		}
	}

	public static class AvTLSContext extends SSLContextSpi {
		private final SSLContext tls;

		public AvTLSContext() throws NoSuchAlgorithmException {
			tls = SSLContext.getInstance("TLS");
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
			tls.init(km, tm, sr);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return tls.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return tls.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return tls.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return tls.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return tls.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return tls.getClientSessionContext();
		}
	}
}
