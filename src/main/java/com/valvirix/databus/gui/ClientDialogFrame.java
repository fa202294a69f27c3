/*
 * Opens the main client dialog window around a DocumentPanel built from the form, the response
 * parameters and an HttpTool. It restores the window's geometry from "locationClient" and saves it
 * back on dispose. When personalConf.buttomnSaveXML is 1, it adds an "xml" button whose events go
 * to the panel's actionPerformed. The OK button and the heading both depend on the opt and doc
 * values. openPdfTabLast forwards to the panel, and CheckProcess runs until dispose clears myLock,
 * as in the binary variant.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.utils.LabelH3;
import com.valvirix.databus.gui.utils.MyBttmn;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.ClientDialogForm.OperType;
import com.valvirix.databus.server.utils.PartItem;
import com.valvirix.databus.server.utils.PartItemList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class ClientDialogFrame extends JFrame implements ActionListener {
	private Thread checkProcess;
	/**
	 * Volatile so that the CheckProcess thread sees the false value that dispose writes.
	 */
	private volatile boolean myLock = true;
	private ClientDialogForm clDgForm=null;
	
	public ClientDialogFrame(ClientDialogForm clDgForm, PartItemList responceParameters, HttpTool htool) throws Exception {
		checkProcess = new Thread(new CheckProcess());
		this.clDgForm=clDgForm;
		JsonNode dialog=ParamConfig.resources.path("dialog");
		setIconImage(ParamConfig.trayIcon);
		setTitle(ParamConfig.loginSession.getCN() + ", Диалог - "+ParamConfig.resources.findValue("trayTitle").asText());
		// размер и расположение
		JsonNode nodeLoc=ParamConfig.personalConf.path("locationClient");
		int x=nodeLoc.path("x").asInt();
		int y=nodeLoc.path("y").asInt();
		// Absent keys read as 0 and negative ones are clamped to 0.
		if(x<0) x=0;
		if(y<0) y=0;
		setLocation(x, y);
		int w=nodeLoc.path("w").asInt();
		int h=nodeLoc.path("h").asInt();
		// A missing or non-positive size falls back to 960x700.
		if(w<=0) w=960;
		if(h<=0) h=700;
		setSize(new Dimension(w, h));
		setLayout(new BorderLayout(2, 2));
		// The panel must exist before the buttons, because dp::actionPerformed evaluates dp when
		// the reference is created and would throw on null.
		dp=new DocumentPanel(clDgForm, responceParameters, htool);
		// Верхняя панель
		JPanel n_pn = new JPanel(new BorderLayout(4, 2));
		n_pn.setBorder(new EmptyBorder(4, 0, 0, 0));
		JButton gb = null;
		JPanel bttmn_pn = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		// A missing "doc" part becomes "", so the "zajav_decad" comparisons below are false
		// instead of throwing.
		String doc = responceParameters.getPartItem("doc")==null?"":responceParameters.getPartItem("doc").value;
		JsonNode bSaveXML=ParamConfig.personalConf.get("buttomnSaveXML");
		// The button appears only when the key exists and reads as integer 1.
		if(bSaveXML!=null && bSaveXML.asInt()==1) {
			gb = new MyBttmn("xml", dialog.path("menu").path("xml"), 140, dp::actionPerformed);
			bttmn_pn.add(gb);
		}
		// No OK button when opt is sogl, or when opt is add and doc is "zajav_decad". In those
		// cases the window closes only by its close box, which disposes it without recording "ok".
		if (clDgForm.getOpt()!=OperType.sogl && !(clDgForm.getOpt()==OperType.add && "zajav_decad".equals(doc))) {
			gb = new MyBttmn("ok", dialog.path("menu").path("ok"), 130, this::actionPerformed);
			bttmn_pn.add(gb);
		}
		JScrollPane scroll_pn = new JScrollPane();
		scroll_pn.getViewport().add(dp);
		PartItem oper = responceParameters.getPartItem("oper");
		PartItem opt = responceParameters.getPartItem("opt");
		LabelH3 l3 = null;
		JsonNode nd;
		// && binds tighter than ||, so the opt heading is used for "sogl" alone or for "add" with
		// doc "zajav_decad". For example, opt "add" with doc "other" falls through to the oper
		// heading. The test reads the opt part text, not clDgForm.getOpt().
		if (opt != null && opt.value != null && (opt.value.equals("sogl") || opt.value.equals("add") && "zajav_decad".equals(doc))) {
			nd = dialog.path("oper").get(opt.value);
			if(nd!=null)
				l3 = new LabelH3(nd);
		} else if (oper != null) {
			nd = dialog.path("oper").get(oper.value);
			if(nd!=null)
				l3 = new LabelH3(nd);
		}
		if (l3 != null)
			n_pn.add(l3, BorderLayout.WEST);
		n_pn.add(bttmn_pn, BorderLayout.EAST);
		add(scroll_pn, BorderLayout.CENTER);
		add(n_pn, BorderLayout.NORTH);
		setVisible(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public Thread getCheckProcess() {
		return checkProcess;
	}
	
	private DocumentPanel dp=null;   
	/**
	 * Delegates to the panel, which does nothing unless it kept an InfoPanel for a single sign
	 * document.
	 */
	public void openPdfTabLast() throws Exception {
		dp.openPdfTabLast();
	}	
	
	public void dispose() {
		// Stopping the loop comes first, so it ends even when saving the geometry fails.
		myLock=false;
		try {
			ObjectNode loc = (ObjectNode) ParamConfig.personalConf.path("locationClient");
			loc.put("x", getLocation().x);
			loc.put("y", getLocation().y);
			loc.put("w", getSize().width);
			loc.put("h", getSize().height);
			ParamConfig.savePersonalConf();
		} catch (Exception e2) {
		}
		super.dispose();		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only "ok" is handled here; "xml" goes to the panel.
		if(e.getActionCommand().equals("ok")) {
			clDgForm.setActionCommand("ok");
			dispose();
		}
	}

	/** Класс контроля состояния объекта JFrame */
	private class CheckProcess implements Runnable {
		public CheckProcess() {}
		public void run() {
			// Polls once a second and keeps looping after interrupts, so only myLock ends it.
			while (myLock) {				
				try {
					Thread.sleep(1000);
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
