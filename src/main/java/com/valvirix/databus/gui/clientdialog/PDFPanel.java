/*
 * Fetches a server-rendered PDF in two requests and shows it either in an embedded browser or
 * through the desktop's default viewer. The constructor calls the actionPDF endpoint, whose
 * response body names the generated file, then downloads pdf/<name>.pdf into mb. When the
 * pdfAtInternalProgramm setting is true, reInit embeds the file if the static test_pdf flag is set
 * and otherwise falls back to desktopOpenPdf. Temporary copies go under ParamConfig.tempDir and
 * are marked for deletion on exit.
 */
package com.valvirix.databus.gui.clientdialog;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.databus.ParamConfig;
import com.valvirix.utils.file.mfl;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDFPanel extends JPanel {
	static final Logger log = LogManager.getLogger(PDFPanel.class.getName());
	
	private String pdfNm;
	private byte[] mb;
	
	/**
	 * Becomes true only after the embedded browser has navigated to the file.
	 */
	public boolean isAdd = false;
	
	public PDFPanel(String srvPatch, String eid, String doc, String docType, String docHid, String docTypeID, HttpTool htool) throws Exception {
		
		// A null docTypeID sends docHid; otherwise edocXML is sent, URL-encoded since it is XML text.
		String url = srvPatch+ParamConfig.properties.get("actionPDF").asText()+"?page=all&eid="+eid+"&docType="+docType+"&mDocType="+doc+(docTypeID==null?("&docHid="+docHid):("&edocXML="+URLEncoder.encode(docTypeID, StandardCharsets.UTF_8)))+"&edoc=true";
		log.debug(url);
		HttpsData hd = htool.get(url);
		// The first response body is taken as the PDF file name, decoded as UTF-8.
		pdfNm = new String(hd.responseContent, StandardCharsets.UTF_8);
		log.debug("pdfNm: "+pdfNm);
		HttpsData hd2 = htool.get(srvPatch+"pdf/"+pdfNm+".pdf");
		log.debug("statusCode: " + hd2.statusCode + ", "+ hd2.contentType + ", " + hd2.contentLength);
		mb = hd2.responseContent;
		// reInit runs only for a 200 response with a content type; otherwise mb is kept but
		// nothing is displayed.
		if (hd2.statusCode == 200 && hd2.contentType != null) {
			reInit();
		}
	}

	// Set once the embedded browser has been found able to display PDF files
	public static boolean test_pdf = false;
	
	public void reInit() throws Exception {
		JsonNode pdfAtInternalProgramm = ParamConfig.properties.path("settings").path("common").get("pdfAtInternalProgramm");
		if (pdfAtInternalProgramm != null && pdfAtInternalProgramm.asBoolean()) {
			log.debug("JWebBrowser");
			final JWebBrowser fileBrowser = new JWebBrowser(JWebBrowser.constrainVisibility());
			fileBrowser.setBarsVisible(false);
			fileBrowser.setStatusBarVisible(false);
			// The _ suffix keeps the embedded copy separate from the file that desktopOpenPdf
			// writes.
			final String flNm = tempFilePath(pdfNm+"_.pdf");
			mfl.write(flNm, mb, '-', true);
			File f = new File(flNm);
			f.deleteOnExit();
			try {
				if (!test_pdf) {
					throw new Exception("PDF not opening in Internet Explorer");
				}
				fileBrowser.navigate(flNm);
				isAdd = true;
			} catch (Exception ex) {
				log.warn(ex!=null?ex.getMessage():null);
				desktopOpenPdf();
			}
			// The browser is added even when the fallback ran, and it replaces any earlier
			// content.
			removeAll();
			setLayout( new BorderLayout() );
			add(fileBrowser, BorderLayout.CENTER );                                          
		}
	}
	
	/**
	 * Rejects a name whose canonical path is tempDir itself or lies outside it, such as one
	 * containing ../ that climbs out.
	 */
	private String tempFilePath(String name) throws Exception {
		String path = ParamConfig.tempDir+File.separator+name;
		File base = new File(ParamConfig.tempDir+File.separator).getCanonicalFile();
		File f = new File(path).getCanonicalFile();
		if (f.equals(base) || !f.toPath().startsWith(base.toPath())) {
			throw new Exception("Invalid PDF file name: "+name);
		}
		return path;
	}
	
	/**
	 * A FileNotFoundException while writing is reported as the file already being held open by
	 * another program, and a failed open as no PDF viewer being installed.
	 */
	public void desktopOpenPdf() throws Exception {
		String flNm = null;
		try {
			flNm = tempFilePath(pdfNm+".pdf");
			mfl.write(flNm, mb, '-', true);
			File f = new File(flNm);
			try {
				Desktop.getDesktop().open(f);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "Установите программу для просмотра PDF", "Предупреждение", JOptionPane.WARNING_MESSAGE);
			}
			f.deleteOnExit();
		} catch(FileNotFoundException ex) {
			JOptionPane.showMessageDialog(null, "Форма внешнего представления уже открыта внешней программой\n\n"+flNm , "Предупреждение", JOptionPane.WARNING_MESSAGE);
		}
	}
}
