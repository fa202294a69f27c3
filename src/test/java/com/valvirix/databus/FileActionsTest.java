/*
 * Drives the running program end to end through TestApp. Each test posts multipart forms to a
 * local server action and checks both the answer and what reached DocumentServer's files map. The
 * binary flow needs its signing dialog answered, so the request runs through async() while the
 * test finds the window, checks its fields and clicks ok. On-site actions work on uploaded files
 * alone, while SED stores into and verifies against the server's data. The last test turns on
 * request dumps by rewriting PersonalConf.yaml and resetting ParamConfig.
 */
package com.valvirix.databus;

import static com.valvirix.TestApp.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvirix.TestApp;
import com.valvirix.commons.text.encodeContentDisposition;
import com.valvirix.databus.gui.BinClientDialogFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Future;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.pkcs.PKCS7;
import sun.security.x509.X500Name;

/** Binary files, on-site signing and checking, SED, debug dumps. */
class FileActionsTest {

	static final byte[] report = "Отчёт за декабрь\n".getBytes(StandardCharsets.UTF_8);
	static final String name = "Отчёт.txt";

	@BeforeAll
	static void start() throws Exception {
		// Returns at once if another class already started the program, so all tests share one
		// server and its stored files.
		TestApp.start();
	}

	/**
	 * Puts the pair "srv", TestApp.srv in front of the given parts; e.g. with("eid", "b1") gives
	 * {"srv", srv, "eid", "b1"}.
	 */
	static Object[] with(Object... parts) {
		Object[] all = new Object[parts.length + 2];
		all[0] = "srv";
		all[1] = srv;
		System.arraycopy(parts, 0, all, 2, parts.length);
		return all;
	}

	@Test
	void binarySignStoresAndVerifAnswersTheFile() throws Exception {
		// Runs through async so this thread is free to find and answer the dialog the action opens
		// before reading the answer with sign.get().
		Future<Response> sign = async(() -> post("/serverAction", with("doc", "binary", "oper", "sign", "eid", "b1", "fname", name,
				"comment", "за месяц", "xmldoc", file(name, report, "text/plain"))));
		BinClientDialogFrame frame = window(BinClientDialogFrame.class, "Диалог");
		// The field texts begin with a space, and find compares the whole padded string.
		assertTrue(find(frame, JTextField.class, f -> f.getText().equals(" Иванов Иван Иванович")) != null);
		assertTrue(find(frame, JTextField.class, f -> f.getText().equals(" Подписанное сообщение действительно")) != null);
		click(frame, "ok");
		assertTrue(sign.get().text().contains("<status>stored</status><fio>Иванов Иван Иванович</fio>"));
		assertEquals("text/plain", server.files.get("b1").get("contentType"));

		Response verif = post("/serverAction", with("doc", "binary", "oper", "verif", "eid", "b1", "view", "false"));
		assertArrayEquals(report, verif.body);
		assertEquals("text/plain", verif.header("Content-type"));
		// Each of the five letters before .txt is outside printable ASCII and becomes '_', giving
		// _____.txt. The filename* part is the percent-encoded UTF-8 form, and the next line ties
		// the whole header to encodeContentDisposition.
		assertEquals("attachment; filename=\"_____.txt\"; filename*=UTF-8''%D0%9E%D1%82%D1%87%D1%91%D1%82.txt", verif.header("Content-Disposition"));
		assertEquals(encodeContentDisposition.attachmentFilenameForDownload(name, false, null), verif.header("Content-Disposition"));

		// Replacing the stored Data64 with other bytes leaves the stored signature not matching,
		// so verif answers an error instead of the file.
		server.files.get("b1").put("Data64", Base64.getEncoder().encodeToString("changed".getBytes()));
		Response bad = post("/serverAction", with("doc", "binary", "oper", "verif", "eid", "b1", "view", "false"));
		assertTrue(bad.text().contains("<error><text>Подписанное сообщение не действительно</text></error>"));
	}

