/*
 * Builds the tabbed content of the client dialog. Without an XML error, it adds a document tab
 * (InfoPanel for a single document, InfoPackPanel for a packet) and an XML tab. The XML tab's text
 * comes from the "xmldoc" part or from the possibly Base64-encoded "Data64" part. With an error,
 * only the "errorXML" text is shown. If the pdfAtInternalProgramm setting is true, a
 * TestPDFPanelFrame is created and stored in the static test_pdf. For a single sign document, the
 * InfoPanel is kept so openPdfTabLast can reach it, and actionPerformed saves the XML text to a
 * chosen file.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.clientdialog.InfoPackPanel;
import com.valvirix.databus.gui.clientdialog.InfoPanel;
import com.valvirix.databus.gui.clientdialog.TestPDFPanelFrame;
import com.valvirix.databus.gui.clientdialog.XMLPanel;
import com.valvirix.databus.gui.utils.MyImageIcon;
import com.valvirix.databus.gui.utils.tabbedpane.ClosableTabbedPane;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.ClientDialogForm.OperType;
import com.valvirix.databus.server.utils.PartItemList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentPanel extends JPanel implements ActionListener {
	static final Logger log = LogManager.getLogger(DocumentPanel.class.getName());
	private JsonNode dialog;
	/**
	 * Holds the text shown in the XML tab; every branch of the constructor assigns it inline.
	 */
	private String xmlString=null;
	/**
	 * Static, so it is shared by all instances; it is replaced only when a panel is built with the
	 * setting on, and otherwise keeps the earlier value.
	 */
	public static TestPDFPanelFrame test_pdf=null;

	public DocumentPanel(ClientDialogForm clDgForm, PartItemList responceParameters, HttpTool htool) throws Exception {
		setLayout(new BorderLayout());
		dialog=ParamConfig.resources.path("dialog");
		ClosableTabbedPane tabbedPane = new ClosableTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(2, 10, 2, 30));
		tabbedPane.setPreferredSize(new Dimension(800, 300));
		if(!clDgForm.isErrorXML()) {
			String doc = responceParameters.getPartItem("doc")==null?"":responceParameters.getPartItem("doc").value;
			// get returns null for a missing key, and the null check guards against that.
			JsonNode pdfAtInternalProgramm = ParamConfig.properties.path("settings").path("common").get("pdfAtInternalProgramm");
			if (pdfAtInternalProgramm!=null && pdfAtInternalProgramm.asBoolean()) {
				test_pdf = new TestPDFPanelFrame();
				add(test_pdf);
			}
			// Stays null in the packet branch.
			InfoPanel inp = null;
			if(!clDgForm.isPaket()) {
				tabbedPane.addTab(dialog.path("tabDoc").path("title").asText(), new MyImageIcon(dialog.path("tabDoc")).get(),
						inp = new InfoPanel(clDgForm, responceParameters, tabbedPane, htool), false);
			} else {
				tabbedPane.addTab(dialog.path("tabPackDoc").path("title").asText(), new MyImageIcon(dialog.path("tabPackDoc")).get(),
						new InfoPackPanel(clDgForm, responceParameters, tabbedPane, htool), false);
			}
			// Parsed as (oper not sign and not add/"zajav_decad") or packet. Packets always take
			// "xmldoc". A non-packet sign document, or an add with doc "zajav_decad", takes
			// "Data64"; for example, oper sign without a packet takes "Data64".
			if(clDgForm.getOper()!=OperType.sign && !(clDgForm.getOpt()==OperType.add && "zajav_decad".equals(doc)) || clDgForm.isPaket()) {
				 tabbedPane.addTab(dialog.path("tabXml").path("title").asText(), new MyImageIcon(dialog.path("tabXml")).get(), new XMLPanel(xmlString=responceParameters.getPartItem("xmldoc").value), false);
			} else {			
				 // The bytes are decoded only if they all fall in the Base64 alphabet or are
				 // whitespace. Raw XML containing '<' fails this check and is shown as is.
				 byte[] mb = responceParameters.getPartItem("Data64").value.getBytes(ParamConfig.cp_txt);
				 if(Base64.isBase64(mb)) mb=Base64.decodeBase64(mb);
				 tabbedPane.addTab(dialog.path("tabXml").path("title").asText(), new MyImageIcon(dialog.path("tabXml")).get(), new XMLPanel(xmlString=new String(mb, ParamConfig.cp_txt)), false);
			}
			// The same condition as the single-document branch plus sign, so inp is non-null
			// whenever it is kept.
			if(!clDgForm.isPaket() && clDgForm.getOper()==OperType.sign) finalInp=inp;
		} else {
			tabbedPane.addTab(dialog.path("tabXml").path("title").asText(), new MyImageIcon(dialog.path("tabXml")).get(), new XMLPanel(xmlString=responceParameters.getPartItem("errorXML").value), false);
		}
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	InfoPanel finalInp=null;
	/**
	 * A no-op unless the constructor kept an InfoPanel.
	 */
	public void openPdfTabLast() throws Exception {
		if(finalInp!=null)finalInp.openPdfTabLast();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("xml")) {
			try {
				JFileChooser fileChooser=new JFileChooser();
				if (fileChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
					File file=fileChooser.getSelectedFile();
					// try-with-resources closes the stream even when the write fails; false makes
					// it overwrite the file.
					try (FileOutputStream fl=new FileOutputStream(file, false)) {
						fl.write(xmlString.getBytes(ParamConfig.cp_txt));
					}
				}
			} catch(Exception ex) {
				// A cancelled chooser writes nothing; I/O errors are only logged.
				log.error("error", ex);
			}
		}
	}
}
