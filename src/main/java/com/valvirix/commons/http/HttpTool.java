/*
 * Sends GET and POST requests through one Apache HttpClient that is built on the first request and
 * reused afterwards, with one cookie store and one context that keep session cookies between
 * calls. Proxy settings, timeouts and, for https URLs with a key store set, an AvTLS context using
 * AvestTrustStrategy and AvestPrivateKeyStrategy are read once in init, so setters must be called
 * before the first request. Where an HTTP user is set, requests are paired with a form login
 * posted to j_security_check beside the target URL. Each answer is copied into an HttpsData.
 */
package com.valvirix.commons.http;

import by.avest.crypto.AvPKIExtensions;

import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.PKIXBuilderParameters;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

public class HttpTool {
	private String proxyUser = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	private int proxyPort = 0;
	private String httpUser = null;
	private String httpPassword = null;
	/**
	 * Set as the client's default cookie store and placed in httpContext by every constructor, so
	 * cookies from the login answer go out with the following request.
	 */
	private CookieStore cookieStore = new BasicCookieStore();
	private HttpContext httpContext = new BasicHttpContext();
	/**
	 * Appended to the request URL's directory to form the login target.
	 */
	public String url_security_check = "/j_security_check";

	/**
	 * Converts seconds to milliseconds, e.g. 30 gives 30000; it only takes effect before the first
	 * request, since init reads the value once. Values above about 2.1 million seconds overflow
	 * the int.
	 */
	public void setConnectionTimeoutSecond(int connectionTimeoutSecond) {
		this.connectionTimeoutMillis = connectionTimeoutSecond * 1000;
	}

	/**
	 * Used alike for the socket, connect and connection-request timeouts; the default is 60
	 * seconds.
	 */
	private int connectionTimeoutMillis = 60 * 1000;
	/**
	 * Charset for text and binary multipart parts and for the url-encoded form body.
	 */
	private Charset cp = Consts.UTF_8;

	/**
	 * Protocols enabled on the TLS socket factory; init sets this to null, letting the provider
	 * choose, when the client key is a Bign key.
	 */
	private String[] protocols = {"TLSv1"};

	/**
	 * Handed to AvestTrustStrategy to verify server certificates.
	 */
	private PKIXBuilderParameters builderParams = null;

	public void setBuilderParams(PKIXBuilderParameters builderParams) {
		this.builderParams = builderParams;
	}

	private KeyStore trustStore = null;

	private KeyStore keyStore = null;

	private char[] keyStorePassword = null;

	private String keyAlias = null;

	/**
	 * TLS client authentication is set up only when this store is non-null and the first URL
	 * starts with https; keyAlias names both the private key and the certificate whose public key
	 * is inspected.
	 */
	public void setKeyStore(KeyStore keyStore, String keyAlias, char[] keyStorePassword) {
		this.keyStore = keyStore;
		this.keyAlias = keyAlias;
		this.keyStorePassword = keyStorePassword;
	}

	public void setTrustStore(KeyStore trustStore){
		this.trustStore = trustStore;
	}


