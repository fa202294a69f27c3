/*
 * Opens a window for a ClientDialogForm that shows a BinDocumentPanel in a scroll pane, with an OK
 * button and, when the resources provide one, a heading picked by the form's "oper" part item. The
 * window's position and size are read from the "locationClient" node of the personal config, and
 * dispose writes them back to it. OK records "ok" on the form and then disposes the window. The
 * CheckProcess runnable loops until dispose clears myLock, so a started thread from
 * getCheckProcess ends within about a second of the window closing.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.commons.pkcs7.Pkcs7VerifyAv;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.utils.LabelH3;
import com.valvirix.databus.gui.utils.MyBttmn;
import com.valvirix.databus.server.ClientDialogForm;
import com.valvirix.databus.server.utils.PartItem;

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

public class BinClientDialogFrame extends JFrame implements ActionListener {
	private Thread checkProcess;
	/**
	 * Written by dispose on the Swing thread and read by the CheckProcess loop on another thread;
	 * volatile makes the cleared value visible to that loop.
	 */
	private volatile boolean myLock = true;
	private ClientDialogForm clDgForm;
	
	public BinClientDialogFrame(ClientDialogForm clDgForm, Pkcs7VerifyAv pkcs7, boolean pkcs7Flag) throws Exception {
		// The thread is only created here; getCheckProcess hands it out.
		checkProcess = new Thread(new CheckProcess());
		this.clDgForm=clDgForm;
		JsonNode dialog=ParamConfig.resources.path("dialog");
		setIconImage(ParamConfig.trayIcon);
		setTitle(ParamConfig.loginSession.getCN() + ", Диалог - "+ParamConfig.resources.findValue("trayTitle").asText());
		// размер и расположение
		JsonNode nodeLoc=ParamConfig.personalConf.path("locationClient");
		int x=nodeLoc.path("x").asInt();
		int y=nodeLoc.path("y").asInt();
		// Missing keys read as 0 through path(...).asInt(), and negative values are clamped, so a
		// first run opens at the top-left corner.
		if(x<0) x=0;
		if(y<0) y=0;
		setLocation(x, y);
		int w=nodeLoc.path("w").asInt();
		int h=nodeLoc.path("h").asInt();
		// A missing or non-positive size falls back to 960x700; for example, a stored w of 0 gives
		// a width of 960.
		if(w<=0) w=960;
		if(h<=0) h=700;
		setSize(new Dimension(w, h));
		setLayout(new BorderLayout(2, 2));
		BinDocumentPanel dp=new BinDocumentPanel(clDgForm, pkcs7, pkcs7Flag);
		// Верхняя панель
		JPanel n_pn = new JPanel(new BorderLayout(4, 2));
		n_pn.setBorder(new EmptyBorder(4, 0, 0, 0));
		JPanel bttmn_pn = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		JButton bttmnOk=new MyBttmn("ok", dialog.path("menu").path("ok"), 130, this::actionPerformed);
		bttmn_pn.add(bttmnOk);
		JScrollPane scroll_pn = new JScrollPane();
		scroll_pn.getViewport().add(dp);
		// The part item's value is used as a key under dialog.oper; if the part or the key is
		// missing, no label is added and the top panel holds only the buttons.
		PartItem oper = clDgForm.getPartItemList().getPartItem("oper");
		LabelH3 l3 = null;
		if(oper!=null) {
			JsonNode nd = dialog.path("oper").get(oper.value);
			if(nd!=null)
				l3 = new LabelH3(nd);
		}
		if (l3 != null)
			n_pn.add(l3, BorderLayout.WEST);
		n_pn.add(bttmn_pn, BorderLayout.EAST);
		add(scroll_pn, BorderLayout.CENTER);
		add(n_pn, BorderLayout.NORTH);
		setVisible(true);
		// Closing by the title bar also runs the overridden dispose, so the geometry is saved and
		// the loop ends, but "ok" is not recorded on the form.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public Thread getCheckProcess() {
		return checkProcess;
	}

	public void dispose() {
		// Cleared before saving, so the loop still stops if saving throws; any failure there is
		// swallowed so the window still closes.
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
		if(e.getActionCommand().equals("ok")) {
			// The form gets the command before dispose ends the CheckProcess loop.
			clDgForm.setActionCommand("ok");
			dispose();
		}
	}

	/** Класс контроля состояния объекта JFrame */
	private class CheckProcess implements Runnable {
		public CheckProcess() {}
		public void run() {
			// Interrupts are printed and the loop goes on, so only clearing myLock ends it.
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
