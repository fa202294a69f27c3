package com.valvirix.databus.gui.clientdialog;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only, scrollable view of an XML text.
 */
public class XMLPanel extends JScrollPane {

	public XMLPanel(String xml) {
		JTextArea text = new JTextArea(xml);
		text.setEditable(false);
		text.setCaretPosition(0);
		getViewport().add(text);
	}
}
