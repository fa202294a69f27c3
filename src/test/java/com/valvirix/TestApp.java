/*
 * Starts the whole program once per test JVM in a throwaway environment under target/. Static
 * initialization points user.home and java.io.tmpdir there before other code reads them. pki()
 * builds a test PKI with a shell script, and start() copies fixture data, launches DocumentServer
 * over HTTPS, writes the two YAML config files and calls DataBus.main. Tests then reach the
 * program's local HTTP port through post, get and execute, which return a Response with status,
 * headers and body. The window helpers poll the open windows and push clicks and answers onto the
 * Swing event thread, so a test can answer dialogs that a request started through async() opens.
 */
package com.valvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvirix.databus.DataBus;
import com.valvirix.databus.ParamConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import stubserver.DocumentServer;

/**
 * The program as a user runs it, once per test JVM: a test PKI made by stubs/pki.sh, the stand-in
 * document server, and DataBus.main with user.home and the temp folder under target/. Helpers send
 * requests to the local server and drive its windows.
 */
public final class TestApp {

	public static final File target = new File("target").getAbsoluteFile();
	public static final File home = new File(target, "home");
	public static final File pki = new File(target, "pki");
	public static final File data = new File(target, "stub-data");
	public static final String pass = "123456";
	public static DocumentServer server;
	public static int port;
	public static String srv;
	private static boolean pkiMade;

	static {
		// This runs at class load, before DataBus or ParamConfig can read these properties. The
		// tmp folder is created first so temporary files have somewhere to go.
		new File(target, "tmp").mkdirs();
		System.setProperty("java.io.tmpdir", new File(target, "tmp").getPath());
		System.setProperty("user.home", home.getPath());
	}

	/** Makes the test PKI once per JVM, as a user does: bash stubs/pki.sh FOLDER. */
	public static synchronized File pki() throws Exception {
		// pkiMade together with synchronized keeps the script to one run even when several test
		// classes call pki(). stub.tokens.dir is set only after the script exits with 0, because
		// assertEquals throws first otherwise.
		if (!pkiMade) {
			// Script output and errors are merged into target/pki.log, which is overwritten on
			// each run.
			Process p = new ProcessBuilder("bash", "stubs/pki.sh", pki.getPath()).redirectErrorStream(true)
					.redirectOutput(new File(target, "pki.log")).start();
			assertEquals(0, p.waitFor(), "stubs/pki.sh");
			System.setProperty("stub.tokens.dir", new File(pki, "tokens").getPath());
			pkiMade = true;
		}
		return pki;
	}

	public static synchronized void start() throws Exception {
		// server doubles as the started flag: a later call returns at once, so every test class
		// shares one program and one server.
		if (server != null) return;
		pki();
		// home and stub-data are wiped so each JVM starts from the fixture files. Files.copy
		// without REPLACE_EXISTING would throw on leftovers.
		delete(home.toPath());
		delete(data.toPath());
		try (Stream<Path> s = Files.walk(new File("stubs/data").toPath())) {
			// Files.walk yields a folder before its contents, and copying a folder creates an
			// empty one, so each parent exists before its files are copied in.
			for (Path f : (Iterable<Path>) s::iterator) {
				Files.copy(f, data.toPath().resolve(new File("stubs/data").toPath().relativize(f)));
			}
		}
		server = new DocumentServer(data);
		// The server's HTTPS port is read back from httpsPort() afterwards rather than assumed.
		// free(8081) falls back to any free port if 8081 is taken.
		server.start(0, free(8081), pki, pass);
		srv = "https://localhost:" + server.httpsPort() + "/docs/index";
		// This is the port the program will listen on. free(0) lets the OS pick one and closes its
		// socket so DataBus can bind it.
		port = free(0);
		File conf = new File(home, "CABRW/DataBus2");
		conf.mkdirs();
		// The trust store path points at the PKI's certstore folder. The local port, the allowed
		// origin and the echo proxy target are all taken from the ports chosen above.
		Files.writeString(new File(conf, "AppProperties.yaml").toPath(), "certStorePath: " + new File(pki, "certstore") + "\n"
				+ "settings:\n  url:\n    serverPort: " + port + "\n    allowedOrigins: https://localhost:" + server.httpsPort()
				+ "\n  proxyDestinationURLs:\n    echo: https://localhost:"
				+ server.httpsPort() + "/echo\n");
		// These are the window positions, the default alias user1 with its password, and the flags
		// the program reads at start.
		Files.writeString(new File(conf, "PersonalConf.yaml").toPath(), "location: {x: 10, y: 10}\nlocationClient: {x: 10, y: 10}\n"
				+ "defaultAlias: user1\npassQWERTY: \"" + pass + "\"\nclientDialogOFF: 0\nbuttomnSaveXML: 1\n");
		DataBus.main(new String[0]);
		// Polls every 100 ms up to 200 times, about 20 seconds, taking a non-null DataBus.trayMenu
		// as the sign that the program is up.
		for (int i = 0; i < 200 && DataBus.trayMenu == null; i++) Thread.sleep(100);
		if (DataBus.trayMenu == null) fail("the program did not start");
	}

	/**
	 * ServerSocket(wanted) binds the requested port, or any free port for 0. If binding fails it
	 * retries with 0; the socket closes on return.
	 */
	private static int free(int wanted) throws IOException {
		try (ServerSocket s = new ServerSocket(wanted)) {
			return s.getLocalPort();
		} catch (IOException ex) {
			return free(0);
		}
	}

	/**
	 * Reverse-sorted paths put every child before its parent, so each folder is already empty when
	 * Files.delete reaches it. A missing path does nothing.
	 */
	public static void delete(Path p) throws IOException {
		if (!Files.exists(p)) return;
		try (Stream<Path> s = Files.walk(p)) {
			for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
		}
	}

