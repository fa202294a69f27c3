/*
 * Opens the settings window with one tab per key under resources.settings. Element 0 of each key
 * supplies the tab title and icon, and a SettingsFormPanel built from the same key supplies the
 * fields. Each tab's Save button sends "save" only to its own panel, which writes that section,
 * stores the properties and hides this frame. Size comes from the saved location, defaulting to
 * 660 by 450.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.ParamConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class SettingsFrame extends JFrame {

	public SettingsFrame(String title) throws Exception {
		setIconImage(ParamConfig.trayIcon);
		// The title key is looked up anywhere under the menu resources and joined with the
		// application tray title.
		setTitle(ParamConfig.resources.path("menu").findValue(title).asText()+" - "+ParamConfig.resources.path("trayTitle").asText());
		JsonNode nodeLoc=ParamConfig.personalConf.path("location");
		this.setLocation(nodeLoc.path("x").asInt(), nodeLoc.path("y").asInt());
		int w=nodeLoc.path("w").asInt();
		int h=nodeLoc.path("h").asInt();
		if(w<=0)w=660;
		if(h<=0)h=450;
		this.setSize(new Dimension(w, h));
		JTabbedPane tabbedPane = new JTabbedPane();
		JsonNode tabs=ParamConfig.resources.path("settings");
		Iterator<String> itn=tabs.fieldNames();
		while(itn.hasNext()){
			String name=itn.next();
		    JsonNode tabInfo=tabs.path(name).get(0);
		    JComponent pn = new JPanel(new BorderLayout(2,2));
		    JPanel pn1 = new JPanel();
			JScrollPane scroll_pn=new JScrollPane();
			SettingsFormPanel frmp=new SettingsFormPanel(name, this);
			// Wrapping the form in a FlowLayout panel keeps it at its preferred size inside the
			// scroll pane instead of stretching to fill the tab.
			pn1.add(frmp);
			scroll_pn.getViewport().add(pn1);
			pn.add(scroll_pn, BorderLayout.CENTER);
			
			JPanel bttmn=new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
			bttmn.setPreferredSize(new Dimension(400, 32));
			JButton save=new JButton("Сохранить");
			save.setActionCommand("save");
			save.addActionListener(frmp);
			bttmn.add(save);
			pn.add(bttmn, BorderLayout.SOUTH);
	        ImageIcon icon=null;
			URL url=SettingsFrame.class.getResource(tabInfo.path("iconUrl").asText());
			if(url!=null){
				icon = new ImageIcon(url);
			}
	        // The key name becomes the tab tooltip; a missing icon resource leaves the tab with
	        // text only.
	        tabbedPane.addTab(tabInfo.path("title").asText(), icon, pn, name);
		}
		this.add(tabbedPane);
		this.setVisible(true);
	} 

}
