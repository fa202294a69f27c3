/*
 * Opens an always-on-top, non-modal dialog at the saved window position that shows a read-only
 * text message, 660 pixels wide with a height the caller supplies; getText lets callers change the
 * message after it is shown.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.ParamConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JTextPane;

public class MessageFrame extends JDialog {
	private JTextPane text;
	
	public MessageFrame(String title, String mess, int h) throws Exception {
		setIconImage(ParamConfig.trayIcon);
		setTitle(title+" - "+ParamConfig.resources.findValue("trayTitle").asText());
		JsonNode nodeLoc=ParamConfig.personalConf.path("location");
		this.setLocation(nodeLoc.path("x").asInt(), nodeLoc.path("y").asInt());
		int w=660;
		this.setSize(new Dimension(w, h));
		this.setLayout(new BorderLayout(2,2));

		text=new JTextPane();
		text.setBackground(new Color(0xEE, 0xEE, 0xEE));
		text.setEditable(false);
		// The pane is 20 pixels shorter than the dialog, leaving room for the title bar.
		text.setPreferredSize(new Dimension(w, h-20));
		text.setText(mess);
		add(text, BorderLayout.CENTER);
		this.setAlwaysOnTop(true);
		this.setVisible(true);
	}
	
	public JTextPane getText() {
		return text;
	}

}