	/**
	 * Every constructor puts cookieStore into httpContext, so each request executed with that
	 * context shares the same cookies.
	 */
	public HttpTool(){
		this.httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	public HttpTool(String proxyUser, String proxyPassword, String proxyHost,
			int proxyPort, String httpUser, String httpPassword) {
		this.proxyUser = proxyUser;
		this.proxyPassword =proxyPassword;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.httpUser = httpUser;
		this.httpPassword = httpPassword;
		this.httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	public HttpTool(String proxyHost,	int proxyPort, String httpUser, String httpPassword) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.httpUser = httpUser;
		this.httpPassword = httpPassword;
		this.httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	public HttpTool(String httpUser, String httpPassword) {
		this.httpUser = httpUser;
		this.httpPassword = httpPassword;
		this.httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Sends a POST with no body: null parameters skip all header and entity building.
	 */
	public HttpsData post(String url) throws Exception{
		return post(url, null, false);
	}

	/**
	 * Builds httpclient from the current settings; the URL only decides whether TLS setup is
	 * applied, so a client first built for an http URL keeps the default TLS setup for later https
	 * URLs.
	 */
	private void init(String url) throws Exception{
		CredentialsProvider credsProvider = null ;
		HttpHost proxy = null ;

		// A proxy is used only with a non-empty host, and credentials are added only when the user
		// is non-empty as well, scoped to that host and port.
		if (proxyHost!=null && proxyHost.length()>0){
			if (proxyUser!=null && proxyUser.length()>0){
				credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						new AuthScope(proxyHost, proxyPort),
						new UsernamePasswordCredentials(proxyUser, proxyPassword));
			}
			proxy = new HttpHost(proxyHost, proxyPort, "http");
		}

		RequestConfig.Builder conf_b = RequestConfig.custom()
				.setSocketTimeout(connectionTimeoutMillis)
				.setConnectTimeout(connectionTimeoutMillis)
				.setConnectionRequestTimeout(connectionTimeoutMillis);
		if (proxy!=null){
			conf_b = conf_b.setProxy(proxy);
		}
		RequestConfig config = conf_b.build();

		HttpClientBuilder clientBuilder = HttpClients.custom();
		clientBuilder = clientBuilder.setDefaultRequestConfig(config)
				.setDefaultCookieStore(cookieStore);
		if (credsProvider!=null){
			clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider);
		}

		// Lower-casing first makes the scheme check case-insensitive, so HTTPS also qualifies.
		if (url.toLowerCase().startsWith("https")&&keyStore!=null){
			// AvTLS is the SSLContext protocol name that build will request.
			SSLContextBuilder builder = SSLContexts.custom().setProtocol("AvTLS");

			builder.loadTrustMaterial(new AvestTrustStrategy(builderParams));

			if (keyStore!=null) {
				AlgorithmId algorithmId = null;

				try {
					// A failure here is rethrown with the alias added to the message and the
					// original cause kept.
					builder.loadKeyMaterial(keyStore, keyStorePassword, new AvestPrivateKeyStrategy(keyAlias));	
				} catch (Exception ex) {
					throw new Exception(ex.getMessage() + "\nAvTLS: Load key material, алиас = " + keyAlias, ex);
				}    

				try {
					// The certificate's public key must be an X509Key; a missing certificate or
					// another key class fails here and is rethrown with the alias.
					algorithmId = ((X509Key) keyStore.getCertificate(keyAlias).getPublicKey()).getAlgorithmId();
				} catch (Exception ex) {
					throw new Exception(ex.getMessage() + "\nAvTLS: Ошибка чтения ключа или сертификата, алиас = " + keyAlias, ex);
				}

				// Bign keys: let the provider choose the protocols
				if (algorithmId.equals(AvPKIExtensions.BelOidBign)) {
					// This overwrites the field, so protocols stays null for the rest of this
					// instance.
					protocols = null;
				}					
			}

			SSLContext sslcontext = builder.build();

			// A null cipher-suite list leaves the context's defaults; host names are checked with
			// the library's default verifier.
			SSLConnectionSocketFactory sf = new SSLConnectionSocketFactory(
					sslcontext,
					protocols,
					null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier()
					);
			clientBuilder.setSSLSocketFactory(sf);
		}
		httpclient = clientBuilder.build();
	}

	/**
	 * Null until the first get or post calls init.
	 */
	private CloseableHttpClient httpclient = null;

	/**
	 * The body is the raw requestBody when sendContent is set, whatever isMultipart says;
	 * otherwise it is a multipart or url-encoded form built from the named PartItem lists.
	 */
	public HttpsData post(String url, PartItemList parameters, boolean isMultipart) throws Exception{
		HttpsData hd= new HttpsData();

		if (httpclient==null)
			init(url);

		HttpPost httppost = new HttpPost(url);

		// send parameters to server
		if (parameters!=null){
			if (parameters.getRequestHeader()!=null){
				// Headers from parameters replace any already on the request.
				httppost.setHeaders(parameters.getRequestHeader());
			}

			if (parameters.sendContent){
				// No length is set on this entity, so its content length stays unknown (-1).
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContent(new ByteArrayInputStream(parameters.requestBody));
				httppost.setEntity(entity);	
			} else if (isMultipart){
				MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();				

				Iterator<String> itn = parameters.keySet().iterator();
				while (itn.hasNext()){
					String name = itn.next();
					Vector<PartItem> vfit = parameters.get(name);
					for (PartItem fit:vfit){
						// Null items are skipped; TEXT items become text/plain parts and any other
						// type a binary part with no file name.
						if (fit!=null){
							if (fit.type == PartItem.PartType.TEXT){
								reqEntity.addPart(name, new StringBody(fit.value, ContentType.TEXT_PLAIN.withCharset(cp)));
							}else {
								reqEntity.addBinaryBody(name, fit.bytes, ContentType.DEFAULT_BINARY.withCharset(cp),null);
							}
						}
					}
				}
				httppost.setEntity(reqEntity.build());
			} else{
				List<NameValuePair> nvps= new ArrayList<NameValuePair>();

				Iterator<String> itn = parameters.keySet().iterator();
				while (itn.hasNext()){
					String name = itn.next();
					Vector<PartItem> vfit = parameters.get(name);
					for (PartItem fit:vfit){
						// Only TEXT items enter the form, so binary items are dropped in this
						// branch.
						if (fit.type == PartItem.PartType.TEXT){
							BasicNameValuePair nvl = new BasicNameValuePair(name, fit.value);
							nvps.add(nvl);
						}
					}
				}
				httppost.setEntity(new UrlEncodedFormEntity(nvps, cp));
			}
		}

		// log in first where a user is set, so that the request is sent once
		if (this.httpUser!=null&&this.httpUser.length()>0){
			// The login URL is everything before the last '/' plus url_security_check, e.g.
			// /app/svc becomes /app/j_security_check, so the URL must contain a '/'. The login
			// runs before every post, not only the first.
			HttpUriRequest login = RequestBuilder.post()
					.setUri(url.substring(0, url.lastIndexOf('/')) + url_security_check)
					.addParameter("j_username", this.httpUser)
					.addParameter("j_password", this.httpPassword)
					.build();
			CloseableHttpResponse response2 = httpclient.execute(login, this.httpContext);
			try {
				HttpEntity e = response2.getEntity();
				// Consuming the login body releases the connection for the request that follows.
				EntityUtils.consume(e);
			} finally {
				response2.close();
			}
		}

		// execute request
		CloseableHttpResponse response = httpclient.execute(httppost, this.httpContext);

		try {
			// an answer without a body, such as 204, reads as an empty one
			HttpEntity e = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);
			hd.statusCode = response.getStatusLine().getStatusCode();
			// Stays -1 when the server declares no length.
			hd.contentLength = e.getContentLength();
			if (e.getContentType()!=null){
				hd.contentType = e.getContentType().getValue();
			}

			Header[] headrs = response.getAllHeaders();

			if ((headrs!=null) &&(headrs.length>0)){
				// Each row holds one header as name then value, in the order received; repeated
				// header names keep separate rows.
				hd.responseHeader = new String[headrs.length][2];
				for (int i = 0; i < headrs.length; i++) {
					hd.responseHeader[i][0] = headrs[i].getName();
					hd.responseHeader[i][1] = headrs[i].getValue();					
				}
			}

			InputStream strm = e.getContent();
			// Public progress counters: responseContentLength takes the declared length, and
			// responseReadCount is reset here, then rises by one for each byte read.
			responseContentLength = hd.contentLength;
			responseReadCount = 0;
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			int rl = -1;
			// Reads one byte at a time until end of stream; an empty entity yields a zero-length
			// array.
			while ((rl=strm.read())!=-1){
				aos.write(rl);
				responseReadCount++;
			}
			hd.responseContent = aos.toByteArray();
			EntityUtils.consume(e);
		} finally {
			response.close();
		}
		return hd;
	}
	public long responseContentLength = 0;
	public long responseReadCount = 0;

