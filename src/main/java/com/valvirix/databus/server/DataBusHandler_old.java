/*
 * Serves HTTP requests for a local data bus. After an Origin check, the request path picks one of
 * four routes: forwarding to a configured proxy destination, two server actions that post the
 * parsed request to the server named by the "srv" parameter, or serving static files from the web
 * directory or the classpath. The main server action may show a client dialog, then sign document
 * data as PKCS#7 with the key of the logged-in session and post the signatures back through
 * signDoc or signPackDoc. Login state lives in the static ParamConfig.loginSession and
 * loginSessionPROXY fields, so login() or loginProxy() must run before signing reads the key
 * store. Exceptions raised while routing become an XML error body, and headers and body are
 * written once at the end of handle.
 */
package com.valvirix.databus.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.commons.pkcs7.Pkcs7Sign;
import com.valvirix.commons.security.KeyStoreTool;
import com.valvirix.databus.LoginSession;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.ClientDialogFrame;
import com.valvirix.databus.gui.LoginFrame;
import com.valvirix.databus.server.utils.ParserOfMultiPartContext;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataBusHandler_old implements HttpHandler {

	static final Logger log = LogManager.getLogger(DataBusHandler_old.class.getName());
	/**
	 * Charset for every string-to-byte conversion here; cp_txt is its name, sent back in the
	 * "encoding" response header.
	 */
	private Charset cp = StandardCharsets.UTF_8;
	private String cp_txt = StandardCharsets.UTF_8.name();

	/**
	 * Used as exception messages, so they reach the client as the text of the XML error body.
	 */
	private String mess_cancel = "Операция отменена пользователем";
	private String mess_unknown = "Неизвестная операция";

	@Override
	public void handle(HttpExchange exchange) throws IOException {

		Headers responseHeaders = exchange.getResponseHeaders();
		// Starts empty so a branch that sets nothing still sends a zero-length body.
		byte[] resp = new byte[] {};
		// Only 403 and 404 are ever set. An exception thrown without setting them, such as the
		// empty "srv" case, still answers 200 with the error XML.
		int httpStatus = 200;

		// Declared outside the try so the finally block can close whichever HttpTool instance a
		// branch obtained.
		HttpTool htool = null;
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		// With no Origin header the request passes the check below but gets no CORS header. With a
		// disallowed Origin it is refused with 403.
		boolean originAllowed = origin != null && DataBusHandler.isAllowedOrigin(origin);

		try {
			if (origin != null && !originAllowed) {
				httpStatus = 403;
				throw new Exception("Access is denied");
			}
			String uri = exchange.getRequestURI().getPath();
			log.debug(uri);

			boolean is_proxyd = false;
			// Proxy routes are pairs of sibling fields. For a name nm without the "action_"
			// prefix, "action_"+nm holds the path suffix and nm holds the target URL. For example,
			// fields "crm" and "action_crm" = "/crm" forward any path ending in "/crm" to the
			// value of "crm". The loop does not stop at the first match, so every matching pair is
			// posted in turn.
			JsonNode proxyd = ParamConfig.properties.path("settings").path("proxyDestinationURLs");
			Iterator<String> proxyd_fldnm = proxyd.fieldNames();
			for (Iterator<String> it = proxyd_fldnm; it.hasNext();) {
				String nm = it.next();
				JsonNode proxy_action_n = null;
				if (!nm.startsWith("action_") && (proxy_action_n = proxyd.get("action_" + nm)) != null) {
					String proxy_action = proxy_action_n.asText();
					String proxy_url = proxyd.get(nm).asText();
					if (uri.endsWith(proxy_action)) {
						log.debug("proxyDestinationURLs: " + proxy_action + " = " + proxy_url);
						loginProxy();
						// loginProxy may still leave no usable session, for example after the
						// login frame path; that case is answered with 403.
						if ((ParamConfig.loginSessionPROXY != null) && ParamConfig.loginSessionPROXY.checkIn()) {
							PartItemList parameters = (new ParserOfRequestContext()).parse(exchange, "request");
							// The incoming request headers travel with the parameters, and the
							// post below is sent non-multipart.
							parameters.setRequestHeaders(exchange.getRequestHeaders());

							log.debug("post: " + parameters);

							htool = ParamConfig.getHttpsInstancePROXY();
							HttpsData hd = post(htool, proxy_url, parameters, false);
							log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", " + hd.contentLength);

							resp = hd.responseContent;
							for (int i = 0; i < hd.responseHeader.length; i++) {
								// A header name already present is skipped, so only the first
								// value of a repeated upstream header, such as several Set-Cookie
								// lines, is copied.
								if (responseHeaders.get(hd.responseHeader[i][0]) == null) {
									// Transfer-encoding is dropped because HttpServer sets its own
									// framing from the length given to sendResponseHeaders.
									if (!hd.responseHeader[i][0].equalsIgnoreCase("Transfer-encoding")) {
										if (hd.responseHeader[i][0].equalsIgnoreCase("Set-Cookie")) {
											// Strips the Secure attribute: "id=1; Secure;
											// HttpOnly" becomes "id=1; HttpOnly".
											hd.responseHeader[i][1] = hd.responseHeader[i][1].replaceAll("Secure;? ?",
													"");
										}
										responseHeaders.add(hd.responseHeader[i][0], hd.responseHeader[i][1]);
									}
								}
							}
							log.debug(hd.toStringResponseHeader());

							is_proxyd = true;
							log.debug("resp: " + (new String(resp)));
						} else {
							httpStatus = 403;
							throw new Exception("Access is denied. Configure proxy destination URLs access in settings");
						}
					}
				}
			}

			if (!is_proxyd) {
				// The SED suffix is tested before the plain action suffix. Both use endsWith, so
				// if one configured suffix ends with the other, this order decides the route.
				// findValue searches the whole "url" subtree.
				if (uri.endsWith(ParamConfig.properties.path("settings").path("url").findValue("serverActionSED").asText())) {

					login();
					if ((ParamConfig.loginSession != null) && ParamConfig.loginSession.checkIn()) {

						PartItemList parameters = (new ParserOfRequestContext()).parse(exchange, "request");
						// Every parameter list sent upstream carries dataBusVer.
						parameters.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
						String s_response = parameters.toString();
						log.debug(s_response);

						PartItem srv = parameters.getPartItem("srv");
						if ((srv != null) && (srv.value != null) && srv.value.length() > 0) {
							// The srv value is itself checked against the allowed origins before
							// it is used as the base URL.
							if (!DataBusHandler.isAllowedOrigin(srv.value)) {
								httpStatus = 403;
								throw new Exception("Access is denied");
							}

							htool = ParamConfig.getHttpsInstance();
							// Keeps everything up to and including the last '/': "a/b/page" gives
							// "a/b/". With no '/' the prefix is empty, and the action name alone
							// becomes the URL.
							String srv_patch = srv.value.substring(0, srv.value.lastIndexOf('/') + 1);

							log.debug("post: " + parameters);
							HttpsData hd = post(htool,
									srv_patch + ParamConfig.properties.get("actionSED_Doc").asText(), parameters,
									true);
							log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", "
									+ hd.contentLength);

							// A multipart reply is unpacked and only its errorXML or xmldoc part
							// is returned. Any other reply passes through with its own content
							// type.
							if (hd.contentType.startsWith("multipart/form-data")) {

								PartItemList responceParameters = (new ParserOfMultiPartContext())
										.parse(hd.responseContent, "responce");
								s_response = responceParameters.toString();
								log.debug("response: " + s_response);

								ClientDialogForm clDgForm = new ClientDialogForm(srv_patch, responceParameters);
								if (clDgForm.isErrorXML()) {
									resp = responceParameters.getPartItem("errorXML").value.getBytes(this.cp);
								} else {
									resp = responceParameters.getPartItem("xmldoc").value.getBytes(this.cp);
								}

							} else {
								resp = hd.responseContent;
								responseHeaders.add("Content-type", hd.contentType);
							}
						} else {
							throw new Exception("Empty parametr \"srv\"");
						}
					} else {
						httpStatus = 403;
						throw new Exception("Access is denied");
					}
				} else if (uri.endsWith(ParamConfig.properties.path("settings").path("url").findValue("serverAction").asText())) {

					// Same entry steps as the SED route, but the reply can lead to a dialog,
					// signing or a PDF download.
					login();
					if ((ParamConfig.loginSession != null) && ParamConfig.loginSession.checkIn()) {

						PartItemList parameters = (new ParserOfRequestContext()).parse(exchange, "request");
						parameters.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
						String s_response = parameters.toString();
						log.debug(s_response);

						PartItem srv = parameters.getPartItem("srv");
						if ((srv != null) && (srv.value != null) && srv.value.length() > 0) {
							if (!DataBusHandler.isAllowedOrigin(srv.value)) {
								httpStatus = 403;
								throw new Exception("Access is denied");
							}

							htool = ParamConfig.getHttpsInstance();
							String srv_patch = srv.value.substring(0, srv.value.lastIndexOf('/') + 1);

							log.debug("post: " + parameters);
							HttpsData hd = post(htool, srv_patch + ParamConfig.properties.get("actionDoc").asText(),
									parameters, true);
							log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", "
									+ hd.contentLength);

							if (hd.contentType.startsWith("multipart/form-data")) {

								PartItemList responceParameters = (new ParserOfMultiPartContext())
										.parse(hd.responseContent, "responce");
								s_response = responceParameters.toString();
								log.debug(s_response);

								ClientDialogForm clDgForm = new ClientDialogForm(srv_patch, responceParameters);

								ClientDialogForm soglClDgForm = null;
								JsonNode nd_clientDialogOFF = ParamConfig.personalConf.get("clientDialogOFF");
								PartItem is_view = parameters.getPartItem("view");

								// The dialog is skipped when personal config clientDialogOFF is 1
								// or the request has view equal to "false" in any case. An absent
								// view, or a view with a null value, shows it.
								if (((nd_clientDialogOFF == null) || (nd_clientDialogOFF.asInt() != 1))
										&& ((is_view == null || ((is_view != null) && (is_view.value == null))
												|| !is_view.value.equalsIgnoreCase("false")))) {

									ClientDialogFrame cld = new ClientDialogFrame(clDgForm, responceParameters,
											htool);
									// start then join blocks this handler thread until the
									// dialog's check thread ends. Only then does clDgForm hold the
									// user's action command; null means the user cancelled.
									Thread checkProcess = cld.getCheckProcess();
									checkProcess.start();

									checkProcess.join();
									log.info("ClientDialogActionCommand: " + clDgForm.getActionCommand());
									if (clDgForm.getActionCommand() == null) {
										throw new Exception(this.mess_cancel);
									} else {
										// For the sogl option only "reason_yes" and "reason_no"
										// are accepted. The reason, eid and sogl parts from the
										// form are posted to actionSogl, and the reply becomes
										// soglClDgForm, which is signed below.
										if (clDgForm.getOpt() == ClientDialogForm.OperType.sogl) {
											if (clDgForm.getActionCommand().equals("reason_yes")
													|| clDgForm.getActionCommand().equals("reason_no")) {
												log.debug(clDgForm.getPartItemList());
												PartItemList parametersSogl = new PartItemList();
												parametersSogl.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
												parametersSogl.addPartItem("reason",
														clDgForm.getPartItemList().getPartItem("reason"));
												parametersSogl.addPartItem("eid",
														clDgForm.getPartItemList().getPartItem("eid"));
												parametersSogl.addPartItem("sogl",
														clDgForm.getPartItemList().getPartItem("sogl"));

												HttpsData hd2 = post(htool,
														clDgForm.getSrvPatch()
																+ ParamConfig.properties.get("actionSogl").asText(),
														parametersSogl, true);
												log.debug("Sogl - statusCode: " + hd2.statusCode + ", "
														+ hd2.contentType + ", " + hd2.contentLength);
												PartItemList soglResponceParameters = (new ParserOfMultiPartContext())
														.parse(hd2.responseContent, "responce");
												soglClDgForm = new ClientDialogForm(srv_patch, soglResponceParameters);

											} else {
												throw new Exception(this.mess_unknown);
											}
										}
									}
								}

								// Decision order: a sign operation goes to signPackDoc or signDoc.
								// Otherwise a sogl result is signed. Otherwise the reply is
								// returned as XML or PDF.
								if (clDgForm.getOper() == ClientDialogForm.OperType.sign) {
									if (clDgForm.isPaket()) {
										resp = this.signPackDoc(clDgForm, htool, responseHeaders);
									} else {
										resp = this.signDoc(clDgForm, htool, responseHeaders);
									}
								} else if ((clDgForm.getOpt() == ClientDialogForm.OperType.sogl) && (soglClDgForm != null)) {
									resp = this.signDoc(soglClDgForm, htool, responseHeaders);
								} else {
									String Content__type = "text/xml";
									if (clDgForm.isErrorXML()) {
										resp = responceParameters.getPartItem("errorXML").value.getBytes(this.cp);
									} else {
										// The PDF is fetched in two GETs. actionPDF returns the
										// file name as UTF-8 text, using the serial of the first
										// ecplog entry. Then srvPatch + "pdf/" + name + ".pdf"
										// returns the bytes. An empty ecplog array leaves resp
										// empty with content type text/xml.
										if (clDgForm.getOpt() == ClientDialogForm.OperType.pdf) {
											PartItem ecplog = responceParameters.getPartItem("ecplog");
											ObjectMapper mapper = new ObjectMapper();
											JsonNode aNode = mapper.readTree(ecplog.value);
											if (aNode.size() > 0) {
												JsonNode itp = aNode.get(0);
												String url = clDgForm.getSrvPatch()
														+ ParamConfig.properties.get("actionPDF").asText() + "?page=all"
														+ "&eid="
														+ responceParameters.getPartItem("eid").value
														+ "&docType="
														+ responceParameters.getPartItem("docType").value + "&mDocType="
														+ responceParameters.getPartItem("doc").value + "&docHid="
														+ itp.path("serial").asText() + "&edoc=true";
												log.debug(url);
												HttpsData hd3 = htool.get(url);
												String pdfNm = new String(hd3.responseContent, StandardCharsets.UTF_8);
												log.debug("pdfNm: " + pdfNm);
												HttpsData hd2 = htool
														.get(clDgForm.getSrvPatch() + "pdf/" + pdfNm + ".pdf");
												log.debug("statusCode: " + hd2.statusCode + ", " + hd2.contentType
														+ ", " + hd2.contentLength);
												resp = hd2.responseContent;
												Content__type = "application/pdf";
											}
										} else {
											resp = responceParameters.getPartItem("xmldoc").value.getBytes(this.cp);
										}
									}
									responseHeaders.add("Content-type", Content__type);
								}
							} else {
								resp = hd.responseContent;
								responseHeaders.add("Content-type", hd.contentType);
							}
						} else {
							throw new Exception("Empty parametr \"srv\"");
						}
					} else {
						httpStatus = 403;
						throw new Exception("Access is denied");
					}
				} else {
					// The requested path is resolved under decodedPath/web. For "/" the canonical
					// file equals the web directory itself, fails the prefix test and falls
					// through to the classpath lookup.
					File webDir = new File(ParamConfig.decodedPath + File.separator + "web");
					File f = new File(ParamConfig.decodedPath + File.separator + "web" + File.separator + uri);
					// отдаются только файлы внутри каталога web
					if (f.exists() && f.getCanonicalPath().startsWith(webDir.getCanonicalPath() + File.separator)) {
						try (FileInputStream fi = new FileInputStream(f)) {
							resp = IOUtils.toByteArray(fi);
						}
					} else {
						// Fallback to a resource bundled under "/web". If that is missing too, a
						// 404 page is built from the httpStatus404 template, with %1 replaced by
						// the HTML-escaped path.
						InputStream ist = ParamConfig.class.getResourceAsStream("/web" + uri);
						if (ist != null) {
							resp = IOUtils.toByteArray(ist);
							ist.close();
						} else {
							String s = ParamConfig.resources.path("httpStatus404").asText();
							resp = s.replace("%1", uri.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).getBytes();
							httpStatus = 404;
						}
					}

					// Only .html, .css and .js get an explicit content type; other static files
					// are sent without one.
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
			// httpStatus keeps whatever value was set before the throw. The exception message
			// becomes the text element of the XML error.
			log.error("error", ex);
			String s_response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>" + ex.getMessage()
					+ "</text></error>";
			responseHeaders.add("Content-type", "text/xml");
			resp = s_response.getBytes(this.cp);
		} finally {
			try {
				// Errors from closing the tool are ignored so they cannot replace the response
				// already prepared.
				if (htool != null) {
					htool.close();
				}
			} catch (Exception ex) {}
		}

		// The CORS header echoes the request's own Origin, and only when it passed
		// isAllowedOrigin.
		if (originAllowed) {
			responseHeaders.add("Access-Control-Allow-Origin", origin);
		}
		responseHeaders.add("encoding", this.cp_txt);
		// A zero-length resp passes 0, which HttpServer treats as a chunked body of unknown
		// length; the empty write and close then end it.
		exchange.sendResponseHeaders(httpStatus, resp.length);
		OutputStream outputStream = exchange.getResponseBody();
		outputStream.write(resp);
		outputStream.close();

	}

	/**
	 * Вход на сервер проверка
	 * 
	 * @throws Exception
	 * 
	 */
	private void login() throws Exception {
		// An existing session is reused while checkIn() holds. Otherwise it logs in silently from
		// personalConf when both passQWERTY and defaultAlias exist, with the session timeout from
		// settings.common.timeoutInMinutes. Without them it shows LoginFrame and waits for its
		// thread. That branch does not assign loginSession here, so callers re-check it and answer
		// 403 if it is still unusable.
		if ((ParamConfig.loginSession == null) || !ParamConfig.loginSession.checkIn()) {

			JsonNode nd_passQWERTY = ParamConfig.personalConf.get("passQWERTY");
			JsonNode nd_defaultAlias = ParamConfig.personalConf.get("defaultAlias");

			if ((nd_passQWERTY != null) && (nd_defaultAlias != null)) {

				LoginSession loginSession = new LoginSession(
						ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
				KeyStoreTool keyStore = new KeyStoreTool(ParamConfig.keyStoreInstances,
						nd_passQWERTY.asText().toCharArray());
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
	 * Вход на сервер проверка для прокси
	 * 
	 * @throws Exception
	 * 
	 */
	private void loginProxy() throws Exception {
		// Same scheme as login(), but reading passwordProxy and aliasProxy from
		// proxyDestinationURLs, and it also needs a non-empty alias. Otherwise it falls back to
		// login() and shares that same session object as the proxy session.
		if ((ParamConfig.loginSessionPROXY == null) || !ParamConfig.loginSessionPROXY.checkIn()) {

			JsonNode proxyd = ParamConfig.properties.path("settings").path("proxyDestinationURLs");

			JsonNode nd_passQWERTY = proxyd.get("passwordProxy");
			JsonNode nd_defaultAlias = proxyd.get("aliasProxy");

			if ((nd_passQWERTY != null) && (nd_defaultAlias != null) && (nd_defaultAlias.asText().length() != 0)) {

				LoginSession loginSession = new LoginSession(
						ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
				KeyStoreTool keyStore = new KeyStoreTool(ParamConfig.keyStoreInstances,
						nd_passQWERTY.asText().toCharArray());
				loginSession.login(nd_defaultAlias.asText(), keyStore, nd_passQWERTY.asText().toCharArray());
				ParamConfig.loginSessionPROXY = loginSession;

			} else {
				login();
				ParamConfig.loginSessionPROXY = ParamConfig.loginSession;
			}
		}
	}

	/**
	 * The three name arrays are index-aligned. The value found under signColNm1[i] (single
	 * document part) or signColNm1p[i] (packet JSON field) is signed and sent as signColNm2[i];
	 * "RusData64" becomes "RusDataSignedTextAr".
	 */
	private String[] signColNm1 = { "Data64", "RusData64", "Rus3Data64" };

	private String[] signColNm1p = { "data64", "rusData64", "rus3Data64" };

	private String[] signColNm2 = { "DataSignedTextAr", "RusDataSignedTextAr", "Rus3DataSignedTextAr" };

	/**
	 * Reads the key and certificate of loginSession's alias, so a login must have succeeded first.
	 * mbs keeps one slot per column, left null when that column is absent or empty, so only
	 * present columns are sent.
	 */
	private byte[] signDoc(ClientDialogForm clDgForm, HttpTool htool, Headers responseHeaders) throws Exception {

		byte[] resp = new byte[] {};

		byte[][] mbs = new byte[][] { null, null, null };

		PartItemList responceParameters = clDgForm.getPartItemList();

		PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore
				.getKey(ParamConfig.loginSession.aliasName);
		X509Certificate serverCert = ParamConfig.loginSession.keyStore
				.getCertificate(ParamConfig.loginSession.aliasName);
		for (int ii = 0; ii < this.signColNm1.length; ii++) {
			if ((responceParameters.getPartItem(this.signColNm1[ii]) != null)
					&& (responceParameters.getPartItem(this.signColNm1[ii]).value != null)
					&& responceParameters.getPartItem(this.signColNm1[ii]).value.length() > 0) {

				log.debug("signColumn - " + this.signColNm1[ii] + ": "
						+ responceParameters.getPartItem(this.signColNm1[ii]).value.length());

				byte[] mb = responceParameters.getPartItem(this.signColNm1[ii]).value.getBytes(this.cp);

				// Text made only of Base64 characters is decoded and the decoded bytes are signed.
				// Text with any other character, such as a comma, is signed as its own UTF-8
				// bytes.
				if (Base64.isBase64(mb)) {
					mb = Base64.decodeBase64(mb);
				}

				Pkcs7Sign sign = new Pkcs7Sign(serverPrivKey, serverCert, ParamConfig.digestAlgorithmName);
				sign.sign(mb);
				// The encoded PKCS#7 structure is Base64-encoded so it can travel as a text part.
				mbs[ii] = Base64.encodeBase64(sign.getPkcs7Encoded());
			}
		}

		PartItemList parametersSign = new PartItemList();
		parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
		parametersSign.addPartItem("ecphid", responceParameters.getPartItem("ecphid"));
		parametersSign.addPartItem("eid", responceParameters.getPartItem("eid"));
		parametersSign.addPartItem("opt", responceParameters.getPartItem("opt"));
		parametersSign.addPartItem("xmldoc", responceParameters.getPartItem("xmldoc"));
		// The same xmldoc part is sent twice, under "xmldoc" and "DataTextAr".
		parametersSign.addPartItem("DataTextAr", responceParameters.getPartItem("xmldoc"));
		for (int ii = 0; ii < this.signColNm2.length; ii++) {
			if (mbs[ii] != null) {
				parametersSign.addPartItemText(this.signColNm2[ii], new String(mbs[ii], this.cp));
			}
		}

		log.debug(parametersSign.toString());

		HttpsData hd2 = post(htool, clDgForm.getSrvPatch() + ParamConfig.properties.get("actionPodp").asText(),
				parametersSign, true);
		log.debug("Sign - statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);
		// From a multipart reply only the "xml" part is returned, or an empty body if it is
		// missing. Any other reply passes through with its own content type.
		if (hd2.contentType.startsWith("multipart/form-data")) {

			PartItemList responceSignParameters = (new ParserOfMultiPartContext()).parse(hd2.responseContent,
					"responce");
			String s_response = responceSignParameters.toString();
			log.debug(s_response);

			if (responceSignParameters.getPartItem("xml") != null) {
				resp = responceSignParameters.getPartItem("xml").value.getBytes(this.cp);
			}
			responseHeaders.add("Content-type", "text/xml");
		} else {
			resp = hd2.responseContent;
			responseHeaders.add("Content-type", hd2.contentType);
		}
		return resp;
	}

	/**
	 * Same signing as signDoc, applied to each element of the packet JSON array and sent in one
	 * post to actionPaketPodp. A null packet node posts nothing and returns an empty body without
	 * setting a content type.
	 */
	private byte[] signPackDoc(ClientDialogForm clDgForm, HttpTool htool, Headers responseHeaders) throws Exception {

		byte[] resp = new byte[] {};

		PartItemList responceParameters = clDgForm.getPartItemList();

		PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore
				.getKey(ParamConfig.loginSession.aliasName);
		X509Certificate serverCert = ParamConfig.loginSession.keyStore
				.getCertificate(ParamConfig.loginSession.aliasName);

		JsonNode paketNode = clDgForm.getPaketNode();
		if (paketNode != null) {

			PartItemList parametersSign = new PartItemList();
			parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
			parametersSign.addPartItem("opt", responceParameters.getPartItem("opt"));

			int i = 0;
			for (Iterator<JsonNode> it1 = paketNode.iterator(); it1.hasNext();) {
				JsonNode it = it1.next();

				// Reset for every element, so one element's signatures never carry over to the
				// next.
				byte[][] mbs = new byte[][] { null, null, null };
				for (int ii = 0; ii < this.signColNm1p.length; ii++) {
					JsonNode sclnm1p = it.get(this.signColNm1p[ii]);

					if ((sclnm1p != null) && (sclnm1p.asText() != null) && sclnm1p.asText().length() > 0) {

						log.debug("signColumn - " + this.signColNm1p[ii] + ": " + sclnm1p.asText().length());

						byte[] mb = sclnm1p.asText().getBytes(this.cp);

						if (Base64.isBase64(mb)) {
							mb = Base64.decodeBase64(mb);
						}

						Pkcs7Sign sign = new Pkcs7Sign(serverPrivKey, serverCert, ParamConfig.digestAlgorithmName);
						sign.sign(mb);
						mbs[ii] = Base64.encodeBase64(sign.getPkcs7Encoded());
					}
				}

				// Fields are keyed by the element's position: the second element produces
				// "pakets[1].ecphid", "pakets[1].eid" and so on.
				parametersSign.addPartItemText("pakets[" + i + "].ecphid", it.get("ecphid").asText());
				parametersSign.addPartItemText("pakets[" + i + "].eid", it.get("eid").asText());
				parametersSign.addPartItemText("pakets[" + i + "].dhid", it.get("dhid").asText());
				parametersSign.addPartItemText("pakets[" + i + "].xml", it.get("xml").asText());

				for (int ii = 0; ii < this.signColNm2.length; ii++) {
					if (mbs[ii] != null) {
						parametersSign.addPartItemText("pakets[" + i + "]." + this.signColNm2[ii],
								new String(mbs[ii], this.cp));
					}
				}
				i++;
			}
			log.debug(parametersSign.toString());

			HttpsData hd2 = post(htool, clDgForm.getSrvPatch() + ParamConfig.properties.get("actionPaketPodp").asText(),
					parametersSign, true);
			log.debug("Sign - statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);
			if (hd2.contentType.startsWith("multipart/form-data")) {

				PartItemList responceSignParameters = (new ParserOfMultiPartContext()).parse(hd2.responseContent,
						"responce");
				String s_response = responceSignParameters.toString();
				log.debug(s_response);

				if (responceSignParameters.getPartItem("xml") != null) {
					resp = responceSignParameters.getPartItem("xml").value.getBytes(this.cp);
				}
				responseHeaders.add("Content-type", "text/xml");
			} else {
				resp = hd2.responseContent;
				responseHeaders.add("Content-type", hd2.contentType);
			}

		}
		return resp;
	}

	/**
	 * On a ProviderException it logs, reloads the security provider and retries once. A second
	 * failure, or any other exception, propagates to the caller.
	 */
	private HttpsData post(HttpTool htool, String url, PartItemList parameters, boolean isMultipart) throws Exception {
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