	@Test
	void onSiteSignAnswersAP7bThatVerifies() throws Exception {
		// With attached=1 the content travels inside the p7b, as getContentBytes shows below. The
		// later sign call without it gives a detached signature that needs the data to verify.
		Response p7b = post("/serverActionOnSite", "oper", "sign", "attached", "1", "view", "false", "data", file(name, report, "text/plain"));
		assertEquals(encodeContentDisposition.attachmentFilenameForDownload(name + ".p7b", false, null), p7b.header("Content-Disposition"));
		PKCS7 pkcs7 = new PKCS7(p7b.body);
		assertEquals(1, pkcs7.verify().length);
		assertArrayEquals(report, pkcs7.getContentInfo().getContentBytes());
		assertEquals("Иванов Иван Иванович", ((X500Name) pkcs7.getCertificates()[0].getSubjectDN()).getCommonName());

		// An attached signature verifies from the signature file alone. fname in the answer is the
		// uploaded signature's name.
		String attached = post("/serverActionOnSite", "oper", "verif", "view", "false", "signature", file("a.p7b", p7b.body, "application/octet-stream")).text();
		assertTrue(attached.contains("<valid>true</valid>") && attached.contains("<fio>Иванов Иван Иванович</fio><fname>a.p7b</fname>"), attached);

		byte[] detached = post("/serverActionOnSite", "oper", "sign", "view", "false", "data", file(name, report, "text/plain")).body;
		assertTrue(post("/serverActionOnSite", "oper", "verif", "view", "false", "signature", file("d.p7b", detached, "application/octet-stream"),
				"data", file(name, report, "text/plain")).text().contains("<valid>true</valid>"));
		byte[] changed = report.clone();
		changed[0] ^= 1;
		String bad = post("/serverActionOnSite", "oper", "verif", "view", "false", "signature", file("d.p7b", detached, "application/octet-stream"),
				"data", file(name, changed, "text/plain")).text();
		assertTrue(bad.contains("<valid>false</valid><ecpmess>Подписанное сообщение не действительно</ecpmess>"), bad);
		// A detached signature sent without its data is refused with a message naming the missing
		// parameter.
		assertTrue(post("/serverActionOnSite", "oper", "verif", "view", "false", "signature", file("d.p7b", detached, "application/octet-stream"))
				.text().contains("Empty parametr \"data\""));

		// a file over the upload's memory threshold passes through a temporary file, deleted once read
		java.io.FilenameFilter uploads = (d, n) -> n.startsWith("upload_");
		// Counts upload_ files in the temp folder before and after a 20000-byte upload; equal
		// counts show the temporary file was removed.
		int before = new File(System.getProperty("java.io.tmpdir")).list(uploads).length;
		assertEquals(200, post("/serverActionOnSite", "oper", "sign", "view", "false", "data", file("large.bin", new byte[20000], "text/plain")).status);
		assertEquals(before, new File(System.getProperty("java.io.tmpdir")).list(uploads).length);
	}

	@Test
	void sedSignsAndVerifiesAgainstTheServersData() throws Exception {
		String stored = post("/serverActionSED", with("oper", "sign", "eid", "s1", "attached", "1", "view", "false",
				"xmldoc", file(name, report, "text/plain"))).text();
		// With attached=1 the stored record keeps the content, which verif returns below. s2,
		// signed without it, has no Data64.
		assertTrue(stored.contains("<status>stored</status>"), stored);
		assertEquals(name, server.files.get("s1").get("fname"));

		// Verifying s1 with the same file answers the stored content with its content type.
		Response verif = post("/serverActionSED", with("oper", "verif", "eid", "s1", "view", "false", "xmldoc", file(name, report, "text/plain")));
		assertArrayEquals(report, verif.body);
		assertEquals("text/plain", verif.header("Content-type"));
		byte[] changed = report.clone();
		changed[0] ^= 1;
		String mismatch = post("/serverActionSED", with("oper", "verif", "eid", "s1", "view", "false", "xmldoc", file(name, changed, "text/plain"))).text();
		// A mismatch answers an XML error document that does not echo the stored content.
		assertTrue(mismatch.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>"), mismatch);
		assertFalse(mismatch.contains("Отчёт за декабрь"));

		post("/serverActionSED", with("oper", "sign", "eid", "s2", "view", "false", "xmldoc", file(name, report, "text/plain")));
		assertEquals(null, server.files.get("s2").get("Data64"));
		// With no stored content, verif answers an XML summary with eid, validity and file name
		// instead of a file.
		String summary = post("/serverActionSED", with("oper", "verif", "eid", "s2", "view", "false", "xmldoc", file(name, report, "text/plain"))).text();
		assertTrue(summary.contains("<eid>s2</eid>") && summary.contains("<valid>true</valid>") && summary.contains("<fname>" + name + "</fname>"), summary);

		// preview=1 writes the file under its own name to ParamConfig.tempDir, which the next line
		// reads back.
		post("/serverActionSED", with("oper", "sign", "eid", "s3", "preview", "1", "view", "false", "xmldoc", file("preview.txt", report, "text/plain")));
		assertArrayEquals(report, Files.readAllBytes(new File(ParamConfig.tempDir, "preview.txt").toPath()));
	}

	@Test
	void debugHttpFileWritesTheRequestBodies() throws Exception {
		File conf = new File(home, "CABRW/DataBus2/PersonalConf.yaml");
		String saved = Files.readString(conf.toPath());
		Files.writeString(conf.toPath(), saved + "\ndebugHttpFile: 1\n");
		try {
			// reset rereads the configuration so the added debugHttpFile line takes effect. The
			// finally block restores the file, rereads it and also sets the flag to false, so
			// later tests run without dumps.
			ParamConfig.reset("AppProperties.yaml");
			post("/serverActionOnSite", "oper", "sign", "view", "false", "data", file(name, report, "text/plain"));
			// The multipart request goes to logs/HttpContent/request.multiPart.txt under the
			// config folder, holding both the field headers and the decoded file text.
			String dump = Files.readString(new File(home, "CABRW/DataBus2/logs/HttpContent/request.multiPart.txt").toPath());
			assertTrue(dump.contains("Отчёт за декабрь") && dump.contains("name=\"oper\""), dump);
		} finally {
			Files.writeString(conf.toPath(), saved);
			ParamConfig.reset("AppProperties.yaml");
			ParamConfig.debugHttpFile = false;
		}
	}
}
