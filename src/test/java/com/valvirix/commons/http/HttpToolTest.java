/*
 * Runs a JDK HttpServer on a free localhost port. Its /app/ handler records each request as "path
 * body" in received and answers without a body: 204 for paths ending in empty, 200 otherwise. The
 * tests assert on what HttpTool sent and on how it reports bodiless answers.
 */
package com.valvirix.commons.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valvirix.databus.server.utils.PartItemList;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HttpTool against a small local server: the form login, and answers without a body. */
class HttpToolTest {

	static HttpServer server;
	static String url;
	static List<String> received = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/app/", x -> {
			received.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 tells the server to send no response body.
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("empty") ? 204 : 200, -1);
			x.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/app/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void aUserLogsInOnceAndTheBodyIsSentOnce() throws Exception {
		// received is static and shared by both tests, so it is cleared first. The expected list
		// shows a user/password HttpTool posting the form login to j_security_check under the same
		// /app/ path, then sending the body once.
		received.clear();
		PartItemList body = new PartItemList();
		body.requestBody = "<doc/>".getBytes(StandardCharsets.UTF_8);
		body.sendContent = true;
		assertEquals(200, new HttpTool("user", "secret").post(url + "submit", body, false).statusCode);
		assertEquals(List.of("/app/j_security_check j_username=user&j_password=secret", "/app/submit <doc/>"), received);
	}

	@Test
	void anAnswerWithoutABodyGivesItsStatus() throws Exception {
		assertEquals(204, new HttpTool().post(url + "empty").statusCode);
		// An answer without a body gives an empty array rather than null.
		assertEquals(0, new HttpTool().get(url + "empty").responseContent.length);
	}
}
