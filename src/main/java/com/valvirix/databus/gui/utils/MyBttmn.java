/*
 * Builds a 30-pixel-high button from a JSON node, with its caption from "title" and its icon from
 * the classpath resource named by "icon", and sends clicks to the listener under the given action
 * command.
 */
package com.valvirix.databus.gui.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class MyBttmn extends JButton {
	
	public MyBttmn(String action, JsonNode nd, int w, ActionListener listener) throws Exception {
		super(nd.path("title").asText());
		
		setIcon(getIcon(nd));
		
		setPreferredSize(new Dimension(w, 30));
		
		setActionCommand(action);
		
		setMargin(new Insets(0, 0, 0, 0));
		
		addActionListener(listener);
	}
	
	private ImageIcon getIcon(JsonNode nd) {
		ImageIcon retii = null;
		
		URL u = MyBttmn.class.getResource(nd.path("icon").asText());
		// A name that matches no resource yields null, leaving the button without an icon.
		if (u != null) 
			retii = new ImageIcon(u);
		
		return retii;
	}
}
