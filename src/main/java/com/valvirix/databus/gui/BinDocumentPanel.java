/*
 * Builds the tabbed content of the binary dialog: a document tab with BinInfoPanel, or, when the
 * form flags its XML as erroneous, only an XML tab showing the "errorXML" part text. Tab titles
 * and icons come from the "dialog" resources. On the "xml" command, actionPerformed asks for a
 * file and writes xmlString to it in the ParamConfig.cp_txt encoding.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.pkcs7.Pkcs7VerifyAv;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.clientdialog.BinInfoPanel;
import com.valvirix.databus.gui.clientdialog.XMLPanel;
import com.valvirix.databus.gui.utils.MyImageIcon;
import com.valvirix.databus.gui.utils.tabbedpane.ClosableTabbedPane;
import com.valvirix.databus.server.ClientDialogForm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinDocumentPanel extends JPanel implements ActionListener {
	static final Logger log = LogManager.getLogger(BinDocumentPanel.class.getName());
	private JsonNode dialog;
	/**
	 * Holds the text given to the XML tab; it is assigned inline where that tab is built and is
	 * what actionPerformed saves.
	 */
	private String xmlString=null;

	public BinDocumentPanel(ClientDialogForm clDgForm, Pkcs7VerifyAv pkcs7, boolean pkcs7Flag) throws Exception {
		setLayout(new BorderLayout());
		dialog=ParamConfig.resources.path("dialog");
		ClosableTabbedPane tabbedPane = new ClosableTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(2, 10, 2, 30));
		tabbedPane.setPreferredSize(new Dimension(800, 300));
		// Exactly one tab is added, chosen by the form's error flag.
		if(!clDgForm.isErrorXML()) {
			tabbedPane.addTab(dialog.path("tabDoc").path("title").asText(), new MyImageIcon(dialog.path("tabDoc")).get(),
					new BinInfoPanel(clDgForm, pkcs7, pkcs7Flag), false);
		} else {
			tabbedPane.addTab(dialog.path("tabXml").path("title").asText(), new MyImageIcon(dialog.path("tabXml")).get(), new XMLPanel(xmlString=clDgForm.getPartItemList().getPartItem("errorXML").value), false);
		}
		add(tabbedPane, BorderLayout.CENTER);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("xml")) {
			try {
				JFileChooser fileChooser=new JFileChooser();
				if (fileChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
					File file=fileChooser.getSelectedFile();
					// The false flag makes the file be overwritten rather than appended to.
					FileOutputStream fl=new FileOutputStream(file, false);
					fl.write(xmlString.getBytes(ParamConfig.cp_txt));
					fl.close();
				}
			} catch(Exception ex) {
				// A cancelled dialog writes nothing; write errors are logged only and are not
				// shown to the user.
				log.error("error", ex);
			}
		}
	}
}
