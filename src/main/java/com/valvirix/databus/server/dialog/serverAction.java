/*
 * Runs one request against the document server for the local client. dialog posts the parameters,
 * parses a multipart reply into a ClientDialogForm, may show a Swing dialog and wait for the
 * user's choice, then signs, fetches a PDF or returns XML. For signing, signDoc handles one
 * document from the reply parts and signPackDoc a JSON array of them. Both sign up to three data
 * columns with the login session's key as PKCS#7, pick the columns through parallel name arrays,
 * and post the signatures back. The returned bytes are the body, and the Content-type header is
 * added to responseHeaders as a side effect.
 */
package com.valvirix.databus.server.dialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.commons.pkcs7.Pkcs7Sign;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.ClientDialogFrame;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.ParserOfMultiPartContext;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no per-request fields; each call works only from its arguments and the static ParamConfig
 * state.
 */
public class serverAction extends CommonUtil {
    /**
     * Hides the inherited log, so logging written in this class goes under serverAction's name.
     */
    static final Logger log = LogManager.getLogger(serverAction.class.getName());

    /**
     * Throws with mess_cancel when the dialog ends without an action command, and with
     * mess_unknown when an approval flow returns a command other than reason_yes or reason_no. The
     * header is added by whichever branch produces the body, except when signPackDoc finds no
     * packet node.
     */
    public byte[] dialog(HttpTool htool, String srv_patch, PartItemList parameters, 
                        Headers responseHeaders) throws Exception {
        byte[] resp = new byte[0];

        HttpsData hd;

        log.debug("post: " + parameters);

        // The request is always sent multipart, and the path from the actionDoc setting is
        // appended directly to srv_patch.
        hd = post(htool, srv_patch + ParamConfig.properties.get("actionDoc").asText(), parameters, true);

        log.debug("statusCode: " + hd.statusCode + ", " + hd.contentType + ", " + hd.contentLength);
        // Only a multipart reply carries dialog data; any other reply is passed through unchanged
        // with its own content type in the final else branch.
        if (hd.contentType.startsWith("multipart/form-data")) {
            PartItemList responceParameters = new ParserOfMultiPartContext().parse(hd.responseContent, "responce");
            String s_response = responceParameters.toString();
            log.debug(s_response);

            ClientDialogForm clDgForm = new ClientDialogForm(srv_patch, responceParameters);
            ClientDialogForm soglClDgForm = null;
            JsonNode nd_clientDialogOFF = ParamConfig.personalConf.get("clientDialogOFF");

            // The dialog is shown unless the personal setting clientDialogOFF equals 1 or the
            // request has view=false in any case. When it is skipped, soglClDgForm stays null, so
            // only the sign, zag-accept and plain-reply paths below can run.
            PartItem is_view = parameters.getPartItem("view");
            if ((nd_clientDialogOFF == null || nd_clientDialogOFF.asInt() != 1)
                    && !(is_view != null && is_view.value != null && is_view.value.equalsIgnoreCase("false"))) {

                ClientDialogFrame cld = new ClientDialogFrame(clDgForm, responceParameters, htool);
                // The PDF tab opens later on the Swing event thread, while join blocks this
                // request thread until the frame's check thread ends, so getActionCommand is read
                // only after that.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cld.openPdfTabLast();
                        } catch (Exception ex2) {
                            log.error("error", ex2);
                        }
                    }
                });
                Thread checkProcess = cld.getCheckProcess();
                checkProcess.start();
                checkProcess.join();

                log.info("ClientDialogActionCommand: " + clDgForm.getActionCommand());
                // A null command aborts the request; for an incoming verification of a zag
                // document the server first receives a status=3 GET for that eid.
                if (clDgForm.getActionCommand() == null) {
                    if (clDgForm.getOper() == ClientDialogForm.OperType.verif && responceParameters.getPartItem("doc") != null
                            && responceParameters.getPartItem("doc").value.equals("zag")) {
                        // report the incoming document as rejected
                        String url = clDgForm.getSrvPatch() + ParamConfig.properties.get("actionRecieveZag").asText()
                                + "?status=3&eid=" + responceParameters.getPartItem("eid").value;
                        log.debug(url);

                        HttpsData hd4 = htool.get(url);
                        log.debug("Zag, отклонён" + " - statusCode: " + hd4.statusCode + ", "
                                + hd4.contentType + ", " + hd4.contentLength);
                    }
                    throw new Exception(mess_cancel);
                } else if (clDgForm.getOpt() == ClientDialogForm.OperType.sogl  ||
                        clDgForm.getOper() == ClientDialogForm.OperType.verif && clDgForm.getOpt() == ClientDialogForm.OperType.add &&
                                parameters.getPartItem("doc") != null && "zajav_decad".equals(parameters.getPartItem("doc").value)
                 ) {
                    // Reached for approval (opt sogl) or for verifying an added zajav_decad
                    // document, since && binds tighter than ||. reason, eid and sogl go to
                    // actionSogl, and the parsed reply becomes soglClDgForm, which the signing
                    // step below uses.
                    if (clDgForm.getActionCommand().equals("reason_yes") || clDgForm.getActionCommand().equals("reason_no")) {

                        log.debug(clDgForm.getPartItemList());

                        PartItemList parametersSogl = new PartItemList();
                        parametersSogl.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
                        parametersSogl.addPartItem("reason", clDgForm.getPartItemList().getPartItem("reason"));
                        parametersSogl.addPartItem("eid", clDgForm.getPartItemList().getPartItem("eid"));
                        parametersSogl.addPartItem("sogl", clDgForm.getPartItemList().getPartItem("sogl"));

                        HttpsData hd2 = post(htool, clDgForm.getSrvPatch() + ParamConfig.properties.get("actionSogl").asText(),
                                parametersSogl, true);

                        log.debug("Sogl - statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);

                        PartItemList soglResponceParameters = new ParserOfMultiPartContext().parse(hd2.responseContent, "responce");
                        soglClDgForm = new ClientDialogForm(srv_patch, soglResponceParameters);

                    } else {
                        throw new Exception(mess_unknown);
                    }
                }
            }

            // Runs after the dialog block, so a verified zag is reported with status=2 whether the
            // user confirmed or the dialog was skipped; the cancel path never gets here because it
            // throws.
            if (clDgForm.getOper() == ClientDialogForm.OperType.verif && responceParameters.getPartItem("doc") != null
                    && responceParameters.getPartItem("doc").value.equals("zag")) {
                // report the incoming document as accepted
                String url = clDgForm.getSrvPatch() + ParamConfig.properties.get("actionRecieveZag").asText()
                        + "?status=2&eid=" + responceParameters.getPartItem("eid").value;
                log.debug(url);

                HttpsData hd4 = htool.get(url);
                log.debug("Zag, принят" + " - statusCode: " + hd4.statusCode + ", "
                        + hd4.contentType + ", " + hd4.contentLength);
            }

            // Sign operations sign straight from clDgForm, as a packet or singly. Approval and add
            // flows sign the form built from the actionSogl reply, and the add flow asks signDoc
            // for the signed data instead of the server's XML. Every other case returns a document
            // unsigned.
            if (clDgForm.getOper() == ClientDialogForm.OperType.sign) {
                if (clDgForm.isPaket() ) {
                    resp = signPackDoc(clDgForm, htool, responseHeaders);
                } else {
                    resp = signDoc(clDgForm, htool, responseHeaders);
                }
            } else if (clDgForm.getOpt() == ClientDialogForm.OperType.sogl && soglClDgForm != null) {
                resp = signDoc(soglClDgForm, htool, responseHeaders);
            } else if (clDgForm.getOpt() == ClientDialogForm.OperType.add && soglClDgForm != null) {
                resp = signDoc(soglClDgForm, htool, responseHeaders, true);
            } else {
                // Default for this branch; only the PDF path replaces it, so an empty ecplog array
                // leaves resp empty while it is still labelled text/xml.
                String Content__type = "text/xml";
                if (clDgForm.isErrorXML()) {
                    resp = responceParameters.getPartItem("errorXML").value.getBytes(cp);
                } else if (clDgForm.getOpt() == ClientDialogForm.OperType.pdf || clDgForm.getOpt() == ClientDialogForm.OperType.pdfwatermark) {

                    PartItem ecplog = responceParameters.getPartItem("ecplog");
                    ObjectMapper mapper = new ObjectMapper();
                    // ecplog is parsed as a JSON array whose last element supplies docHid through
                    // its serial field; with three entries, index 2 is used.
                    JsonNode aNode = mapper.readTree(ecplog.value);
                    
                    if (aNode.size() > 0) {
                    	JsonNode itp = aNode.get(aNode.size() - 1);
                   		String url = clDgForm.getSrvPatch() + ParamConfig.properties.get("actionPDF").asText()
                   				+ "?page=all"
                   				+ "&eid=" + responceParameters.getPartItem("eid").value
                   				+ "&docType=" + responceParameters.getPartItem("docType").value
                   				+ "&mDocType=" + responceParameters.getPartItem("doc").value
                   				+ "&docHid=" + itp.path("serial").asText()
                   				+ "&edoc=true"
                   				+ ((clDgForm.getOpt() == ClientDialogForm.OperType.pdfwatermark) ? "&watermark=copy" : "");
                        log.debug(url);
                        HttpsData hd3 = htool.get(url);
                        
                        // The first GET answers with a file name as UTF-8 text, not the PDF; the
                        // file itself is then fetched from pdf/<name>.pdf under the same server
                        // base.
                        final String pdfNm = new String(hd3.responseContent, StandardCharsets.UTF_8);
                        log.debug("pdfNm: " + pdfNm);
                        
                        HttpsData hd2 = htool.get(clDgForm.getSrvPatch() + "pdf/" + pdfNm + ".pdf");
                        log.debug("statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);
                        resp = hd2.responseContent;
                        Content__type = "application/pdf";
                    }

                } else {
                    // Plain replies return the xmldoc part encoded with cp.
                    resp = responceParameters.getPartItem("xmldoc").value.getBytes(cp);
                }
                responseHeaders.add("Content-type", Content__type);

            }
        } else {
            resp = hd.responseContent;
            responseHeaders.add("Content-type", hd.contentType);

        }
        return resp;
    }

    /**
     * Parallel arrays: index ii of signColNm1 (reply part names) or signColNm1p (JSON field names
     * inside packets) selects the data to sign, and the same index of signColNm2 names the field
     * that carries its signature back. For example, Data64 is signed into DataSignedTextAr.
     */
    private String[] signColNm1 = new String[]{"Data64", "RusData64", "Rus3Data64"};
    private String[] signColNm1p = new String[]{"data64", "rusData64", "rus3Data64"};
    private String[] signColNm2 = new String[]{"DataSignedTextAr", "RusDataSignedTextAr", "Rus3DataSignedTextAr"};

    private byte[] signDoc(ClientDialogForm clDgForm, HttpTool htool, Headers responseHeaders)  throws Exception {
        return signDoc(clDgForm, htool, responseHeaders, false);
    }

    /**
     * Signs the reply held by clDgForm and posts the signatures to actionPodp. Returns the
     * server's xml part, or with retSignData the data that was signed, or the raw body when the
     * reply is not multipart. Key and certificate are read from the login session's key store
     * under its alias before any column is checked.
     */
    private byte[] signDoc(ClientDialogForm clDgForm, HttpTool htool, Headers responseHeaders, boolean retSignData)  throws Exception {
        byte[] resp  = new byte[0];

        byte[][] mbs = new byte[][]{null, null, null};

        PartItemList responceParameters =  clDgForm.getPartItemList();
        
        PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore.getKey(ParamConfig.loginSession.aliasName);
        X509Certificate serverCert = ParamConfig.loginSession.keyStore.getCertificate(ParamConfig.loginSession.aliasName);

        HttpsData hd2;

        // After the loop mb holds the data of the last non-empty column, and that is what the
        // method returns when retSignData is set.
        byte[] mb = null;
        for (int ii = 0; ii < signColNm1.length; ii++) {
            if (responceParameters.getPartItem(signColNm1[ii]) != null &&
                    responceParameters.getPartItem(signColNm1[ii]).value != null &&
                    responceParameters.getPartItem(signColNm1[ii]).value.length() > 0) {
                log.debug("signColumn - " + signColNm1[ii] + ": " + responceParameters.getPartItem(signColNm1[ii]).value.length());

                mb = responceParameters.getPartItem(signColNm1[ii]).value.getBytes(cp);
                // The column is decoded when every byte passes Base64.isBase64 and signed as raw
                // UTF-8 bytes otherwise; the PKCS#7 output is Base64-encoded into mbs at the
                // column's index.
                if (Base64.isBase64(mb)) {
                    mb = Base64.decodeBase64(mb);
                }
                Pkcs7Sign sign = new Pkcs7Sign(
                        serverPrivKey, serverCert, ParamConfig.digestAlgorithmName);
                sign.sign(mb);
                mbs[ii] = Base64.encodeBase64(sign.getPkcs7Encoded());

            }
        }
        PartItemList parametersSign = new PartItemList();
        parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
        parametersSign.addPartItem( "ecphid", responceParameters.getPartItem( "ecphid"));
        parametersSign.addPartItem( "eid", responceParameters.getPartItem( "eid"));
        parametersSign.addPartItem( "opt", responceParameters.getPartItem( "opt"));
        parametersSign.addPartItem( "xmldoc", responceParameters.getPartItem( "xmldoc"));
        // xmldoc is sent twice, under its own name and as DataTextAr.
        parametersSign.addPartItem( "DataTextAr", responceParameters.getPartItem( "xmldoc"));
        // Only filled columns get a signature field; if only RusData64 had data, only
        // RusDataSignedTextAr is posted.
        for (int ii = 0; ii < signColNm2.length; ii++) {
            if (mbs[ii] != null) {
                parametersSign.addPartItemText(signColNm2[ii], new String(mbs[ii], cp));
            }
        }

        log.debug(parametersSign.toString());

        hd2 = post(htool, clDgForm.getSrvPatch() + ParamConfig.properties.get("actionPodp").asText(),
                parametersSign, true);
        log.debug("Sign - statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);

        if (hd2.contentType.startsWith("multipart/form-data")) {
            PartItemList responceSignParameters = new ParserOfMultiPartContext().parse(hd2.responseContent, "responce");
            String s_response = responceSignParameters.toString();
            log.debug(s_response);
            // With retSignData the reply is still parsed and logged but ignored for the result;
            // without it, a reply lacking an xml part leaves resp empty while the header still
            // says text/xml.
            if (retSignData) {
                resp = mb;
            } else if (responceSignParameters.getPartItem("xml") != null) {
                resp = responceSignParameters.getPartItem("xml").value.getBytes(cp);
            }
            responseHeaders.add("Content-type", "text/xml");
        } else {
            resp = hd2.responseContent;
            responseHeaders.add("Content-type", hd2.contentType);
        }
        return resp;
    }

    /**
     * Packet counterpart of signDoc: each element of the packet node is signed by the same column
     * rules and flattened into indexed fields pakets[i].name of one multipart post to
     * actionPaketPodp. When getPaketNode returns null, nothing is posted, an empty array is
     * returned and no header is added.
     */
    private byte[] signPackDoc(ClientDialogForm clDgForm, HttpTool htool, Headers responseHeaders)  throws Exception {
        byte[] resp  = new byte[0];
        JsonNode it;

        PartItemList responceParameters =  clDgForm.getPartItemList();

        PrivateKey serverPrivKey = ParamConfig.loginSession.keyStore.getKey(ParamConfig.loginSession.aliasName);
        X509Certificate serverCert = ParamConfig.loginSession.keyStore.getCertificate(ParamConfig.loginSession.aliasName);

        JsonNode paketNode = clDgForm.getPaketNode();
        if (paketNode != null) {
            PartItemList parametersSign = new PartItemList();
            HttpsData hd2;
            parametersSign.addPartItemText("dataBusVer", ParamConfig.dataBusVer);
            parametersSign.addPartItem("opt", responceParameters.getPartItem( "opt"));

            byte[] mb = null;
            int i = 0;
            for (Iterator<JsonNode> it1 = paketNode.iterator(); it1.hasNext(); ) {
                it = it1.next();

                // mbs is renewed for each element, so signatures never carry over from one packet
                // to the next.
                byte[][] mbs = new byte[][]{null, null, null};

                for (int ii = 0; ii < signColNm1p.length; ii++) {
                    // get returns null for a missing field, which skips it; a present field is
                    // signed only when its text is non-empty.
                    JsonNode sclnm1p = it.get(signColNm1p[ii]);
                    if (sclnm1p != null &&
                            sclnm1p.asText() != null &&
                            sclnm1p.asText().length() > 0) {
                        log.debug("signColumn - " + signColNm1p[ii] + ": " + sclnm1p.asText().length());

                        mb = sclnm1p.asText().getBytes(cp);
                        if (Base64.isBase64(mb)) {
                            mb = Base64.decodeBase64(mb);
                        }
                        Pkcs7Sign sign = new Pkcs7Sign(
                                serverPrivKey, serverCert, ParamConfig.digestAlgorithmName);
                        sign.sign(mb);
                        mbs[ii] = Base64.encodeBase64(sign.getPkcs7Encoded());

                    }
                }

                // An element with an error field is sent only as pakets[i].error and its
                // signatures are dropped. Other elements must have ecphid, eid, dhid and xml,
                // because asText is called on each of them directly.
                if (it.get("error") != null) {
                    parametersSign.addPartItemText("pakets[" + i + "].error", it.get("error").asText());
                } else {

                    parametersSign.addPartItemText("pakets[" + i + "].ecphid", it.get("ecphid").asText());
                    parametersSign.addPartItemText("pakets[" + i + "].eid", it.get("eid").asText());
                    parametersSign.addPartItemText("pakets[" + i + "].dhid", it.get("dhid").asText());
                    parametersSign.addPartItemText("pakets[" + i + "].xml", it.get("xml").asText());

                    for (int ii = 0; ii < signColNm2.length; ii++) {
                        if (mbs[ii] != null) {
                            parametersSign.addPartItemText("pakets[" + i + "]." + signColNm2[ii],
                                    new String(mbs[ii], cp));
                        }
                    }
                }
                // i also advances for error elements, so indices match positions in the array; the
                // third element is always pakets[2].
                i++;
            }

            log.debug(parametersSign.toString());

            hd2 = post(htool, clDgForm.getSrvPatch() + ParamConfig.properties.get("actionPaketPodp").asText(),
                    parametersSign, true);
            log.debug("Sign - statusCode: " + hd2.statusCode + ", " + hd2.contentType + ", " + hd2.contentLength);

            if (hd2.contentType.startsWith("multipart/form-data")) {
                PartItemList responceSignParameters = new ParserOfMultiPartContext().parse(hd2.responseContent, "responce");
                String s_response = responceSignParameters.toString();
                log.debug(s_response);

                // resp stays empty when the multipart reply has no xml part.
                if (responceSignParameters.getPartItem("xml") != null) {
                    resp = responceSignParameters.getPartItem("xml").value.getBytes(cp);
                }
                responseHeaders.add("Content-type", "text/xml");
            } else {
                resp = hd2.responseContent;
                responseHeaders.add("Content-type", hd2.contentType);
            }
        }
        return resp;
    }
}
