/*
 * These tests check three outgoing paths of the running application. The first is relaying
 * requests to a proxy destination with a client certificate. The second is sending document-server
 * requests through a local tinyproxy process that demands basic authentication. The third is the
 * update check against a version.json that the tests write into the test server's data folder.
 * Settings are changed in the live ParamConfig trees and put back in finally blocks. version()
 * rewrites both the checkUpdate address and the version file, so each update test calls it first,
 * and those that offer an update end by resetting it to build 1.
 */
package com.valvirix.databus;

import static com.valvirix.TestApp.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.TestApp;
import com.valvirix.databus.gui.MessageFrame;
import com.valvirix.databus.gui.utils.CopyURLMenuMouseListener;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Proxy destinations, the outgoing HTTP proxy and the update check. */
class ProxyUpdateTest {

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	/**
	 * path() gives a missing node for an absent section, and that node would fail this cast, so
	 * only sections present in the settings can be used.
	 */
	static ObjectNode settings(String section) {
		return (ObjectNode) ParamConfig.properties.path("settings").path(section);
	}

	@Test
	void proxyDestinationRelaysWithTheClientCertificate() throws Exception {
		// Clearing the proxy session makes the relay log in afresh with the current aliasProxy
		// setting.
		ParamConfig.loginSessionPROXY = null;
		Response echo = get("/echo/a/b?x=1");
		// The echo shows the request arrived as a POST with its path, its query and the subject of
		// the certificate presented. The cookie the destination sets comes back to the caller
		// unchanged.
		assertEquals("POST /echo/a/b\nx=1\nclient: CN=Иванов Иван Иванович,O=Test,C=BY\n", echo.text());
		assertEquals("echo=session; Path=/", echo.header("Set-Cookie"));

		// Setting aliasProxy and its password makes the relay present user2's certificate instead.
		settings("proxyDestinationURLs").put("aliasProxy", "user2").put("passwordProxy", pass);
		ParamConfig.loginSessionPROXY = null;
		try {
			assertTrue(get("/echo/c").text().contains("client: CN=Petrov Petr,O=Test,C=BY"));
		} finally {
			// Empty values bring back the default alias for later tests.
			settings("proxyDestinationURLs").put("aliasProxy", "").put("passwordProxy", "");
			ParamConfig.loginSessionPROXY = null;
		}
	}

	@Test
	void requestsGoThroughTheHttpProxy() throws Exception {
		int proxyPort;
		// Binding port 0 lets the OS pick a free port; the socket is closed right away so
		// tinyproxy can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			proxyPort = s.getLocalPort();
		}
		File log = new File(target, "tinyproxy.log");
		log.delete();
		File conf = new File(target, "tinyproxy.conf");
		// The config makes tinyproxy listen on localhost only and require the same user and
		// password the proxy settings get. It also logs CONNECT lines to the file the test reads
		// afterwards.
		Files.writeString(conf.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 60\nLogFile \"" + log + "\"\nLogLevel Connect\n"
				+ "MaxClients 10\nAllow 127.0.0.1\nBasicAuth proxyuser proxypass\n");
		// -d keeps tinyproxy in the foreground, so this Process handle can end it with destroy().
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(target, "tinyproxy.out")).start();
		settings("proxy").put("ip", "127.0.0.1").put("port", proxyPort).put("user", "proxyuser").put("password", "proxypass");
		try {
			// Gives tinyproxy a second to start listening before the first request.
			Thread.sleep(1000);
			Response signed = post("/serverAction", "srv", srv, "oper", "sign", "doc", "invoice", "eid", "1001", "view", "false");
			assertTrue(signed.text().contains("<status>signed</status>"), signed.text());
			// An HTTPS request through the proxy appears in its log as a CONNECT to the server's
			// HTTPS port.
			assertTrue(Files.readString(log.toPath()).contains("CONNECT localhost:" + server.httpsPort()));
		} finally {
			settings("proxy").put("ip", "").put("user", "").put("password", "");
			proxy.destroy();
		}
	}

	static void version(String build) throws Exception {
		((ObjectNode) ParamConfig.resources).put("checkUpdate", "http://localhost:" + server.httpPort() + "/update/version.json");
		Files.writeString(new File(data, "update/version.json").toPath(), "{\"projectVersion\": \"2.0\", \"buildVersion\": \"" + build
				+ "\", \"installationPath\": \"http://localhost:" + server.httpPort() + "/update/\", \"installationFile\": \"setup.exe\"}");
	}

	@Test
	void sameVersionSaysLatestAndCopiesTheLink() throws Exception {
		version("1");
		// checkUpdate returns the parsed version JSON, so projectVersion reads back as written.
		assertEquals("2.0", ParamConfig.checkUpdate(ParamConfig.getHttpsInstanceUpdate()).path("projectVersion").asText());
		DataBus.trayMenu.checkUpdate(false);
		JDialog message = window(JDialog.class, "Сообщение");
		JTextPane text = find(message, JTextPane.class, x -> true);
		assertTrue(text(text).contains("версия 2.0.1"));
		// The copy listener is taken as the last mouse listener on the pane. A BUTTON3 press at
		// 5,5 flagged as popup trigger opens its menu.
		CopyURLMenuMouseListener copy = (CopyURLMenuMouseListener) text.getMouseListeners()[text.getMouseListeners().length - 1];
		SwingUtilities.invokeAndWait(() -> copy.mousePressed(new MouseEvent(text, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu popup = find(message.getLayeredPane(), JPopupMenu.class, x -> true);
		// The menu's first item copies the installation URL, which the clipboard must then hold.
		SwingUtilities.invokeAndWait(((JMenuItem) popup.getComponent(0))::doClick);
		assertEquals("http://localhost:" + server.httpPort() + "/update/setup.exe",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		answer("Сообщение", 0);
	}

	@Test
	void aFailedDownloadClosesItsProgressWindow() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is freed again, so the download URL points at a port nobody listens on.
			closed = s.getLocalPort();
		}
		version("3");
		String json = Files.readString(new File(data, "update/version.json").toPath());
		// Moves the installation path to that closed port, so the download itself fails.
		Files.writeString(new File(data, "update/version.json").toPath(), json.replace(":" + server.httpPort() + "/update/", ":" + closed + "/"));
		DataBus.trayMenu.checkUpdate(false);
		// Build 3 is offered as an update, and the prompt is answered yes.
		answer("Обновление", "Да");
		assertTrue(answer("Сообщение", 0).startsWith("Обновление программы отменено с ошибкой: "));
		// Checks every open window, so no progress frame may stay showing after the error.
		for (java.awt.Window w : java.awt.Window.getWindows()) assertFalse(w instanceof MessageFrame && w.isShowing(), "the progress window is closed");
		version("1");
	}

	@Test
	void newerVersionIsDownloadedToTheTempFolder() throws Exception {
		version("2");
		// A leftover file in the temp folder, which the update is expected to remove before
		// downloading.
		File old = new File(ParamConfig.tempDir, "old.exe");
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "old");
		DataBus.trayMenu.checkUpdate(false);
		assertTrue(answer("Обновление", "Да").contains("версия 2.0.2"));
		assertEquals("Перед установкой программа будет закрыта", answer("Обновление", "Закрыть"));
		// the installer is a Windows program: starting it fails here, and the program says so
		assertTrue(answer("Сообщение", 0).startsWith("Обновление программы отменено с ошибкой: "));
		assertFalse(old.exists());
		// The downloaded installer must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(data, "update/setup.exe").toPath()),
				Files.readAllBytes(new File(ParamConfig.tempDir, "setup.exe").toPath()));
		version("1");
	}
}
