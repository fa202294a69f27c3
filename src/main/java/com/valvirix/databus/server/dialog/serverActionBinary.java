/*
 * Relays binary document operations between the local HTTP handler and a remote service, posting
 * multipart forms to srv_patch plus the configured actionDocBin suffix. For verif it forwards the
 * request, parses a multipart reply, decodes SignedData and Data64, checks the PKCS#7 signature
 * and returns the document bytes with download headers. For sign it signs the uploaded xmldoc with
 * the session key, checks its own signature, then posts signature and data as Base64 text. Either
 * path may show a blocking dialog, and a cancelled dialog or a failed check ends the call with an
 * exception.
 */
package com.valvirix.databus.server.dialog;

import by.avest.crypto.pkcs.pkcs7.PKCS7;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.commons.pkcs7.Pkcs7Sign;
import com.valvirix.commons.pkcs7.Pkcs7VerifyAv;
import com.valvirix.commons.text.encodeContentDisposition;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.BinClientDialogFrame;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.ParserOfMultiPartContext;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;
import com.sun.net.httpserver.Headers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class serverActionBinary extends CommonUtil {

	static final Logger log = LogManager.getLogger(serverActionBinary.class.getName());
	
	public byte[] dialog(HttpTool htool, String srv_patch, PartItemList parameters, Headers responseHeaders) throws Exception {
		// Returned as is, with no Content-type added, when the operation is neither verif nor
		// sign.
		byte[] resp = new byte[0];
		
		String user_agent = responseHeaders.getFirst("User-agent");
		
		log.debug("user_agent: "+user_agent);
		
		// Read first only for the operation type; in the verif path it is rebuilt from the remote
		// reply.
		ClientDialogForm clDgForm = new ClientDialogForm(srv_patch, parameters);
		
		boolean v7f=false;
		Pkcs7VerifyAv v7=null;
		if(clDgForm.getOper()==ClientDialogForm.OperType.verif) {			
			log.debug("post: "+parameters);
			// The request parameters are forwarded unchanged, and the reply's content type decides
			// which outcome below applies.
			HttpsData hd = post(htool, srv_patch+ParamConfig.properties.get("actionDocBin").asText(), parameters, true);
			log.debug("statusCode: "+hd.statusCode+", "+hd.contentType+", "+hd.contentLength);
			if (hd.contentType.startsWith("multipart/form-data")) {
				
				PartItemList responceParameters = new ParserOfMultiPartContext().parse(hd.responseContent,"responce");
				
				log.debug(responceParameters.toString());
				
				clDgForm = new ClientDialogForm(srv_patch, responceParameters);
				// Copies the operation part from the request into the reply list after the form
				// has already been built from that list.
				responceParameters.addPartItem("oper", parameters.getPartItem("oper"));//добавляем признак операции
				if(!clDgForm.isErrorXML()) {
					
					PartItem p_s = responceParameters.getPartItem("SignedData");
					PartItem p_d = responceParameters.getPartItem("Data64");
					PartItem contentType = responceParameters.getPartItem("contentType");
					PartItem fname = responceParameters.getPartItem("fname");
					
					//декодируем из base64
					byte[] mb_s = p_s.value.getBytes(p_s.cp);  
					byte[] mb_d = p_d.value.getBytes(p_d.cp);
					// isBase64 checks only the character set, so a value made only of Base64
					// alphabet and whitespace is decoded, and any other value is used raw.
					if(Base64.isBase64(mb_s)) {
						mb_s = Base64.decodeBase64(mb_s);
					}
					
					if(Base64.isBase64(mb_d)) {
						mb_d = Base64.decodeBase64(mb_d);
					}
					
					// The signature parsed from SignedData is verified against the separately sent
					// Data64 bytes using the configured PKIX parameters.
					PKCS7 pkcs7 = new PKCS7(mb_s);
					
					//проверка ЭЦП
					v7 = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb_d);
					v7f = v7.verify();
					String s = v7.toString();
					log.debug(s);
					
					// The dialog runs before the result is checked, so the user also sees a failed
					// signature; a cancelled dialog throws first.
					showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
					if(!v7f) throw new Exception(mess_ecp_fail);
					
					resp=mb_d;
					String Content__type = "application/octet-stream";
					// Falls back to application/octet-stream when the reply has no contentType
					// part or an empty one.
					if(contentType!=null && contentType.value!=null && contentType.value.length()>0) {
						Content__type = contentType.value;
					}
					
					// Without a non-empty fname no Content-Disposition header is sent.
					if(fname!=null && fname.value!=null && fname.value.length()>0) {
						responseHeaders.add("Content-Disposition", encodeContentDisposition.attachmentFilenameForDownload(fname.value, false, user_agent));
					}
					responseHeaders.add("Content-type", Content__type);
					
				} else {
					
					showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
					
					// The errorXML text of the rebuilt form is returned as XML instead of document
					// bytes.
					resp = clDgForm.getPartItemList().getPartItem("errorXML").value.getBytes(cp);
					responseHeaders.add("Content-type", "text/xml");
				}
				
			} else {
				// A reply that is not multipart is passed through with the remote content type.
				resp = hd.responseContent;
				responseHeaders.add("Content-type", hd.contentType);
			}
			
		} 
		else if(clDgForm.getOper()==ClientDialogForm.OperType.sign) {

			byte[] mb = null; // данные подписываем
			byte[] mb_s = null; //подпись
			
			// Key and certificate both come from the logged-in session key store under its alias
			// name.
			PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore.getKey(ParamConfig.loginSession.aliasName);
			X509Certificate serverCert = ParamConfig.loginSession.keyStore.getCertificate(ParamConfig.loginSession.aliasName);
				
			// A missing, null or empty xmldoc part stops the call before any signing or network
			// request.
			if(parameters.getPartItem("xmldoc")==null || parameters.getPartItem("xmldoc").bytes==null || parameters.getPartItem("xmldoc").bytes.length<=0) {
				throw new Exception("Empty parametr \"xmldoc\"");
			}
			mb = parameters.getPartItem("xmldoc").bytes;
			if(Base64.isBase64(mb)) {//проверяем на "Base64"
				mb = Base64.decodeBase64(mb);
			}
			
			//создаём подпись
			Pkcs7Sign sign = new Pkcs7Sign(serverPrivKey,serverCert, ParamConfig.digestAlgorithmName);
			sign.sign(mb, true);
			byte[] mb_s0 = sign.getPkcs7Encoded();
			//проверка ЭЦП
			PKCS7 pkcs7 = new PKCS7(mb_s0);
			v7 = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb);
			v7f = v7.verify();
			String s = v7.toString();
			log.debug(s);
			if(!v7f) throw new Exception(mess_ecp_fail);
			
			//отображаем диалоговое окно, если требуется
			showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
			
			// Both are Base64-encoded, then turned into text with cp for the SignedData and Data64
			// parts.
			mb_s = Base64.encodeBase64(mb_s0);
			mb = Base64.encodeBase64(mb);//кодируем в base64
			
			PartItemList parametersSign = new PartItemList();
			
			// Only these request fields are copied; xmldoc itself is replaced by Data64 and its
			// upload content type.
			parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
			parametersSign.addPartItem("sid", parameters.getPartItem("sid"));
			parametersSign.addPartItem("eid", parameters.getPartItem("eid"));
			parametersSign.addPartItem("fname", parameters.getPartItem("fname"));
			parametersSign.addPartItem("comment", parameters.getPartItem("comment"));
			parametersSign.addPartItem("doc", parameters.getPartItem("doc"));
			parametersSign.addPartItem("oper", parameters.getPartItem("oper"));
			parametersSign.addPartItem("opt", parameters.getPartItem("opt"));
			
			parametersSign.addPartItemText("SignedData", new String(mb_s, cp));
			parametersSign.addPartItemText("Data64", new String(mb, cp));
			parametersSign.addPartItemText("contentType", parameters.getPartItem("xmldoc").contentType);
			
			log.debug(parametersSign.toString());
			HttpsData hd = post(htool,srv_patch+ParamConfig.properties.get("actionDocBin").asText(), parametersSign, true);
			log.debug("Sign - statusCode: "+hd.statusCode+", "+hd.contentType+", "+hd.contentLength+", URL: "+clDgForm.getSrvPatch()+ParamConfig.properties.get("actionDocBin").asText());
			
			if (hd.contentType.startsWith("multipart/form-data")) {
				
				PartItemList responceSignParameters = new ParserOfMultiPartContext().parse(hd.responseContent,"responce");
				
				String s_response =  responceSignParameters.toString();
				log.debug(s_response);
				// An xml part in the reply wins over errorXML, and a multipart reply with neither
				// is returned raw.
				if(responceSignParameters.getPartItem("xml")!=null) {
					resp = responceSignParameters.getPartItem("xml").value.getBytes(cp);
					responseHeaders.add("Content-type", "text/xml");
					
				} else if (responceSignParameters.getPartItem("errorXML")!=null) {
					
					clDgForm = new ClientDialogForm(srv_patch, responceSignParameters);
					
					// Here the dialog is shown only for an error reply, since success was already
					// shown before posting.
					showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
					
					resp = responceSignParameters.getPartItem("errorXML").value.getBytes(cp);
					responseHeaders.add("Content-type", "text/xml");
					
				} else {
					resp = hd.responseContent;
					responseHeaders.add("Content-type", hd.contentType);
				}
			} else {
				resp = hd.responseContent;
				responseHeaders.add("Content-type", hd.contentType);
			}
			
		}
		return resp;
	}
	
	/**
	 * Shows the client dialog unless personalConf sets clientDialogOFF to 1 or the view part
	 * equals false in any case; view=FALSE skips it, while a missing view shows it. start then
	 * join blocks the caller until the dialog thread ends, and a null action command afterwards
	 * counts as cancel and is thrown as mess_cancel.
	 */
	private void showDialogFrame(PartItem is_view, ClientDialogForm clDgForm, Pkcs7VerifyAv v7, boolean v7f) throws Exception{
		JsonNode nd_clientDialogOFF = ParamConfig.personalConf.get("clientDialogOFF");
		if ((nd_clientDialogOFF==null || nd_clientDialogOFF.asInt()!=1) && (is_view==null || is_view.value==null || !is_view.value.equalsIgnoreCase("false"))) {
			BinClientDialogFrame cld = new BinClientDialogFrame(clDgForm, v7, v7f);
			Thread checkProcess = cld.getCheckProcess();
			checkProcess.start();
			checkProcess.join();
			log.info("ClientDialogActionCommand: "+clDgForm.getActionCommand());
			if(clDgForm.getActionCommand()==null) {
				throw new Exception(mess_cancel);
			}
		}
	}

}
