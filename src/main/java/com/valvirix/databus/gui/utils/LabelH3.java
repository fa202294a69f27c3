/*
 * Builds a label from a JSON node: text from "title", a preferred size only when both "w" and "h"
 * are present, and an icon from MyImageIcon when one resolves.
 */
package com.valvirix.databus.gui.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LabelH3 extends JLabel {
	
	public LabelH3(JsonNode nd) throws Exception {
		super();
		
		setText(nd.get("title").asText());
		
		JsonNode w = nd.get("w"), 
				h = nd.get("h");
		if (w != null && h != null)
			setPreferredSize(new Dimension(w.asInt(), h.asInt()));
		
		ImageIcon ii = new MyImageIcon(nd).get();
		if (ii != null) {
			setIcon(ii);
		}
	}
}
