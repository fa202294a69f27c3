/*
 * These tests check the application's life cycle and its built-in web server. They cover the TLS
 * provider and PKIX parameters set up at start, static files from the bundled and the side web
 * folder, and the tray menu and its icon colour. They also cover the single-instance warning,
 * exit, settings saved and merged, and stopping and starting the server. menu() fires tray
 * commands the way a menu click does. Calls that exit are wrapped in trapExit and expected to
 * throw ExitException, so the test JVM keeps running.
 */
package com.valvirix.databus;

import static com.valvirix.TestApp.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvirix.TestApp;
import com.valvirix.databus.gui.SettingsFrame;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, second start, settings, stop and start, exit, static files. */
class StartTest {

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	static void menu(String command) {
		DataBus.trayMenu.actionPerformed(new ActionEvent(DataBus.trayMenu.trayIcon, ActionEvent.ACTION_PERFORMED, command));
	}

	@Test
	void startServesTheTestPageAndShowsTheTrayMenu() throws Exception {
		assertNotNull(Security.getProvider("AvTLSStandIn"));
		assertNotNull(ParamConfig.documentPKIXBuilderParameters);
		Response page = get("/test.html");
		assertEquals(200, page.status);
		assertTrue(page.text().contains("action=\"/serverActionOnSite\""));
		assertTrue(page.header("Content-type").startsWith("text/html"));

		// While the server runs, the first tray icon shows the green image.
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals(ParamConfig.trayIconGreen, icon.getImage());
		PopupMenu popup = icon.getPopupMenu();
		List<String> commands = new ArrayList<>();
		for (int i = 0; i < popup.getItemCount(); i++) commands.add(popup.getItem(i).getActionCommand());
		// The "-" entries are the menu separators, listed in menu order.
		assertEquals(List.of("start", "stop", "-", "settings", "-", "logout", "-", "test", "checkUpdate", "-", "exit"), commands);
	}

	@Test
	void missingFileAnswers404AndNothingOutsideWebIsServed() throws Exception {
		Response missing = get("/none.html");
		assertEquals(404, missing.status);
		assertEquals("<html><body><h1>404</h1><p>Файл /none.html не найден</p></body></html>", missing.text());
		// An encoded name with markup and a $ sign: the 404 page HTML-escapes the tags and keeps
		// $1 as literal text.
		Response markup = get("/%3Cb%3Ex$1%3C%2Fb%3E");
		assertEquals(404, markup.status);
		assertTrue(markup.text().contains("Файл /&lt;b&gt;x$1&lt;/b&gt; не найден"), markup.text());
		// the root is served as a static path beside the proxy destinations
		assertFalse(get("/").text().contains("<error>"));

		// A web folder beside the jar is served as well as the bundled pages.
		File web = new File(ParamConfig.decodedPath, "web");
		web.mkdirs();
		Files.writeString(new File(web, "beside.html").toPath(), "beside the jar");
		Files.writeString(new File(ParamConfig.decodedPath, "secret.txt").toPath(), "top secret content");
		try {
			assertEquals("beside the jar", get("/beside.html").text());
			// An encoded .. must not reach files above the web folder; it answers 404 without
			// their content.
			Response outside = get("/%2e%2e/secret.txt");
			assertEquals(404, outside.status);
			assertFalse(outside.text().contains("top secret content"));
		} finally {
			TestApp.delete(web.toPath());
			new File(ParamConfig.decodedPath, "secret.txt").delete();
		}
	}

	@Test
	void secondStartWarnsAndExits() throws Exception {
		// The warning is answered from another thread because runServer shows it and then exits.
		java.util.concurrent.Future<String> warning = async(() -> answer("Предупреждение", 0));
		trapExit(() -> assertThrows(ExitException.class, DataBus::runServer));
		assertTrue(warning.get().startsWith("Приложение уже запущенно"));
	}

	@Test
	void exitEndsTheProcess() throws Exception {
		// An array, so the lambda can record that exit was reached.
		boolean[] exited = {false};
		trapExit(() -> {
			try {
				DataBus.exit();
			} catch (ExitException ex) {
				exited[0] = true;
			}
		});
		assertTrue(exited[0]);
	}

	@Test
	void settingsAreSavedAndMergedOnTheNextStart() throws Exception {
		menu("settings");
		SettingsFrame frame = window(SettingsFrame.class, "Настройки");
		assertEquals(4, find(frame, javax.swing.JTabbedPane.class, x -> true).getTabCount());
		// The timeout field is found by its value 30, so this lookup needs that value in the
		// settings when the test starts.
		JTextField timeout = find(frame, JTextField.class, f -> "30".equals(f.getText()));
		javax.swing.SwingUtilities.invokeAndWait(() -> timeout.setText("45"));
		// The save button sits in the parent of the scroll pane that holds the field.
		click((java.awt.Container) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, timeout).getParent(), "save");
		File saved = new File(home, "CABRW/DataBus2/AppProperties.yaml");
		// Saving closes the frame, polled for up to 5 s before the file is read.
		for (int i = 0; i < 50 && frame.isVisible(); i++) Thread.sleep(100);
		assertTrue(Files.readString(saved.toPath()).contains("timeoutInMinutes: \"45\""));
		assertTrue(Files.readString(saved.toPath()).endsWith("\n"), "the YAML is written to its end");

		// reset reloads the bundled file merged with the user's file. The user's 45 wins, while
		// serverPort and actionDoc still come through.
		ParamConfig.reset("AppProperties.yaml");
		assertEquals(45, ParamConfig.properties.path("settings").path("common").path("timeoutInMinutes").asInt());
		assertEquals(port, ParamConfig.properties.path("settings").path("url").path("serverPort").asInt());
		assertEquals("document", ParamConfig.properties.path("actionDoc").asText());
		// the user's values in a list replace the bundled ones
		assertEquals("[\"AvToken\",\"AvPass\"]", ParamConfig.merge(ParamConfig.mapper.readTree("k: [AvPass, AvToken]"),
				ParamConfig.mapper.readTree("k: [AvToken, AvPass]")).path("k").toString());
		javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void stopAndStartTheServer() throws Exception {
		menu("stop");
		assertThrows(ConnectException.class, () -> get("/test.html"));
		// After stop the port refuses connections and the icon goes back to the plain image.
		assertEquals(ParamConfig.trayIcon, DataBus.trayMenu.trayIcon.getImage());
		menu("start");
		assertEquals(200, get("/test.html").status);
		assertEquals(ParamConfig.trayIconGreen, DataBus.trayMenu.trayIcon.getImage());
	}
}
