/*
 * Serves every request of the local HTTP server. A request whose Origin header is not on the
 * allowed list is refused. Any other request is forwarded to a configured proxy destination, or
 * handed to one of the dialog actions after a keystore login, or answered with a static file from
 * the web directory or the classpath. Login sessions live in ParamConfig statics shared by all
 * requests, so one login is reused until checkIn fails. Any exception becomes an XML error body,
 * and the HTTP client is closed before headers and body are written.
 */
package com.valvirix.databus.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.commons.security.KeyStoreTool;
import com.valvirix.databus.LoginSession;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.LoginFrame;
import com.valvirix.databus.server.dialog.serverAction;
import com.valvirix.databus.server.dialog.serverActionBinary;
import com.valvirix.databus.server.dialog.serverActionOnSite;
import com.valvirix.databus.server.dialog.serverActionSED;
import com.valvirix.databus.server.utils.ParserOfRequestContext;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataBusHandler implements HttpHandler {
	
	static final Logger log = LogManager.getLogger(DataBusHandler.class.getName());
	
	
	/**
	 * Charset of the error body and value of the "encoding" response header.
	 */
	private Charset cp = StandardCharsets.UTF_8;
	private String cp_txt = StandardCharsets.UTF_8.name();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Headers responseHeaders = exchange.getResponseHeaders();
		byte[] resp = {};
		int httpStatus = 200;
		HttpTool htool=null;
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		// A request without an Origin header passes this check. Only an allowed origin is echoed
		// back in Access-Control-Allow-Origin at the end.
		boolean originAllowed = origin != null && isAllowedOrigin(origin);
		try {			
			if (origin != null && !originAllowed) {
				httpStatus = 403;
				throw new Exception("Access is denied");
			}
			String uri = exchange.getRequestURI().getPath();
			log.debug(uri);
			boolean is_proxyd = false;
			
			JsonNode proxyd = ParamConfig.properties.path("settings").path("proxyDestinationURLs");
			for (Iterator<String> it = proxyd.fieldNames(); it.hasNext();) {
				String nm = it.next();
				JsonNode proxy_action_n = null;
				String proxy_action = "";
				String proxy_url = "";
				if(nm.startsWith("action_"))continue;
				proxy_action_n = proxyd.get("action_" + nm);
				if(proxy_action_n == null)continue;
				proxy_action = proxy_action_n.asText();
				String[] uri_s = uri.split("/");				
				if (uri_s.length > 1 && uri_s[1].equals(proxy_action)) {
					proxy_url = proxyd.get(nm).asText() + (uri_s.length > 2 ? uri.substring(uri.indexOf("/", 1)) : "");
					log.debug("proxyDestinationURLs: " + proxy_action + " = " + proxy_url);
					// Ensures a proxy session before each forwarded request.
					loginProxy();
					if (ParamConfig.loginSessionPROXY != null && ParamConfig.loginSessionPROXY.checkIn()) {
						PartItemList parameters = new ParserOfRequestContext().parse(exchange, "request");
						parameters.setRequestHeaders(exchange.getRequestHeaders());
						log.debug("post: " + parameters);
						htool = ParamConfig.getHttpsInstancePROXY();
						HttpsData hd = post(htool, proxy_url, parameters, false);
						log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", " + hd.contentLength);						
						resp = hd.responseContent;
						for (int i = 0; i < hd.responseHeader.length; i++) {
							// Headers already set here win over the remote ones. Transfer-encoding
							// is dropped because this server frames the body itself from the
							// length given to sendResponseHeaders.
							if (responseHeaders.get(hd.responseHeader[i][0]) == null && !hd.responseHeader[i][0].equalsIgnoreCase("Transfer-encoding")) {							
								if(hd.responseHeader[i][0].equalsIgnoreCase("Set-Cookie")){
									// Removes the Secure attribute, so "a=1; Secure; HttpOnly"
									// becomes "a=1; HttpOnly". This lets a browser keep the cookie
									// from this plain-HTTP server.
									hd.responseHeader[i][1]= hd.responseHeader[i][1].replaceAll("Secure;? ?", "");									
								}
								responseHeaders.add(hd.responseHeader[i][0], hd.responseHeader[i][1]);
							}
						}
						
						log.debug(hd.toStringResponseHeader());
						// Set only when the forward succeeded. It skips the local routing below.
						is_proxyd=true;
						log.debug("resp: " + new String(resp));
					}else{
						httpStatus = 403;
						throw new Exception("Access is denied. Configure proxy destination URLs access in settings");
					}
					
				}
			}
			if(!is_proxyd){
			// Routes by URL suffix taken from settings.url: serverActionSED first, then
			// serverActionOnSite, then serverAction. Only the first two are guarded by a null
			// check, so serverAction must be configured.
			if (ParamConfig.properties.path("settings").path("url").findValue("serverActionSED")!= null && uri.endsWith(ParamConfig.properties.path("settings").path("url").findValue("serverActionSED").asText())) {
				login();
				if (ParamConfig.loginSession != null && ParamConfig.loginSession.checkIn()) {
					PartItemList parameters = new ParserOfRequestContext().parse(exchange, "request");
					// dataBusVer is appended to the parameters passed on to the dialog action.
					parameters.addPartItemText("dataBusVer", ParamConfig.dataBusVer);					 
					String s_response = parameters.toString();
					log.debug(s_response);
					PartItem srv = parameters.getPartItem("srv");
					if (srv != null && srv.value != null && srv.value.length()>0) {
						// The target server named in srv must also be an allowed origin, so
						// dialogs only reach listed hosts.
						if (!isAllowedOrigin(srv.value)) {
							httpStatus = 403;
							throw new Exception("Access is denied");
						}
						htool = ParamConfig.getHttpsInstance();
						String srv_patch = srv.value.substring(0, srv.value.lastIndexOf('/') + 1);
						resp = new serverActionSED().dialog(htool,srv_patch, parameters, responseHeaders);
					} else {
						// No status is set here, so the reply is 200 with the XML error body.
						throw new Exception("Empty parametr \"srv\"");
					}

				} else {
					httpStatus = 403;
					throw new Exception("Access is denied");
				}
			} else if (ParamConfig.properties.path("settings").path("url").findValue("serverActionOnSite")!= null && uri.endsWith(ParamConfig.properties.path("settings").path("url").findValue("serverActionOnSite").asText())) {
				login();
				if (ParamConfig.loginSession != null && ParamConfig.loginSession.checkIn()) {
					PartItemList parameters = new ParserOfRequestContext().parse(exchange, "request");							
					String s_response = parameters.toString();
					log.debug(s_response);				
					// This branch does no srv check and adds no dataBusVer.
					resp = new serverActionOnSite().dialog(htool,parameters, responseHeaders);
				}else{
					httpStatus = 403;
					throw new Exception("Access is denied");
				}
				
			} else if (uri.endsWith(ParamConfig.properties.path("settings").path("url").findValue("serverAction").asText())) {
				login();

				if (ParamConfig.loginSession != null && ParamConfig.loginSession.checkIn()) {
					PartItemList parameters = new ParserOfRequestContext().parse(exchange, "request");
					parameters.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
					String s_response = parameters.toString();
					log.debug(s_response);
					PartItem srv = parameters.getPartItem("srv");
					PartItem doc = parameters.getPartItem("doc");
					if (srv != null && srv.value != null && srv.value.length()>0) {
						if (!isAllowedOrigin(srv.value)) {
							httpStatus = 403;
							throw new Exception("Access is denied");
						}
						htool = ParamConfig.getHttpsInstance();
						String srv_patch = srv.value.substring(0, srv.value.lastIndexOf('/') + 1); 
						// doc=binary selects the binary dialog, and any other value selects the
						// text dialog.
						if (doc != null && doc.value != null && doc.value.equals("binary")) {
							resp = new serverActionBinary().dialog(htool,srv_patch, parameters, responseHeaders);
						} else {
							resp = new serverAction().dialog(htool,srv_patch, parameters, responseHeaders);
						}
					} else {
						throw new Exception("Empty parametr \"srv\"");
					}

				} else {
					httpStatus = 403;
					throw new Exception("Access is denied");
				}

			} else {
				File webDir = new File(ParamConfig.decodedPath + File.separator + "web");
				File f = new File(ParamConfig.decodedPath + File.separator + "web" + File.separator + uri);
				// Canonical paths resolve ".." before the containment test. A URI such as /../x
				// ends outside web, so it is neither read from disk nor looked up on the
				// classpath, and gets the 404 page.
				boolean inWebDir = isInsideDir(webDir, f);
				if (inWebDir && f.exists()) {
					try (FileInputStream fi = new FileInputStream(f)) {
						resp = IOUtils.toByteArray(fi);
					}
				} else {
					// Falls back to the bundled copy under /web on the classpath.
					InputStream ist = inWebDir ? ParamConfig.class.getResourceAsStream("/web" + uri) : null;
					if (ist != null) {
						resp = IOUtils.toByteArray(ist);
						ist.close();
					} else {
						String s = ParamConfig.resources.path("httpStatus404").asText();
						// The 404 template's %1 receives the HTML-escaped URI. "&" is replaced
						// first so the entities added afterwards are not escaped again; for
						// example, <a& becomes &lt;a&amp;.
						resp = s.replace("%1", uri.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).getBytes();
						httpStatus = 404;
					}
				}
				// Only these three extensions get a Content-type header; other files are sent
				// without one.
				if (uri.endsWith(".html")) {
					responseHeaders.add("Content-type", "text/html;charset=UTF8");
				} else if (uri.endsWith(".css")) {
					responseHeaders.add("Content-type", "text/css;charset=UTF8");
				} else if (uri.endsWith(".js")) {
					responseHeaders.add("Content-type", "text/javascript;charset=UTF8");
				}
			}
			}
		} catch (Exception ex) {
			log.error("error", ex);
			// The status stays as set before the throw, which is 200 when the failing branch set
			// none.
			String s_response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>" + ex.getMessage() + "</text></error>";
			responseHeaders.add("Content-type", "text/xml");
			resp = s_response.getBytes(cp);
		}finally {
            // Errors while closing are ignored, so the response is still sent.
            try{ if(htool!=null)htool.close();} catch (Exception ex) {}
		}
		if (originAllowed) responseHeaders.add("Access-Control-Allow-Origin", origin);
		responseHeaders.add("encoding", cp_txt);
		// HttpExchange treats a length of 0 as a chunked body of unknown size, so an empty resp is
		// sent chunked.
		exchange.sendResponseHeaders(httpStatus, resp.length);
		OutputStream outputStream = exchange.getResponseBody();
		outputStream.write(resp);
		outputStream.close();
	}

	/**
	 * Reuses the shared session while checkIn holds. Otherwise it logs in with passQWERTY and
	 * defaultAlias from personalConf, using the configured timeout. If either is missing, it
	 * starts the LoginFrame check thread and blocks this request until that thread ends. In that
	 * case the session is not stored here, so callers re-check ParamConfig.loginSession
	 * afterwards.
	 */
	private void login() throws Exception {

		if (ParamConfig.loginSession == null || !ParamConfig.loginSession.checkIn()) {
			JsonNode nd_passQWERTY = ParamConfig.personalConf.get("passQWERTY");
			JsonNode nd_defaultAlias = ParamConfig.personalConf.get("defaultAlias");
			if (nd_passQWERTY != null && nd_defaultAlias != null) {
				LoginSession loginSession = new LoginSession(ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
				KeyStoreTool keyStore = new KeyStoreTool(ParamConfig.keyStoreInstances, nd_passQWERTY.asText().toCharArray());
				loginSession.login(nd_defaultAlias.asText(), keyStore, nd_passQWERTY.asText().toCharArray());
				ParamConfig.loginSession = loginSession;
			} else {
				LoginFrame lf = new LoginFrame();
				Thread checkProcess = lf.getCheckProcess();
				checkProcess.start();
				checkProcess.join();
			}
			
		}

	}
	
	/**
	 * Logs in with aliasProxy and passwordProxy from proxyDestinationURLs. When either is missing
	 * or the alias is empty, it falls back to the main login and shares that same session object.
	 */
	private void loginProxy() throws Exception {
		if (ParamConfig.loginSessionPROXY == null || !ParamConfig.loginSessionPROXY.checkIn()) {
			JsonNode proxyd = ParamConfig.properties.path("settings").path("proxyDestinationURLs");
			JsonNode nd_passQWERTY = proxyd.get("passwordProxy");
			JsonNode nd_defaultAlias = proxyd.get("aliasProxy");
			if (nd_passQWERTY != null && nd_defaultAlias != null && nd_defaultAlias.asText().length() != 0) {
				LoginSession loginSession = new LoginSession(ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
				KeyStoreTool keyStore = new KeyStoreTool(ParamConfig.keyStoreInstances, nd_passQWERTY.asText().toCharArray());
				loginSession.login(nd_defaultAlias.asText(), keyStore, nd_passQWERTY.asText().toCharArray());
				ParamConfig.loginSessionPROXY = loginSession;
			} else {
				login();
				ParamConfig.loginSessionPROXY =ParamConfig.loginSession;				
			}
		}
	}
	
    /**
     * Whether pages and servers of the URL's origin may use this service: its own pages and the
     * origins listed in settings.url.allowedOrigins, separated by spaces.
     */
    static boolean isAllowedOrigin(String url) {
    	JsonNode urls = ParamConfig.properties.path("settings").path("url");
    	String port = urls.path("serverPort").asText();
    	String allowed = "http://localhost:" + port + " http://127.0.0.1:" + port + " " + urls.path("allowedOrigins").asText();
    	try {
    		URI u = new URI(url);
    		return u.getHost() != null && Arrays.asList(allowed.split("\\s+")).contains(u.getScheme() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort()));
    	} catch (URISyntaxException ex) {
    		return false;
    	}
    }

    /**
     * Canonical paths resolve ".." and symbolic links first. Path.startsWith compares whole name
     * elements, so a sibling directory web2 is not counted as inside web.
     */
    private static boolean isInsideDir(File base, File f) throws IOException {
    	return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    /**
     * On a ProviderException it reloads the security provider and retries once; a second failure
     * propagates to the caller.
     */
    private HttpsData post(HttpTool htool, String url, PartItemList parameters,boolean isMultipart) throws Exception{    	
    	HttpsData hd = null;
    	try {
    		hd = htool.post(url, parameters, isMultipart);
    	} catch (ProviderException ex) {
    		log.error("error", ex);    
    		ParamConfig.reloadSecurityProvider();
    		hd = htool.post(url, parameters, isMultipart);
    	}
		return hd;    	
    }
}
