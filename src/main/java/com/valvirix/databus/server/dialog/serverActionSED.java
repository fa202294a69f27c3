/*
 * Relays a client's document request to a remote service at srv_patch plus the configured
 * "actionSED_Doc" path and handles two operations, verify and sign. For verify, it posts the
 * request as is, parses the multipart reply, checks the returned PKCS#7 signature against the
 * document, shows a dialog and returns either the document itself or an XML status record. For
 * sign, it signs the uploaded document with the login session key, checks its own signature, shows
 * the dialog, posts the Base64 signature and then passes the service's answer back.
 * showDialogFrame blocks the request until the user acts, and a cancel there aborts the whole call
 * with an exception. desktopOpenFile writes preview copies only inside the temporary directory.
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
import com.valvirix.utils.file.mfl;
import com.sun.net.httpserver.Headers;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handles one dialog request per dialog call and keeps no state of its own between calls; the
 * message texts, date format, charset cp, post and getElementXML come from CommonUtil.
 */
public class serverActionSED extends CommonUtil {
    static final Logger log = LogManager.getLogger(serverActionSED.class.getName());

    /**
     * Returns the body for the local HTTP response and adds its Content-type and, for a verified
     * document download, Content-Disposition to responseHeaders.
     */
    public byte[] dialog(HttpTool htool, String srv_patch, PartItemList parameters,
            Headers responseHeaders) throws Exception {
        // Stays empty, and is returned as an empty body, when the operation is neither verif nor
        // sign.
        byte[] resp = new byte[0];
        String s, s_response, user_agent;

        // Reads the User-agent entry from the header map passed in as responseHeaders; it is used
        // only to encode the download file name.
        user_agent = responseHeaders.getFirst("User-agent");
        log.debug("user_agent: " + user_agent);

        // Parses the operation and other fields from the request parts; its oper value picks the
        // branch below.
        ClientDialogForm clDgForm = new ClientDialogForm(srv_patch, parameters);

        boolean verified = false;
        Pkcs7VerifyAv verifier = null;
        if (clDgForm.getOper() == ClientDialogForm.OperType.verif) {

            log.debug("post: " + parameters);
            HttpsData hd = post(htool, srv_patch + ParamConfig.properties.get("actionSED_Doc").asText(), parameters, true);
            log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", " + hd.contentLength);
            // Only a multipart reply is unpacked; any other reply is passed back unchanged with
            // its own content type.
            if (hd.contentType.startsWith("multipart/form-data")) {
                PartItemList responceParameters = new ParserOfMultiPartContext().parse(hd.responseContent, "responce");
                log.debug(responceParameters.toString());
                // Rebuilds the form from the service's reply, so isErrorXML and the dialog reflect
                // the service's fields rather than the request's.
                clDgForm = new ClientDialogForm(srv_patch, responceParameters);
                // Adds the request's oper part to the reply list after the form has already been
                // built from that list.
                responceParameters.addPartItem("oper", parameters.getPartItem("oper"));

                if (!clDgForm.isErrorXML()) {
                    PKCS7 pkcs7;
                    PartItem p_s = responceParameters.getPartItem("SignedData");
                    PartItem p_d = responceParameters.getPartItem("Data64");
                    PartItem contentType = responceParameters.getPartItem("content_type");
                    PartItem fname = responceParameters.getPartItem("fname");
                    byte[] mb_s = null;
                    byte[] mb_d = null;
                    mb_s = p_s.value.getBytes(p_s.cp);
                    // Decodes only when every byte is in the Base64 alphabet, so a binary DER
                    // signature that fails this check is used as it is.
                    if (Base64.isBase64(mb_s)) {
                        mb_s = Base64.decodeBase64(mb_s);
                    }
                    // The document the client sent for checking, if any, is taken from the
                    // original request rather than from the reply.
                    if (parameters.getPartItem("xmldoc") != null && parameters.getPartItem("xmldoc").bytes != null
                            && parameters.getPartItem("xmldoc").bytes.length > 0) {
                        mb_d = parameters.getPartItem("xmldoc").bytes;
                        if (Base64.isBase64(mb_d)) {
                            mb_d = Base64.decodeBase64(mb_d);
                        }
                    }
                    // data returned by the server must match the document passed for checking
                    if (p_d != null && p_d.value != null && p_d.value.length() != 0) {
                        byte[] mb_d2 = p_d.value.getBytes(p_d.cp);
                        if (Base64.isBase64(mb_d2)) {
                            mb_d2 = Base64.decodeBase64(mb_d2);
                        }
                        // When both copies exist they must be equal byte for byte after decoding;
                        // when only the service's copy exists it is used; when neither exists the
                        // next branch throws.
                        if (mb_d != null) {
                            if (!Arrays.equals(mb_d, mb_d2)) {
                                throw new Exception("\u041f\u0435\u0440\u0435\u0434\u0430\u043d\u043d\u044b\u0439 \u043d\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0444\u0430\u0439\u043b \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u044b\u043c \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                            }
                        } else {
                            mb_d = mb_d2;
                        }
                    } else if (mb_d == null) {
                        throw new Exception("Empty parametr \"xmldoc\"");
                    }
                    // Verifies the signature as detached over mb_d, building the signer's
                    // certificate path from the configured PKIX parameters.
                    pkcs7 = new PKCS7(mb_s);
                    verifier = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb_d);
                    verified = verifier.verify();
                    s = verifier.toString();
                    log.debug(s);
                    // The dialog runs before any response is built, so a cancel there throws and
                    // nothing below runs.
                    showDialogFrame(parameters.getPartItem("view"), clDgForm, verifier, verified);

                    // A verified signature with a returned document yields the raw bytes as a
                    // download; without a returned document it yields an XML status record
                    // instead.
                    if (verified) {
                        if (p_d != null && p_d.value != null && p_d.value.length() != 0) {
                            resp = mb_d;
                            // Falls back to a generic binary type when the service gave no
                            // content_type, or an empty one.
                            String Content__type = "application/octet-stream";
                            if (contentType != null && contentType.value != null && contentType.value.length() > 0) {
                                Content__type = contentType.value;
                            }
                            if (fname != null && fname.value != null && fname.value.length() > 0) {
                                responseHeaders.add("Content-Disposition",
                                        encodeContentDisposition.attachmentFilenameForDownload(fname.value, false, user_agent));
                            }
                            responseHeaders.add("Content-type", Content__type);

                        } else {
                            // Builds a doc element carrying eid, check date, valid=true, the
                            // success message, the verifier's log text, the signer's name and the
                            // file name.
                            Element doc = DocumentHelper.createElement("doc");
                            Document d = DocumentHelper.createDocument(doc);
                            doc.add(getElementXML("eid", parameters.getPartItem("eid").value));
                            doc.add(getElementXML("ecpDate",
                                    df.format(verifier.nowDate)));
                            doc.add(getElementXML("valid", "true"));
                            doc.add(getElementXML("ecpmess", mess_ecp_ok));
                            doc.add(getElementXML("ecplog", s));
                            doc.add(getElementXML("fio", verifier.fio.toString()));
                            doc.add(getElementXML("fname", responceParameters.getPartItem("fname").value));
                            resp = d.asXML().getBytes(cp);
                            responseHeaders.add("Content-type", "text/xml");
                        }
                    } else {

                        Element doc = DocumentHelper.createElement("doc");
                        Document d = DocumentHelper.createDocument(doc);
                        doc.add(getElementXML("eid", parameters.getPartItem("eid").value));
                        doc.add(getElementXML("ecpDate",
                                verifier.nowDate != null ? df.format(verifier.nowDate) : ""));
                        doc.add(getElementXML("valid", "false"));
                        doc.add(getElementXML("ecpmess", mess_ecp_fail));
                        doc.add(getElementXML("ecplog", s));
                        doc.add(getElementXML("fio", verifier.fio.toString()));
                        doc.add(getElementXML("fname", responceParameters.getPartItem("fname").value));
                        resp = d.asXML().getBytes(cp);
                        responseHeaders.add("Content-type", "text/xml");
                    }
                } else {
                    // The service reported an error: the dialog shows it and its errorXML text is
                    // returned to the client.
                    showDialogFrame(parameters.getPartItem("view"), clDgForm, verifier, verified);
                    resp = clDgForm.getPartItemList().getPartItem("errorXML").value.getBytes(cp);
                    responseHeaders.add("Content-type", "text/xml");
                }
            } else {
                resp = hd.responseContent;
                responseHeaders.add("Content-type", hd.contentType);
            }

        } else if (clDgForm.getOper() == ClientDialogForm.OperType.sign) {
            byte[] mb = null;
            byte[] mb_s = null;
            // Key and certificate both come from the login session key store under the same alias
            // name.
            PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore.getKey(ParamConfig.loginSession.aliasName);
            X509Certificate serverCert = ParamConfig.loginSession.keyStore.getCertificate(ParamConfig.loginSession.aliasName);
            // A missing part, null bytes or zero length all stop signing before any key use or
            // network call.
            if (parameters.getPartItem("xmldoc") == null || parameters.getPartItem("xmldoc").bytes == null || parameters.getPartItem("xmldoc").bytes.length <= 0) {
                throw new Exception("Empty parametr \"xmldoc\"");
            }
            mb = parameters.getPartItem("xmldoc").bytes;
            if (Base64.isBase64(mb)) {
                mb = Base64.decodeBase64(mb);
            }

            PartItem is_preview = parameters.getPartItem("preview");
            String fileNm = parameters.getPartItem("xmldoc").filename;
            // The document is opened on the desktop only when preview is exactly "1".
            if (mb != null
                    && (is_preview != null && is_preview.value != null) && is_preview.value.equals("1")) {
                desktopOpenFile(fileNm, mb);
            }
            PartItem fname = parameters.getPartItem("fname");
            // A missing or empty fname is replaced by the uploaded part's file name, so the
            // service always receives a name field.
            if (fname == null || fname.value == null || fname.value.length() == 0) {
                parameters.remove("fname");
                parameters.addPartItemText("fname", fileNm);
            }

            Pkcs7Sign sign = new Pkcs7Sign(serverPrivKey, serverCert, ParamConfig.digestAlgorithmName);
            sign.sign(mb, true);

            byte[] mb_s0 = sign.getPkcs7Encoded();

            // Re-parses and verifies the fresh signature against the same bytes; on failure it
            // throws mess_ecp_fail and nothing is posted.
            PKCS7 pkcs7 = new PKCS7(mb_s0);
            verifier = new Pkcs7VerifyAv(ParamConfig.documentPKIXBuilderParameters, pkcs7, mb);
            
            verified = verifier.verify();
            s = verifier.toString();
            log.debug(s);
            if (!verified) {
                throw new Exception(mess_ecp_fail);
            }

            showDialogFrame(parameters.getPartItem("view"), clDgForm, verifier, verified);

            // Both signature and data travel as Base64 text; Data64 is added only when attached is
            // exactly "1".
            mb_s = Base64.encodeBase64(mb_s0);
            mb = Base64.encodeBase64(mb);
            PartItemList parametersSign = new PartItemList();
            parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
            parametersSign.addPartItem("sid", parameters.getPartItem("sid"));
            parametersSign.addPartItem("eid", parameters.getPartItem("eid"));
            parametersSign.addPartItem("fname", parameters.getPartItem("fname"));
            parametersSign.addPartItem("comment", parameters.getPartItem("comment"));
            parametersSign.addPartItem("oper", parameters.getPartItem("oper"));
            parametersSign.addPartItem("opt", parameters.getPartItem("opt"));
            parametersSign.addPartItemText("SignedData", new String(mb_s, cp));
            PartItem is_attached = parameters.getPartItem("attached");
            if ((is_attached != null && is_attached.value != null) && is_attached.value.equals("1")) {
                parametersSign.addPartItemText("Data64", new String(mb, cp));
            }
            // Forwards the upload's own content type so a later verify can return the document
            // with it.
            parametersSign.addPartItemText("content_type", parameters.getPartItem("xmldoc").contentType);
            log.debug(parametersSign.toString());

            HttpsData hd = post(htool, srv_patch + ParamConfig.properties.get("actionSED_Doc").asText(), parametersSign, true);
            log.debug("Sign - statusCode: " + hd.statusCode + ", " + hd.contentType + ", " + hd.contentLength + ", URL: "
                    + clDgForm.getSrvPatch() + ParamConfig.properties.get("actionSED_Doc").asText());
            // An xml part is returned as the result; an errorXML part is first shown in the dialog
            // and then returned; anything else is passed through unchanged.
            if (hd.contentType.startsWith("multipart/form-data")) {
                PartItemList responceSignParameters = new ParserOfMultiPartContext().parse(hd.responseContent, "responce");
                s_response = responceSignParameters.toString();
                log.debug(s_response);
                if (responceSignParameters.getPartItem("xml") != null) {
                    resp = responceSignParameters.getPartItem("xml").value.getBytes(cp);
                    responseHeaders.add("Content-type", "text/xml");
                } else if (responceSignParameters.getPartItem("errorXML") != null) {
                    clDgForm = new ClientDialogForm(srv_patch, responceSignParameters);
                    showDialogFrame(parameters.getPartItem("view"), clDgForm, verifier, verified);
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
     * Writes the bytes into the temporary directory under the client's file name and opens them
     * with the desktop's default application.
     */
    private void desktopOpenFile(String fileNm, byte[] mb) throws Exception {
        String flNm = null;
        try {
            flNm = ParamConfig.tempDir + File.separator + fileNm;
            // A name such as "../x" resolves outside the temporary directory and is rejected
            // before anything is written.
            if (!isInsideDir(new File(ParamConfig.tempDir + File.separator), new File(flNm))) {
                throw new Exception("Invalid file name: " + fileNm);
            }
            mfl.write(flNm, mb, '-', true);
            File f = new File(flNm);
            Desktop.getDesktop().open(f);
            // Deletion is scheduled only for when the JVM exits, because the opened application
            // may still be reading the file.
            f.deleteOnExit();
        } catch (FileNotFoundException ex) {
            // Only a missing file or directory is logged and swallowed; every other failure
            // reaches the caller.
            log.error("error", ex);
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved before the check.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        // The trailing separator stops sibling names from matching: with base "/tmp/app", the file
        // "/tmp/app2/f" would pass a plain prefix test, but it fails against "/tmp/app/".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void showDialogFrame(PartItem is_view, ClientDialogForm clDgForm, Pkcs7VerifyAv verifier, boolean verified) throws Exception {
        JsonNode nd_clientDialogOFF = ParamConfig.personalConf.get("clientDialogOFF");
        // The dialog is skipped when the personal setting clientDialogOFF is 1 or when view is
        // "false" in any letter case; in that case no cancel check happens either.
        if ((nd_clientDialogOFF == null || nd_clientDialogOFF.asInt() != 1)
                && (is_view == null || is_view.value == null || !is_view.value.equalsIgnoreCase("false"))) {
            BinClientDialogFrame cld = new BinClientDialogFrame(clDgForm, verifier, verified);
            Thread checkProcess = cld.getCheckProcess();
            checkProcess.start();
            // Blocks the request thread until the dialog's worker thread finishes.
            checkProcess.join(); //Waiting for user response
            
            log.info("ClientDialogActionCommand: " + clDgForm.getActionCommand());
            // A null action command means the user closed or cancelled the dialog, and the
            // exception aborts the dialog call.
            if (clDgForm.getActionCommand() == null) {
                throw new Exception(mess_cancel);
            }
        }
    }

}
