/*
 * These tests drive /serverAction end to end against the test document server. Each request runs
 * in a background future while the test works the ClientDialogFrame on the Swing thread.
 * Afterwards the test reads the XML answer and the records the server keeps in ecplog, approvals
 * and zagStatus. The cases are: signing one document or a packet, approving or rejecting with a
 * reason, viewing an incoming zag, PDF export of the last signature, origin and server checks, and
 * passing on errors and non-XML answers. restore() turns the client dialog back on after the test
 * that switches it off.
 */
package com.valvirix.databus;

import static com.valvirix.TestApp.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvirix.TestApp;
import com.valvirix.databus.gui.ClientDialogFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.http.client.methods.HttpPost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** serverAction against the stand-in document server. */
class ServerActionTest {

	@BeforeAll
	static void start() throws Exception {
		TestApp.start();
	}

	@AfterEach
	void restore() {
		personal().put("clientDialogOFF", 0);
	}

	/**
	 * Builds the form as srv followed by the given name/value pairs, so parts must come in pairs.
	 * The post runs asynchronously because most requests wait on the dialog the test then
	 * operates.
	 */
	static Future<Response> action(String... parts) {
		Object[] all = new Object[parts.length + 2];
		all[0] = "srv";
		all[1] = srv;
		System.arraycopy(parts, 0, all, 2, parts.length);
		return async(() -> post("/serverAction", all));
	}

	static ClientDialogFrame dialog() throws Exception {
		// Waits for the dialog window by its title.
		return window(ClientDialogFrame.class, "Диалог");
	}

	@Test
	void signADocumentInTheDialog() throws Exception {
		Future<Response> request = action("oper", "sign", "doc", "invoice", "eid", "1001");
		ClientDialogFrame frame = dialog();
		// the new document's PDF opens in the desktop viewer, which Xvfb lacks
		assertEquals("Установите программу для просмотра PDF", answer("Предупреждение", 0));
		// The opened PDF was first written to the temp folder under a name starting with doc1001-.
		assertTrue(new File(ParamConfig.tempDir).list((d, n) -> n.startsWith("doc1001-") && n.endsWith(".pdf")).length > 0);
		JTabbedPane tabs = find(frame, JTabbedPane.class, x -> true);
		// The second tab shows the document's XML.
		assertEquals("XML", tabs.getTitleAt(1));

		click(frame, "xml");
		JFileChooser chooser = find(window(JDialog.class, "").getContentPane(), JFileChooser.class, x -> true);
		File saved = new File(target, "saved.xml");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		// Saving runs off the test thread, so the file is polled for up to 5 s.
		for (int i = 0; i < 50 && !saved.exists(); i++) Thread.sleep(100);
		assertTrue(Files.readString(saved.toPath()).contains("<number>СФ-1001</number>"));

		click(frame, "ok");
		// Confirming the dialog signs the document, and only then does the waiting request return
		// its result.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><eid>1001</eid><status>signed</status></result>", request.get().text());
		// The newest ecplog entry for 1001 holds the verification result and the signer's name.
		Map<String, String> entry = server.ecplog.get("1001").get(server.ecplog.get("1001").size() - 1);
		assertEquals("Подпись действительна", entry.get("ecp"));
		assertEquals("Иванов Иван Иванович", entry.get("fio"));
	}

	@Test
	void signAPacketWithAnErrorElement() throws Exception {
		// 9999 is unknown to the server, so the packet yields one error row and two document rows.
		Future<Response> request = action("oper", "sign", "doc", "invoice", "eid", "1001,9999,1002");
		ClientDialogFrame frame = dialog();
		// The tables are told apart only by their row counts, 1 and 2.
		JTable errors = find(frame, JTable.class, t -> t.getRowCount() == 1);
		JTable docs = find(frame, JTable.class, t -> t.getRowCount() == 2);
		assertEquals("9999", errors.getValueAt(0, 1));
		assertEquals("1002", docs.getValueAt(1, 1));
		// Selecting the second document row shows the new-signature label.
		SwingUtilities.invokeAndWait(() -> docs.setRowSelectionInterval(1, 1));
		assertTrue(find(frame, javax.swing.JLabel.class, l -> "Новая подпись документа".equals(l.getText())) != null);

		click(frame, "ok");
		String xml = request.get().text();
		// The answer keeps the requested order, with the error in place between the two documents.
		assertTrue(xml.contains("<doc><eid>1001</eid><status>signed</status></doc><error>Документ 9999 не найден</error>"
				+ "<doc><eid>1002</eid><status>signed</status></doc>"), xml);
	}

