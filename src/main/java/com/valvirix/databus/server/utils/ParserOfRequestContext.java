/*
 * Turns an HttpExchange into a PartItemList. Query-string parameters are added first, then the
 * body is handled according to its Content-type. A multipart body, or one with no type, goes
 * through the inherited multipart parser and falls back to urlencoded parsing if that throws. An
 * XML or JSON body is kept raw in requestBody with sendContent set. Any other type is parsed as
 * urlencoded. The whole body is read into memory before any branch runs.
 */
package com.valvirix.databus.server.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.ParamConfig;
import com.valvirix.utils.file.mfl;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParserOfRequestContext extends ParserOfMultiPartContext {

	static final Logger log = LogManager.getLogger(ParserOfRequestContext.class.getName());

	public ParserOfRequestContext() {
		super();
	}

	/**
	 * The body is read in full here; an empty body adds only the query parameters.
	 */
	public PartItemList parse(HttpExchange exchange, String title) throws Exception {
		byte[] postBody = IOUtils.toByteArray(exchange.getRequestBody());

		Headers headrs = exchange.getRequestHeaders();

		JsonNode nd1 = ParamConfig.personalConf.get("debugExt");
		// Headers are logged only when personalConf has debugExt set to 1.
		if (nd1 != null && nd1.asInt() == 1){
			log.debug("\nHEADERS:");
			for (Iterator<String> it = headrs.keySet().iterator(); it.hasNext(); ) {
				String k = it.next();
				log.debug(k + ": " + headrs.getFirst(k));
			}
		}
		String ct = headrs.getFirst("Content-type");
		log.debug("Content-type: " + ct);

		if (exchange.getRequestURI().getQuery() != null && exchange.getRequestURI().getQuery().length() > 0) {
			splitQuery(exchange.getRequestURI(), title);
		}

		if (postBody != null && postBody.length > 0) {
			// Any exception from multipart parsing, including a body that has no first line, leads
			// to a second attempt as urlencoded form data.
			if (ct == null || ct.startsWith("multipart/form-data")) {
				try {
					multiPartStringParser(postBody, title);
				} catch (Exception ex) {
					formUrlencoded(postBody, title);
				}
			} else if (ct.matches("[a-z]+/xml.*")) {
				if (ParamConfig.debugHttpFile && postBody != null)
					mfl.write(ParamConfig.userPath + "logs" + File.separator + "HttpContent" + File.separator + title + ".xml.txt", postBody, '!', false);
				// The raw body is stored unparsed, and sendContent tells the consumer to use it as
				// is.
				parameters.requestBody = postBody;
				parameters.sendContent = true;
			} else if (ct.matches("[a-z]+/json.*")) {
				if (ParamConfig.debugHttpFile && postBody != null)
					mfl.write(ParamConfig.userPath + "logs" + File.separator + "HttpContent" + File.separator + title + ".json.txt", postBody, '!', false);
				parameters.requestBody = postBody;
				parameters.sendContent = true;
			} else {
				formUrlencoded(postBody, title);
			}
		}
		return parameters;
	}

	public void formUrlencoded(byte[] postBody, String title) throws Exception {
		if (ParamConfig.debugHttpFile && postBody != null)
			mfl.write(ParamConfig.userPath + "logs" + File.separator + "HttpContent" + File.separator + title + ".form.txt", postBody, '!', false);
		// The body is decoded with ParamConfig.cp_txt before it is split into name/value pairs.
		splitQuery(new String(postBody, ParamConfig.cp_txt));
	}

	public void splitQuery(URI url, String title) throws Exception {
		String query = url.getQuery();
		if (ParamConfig.debugHttpFile && query != null)
			mfl.write(ParamConfig.userPath + "logs" + File.separator + "HttpContent" + File.separator + title + ".url.txt", query.getBytes(ParamConfig.cp_txt), '!', false);
		splitQuery(query);
	}

	private void splitQuery(String query) throws Exception {
		if (query != null) {
			// Each pair becomes a TEXT item, and repeated names add to the same list: "a=1&a=2&b"
			// gives a=["1","2"] and b=[""].
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				// Only the first "=" splits the pair, so "x=y=z" gives name "x" and value "y=z".
				int idx = pair.indexOf("=");
				//параметр без "=" получает пустое значение
				String rawName = idx >= 0 ? pair.substring(0, idx) : pair;
				String rawValue = idx >= 0 ? pair.substring(idx + 1) : "";
				PartItem mp = new PartItem();
				mp.type = PartItem.PartType.TEXT;
				// URLDecoder turns "+" into a space and throws IllegalArgumentException on a
				// malformed %-escape, which aborts the whole parse.
				mp.value = URLDecoder.decode(rawValue, cp.name());
				mp.contentType = "text/plain";

				parameters.addPartItem(URLDecoder.decode(rawName, cp.name()), mp);
			}
		}
	}

}
