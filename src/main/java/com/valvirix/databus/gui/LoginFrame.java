/*
 * Shows a login window that lists the valid aliases from the configured key stores and signs the
 * user in with the chosen alias and the typed password. Choosing an alias fills the info panel
 * with that certificate's common name, serial number and validity dates. Pressing Enter in the
 * password field or the OK button calls LoginSession.login; on success it publishes the session in
 * ParamConfig, saves the alias and window position, and disposes the frame. The CheckProcess
 * thread polls myLock every second, and dispose clears myLock, so a started thread from
 * getCheckProcess runs until the frame is gone.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.commons.security.KeyStoreTool;
import com.valvirix.databus.DataBus;
import com.valvirix.databus.LoginSession;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.utils.PackRow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.x509.X500Name;

public class LoginFrame extends JFrame implements ActionListener{

	static final Logger log = LogManager.getLogger(LoginFrame.class.getName());
	private LoginSession loginSession;
	private JComboBox combo_alias;
	private JPasswordField pass=new JPasswordField();
	private KeyStoreTool keyStore;
	private Thread checkProcess;
	private JPanel info=new JPanel(new GridLayout(0,1,2,1));
	private JsonNode nodeLogin;
	private JButton bttmnDelete=null;
	/**
	 * The delete button is created and shown only when this personal setting exists and equals 1;
	 * get returns null when the key is absent, hence the null checks.
	 */
	private JsonNode nd_del=ParamConfig.personalConf.get("deleteNotVaildKeyStoreEntry");
	/**
	 * Volatile because CheckProcess reads it on its own thread while the Swing thread clears it.
	 */
	private volatile boolean myLock=true;
	private SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	/**
	 * Clears any previous ParamConfig.loginSession first, so no earlier session stays visible
	 * while the user is asked to log in again.
	 */
	public LoginFrame() throws Exception {
		this.checkProcess=new Thread(new CheckProcess());
		ParamConfig.loginSession=null;
		setIconImage(ParamConfig.trayIcon);
		setTitle("Вход - "+ParamConfig.resources.findValue("trayTitle").asText());
		JsonNode nodeLoc=ParamConfig.personalConf.path("location");
		this.setLocation(nodeLoc.path("x").asInt(), nodeLoc.path("y").asInt());
		int w=nodeLoc.path("w").asInt();
		int h=nodeLoc.path("h").asInt();
		// asInt yields 0 for a missing size, so absent or non-positive values fall back to 660 by
		// 400.
		if(w<=0)w=660;
		if(h<=0)h=400;
		this.setSize(new Dimension(w, h));
		this.setLayout(new BorderLayout(2,2));
		nodeLogin=ParamConfig.resources.path("login");
	    loginSession=new LoginSession(ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
		// The password field is still empty here, so the store is first opened without a password;
		// refreshKeyStore reopens it with what the user typed.
		keyStore=new KeyStoreTool(ParamConfig.keyStoreInstances,pass.getPassword());
		log.debug(keyStore);
		
		JPanel pn=new JPanel(new GridLayout(0,1,2,2));
		info.setPreferredSize(new Dimension(600, 120));

		combo_alias=new JComboBox(keyStore.validAliases);
		combo_alias.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the SELECTED event rebuilds the info rows; the paired DESELECTED event for
				// the old item is ignored.
				if(e.getStateChange()==ItemEvent.SELECTED){
					try{
						info.removeAll();
						X509Certificate cert=keyStore.getCertificate((String)e.getItem());
						fillInfo(cert);
						info.revalidate();
					} catch (Exception ex) {
						log.error("error",ex);
					}
				}
			}
		});
		// Preselects the alias of the last successful login; this fires the listener above when
		// the selection changes.
		combo_alias.setSelectedItem(ParamConfig.personalConf.path("defaultAlias").asText());
		// Enter in the password field sends the same "ok" command as the OK button.
		pass.setActionCommand("ok");
		pass.addActionListener(this);
		JPanel bttmn_pn=new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
		bttmn_pn.setPreferredSize(new Dimension(600, 32));
		
		if(this.nd_del!=null && this.nd_del.asInt()==1){
			bttmnDelete=new JButton(nodeLogin.path("delete").asText());
			bttmnDelete.setPreferredSize(new Dimension(220, 24));
			bttmnDelete.setActionCommand("delete");
			bttmnDelete.addActionListener(this);
		}

		JButton bttmnOk=new JButton("Ок");
		bttmnOk.setPreferredSize(new Dimension(120, 24));
		bttmnOk.setActionCommand("ok");
		bttmnOk.addActionListener(this);
		if(this.nd_del!=null && this.nd_del.asInt()==1){
			bttmn_pn.add(bttmnDelete);
		}
		bttmn_pn.add(bttmnOk);
		ImageIcon icon=null;
		// If the icon resource is not found the refresh button is created with a null icon and
		// only its tooltip identifies it.
		URL url=LoginFrame.class.getResource(nodeLogin.path("iconRefresh").asText());
		if(url!=null){
			icon = new ImageIcon(url);
		}

		JButton bttmnRefresh=new JButton(icon);
		bttmnRefresh.setPreferredSize(new Dimension(26, 26));
		bttmnRefresh.setToolTipText(nodeLogin.path("toolTipRefresh").asText());
		bttmnRefresh.setActionCommand("refresh");
		bttmnRefresh.addActionListener(this);
		JPanel combo_pn=new JPanel(new BorderLayout());
		combo_pn.add(combo_alias,BorderLayout.CENTER);
		combo_pn.add(bttmnRefresh,BorderLayout.EAST);
		combo_pn.setPreferredSize(new Dimension(440, 24));
		pn.add(new PackRow(nodeLogin.path("titleAliases").asText(), combo_pn));
		pn.add(new PackRow(nodeLogin.path("pass").asText(), pass));
		
		JPanel pn1=new JPanel(new BorderLayout());
		pn1.add(info,BorderLayout.NORTH);
		this.add(pn,BorderLayout.NORTH);
		this.add(pn1,BorderLayout.CENTER);
		this.add(bttmn_pn,BorderLayout.SOUTH);

		X509Certificate cert=null;
		// Clears rows the item listener may already have added when setSelectedItem changed the selection,
		// so certificate rows are not shown twice.
		info.removeAll();
		try{
			cert=keyStore.getCertificate((String) combo_alias.getSelectedItem());
		} catch(Exception ex){
			log.error("error",ex);
		}
		if(cert!=null){
			fillInfo(cert);
		}
		this.addWindowListener( new WindowAdapter() {
			// Puts the frame back to NORMAL whenever it loses focus, so together with
			// always-on-top the login window is not left minimized.
			public void windowDeactivated(WindowEvent e){
				LoginFrame.super.setState(JFrame.NORMAL);
			}
		});
		this.setAlwaysOnTop(true);
		
		this.setVisible(true);
		pass.grabFocus();
		// Closing the window calls the overridden dispose, which also releases CheckProcess.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Appends four rows to info without clearing it, so every caller empties info first; the
	 * serial is printed in hex, for example 255 becomes "ff".
	 */
	private void fillInfo(X509Certificate cert) throws Exception{
		X500Name subj=(X500Name) cert.getSubjectDN();
		info.add(new PackRow("", subj.getCommonName()));
		info.add(new PackRow(nodeLogin.path("sn").asText(), cert.getSerialNumber().toString(16)));
		info.add(new PackRow(nodeLogin.path("notBefore").asText(), df.format(cert.getNotBefore())));
		info.add(new PackRow(nodeLogin.path("notAfter").asText(), df.format(cert.getNotAfter())));
	}
	
	public Thread getCheckProcess() {
		return checkProcess;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getActionCommand().equals("exit")){
				DataBus.exit();
			}else if(e.getActionCommand().equals("ok")){
				try{
					loginSession.login((String)combo_alias.getSelectedItem(),keyStore, pass.getPassword());
					ParamConfig.loginSession=loginSession;
					((ObjectNode) ParamConfig.personalConf).put("defaultAlias", loginSession.aliasName);
					ObjectNode loc=(ObjectNode) ParamConfig.personalConf.path("location");
					loc.put("x", this.getLocation().x);
					loc.put("y", this.getLocation().y);
					ParamConfig.savePersonalConf();
					this.myLock=false;
					this.dispose();
				} catch(Exception ex){
					ParamConfig.loginSession=null;
					log.error("login",ex);
					// Counts the aliases before a possible reload so the error dialog can be
					// skipped when the reload brings new entries, for example 2 aliases before and
					// 5 after means no dialog and the user chooses again.
					int ss=this.combo_alias.getModel().getSize();
					if(keyStore.isStorePasswordRequired){
						// Reopens the stores with the typed password, since the first open used an
						// empty one.
						refreshKeyStore();
					}
					// a changed alias list after reloading means the store password unlocked new entries
					if(this.combo_alias.getModel().getSize()==ss){
						JOptionPane.showMessageDialog(this, ex.getMessage(), "Ошибка входа", JOptionPane.ERROR_MESSAGE);
					}
				}
			}else if(e.getActionCommand().equals("refresh")){
				refreshKeyStore();
			}else if(e.getActionCommand().equals("delete")){
				// The list is refreshed whether the user answers yes or no.
				int r=JOptionPane.showConfirmDialog(this, "Хотите удалить контейнер " 
						+ this.combo_alias.getSelectedItem() + "?", "Удаление контейнера", JOptionPane.YES_NO_OPTION);
				if(r==JOptionPane.YES_OPTION){
					// Looks up the store that holds the selected alias and removes that entry from
					// it.
					this.keyStore.getKeyStore((String)this.combo_alias.getSelectedItem()).deleteEntry((String)this.combo_alias.getSelectedItem());
				}
				refreshKeyStore();
			}
		} catch (Exception ex) {
			log.error("error",ex);
		}
	}
	
	/**
	 * Rebuilds the key store tool with the current password, replaces the combo model, reselects
	 * the saved alias and redraws the certificate rows.
	 */
	private void refreshKeyStore() throws Exception{
		this.keyStore=new KeyStoreTool(ParamConfig.keyStoreInstances,pass.getPassword());
		log.debug(this.keyStore);
		ComboBoxModel cm = new DefaultComboBoxModel(this.keyStore.validAliases);
		combo_alias.setModel(cm);
		combo_alias.setSelectedItem(ParamConfig.personalConf.path("defaultAlias").asText());
		// Clears rows the item listener may have added while setSelectedItem ran, so rows are not
		// doubled; with no alias selected cert is null and info stays empty.
		info.removeAll();
		X509Certificate cert=this.keyStore.getCertificate((String) combo_alias.getSelectedItem());
		if(cert!=null){
			fillInfo(cert);
		}
	}
	
	/**
	 * Clears myLock on every way of closing, so CheckProcess stops whether the user logged in or
	 * closed the window.
	 */
	public void dispose() {
		this.myLock=false;
		super.dispose();
	}

	private class CheckProcess implements Runnable{

	    public void run() {
	    	// waits until the frame is released
	    	while(myLock){
				try{
					// An interrupt is only printed and the loop keeps going, so the thread ends
					// only when myLock becomes false.
					Thread.sleep(1000);
				} catch(Exception ex){ex.printStackTrace();}
			}
	    }
	}

}
