/*
 * Puts a tray icon on the desktop with a popup menu built from the "menu" resource, and sends
 * every menu and icon action through actionPerformed. Depending on the action it exits, opens
 * settings, clears login sessions, starts or stops the local HTTP server, opens a test page or
 * checks for updates. The start and stop items are kept with opposite enabled states, matching the
 * green or plain icon. The update check runs on its own thread: it fetches version data, clears
 * old .exe files from the temp directory and compares versions. If the user agrees, it downloads
 * the installer, runs it and exits.
 */
package com.valvirix.databus.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.databus.DataBus;
import com.valvirix.databus.ParamConfig;
import com.valvirix.databus.gui.utils.CopyURLMenuMouseListener;
import com.valvirix.databus.gui.utils.ProgressLoading;
import com.valvirix.utils.file.mfl;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrayMenu implements ActionListener {
    final static Logger log=LogManager.getLogger(TrayMenu.class.getName());
    /**
     * Set in the constructor when the menu has entries named start, stop and checkUpdate; they
     * stay null if it does not.
     */
    private MenuItem start=null;
    private MenuItem stop=null;
    private MenuItem checkUpdate=null;
    /**
     * Created on the first "settings" action and reused after that.
     */
    private SettingsFrame frame;
    /**
     * Stays null when the platform has no system tray.
     */
    public TrayIcon trayIcon=null;

    public TrayMenu(String adr) throws Exception {
        if (SystemTray.isSupported()) {
            SystemTray tray=SystemTray.getSystemTray();
            PopupMenu popup=new PopupMenu();
            JsonNode tmenu=ParamConfig.resources.findValue("menu");
            // Each array element is a group: its field names become action commands and its values
            // become labels. A separator goes between groups but not before the first one, so
            // [{"start":"Start","stop":"Stop"},{"exit":"Exit"}] gives Start, Stop, separator,
            // Exit.
            for (JsonNode ita:tmenu) {
                if (popup.getItemCount()>0) popup.addSeparator();
                Iterator<String> itn=ita.fieldNames();
                while (itn.hasNext()) {
                    String name=itn.next();
                    MenuItem mItem=new MenuItem(ita.findValue(name).asText());
                    mItem.setActionCommand(name);
                    mItem.addActionListener(this);
                    popup.add(mItem);
                    if (name.equals("start")) start=mItem;
                    if (name.equals("stop")) stop=mItem;
                    if (name.equals("checkUpdate")) checkUpdate=mItem;
                }
            }
            Image image=null;
            // If the host answers, the server is taken as running: the icon is green and start is
            // disabled. Otherwise stop is disabled, so exactly one of the two is enabled.
            if (ParamConfig.pingHost()) {
                image=ParamConfig.trayIconGreen;
                start.setEnabled(false);
            } else {
                image=ParamConfig.trayIcon;
                stop.setEnabled(false);
            }
            trayIcon=new TrayIcon(image,ParamConfig.resources.findValue("trayTitle").asText()+" ["+adr+"]",popup);
            // Uses path() rather than findValue(), so a missing key gives a missing node instead
            // of null. The icon's action is handled only if this command equals one of the names
            // checked in actionPerformed.
            trayIcon.setActionCommand(ParamConfig.resources.path("trayActionCommand").asText());
            trayIcon.addActionListener(this);
            try {
                // If adding fails, the error goes to stderr and the constructor still finishes,
                // with trayIcon set but not shown.
                tray.add(trayIcon);
            } catch (AWTException e) {
                System.err.println(e);
            }
        }
    }

    /**
     * Runs on a new thread so network calls and dialogs do not block the caller. silent only hides
     * the "latest version" message; errors are still shown.
     */
    public void checkUpdate(boolean silent) {
        CheckUpdate chk=new CheckUpdate(silent);
        Thread tchk=new Thread(chk);
        tchk.start();
    }

    private class CheckUpdate implements Runnable {
        boolean silent=false;
        public CheckUpdate(boolean silent) {
            this.silent=silent;
        }
        public void run() {
            try {
                // Disabled while the check runs so the menu cannot start a second one; it is
                // enabled again on both the normal path and the error path.
                checkUpdate.setEnabled(false);
                HttpTool https=ParamConfig.getHttpsInstanceUpdate();
                //Обрабатываем полученный вариант версий
                JsonNode cu=ParamConfig.checkUpdate(https);

                // A null reply or one without projectVersion goes to the catch block, which shows
                // this message.
                if (cu==null || cu.get("projectVersion")==null) throw new Exception("Ошибка проверки версии программы");

                String v1=cu.get("projectVersion").asText();
                String b1=cu.get("buildVersion").asText();
                log.debug(cu);

                //Удаляем предыдущие загрузки из временной папки
                String[] exeFiles=mfl.list(ParamConfig.tempDir+File.separator,"*.exe");
                // Every .exe in the temp directory is deleted before any download, even when no
                // update turns out to be needed.
                if (exeFiles!=null && exeFiles.length>0) for (int i=0; i<exeFiles.length;i++) {
                    mfl.del(ParamConfig.tempDir+File.separator+exeFiles[i]);
                }

                // An update is offered when either value differs, not only when it is newer. Local
                // 2.1 build 5 against remote 2.1 build 4 still offers one.
                if (!ParamConfig.resources.get("projectVersion").asText().equals(v1) || !ParamConfig.resources.get("buildVersion").asText().equals(b1)) {
                    JTextPane l=getTextPaneHyper(80);
                    // The link is installationPath and installationFile joined directly, with no
                    // separator added between them.
                    l.setText("Доступна новая версия программы, версия "+v1+"."+b1+"<br><br><a href='"+cu.get("installationPath").asText()+cu.get("installationFile").asText()+"'>Ссылка для ручного обновления</a><br><br>Установить сейчас?");
                    int ret=JOptionPane.showOptionDialog(null,l,"Обновление - "+ParamConfig.resources.get("trayTitle").asText(),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new Object[] {"Да","Нет"},"Да");
                    if (ret==JOptionPane.YES_OPTION) {
                        MessageFrame mess=new MessageFrame("Обновление","\nПодождите, идёт загрузка обновления: ",100);
                        // Resets the counters so ProgressLoading starts measuring this download
                        // from zero.
                        https.responseContentLength=0L;
                        https.responseReadCount=0L;
                        Thread progressLoading=new Thread(new ProgressLoading(mess.getText(),https));
                        progressLoading.start();
                        String installationFile=null;
                        String f1=cu.get("installationPath").asText()+(installationFile=cu.get("installationFile").asText());
                        HttpsData hd=null;
                        try {
                            hd=https.post(f1);
                        } finally {
                            // done or failed, the download is over: its progress stops and its window closes
                            progressLoading.interrupt();
                            // Waits for the progress thread to end before its window is disposed.
                            // If post throws, this block still runs and the exception reaches the
                            // outer catch.
                            progressLoading.join();
                            mess.dispose();
                        }
                        log.debug("statusCode: "+hd.statusCode+", contentType: "+hd.contentType+", length: "+hd.responseContent.length);
                        // Only 404 counts as a missing file; any other status goes on to writing
                        // the content.
                        if (hd.statusCode==404) {
                            JOptionPane.showMessageDialog(null,"Файл обновления не найден","Ошибка - "+ParamConfig.resources.get("trayTitle").asText(),JOptionPane.ERROR_MESSAGE);
                        } else {
                            String flNm=ParamConfig.tempDir+File.separator+installationFile;
                            // Canonical paths resolve ".." and links. A name that resolves outside
                            // the temp directory, or to the directory itself, is rejected before
                            // anything is written.
                            File tempBase=new File(ParamConfig.tempDir+File.separator).getCanonicalFile();
                            File target=new File(flNm).getCanonicalFile();
                            if (target.equals(tempBase) || !target.toPath().startsWith(tempBase.toPath())) throw new Exception("Недопустимое имя файла обновления");
                            mfl.write(flNm,hd.responseContent,'-',true);
                            JTextPane l2=getTextPane(40);
                            l2.setText("Перед установкой программа будет закрыта");
                            JOptionPane.showOptionDialog(null,l2,"Обновление - "+ParamConfig.resources.get("trayTitle").asText(),JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,null,new Object[] {"Закрыть"},"Закрыть");
                            // The installer gets the install directory as a quoted argument and is
                            // not waited for; the program then exits.
                            new ProcessBuilder(flNm,"/installDir=\""+ParamConfig.decodedPath+"\"").start();
                            DataBus.exit();
                        }
                    }
                } else {
                    // silent hides only this "latest version" message.
                    if (!silent) {
                        JTextPane l=getTextPaneHyper(40);
                        l.setText("Установлена последняя версия программы, <a href='"+cu.get("installationPath").asText()+cu.get("installationFile").asText()+"'>версия "+v1+"."+b1+"</a>");
                        // Lets the user copy the installer URL from the message.
                        l.addMouseListener(new CopyURLMenuMouseListener(cu.get("installationPath").asText()+cu.get("installationFile").asText()));
                        JOptionPane.showMessageDialog(null,l,"Сообщение - "+ParamConfig.resources.get("trayTitle").asText(),JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                checkUpdate.setEnabled(true);
            } catch (Exception ex) {
                log.error("error",ex);
                JTextPane l=getTextPane(40);
                l.setText("Обновление программы отменено с ошибкой: "+ex.getMessage());
                JOptionPane.showMessageDialog(null,l,"Сообщение - "+ParamConfig.resources.get("trayTitle").asText(),JOptionPane.ERROR_MESSAGE);
                checkUpdate.setEnabled(true);
            }
        }
    }

    /**
     * Builds an HTML pane whose clicked links open in the default browser; browser errors are only
     * printed.
     */
    private JTextPane getTextPaneHyper(int height) {
        JTextPane l=getTextPane(height);
        l.setContentType("text/html");
        l.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                    System.out.println(hle.getURL());
                    Desktop desktop=Desktop.getDesktop();
                    try {
                        desktop.browse(hle.getURL().toURI());
                    } catch (Exception ex) {ex.printStackTrace();}
                }
            }
        });
        return l;
    }

    /**
     * Uses a fixed width of 500, the given height, a grey background and no editing.
     */
    private JTextPane getTextPane(int height) {
        JTextPane l=new JTextPane();
        l.setPreferredSize(new Dimension(500,height));
        l.setBackground(new Color(238,238,238));
        l.setEditable(false);
        return l;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any exception from an action is only logged; the menu keeps working.
        try {
            if (e.getActionCommand().equals("exit")) {
                DataBus.exit();

            } else if (e.getActionCommand().equals("settings")) {
                // The first click creates the frame; later clicks show it again only if it was
                // hidden.
                if (frame==null) frame=new SettingsFrame("settings"); else if (!frame.isVisible()) frame.setVisible(true);

            } else if (e.getActionCommand().equals("logout")) {
                // Resets the tooltip to the startup address and clears both login sessions.
                trayIcon.setToolTip(ParamConfig.resources.findValue("trayTitle").asText()+" ["+DataBus.adr+"]");
                ParamConfig.loginSession=null;
                ParamConfig.loginSessionPROXY=null;
                log.debug("logout");

            } else if (e.getActionCommand().equals("start")) {
                // runServer returns the address shown in the tooltip. The start and stop states
                // are swapped so only one stays enabled.
                String adr=DataBus.runServer();
                trayIcon.setImage(ParamConfig.trayIconGreen);
                trayIcon.setToolTip(ParamConfig.resources.findValue("trayTitle").asText()+" ["+adr+"]");
                start.setEnabled(false);
                stop.setEnabled(true);
                log.debug("start");

            } else if (e.getActionCommand().equals("stop")) {
                // Stops the HTTP server and its thread pool and sets the icon back to plain; the
                // tooltip is left as it was.
                ParamConfig.serverHttp.stop(1);
                ParamConfig.threadPoolExecutor.shutdown();
                trayIcon.setImage(ParamConfig.trayIcon);
                start.setEnabled(true);
                stop.setEnabled(false);
                log.debug("stop");

            } else if (e.getActionCommand().equals("test")) {
                // The port comes from settings.url.serverPort. The page opens only where the
                // desktop supports browsing; otherwise nothing happens.
                int serverPort=ParamConfig.properties.path("settings").path("url").findValue("serverPort").asInt();
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI("http://localhost:"+serverPort+"/test.html"));
                }

            } else if (e.getActionCommand().equals("checkUpdate")) {
                // A check started from the menu is never silent, so the user always gets an
                // answer.
                checkUpdate(false);
            }
        } catch (Exception ex) {
            log.error("error",ex);
        }
    }

}
