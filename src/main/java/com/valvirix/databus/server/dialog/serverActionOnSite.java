/*
 * Serves sign and verify requests locally, without any remote call. For verif it takes a signature
 * part and an optional data part, checks the PKCS#7 signature and answers with a small XML report
 * of the result, the signer and the file name. For sign it signs the uploaded data part with the
 * session key, checks the new signature and returns it as a .p7b download. Either path may show a
 * blocking dialog, and cancelling it throws.
 */
package com.valvirix.databus.server.dialog;

import by.avest.crypto.pkcs.pkcs7.PKCS7;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.pkcs7.Pkcs7Sign;
import com.valvirix.commons.pkcs7.Pkcs7VerifyAv;
import com.valvirix.commons.text.encodeContentDisposition;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.BinClientDialogFrame;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;
import com.sun.net.httpserver.Headers;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class serverActionOnSite extends CommonUtil {
	
	static final Logger log = LogManager.getLogger(serverActionOnSite.class.getName());
	
	public byte[] dialog(HttpTool htool, PartItemList parameters, Headers responseHeaders) throws Exception {
		// Stays empty, with no Content-type, when the operation is neither verif nor sign.
		byte[] resp = new byte[0];
		
		String user_agent = responseHeaders.getFirst("User-agent");
		
		log.debug("user_agent: "+user_agent);
		
		ClientDialogForm clDgForm = new ClientDialogForm(null, parameters);
		
		boolean v7f=false;
		Pkcs7VerifyAv v7=null;
		
		// Replaced by an uploaded part's filename in both branches.
		String fname="file"; 
		if(clDgForm.getOper()==ClientDialogForm.OperType.verif) {
			PartItem p_s = parameters.getPartItem("signature");
			PartItem p_d = parameters.getPartItem("data");
			
			byte[] mb_s = null; // byte[] подписи
			byte[] mb_d = null; //byte[] данных
			if(p_s==null || p_s.bytes==null || p_s.bytes.length<=0) {
				throw new Exception("Empty parametr \"signature\"");
			}
			mb_s = p_s.bytes;
			// The signature's filename is used unless a non-empty data part is present, whose
			// filename then wins.
			fname = p_s.filename;
			
			if(p_d!=null && p_d.bytes!=null && p_d.bytes.length>0) {
				mb_d = p_d.bytes;
				fname = p_d.filename;
			}
			
			PKCS7 pkcs7 = new PKCS7(mb_s);
			// Without a data part the PKCS#7 must carry the content itself, and the two-argument
			// verifier is used; otherwise the data is checked against the signature.
			if(mb_d==null) {
				if(pkcs7.getContentInfo().getContentBytes()==null) {
					throw new Exception("Empty parametr \"data\"");
				}
				v7 = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7);
			}
			else {
				v7 = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb_d);
			}
			
			// A failed check is not thrown here; it is reported in the XML as valid=false with the
			// failure message.
			v7f = v7.verify();
			
			String s = v7.toString();
			log.debug(s);
			
			parameters.addPartItemText("fname", fname);
			showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
			
			//формируем XML для передачи на клиент сайта
			Element doc = DocumentHelper.createElement( "doc" );
			Document d = DocumentHelper.createDocument(doc);
			// A null nowDate gives an empty ecpDate element rather than an error.
			doc.add( getElementXML("ecpDate", v7.nowDate!=null?df.format(v7.nowDate):""));
			doc.add( getElementXML("valid", Boolean.toString(v7f)));
			doc.add( getElementXML("ecpmess", v7f?mess_ecp_ok:mess_ecp_fail));
			doc.add( getElementXML("ecplog", s));
			doc.add( getElementXML("fio", v7.fio.toString()));
			doc.add( getElementXML("fname", fname));
			resp = d.asXML().getBytes(cp);
			responseHeaders.add("Content-type", "text/xml");
			
		} else if(clDgForm.getOper()==ClientDialogForm.OperType.sign) {
			PartItem p_d = parameters.getPartItem("data");
			byte[] mb = null; // данные подписываем
			byte[] mb_s = null; //подпись
			
			PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore.getKey(ParamConfig.loginSession.aliasName);
			X509Certificate serverCert = ParamConfig.loginSession.keyStore.getCertificate(ParamConfig.loginSession.aliasName);
				
			if(p_d==null || p_d.bytes==null || p_d.bytes.length<=0) {
				throw new Exception("Empty parametr \"xmldoc\"");
			}
			mb = p_d.bytes;
			
			fname = p_d.filename;
			
			//создаём подпись
			Pkcs7Sign sign = new Pkcs7Sign(serverPrivKey,serverCert, ParamConfig.digestAlgorithmName);

			// attached equal to "1" passes false to sign, and any other or absent value passes
			// true.
			PartItem is_attached = parameters.getPartItem("attached");
			if(is_attached!=null && is_attached.value!=null && is_attached.value.equals("1")) {
				sign.sign(mb, false);
			} else {
				sign.sign(mb, true);
			}
			
			mb_s = sign.getPkcs7Encoded();
			
			//проверка ЭЦП
			PKCS7 pkcs7 = new PKCS7(mb_s);
			// The new signature is verified at once against the signed data, and a failure throws
			// before any dialog or response.
			v7 = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb);
			v7f = v7.verify();
			String s = v7.toString();
			log.debug(s);
			if(!v7f) throw new Exception(mess_ecp_fail);
			
			//отображаем диалоговое окно, если требуется
			parameters.addPartItemText("fname", fname);
			showDialogFrame(parameters.getPartItem("view"), clDgForm, v7, v7f);
			
			resp = mb_s;
			responseHeaders.add("Content-type", "application/x-pkcs7-certificates");
			// The file name gets .p7b appended, so report.pdf is offered as report.pdf.p7b.
			responseHeaders.add("Content-Disposition", encodeContentDisposition.attachmentFilenameForDownload(fname+".p7b", false, user_agent));

		}
		return resp;
	}
	
	/**
	 * Shows the dialog unless clientDialogOFF is 1 or view equals false ignoring case; the caller
	 * waits on the dialog thread through join, and a null action command is thrown as mess_cancel.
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