	@Test
	void approveOrRejectWithAReason() throws Exception {
		Future<Response> request = action("oper", "verif", "opt", "sogl", "doc", "invoice", "eid", "1002");
		ClientDialogFrame frame = dialog();
		// Approving with no reason chosen gives a warning and sends nothing.
		click(frame, "reason_yes");
		assertEquals("Укажите причину согласования", answer("Предупреждение", 0));
		SwingUtilities.invokeAndWait(() -> find(frame, JRadioButton.class, r -> r.getText().equals("Согласовано без замечаний")).setSelected(true));
		click(frame, "reason_yes");
		answer("Согласование", javax.swing.JOptionPane.YES_OPTION);
		assertTrue(request.get().text().contains("<status>signed</status>"));
		// The server records an approval as the flag 1, a colon and the reason text.
		assertEquals(List.of("1:Согласовано без замечаний"), server.approvals.get("1002"));

		// The add option on zajav_decad is answered by rejecting, which sends sogl 0 with the
		// chosen reason.
		request = action("oper", "verif", "opt", "add", "doc", "zajav_decad", "eid", "2001");
		ClientDialogFrame add = dialog();
		SwingUtilities.invokeAndWait(() -> find(add, JRadioButton.class, r -> r.getText().equals("Неверно указаны реквизиты")).setSelected(true));
		click(add, "reason_no");
		answer("Отклонение", javax.swing.JOptionPane.YES_OPTION);
		assertTrue(request.get().text().contains("<sogl>0</sogl><reason>Неверно указаны реквизиты</reason>"));
		assertEquals("Подпись действительна", server.ecplog.get("2001").get(0).get("ecp"));
	}

	@Test
	void viewAnIncomingZagAcceptsOrRejectsIt() throws Exception {
		Future<Response> request = action("oper", "verif", "doc", "zag", "eid", "1001");
		// Confirming a viewed zag returns its XML and makes the server set its status to 2.
		click(dialog(), "ok");
		assertTrue(request.get().text().contains("<number>СФ-1001</number>"));
		assertEquals("2", server.zagStatus.get("1001"));

		request = action("oper", "verif", "doc", "zag", "eid", "1002");
		ClientDialogFrame frame = dialog();
		// Closing the window instead cancels the operation, and the server status becomes 3.
		SwingUtilities.invokeAndWait(frame::dispose);
		assertTrue(request.get().text().contains("<text>Операция отменена пользователем</text>"));
		assertEquals("3", server.zagStatus.get("1002"));
	}

	@Test
	void pdfOfTheLastSignature() throws Exception {
		// Signing first guarantees a last signature to export.
		action("oper", "sign", "doc", "invoice", "eid", "1002", "view", "false").get();
		Response pdf = action("oper", "verif", "opt", "pdf", "doc", "invoice", "eid", "1002", "view", "false").get();
		assertEquals("application/pdf", pdf.header("Content-type"));
		// The PDF carries the eid and docType, and the pdfwatermark option adds the COPY mark.
		assertTrue(pdf.text().startsWith("%PDF-1.4") && pdf.text().contains("(eid: 1002   docType: invoice) Tj"));
		assertTrue(action("oper", "verif", "opt", "pdfwatermark", "doc", "invoice", "eid", "1002", "view", "false").get().text()
				.contains("docType: invoice   COPY"));
	}

	@Test
	void onlyAllowedOriginsAndDocumentServersMayUseTheService() throws Exception {
		String[] sign = {"srv", srv, "oper", "sign", "doc", "invoice", "eid", "1001", "view", "false"};
		HttpPost fromElsewhere = multipart("/serverAction", (Object[]) sign);
		fromElsewhere.setHeader("Origin", "http://pages.example");
		Response refused = execute(fromElsewhere);
		// A foreign Origin is refused with 403 and gets no CORS header.
		assertEquals(403, refused.status);
		assertEquals(null, refused.header("Access-Control-Allow-Origin"));

		String documents = "https://localhost:" + server.httpsPort();
		HttpPost fromDocuments = multipart("/serverAction", (Object[]) sign);
		fromDocuments.setHeader("Origin", documents);
		Response signed = execute(fromDocuments);
		assertTrue(signed.text().contains("<status>signed</status>"), signed.text());
		// The document server's own origin is allowed and echoed back in
		// Access-Control-Allow-Origin.
		assertEquals(documents, signed.header("Access-Control-Allow-Origin"));

		// An srv address outside the configured document servers is refused as well.
		assertEquals(403, post("/serverAction", "srv", "https://docs.example/index", "oper", "sign", "doc", "invoice", "eid", "1001", "view", "false").status);
	}

	@Test
	void errorXmlAndOtherAnswersArePassedOn() throws Exception {
		// With the dialog off, the server's error XML is returned as it is, without any window.
		personal().put("clientDialogOFF", 1);
		Response error = action("oper", "verif", "doc", "invoice", "eid", "9999").get();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>Документ 9999 не найден</text></error>", error.text());

		// An srv on the echo page shows the plain-text answer passed through. The echo proves the
		// request went to /echo/document, not to the page path.
		Response echo = async(() -> post("/serverAction", "srv", "https://localhost:" + server.httpsPort() + "/echo/page", "oper", "verif")).get();
		assertTrue(echo.header("Content-type").startsWith("text/plain"));
		assertTrue(echo.text().startsWith("POST /echo/document\n"), echo.text());
	}
}