	/**
	 * The cast fails if ParamConfig.personalConf holds a node other than an object.
	 */
	public static ObjectNode personal() {
		return (ObjectNode) ParamConfig.personalConf;
	}

	// ---- HTTP ----

	public static class Response {
		public int status;
		public Header[] headers;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/**
		 * Header names are compared case-insensitively. The first match wins, and null means no
		 * such header.
		 */
		public String header(String name) {
			for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) return h.getValue();
			return null;
		}
	}

	public static ContentBody file(String fileName, byte[] bytes, String contentType) {
		return new ByteArrayBody(bytes, ContentType.create(contentType), fileName);
	}

	/** A multipart POST to the local server: name, value pairs; a value is a String or a file(). */
	public static Response post(String path, Object... parts) throws Exception {
		return execute(multipart(path, parts));
	}

	/**
	 * parts alternates name and value, so its length must be even. A ContentBody value becomes a
	 * file part, and any other value is cast to String and sent as a UTF-8 text part; e.g.
	 * ("oper", "sign", "data", file(...)) gives two parts. BROWSER_COMPATIBLE writes the part
	 * headers as a browser form does.
	 */
	public static HttpPost multipart(String path, Object... parts) {
		MultipartEntityBuilder b = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
		for (int i = 0; i < parts.length; i += 2) {
			if (parts[i + 1] instanceof ContentBody) b.addPart((String) parts[i], (ContentBody) parts[i + 1]);
			else b.addTextBody((String) parts[i], (String) parts[i + 1], ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
		HttpPost post = new HttpPost("http://localhost:" + port + path);
		post.setEntity(b.build());
		return post;
	}

	public static Response get(String path) throws Exception {
		return execute(new HttpGet("http://localhost:" + port + path));
	}

	public static Response execute(org.apache.http.client.methods.HttpUriRequest req) throws Exception {
		// Each call builds a new default client and closes it afterwards, so no cookies or
		// connections carry over between requests. The whole body is read before closing.
		try (CloseableHttpClient c = HttpClients.createDefault(); CloseableHttpResponse r = c.execute(req)) {
			Response res = new Response();
			res.status = r.getStatusLine().getStatusCode();
			res.headers = r.getAllHeaders();
			res.body = EntityUtils.toByteArray(r.getEntity());
			return res;
		}
	}

	/**
	 * Runs c on its own thread so the test thread stays free, for instance to answer a dialog the
	 * request opens. Any Throwable completes the future exceptionally, and get() rethrows it
	 * inside an ExecutionException.
	 */
	public static <T> Future<T> async(java.util.concurrent.Callable<T> c) {
		CompletableFuture<T> f = new CompletableFuture<>();
		Executors.newSingleThreadExecutor().submit(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f;
	}

	// ---- windows ----

	/** Waits for a shown window of the class whose title holds the text. */
	public static <T extends Window> T window(Class<T> cls, String title) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds. Window.getWindows also lists hidden
		// and disposed windows, which isShowing keeps out.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (cls.isInstance(w) && w.isShowing() && title(w).contains(title)) return cls.cast(w);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + cls.getSimpleName() + " '" + title + "'");
	}

	/**
	 * Only Frame and Dialog carry titles. Other windows get an empty title, which matches only an
	 * empty search text.
	 */
	private static String title(Window w) {
		return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container c, Class<T> cls, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child) && p.test((T) child)) return (T) child;
			if (child instanceof Container) {
				T t = find((Container) child, cls, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Clicks the button with the text or action command, later on the event thread. */
	public static void click(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()) || text.equals(x.getActionCommand()));
		if (b == null) throw new AssertionError("no button " + text);
		// doClick runs the listeners synchronously. Posting it with invokeLater lets this thread
		// go on, for example to answer a modal dialog the click opens.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Answers the option dialog whose title holds the text and returns its message. */
	public static String answer(String title, Object value) throws Exception {
		JOptionPane op = null;
		// Each pass sleeps 100 ms, for up to 300 passes. The first showing JDialog whose title
		// holds the text and contains a JOptionPane is used.
		for (int i = 0; i < 300 && op == null; i++, Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title(w).contains(title)) op = find((JDialog) w, JOptionPane.class, x -> true);
				if (op != null) break;
			}
		}
		if (op == null) throw new AssertionError("no option dialog '" + title + "'");
		JOptionPane pane = op;
		// Setting the value on the event thread closes a dialog made by JOptionPane's show
		// methods, which then return that value to the program.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		// A message that is a text component is read through text(); any other message is turned
		// into a string.
		return op.getMessage() instanceof javax.swing.text.JTextComponent ? text((javax.swing.text.JTextComponent) op.getMessage())
				: String.valueOf(op.getMessage());
	}

	/** The text a text component shows, without its HTML. */
	public static String text(javax.swing.text.JTextComponent c) throws Exception {
		// For an HTML editor pane the document text is the rendered text without tags. Leading and
		// trailing whitespace is trimmed.
		return c.getDocument().getText(0, c.getDocument().getLength()).trim();
	}

	/** Runs r with System.exit turned into an ExitException. */
	public static void trapExit(ThrowingRunnable r) throws Exception {
		// checkPermission allows everything, so only System.exit is intercepted. checkExit throws
		// before the JVM exits, so ExitException reaches whoever called exit, and finally removes
		// the manager whether r returns or throws.
		SecurityManager sm = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException();
			}
		};
		System.setSecurityManager(sm);
		try {
			r.run();
		} finally {
			System.setSecurityManager(null);
		}
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	public static class ExitException extends SecurityException {
	}
}
