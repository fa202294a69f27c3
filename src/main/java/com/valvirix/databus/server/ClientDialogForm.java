/*
 * Turns the parsed parts of one request into the choices a dialog step reads: the main operation,
 * an optional second operation, a package flag with its JSON body, and an error-XML flag. Every
 * field except actionCommand is set once in the constructor from the PartItemList, so a form
 * reflects the request it was built from.
 */
package com.valvirix.databus.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientDialogForm {
	
	static final Logger log = LogManager.getLogger(ClientDialogForm.class.getName());

	public enum OperType {
		verif, sign, sogl, edit, pdf,add,pdfwatermark
	}

	private OperType oper = null;
	private OperType opt = null;
	private boolean paket = false;
	private JsonNode paketNode=null;
	private boolean errorXML = false;

	private String srvPatch = null;
	private PartItemList partItemList;
	private String actionCommand = null;
	

	public ClientDialogForm(String srvPatch, PartItemList partItemList) throws Exception {
		this.srvPatch = srvPatch;
		this.partItemList = partItemList;
		PartItem pi = partItemList.getPartItem("oper");
		if (pi != null && pi.value.length() > 0) {
			try {
				// valueOf needs an exact constant name such as "sign". A missing, empty or unknown
				// value leaves oper null; the failure is logged and construction goes on.
				oper = OperType.valueOf(pi.value);
			} catch (Exception ex) {
				log.error("error", ex);
			}
		}
		pi = partItemList.getPartItem("opt");
		if (pi != null && pi.value.length() > 0) {
			try {
				// Unlike oper, an unknown opt value is dropped without logging.
				opt = OperType.valueOf(pi.value);
			} catch (Exception ex) {
			}
		}
		PartItem part =partItemList.getPartItem("paket");
		// The mere presence of a paket part sets the flag. Its value must then be valid JSON,
		// since a readTree parse failure makes the constructor throw.
		paket =	part!=null;
		if(paket){
			ObjectMapper mapper = new ObjectMapper();
			paketNode = mapper.readTree(part.value);
			
		}
		
		
		errorXML = partItemList.getPartItem("errorXML") != null;
	}
	public String getActionCommand() {
		return actionCommand;
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}
	public JsonNode getPaketNode() {
		return paketNode;
	}
	

	public String getSrvPatch() {
		return srvPatch;
	}

	public PartItemList getPartItemList() {
		return partItemList;
	}

	public OperType getOper() {
		return oper;
	}

	public OperType getOpt() {
		return opt;
	}

	public OperType getResType() {
		// Only sogl in opt overrides oper. For example, oper=sign with opt=sogl gives sogl, while
		// oper=sign with opt=pdf gives sign.
		if (opt != null && opt == OperType.sogl) {
			return opt;
		}
		return oper;
	}

	public boolean isPaket() {
		return paket;
	}

	public boolean isErrorXML() {
		return errorXML;
	}

}