	/**
	 * Unlike post, get sends the request first and, where a user is set, discards that answer,
	 * logs in and sends the same HttpGet again; response headers and the read counters are not
	 * filled in.
	 */
	public HttpsData get(String url) throws Exception{
		HttpsData hd= new HttpsData();

		if (httpclient==null)
			init(url);

		HttpGet httpget = new HttpGet(url);
		
		// execute request
		CloseableHttpResponse response = httpclient.execute(httpget, this.httpContext);

		if (this.httpUser!=null&&this.httpUser.length()>0){
			// The first answer is closed unread before the login reuses the client.
			response.close();
			HttpUriRequest login = RequestBuilder.post()
					.setUri(url.substring(0, url.lastIndexOf('/')) + url_security_check)
					.addParameter("j_username", this.httpUser)
					.addParameter("j_password", this.httpPassword)
					.build();
			CloseableHttpResponse response2 = httpclient.execute(login, this.httpContext);
			try {
				HttpEntity e = response2.getEntity();
				EntityUtils.consume(e);
			} finally {
				response2.close();
			}

			// The same HttpGet object is executed again, now carrying any cookies the login set in
			// the shared store.
			response = httpclient.execute(httpget, this.httpContext);
		}

		try {
			HttpEntity e = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);
			hd.statusCode = response.getStatusLine().getStatusCode();
			hd.contentLength = e.getContentLength();
			if (e.getContentType()!=null){
				hd.contentType = e.getContentType().getValue();
			}

			InputStream strm = e.getContent();
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			int rl = -1;
			while ((rl=strm.read())!=-1){
				aos.write(rl);
			}
			hd.responseContent = aos.toByteArray();
			EntityUtils.consume(e);
		} finally {
			response.close();
		}
		return hd;
	}

	/**
	 * Must follow at least one get or post, because httpclient is only created then.
	 */
	public void close() throws Exception {
		httpclient.close();
	}

}
