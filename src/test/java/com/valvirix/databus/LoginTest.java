/*
 * These tests check how the running application gets a login session for signing, reuses it and
 * drops it. Each test sends a sign request to /serverActionOnSite and then checks
 * ParamConfig.loginSession and the response. Login happens silently when the personal settings
 * hold the password. When that password is removed, it happens through the LoginFrame window,
 * which the tests drive on the Swing thread while the request waits in a background future. All
 * tests share one started application and its static state, so restore() puts the settings back
 * and clears the session after each test.
 */
package com.valvirix.databus;

import static com.valvirix.TestApp.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.TestApp;
import com.valvirix.commons.security.KeyStoreTool;
import com.valvirix.databus.gui.LoginFrame;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The login window, the login from the personal settings, expiry and logout. */
class LoginTest {

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	@AfterEach
	void restore() throws Exception {
		// Puts back the stored password, the default alias user1 and the delete flag 0, which the
		// tests start from. Clearing loginSession makes the next request log in afresh instead of
		// reusing a session left by an earlier test.
		personal().put("passQWERTY", pass).put("defaultAlias", "user1").put("deleteNotVaildKeyStoreEntry", 0);
		ParamConfig.loginSession = null;
	}

	static void logout() {
		// Sends the tray menu the same "logout" action a menu click produces, with the tray icon
		// as its source.
		DataBus.trayMenu.actionPerformed(new ActionEvent(DataBus.trayMenu.trayIcon, ActionEvent.ACTION_PERFORMED, "logout"));
	}

	static Response signOnSite() throws Exception {
		// A sign request with view=false and a small text file. Success answers with the PKCS#7
		// certificates content type, while a failed login answers with an XML error.
		return post("/serverActionOnSite", "oper", "sign", "view", "false", "data", file("a.txt", "abc".getBytes(), "text/plain"));
	}

	@Test
	void personalSettingsLogInWithoutTheWindow() throws Exception {
		logout();
		// With the stored password present, login needs no window and takes the default alias
		// user1.
		assertEquals("application/x-pkcs7-certificates", signOnSite().header("Content-type"));
		assertEquals("user1", ParamConfig.loginSession.aliasName);
		assertTrue(DataBus.trayMenu.trayIcon.getToolTip().startsWith("Иванов Иван Иванович, "));

		// A wrong stored password makes the silent login fail, and the error XML names the alias
		// it tried.
		personal().put("passQWERTY", "wrong");
		logout();
		String error = signOnSite().text();
		assertTrue(error.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>"), error);
		assertTrue(error.contains("алиас = user1"), error);
	}

	@Test
	void logoutAndExpiryMakeTheNextRequestLogInAgain() throws Exception {
		signOnSite();
		LoginSession first = ParamConfig.loginSession;
		signOnSite();
		// A second request within the timeout reuses the very same session object.
		assertSame(first, ParamConfig.loginSession);
		logout();
		signOnSite();
		// After logout, the next request creates a new session object.
		assertNotSame(first, ParamConfig.loginSession);

		// The timeout is changed in the live settings tree, and its old text value is put back in
		// finally.
		ObjectNode common = (ObjectNode) ParamConfig.properties.path("settings").path("common");
		String timeout = common.path("timeoutInMinutes").asText();
		common.put("timeoutInMinutes", 0);
		try {
			logout();
			signOnSite();
			LoginSession shortOne = ParamConfig.loginSession;
			// With a zero-minute timeout, the session must have expired by the end of this
			// 11-second wait, so the next request builds a new one.
			Thread.sleep(11000);
			signOnSite();
			assertNotSame(shortOne, ParamConfig.loginSession);
		} finally {
			common.put("timeoutInMinutes", timeout);
		}
	}

	@Test
	void loginWindowReopensTheTokenWithTheTypedPasswordAndLogsIn() throws Exception {
		personal().remove("passQWERTY");
		logout();
		// With no stored password, the request cannot log in by itself, so it runs asynchronously
		// and waits while the login window is handled.
		Future<Response> request = async(LoginTest::signOnSite);
		LoginFrame frame = window(LoginFrame.class, "Вход");
		JComboBox<?> aliases = find(frame, JComboBox.class, x -> true);
		JPasswordField password = find(frame, JPasswordField.class, x -> true);
		// Only one alias is listed at first; user2 appears only after refresh with the right
		// password.
		assertEquals(1, aliases.getItemCount());

		SwingUtilities.invokeAndWait(() -> password.setText("wrong"));
		click(frame, "ok");
		// The wrong password brings up an error dialog, which is dismissed; the login window stays
		// open for another try.
		answer("Ошибка входа", 0);

		SwingUtilities.invokeAndWait(() -> password.setText(pass));
		click(frame, "refresh");
		// Polls for up to 50 × 100 ms = 5 s until the refreshed list holds a second alias.
		for (int i = 0; i < 50 && aliases.getItemCount() < 2; i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> aliases.setSelectedItem("user2"));
		click(frame, "ok");

		assertEquals("application/x-pkcs7-certificates", request.get().header("Content-type"));
		assertEquals("user2", ParamConfig.loginSession.aliasName);
		// The chosen alias is written to the personal YAML as the new default, which is why
		// restore() puts user1 back.
		assertTrue(Files.readString(new File(home, "CABRW/DataBus2/PersonalConf.yaml").toPath()).contains("defaultAlias: \"user2\""));
	}

	@Test
	void expiredEntryIsListedAndDeletedOnlyWhenAllowed() throws Exception {
		// Before the token folder is switched, the key stores hold exactly two valid aliases.
		assertEquals(List.of("user1", "user2"), new KeyStoreTool(ParamConfig.keyStoreInstances, pass.toCharArray()).validAliases);

		File tokens = new File(target, "tokens-copy");
		TestApp.delete(tokens.toPath());
		Files.createDirectories(new File(tokens, "AvPass").toPath());
		Files.copy(new File(pki, "tokens/AvPass/user1.p12").toPath(), new File(tokens, "AvPass/user1.p12").toPath());
		// Points the token lookup at a copy holding only user1.p12 through stub.tokens.dir, so the
		// deletion touches the copy; the old property value is restored in finally.
		String original = System.getProperty("stub.tokens.dir");
		System.setProperty("stub.tokens.dir", tokens.getPath());
		try {
			// Flag 1 allows deleting entries that are not valid, and removing the password makes
			// the login window open.
			personal().put("deleteNotVaildKeyStoreEntry", 1);
			personal().remove("passQWERTY");
			logout();
			Future<Response> request = async(LoginTest::signOnSite);
			LoginFrame frame = window(LoginFrame.class, "Вход");
			JComboBox<?> aliases = find(frame, JComboBox.class, x -> true);
			assertEquals(2, aliases.getItemCount());
			SwingUtilities.invokeAndWait(() -> aliases.setSelectedItem("expired"));
			click(frame, "delete");
			answer("Удаление контейнера", javax.swing.JOptionPane.YES_OPTION);
			// The delete runs after a yes answer; this polls up to 5 s until one entry remains.
			for (int i = 0; i < 50 && aliases.getItemCount() > 1; i++) Thread.sleep(100);
			assertEquals(List.of("user1"), new KeyStoreTool(ParamConfig.keyStoreInstances, pass.toCharArray()).validAliases);
			SwingUtilities.invokeAndWait(frame::dispose);
			// Closing the window without logging in ends the waiting request with an access-denied
			// answer.
			assertTrue(request.get().text().contains("Access is denied"));
		} finally {
			System.setProperty("stub.tokens.dir", original);
		}
	}
}
