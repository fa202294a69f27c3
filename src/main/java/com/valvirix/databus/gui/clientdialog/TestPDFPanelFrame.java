/*
 * Probes whether the embedded browser can display PDF by loading the testPDF resource page in an
 * internal frame placed at a negative x. The constructor schedules navigation on the event thread.
 * testPDF then polls the page's isLoad variable and reads info.acrobat. When that is true, it sets
 * PDFPanel.test_pdf, which PDFPanel.reInit consults, and disposes the frame.
 */
package com.valvirix.databus.gui.clientdialog;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.valvirix.databus.ParamConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestPDFPanelFrame extends JInternalFrame {
	static final Logger log = LogManager.getLogger(TestPDFPanelFrame.class.getName());
	
	public final JWebBrowser webBrowser = new JWebBrowser(JWebBrowser.constrainVisibility());
	
	public TestPDFPanelFrame() throws Exception {
		setLocation(-300, 200);
		setSize(new Dimension(200, 200));
		webBrowser.setBarsVisible(false);
		webBrowser.setStatusBarVisible(false);
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( webBrowser, BorderLayout.CENTER );
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			try {
				webBrowser.setJavascriptEnabled(true);
				webBrowser.navigate(ParamConfig.resources.get("testPDF").asText());
			} catch (Exception ex) {
				log.error("error",ex);
			}
		}});
		setVisible( true );
	}
	
	public boolean testPDF() throws Exception {
		// Once the flag is set, later calls return at once without querying the page.
		if (PDFPanel.test_pdf) {return PDFPanel.test_pdf;}
		Object o = webBrowser.executeJavascriptWithResult("javascript: return isLoad;");
		int i = 0;
		// Wait for the test page to load, up to about a minute
		while (o==null) {
			Thread.sleep(500);
			o = webBrowser.executeJavascriptWithResult("javascript: return isLoad;");
			log.debug("-");
			// The limit of 120 tries at 500 ms caps the wait; after that the acrobat check runs
			// even if isLoad is still null.
			if (++i > 120) {break;}
		}
		log.debug("isLoad: "+o);
		o = webBrowser.executeJavascriptWithResult("javascript: return info.acrobat;");
		log.debug("testPDF: "+o);
		// Anything other than a Boolean true leaves the flag false and the frame open.
		if (o != null && o instanceof Boolean && (Boolean) o) {
			PDFPanel.test_pdf = true;
			dispose();
		}
		return PDFPanel.test_pdf;
	}
}
