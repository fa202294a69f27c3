/*
 * Turns the "icon" field of a JSON node into an image loaded as a classpath resource relative to
 * DocumentPanel; get() returns null when no resource matches.
 */
package com.valvirix.databus.gui.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.gui.DocumentPanel;

import java.net.URL;

import javax.swing.ImageIcon;

public class MyImageIcon {
	
	private ImageIcon ii = null;
	
	public MyImageIcon(JsonNode nd) throws Exception {
		super();
		
		JsonNode ittm = nd.path("icon");
		if (ittm != null) {
			URL u = DocumentPanel.class.getResource(ittm.asText());
			if (u != null) 
				ii = new ImageIcon(u);
		}
	}
	
	public ImageIcon get() {
		return ii;
	}

}
