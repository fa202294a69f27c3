/*
 * Starts the desktop application: main opens the native interface, builds a DataBus on the Swing
 * event thread and then runs the native event pump on the main thread. Building one loads the
 * configuration, starts a local HTTP server whose requests go to DataBusHandler, and creates the
 * tray menu with the server address. The server, its executor and the address are kept in static
 * fields for other classes to use.
 */
package com.valvirix.databus;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.valvirix.databus.gui.TrayMenu;
import com.valvirix.databus.server.DataBusHandler;
import com.valvirix.databus.win32.DataBusWindowsEventHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataBus extends DataBusWindowsEventHandler {

    final static Logger log = LogManager.getLogger(DataBus.class.getName());
    public static TrayMenu trayMenu = null;

    public DataBus() {

        try {
            // Must run before runServer, which reads the port and thread-pool settings from
            // ParamConfig.properties.
            ParamConfig.reset("AppProperties.yaml");
            
            String adr = runServer();

            trayMenu = new TrayMenu(adr);

            
            trayMenu.checkUpdate(true);

        } catch (Exception ex) {
            log.error("error", ex);
        }

    }

    public static void exit() {
        try {
            log.debug("exit");
        } catch (Exception ex) {
            log.error("error", ex);
        } finally {
            System.exit(0);
        }
    }

    public static String adr = null;

    public static String runServer() throws Exception {

        JsonNode settings = ParamConfig.properties.path("settings");

        int serverPort = settings.path("url").get("serverPort").asInt();
        JsonNode threadPool = settings.path("common").get("threadPool");

        String serverContext = "/";

        // Set before binding so the warning below can show the address even when the bind fails.
        adr = "http://localhost:" + serverPort + serverContext;

        try {
            // Bound to the loopback name only; backlog 0 lets the system pick its default.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", serverPort), 0);
            server.createContext(serverContext, new DataBusHandler());

            if (threadPool != null && threadPool.asBoolean()) {
                log.debug("Is thread pool");
                ParamConfig.threadPoolExecutor = Executors.newCachedThreadPool();
                server.setExecutor(ParamConfig.threadPoolExecutor);
            } else {
                // Core size 0, maximum 1 and a SynchronousQueue give at most one worker thread; a
                // request arriving while it is busy is rejected by the executor rather than
                // queued.
                ParamConfig.threadPoolExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
                server.setExecutor(ParamConfig.threadPoolExecutor);
            }

            server.start();
            ParamConfig.serverHttp = server;

        } catch (BindException ex) {
            // BindException here means the port is already taken, for instance by another running
            // copy; the user is warned and the process exits.
            JOptionPane.showMessageDialog(null, "Приложение уже запущенно\n\n" + adr + "\n" + ex.getMessage(), "Предупреждение", JOptionPane.WARNING_MESSAGE);
            exit();
        }
        return adr;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        try {
            // Initialisation
            NativeInterface.open();

            // Interact with SWT/AWT in the Event Dispatching Thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new DataBus();
                }
            });

            // Should be called from the main thread. No-op if not supported on this platform
            NativeInterface.runEventPump();

        } catch (Exception e) {
            log.error("error", e);
        }

    }

}
