/*
 * Stand-in for the remote document server and the update server, which can't be had here. One
 * small working server on localhost:
 *  - HTTPS with a client certificate required (TLSv1 accepted), trusting the CA certificates in
 *    <pki>/certstore and speaking with the key in <pki>/server.p12 (made by stubs/pki.sh): the
 *    document actions under any folder, the PDFs under <folder>/pdf/, and an echo folder /echo/;
 *  - plain HTTP for the update files in <data>/update/.
 * Documents are the XML files in <data>/documents (<eid>.xml, root attribute docType); the
 * signatures, receipts and uploaded files are kept in memory.
 * Start: java --add-exports java.base/sun.security.pkcs=ALL-UNNAMED
 *          --add-exports java.base/sun.security.x509=ALL-UNNAMED -cp 'target/databus.jar:target/lib/*'
 *          stubserver.DocumentServer <httpsPort> <httpPort> <data folder> <pki folder> [password]
 * (stubs/server.sh does this).
 */
package stubserver;

import by.avest.crypto.AvTLSProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.X500Name;

public class DocumentServer {

	private static final String[] SIGNED = {"DataSignedTextAr", "RusDataSignedTextAr", "Rus3DataSignedTextAr"};

	private final File data;
	private HttpsServer https;
	private HttpServer http;

	/** What the server recorded, by eid: signatures, zag statuses, approvals, uploaded files. */
	public final Map<String, List<Map<String, String>>> ecplog = new ConcurrentHashMap<>();
	public final Map<String, String> zagStatus = new ConcurrentHashMap<>();
	public final Map<String, List<String>> approvals = new ConcurrentHashMap<>();
	public final Map<String, Map<String, String>> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> pendingApproval = new ConcurrentHashMap<>();
	private final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();
	private final AtomicInteger pdfCount = new AtomicInteger();

	public DocumentServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: DocumentServer <httpsPort> <httpPort> <data folder> <pki folder> [password]");
			System.exit(2);
		}
		DocumentServer s = new DocumentServer(new File(args[2]));
		s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[3]), args.length > 4 ? args[4] : "123456");
		System.out.println("https://localhost:" + s.httpsPort() + "/  http://localhost:" + s.httpPort() + "/update/");
	}

	/** Port 0 takes a free port. */
	public void start(int httpsPort, int httpPort, File pki, String password) throws Exception {
		AvTLSProvider.enableTLSv1();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(new File(pki, "server.p12"))) {
			ks.load(is, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (File f : new File(pki, "certstore").listFiles()) {
			try (InputStream is = new FileInputStream(f)) {
				for (Certificate c : cf.generateCertificates(is)) {
					trust.setCertificateEntry(f.getName() + trust.size(), c);
				}
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = ctx.getDefaultSSLParameters();
				p.setProtocols(new String[] {"TLSv1", "TLSv1.2"});
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", ex -> handle(ex, this::document));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		http.createContext("/update/", ex -> handle(ex, this::update));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	private interface Action {
		Answer run(HttpExchange ex, Map<String, String> p) throws Exception;
	}

	private static class Answer {
		String contentType;
		byte[] body;
		int status = 200;

		Answer(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}

		static Answer text(String s) {
			return new Answer("text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex, Action action) {
		try {
			Answer a;
			try {
				a = action.run(ex, params(ex));
			} catch (Exception e) {
				a = Answer.text("error: " + e);
				a.status = 500;
			}
			ex.getResponseHeaders().add("Content-Type", a.contentType);
			ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(a.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** Parameters of the query, of a urlencoded body and of a multipart body. */
	private static Map<String, String> params(HttpExchange ex) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		splitQuery(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && ct != null && ct.startsWith("multipart/")) {
			UploadContext rc = new UploadContext() {
				public String getCharacterEncoding() { return "UTF-8"; }
				public String getContentType() { return ct; }
				public int getContentLength() { return body.length; }
				public long contentLength() { return body.length; }
				public InputStream getInputStream() { return new ByteArrayInputStream(body); }
			};
			for (FileItem fi : new FileUpload(new DiskFileItemFactory()).parseRequest(rc)) {
				p.put(fi.getFieldName(), fi.getString("UTF-8"));
			}
		} else if (body.length > 0 && ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			splitQuery(new String(body, StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void splitQuery(String q, Map<String, String> p) throws Exception {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), "UTF-8"));
		}
	}

	private Answer update(HttpExchange ex, Map<String, String> p) throws Exception {
		File f = new File(new File(data, "update"), new File(ex.getRequestURI().getPath()).getName());
		if (!f.isFile()) {
			Answer a = Answer.text("not found");
			a.status = 404;
			return a;
		}
		return new Answer(f.getName().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private Answer document(HttpExchange ex, Map<String, String> p) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/echo/") || path.equals("/echo")) {
			return echo((HttpsExchange) ex, p);
		}
		Matcher m = Pattern.compile(".*/pdf/([^/]+)\\.pdf").matcher(path);
		if (m.matches()) {
			byte[] pdf = pdfs.get(m.group(1));
			if (pdf == null) {
				Answer a = Answer.text("not found");
				a.status = 404;
				return a;
			}
			return new Answer("application/pdf", pdf);
		}
		switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "document": return actionDoc(p);
			case "sign": return actionPodp(p);
			case "signPaket": return actionPaketPodp(p);
			case "approve": return actionSogl(p);
			case "receiveZag":
				zagStatus.put(p.get("eid"), p.get("status"));
				return Answer.text("status " + p.get("status") + " recorded for " + p.get("eid"));
			case "makePdf": return makePdf(p);
			case "documentBin": return fileAction(p, "contentType", ex);
			case "documentSED": return fileAction(p, "content_type", ex);
			default:
				Answer a = Answer.text("unknown action " + path);
				a.status = 404;
				return a;
		}
	}

	private Answer echo(HttpsExchange ex, Map<String, String> p) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append('\n');
		for (Map.Entry<String, String> e : p.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		sb.append("client: ").append(clientCert(ex).getSubjectX500Principal().getName()).append('\n');
		ex.getResponseHeaders().add("Set-Cookie", "echo=session; Secure; Path=/");
		return Answer.text(sb.toString());
	}

	private static X509Certificate clientCert(HttpExchange ex) throws Exception {
		return (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
	}

	private byte[] documentBytes(String eid) throws Exception {
		File f = new File(new File(data, "documents"), eid + ".xml");
		return eid.matches("[\\w-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private static String docType(byte[] xml) {
		Matcher m = Pattern.compile("docType=\"([^\"]*)\"").matcher(new String(xml, StandardCharsets.UTF_8));
		return m.find() ? m.group(1) : "";
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
	}

	private static String jsonObject(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
		}
		return sb.append('}').toString();
	}

	private String ecplogJson(String... eids) {
		List<String> entries = new ArrayList<>();
		for (String eid : eids) {
			for (Map<String, String> e : ecplog.getOrDefault(eid, List.of())) {
				entries.add(jsonObject(e));
			}
		}
		return "[" + String.join(",", entries) + "]";
	}

	private static Answer multipart(Map<String, String> parts) throws Exception {
		MultipartEntityBuilder b = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> e : parts.entrySet()) {
			if (e.getValue() != null) {
				b.addTextBody(e.getKey(), e.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
			}
		}
		org.apache.http.HttpEntity entity = b.build();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		entity.writeTo(bos);
		return new Answer(entity.getContentType().getValue(), bos.toByteArray());
	}

	private static Answer error(String text) throws Exception {
		return multipart(Map.of("errorXML", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><text>" + text + "</text></error>"));
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private Answer actionDoc(Map<String, String> p) throws Exception {
		String eid = p.get("eid") == null ? "" : p.get("eid");
		Map<String, String> a = new LinkedHashMap<>();
		a.put("oper", p.get("oper"));
		a.put("opt", p.get("opt"));
		a.put("doc", p.get("doc"));
		a.put("eid", eid);
		String[] eids = eid.split(",");
		if (eids.length > 1 && "sign".equals(p.get("oper"))) {
			List<String> paket = new ArrayList<>();
			for (String id : eids) {
				byte[] xml = documentBytes(id);
				Map<String, String> e = new LinkedHashMap<>();
				e.put("eid", id);
				if (xml == null) {
					e.put("error", "Документ " + id + " не найден");
				} else {
					e.put("ecphid", "h" + id);
					e.put("dhid", "d" + id);
					e.put("xml", new String(xml, StandardCharsets.UTF_8));
					e.put("docType", docType(xml));
					e.put("data64", b64(xml));
				}
				paket.add(jsonObject(e));
			}
			a.put("paket", "[" + String.join(",", paket) + "]");
			a.put("xmldoc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><paket><eid>" + String.join("</eid><eid>", eids) + "</eid></paket>");
			a.put("ecplog", ecplogJson(eids));
			return multipart(a);
		}
		byte[] xml = documentBytes(eid);
		if (xml == null) {
			return error("Документ " + eid + " не найден");
		}
		a.put("docType", docType(xml));
		a.put("xmldoc", new String(xml, StandardCharsets.UTF_8));
		a.put("Data64", b64(xml));
		a.put("ecphid", "h" + eid);
		a.put("ecplog", ecplogJson(eid));
		return multipart(a);
	}

	/** Verifies an attached PKCS#7 over the expected bytes and records it in the eid's ecplog. */
	private boolean record(String eid, String signedB64, byte[] expected) throws Exception {
		PKCS7 pkcs7 = new PKCS7(Base64.getMimeDecoder().decode(signedB64));
		SignerInfo[] ok = pkcs7.verify();
		byte[] content = pkcs7.getContentInfo().getContentBytes();
		X509Certificate cert = pkcs7.getCertificates()[0];
		boolean valid = ok != null && ok.length == pkcs7.getSignerInfos().length && java.util.Arrays.equals(content, expected);
		Map<String, String> e = new LinkedHashMap<>();
		e.put("eid", eid);
		e.put("serial", cert.getSerialNumber().toString(16));
		e.put("dattr", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		e.put("ecp", valid ? "Подпись действительна" : "Подпись не действительна");
		e.put("fio", ((X500Name) cert.getSubjectDN()).getCommonName());
		ecplog.computeIfAbsent(eid, k -> new CopyOnWriteArrayList<>()).add(e);
		return valid;
	}

	private static String resultXml(String eid, boolean valid) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><eid>" + eid + "</eid><status>" + (valid ? "signed" : "invalid") + "</status></result>";
	}

	private Answer actionPodp(Map<String, String> p) throws Exception {
		String eid = p.get("eid");
		byte[] approval = pendingApproval.remove(eid);
		byte[] expected = approval != null ? approval : documentBytes(eid);
		boolean valid = expected != null;
		int n = 0;
		for (String col : SIGNED) {
			if (p.get(col) != null) {
				valid &= record(eid, p.get(col), expected);
				n++;
			}
		}
		return multipart(Map.of("xml", resultXml(eid, valid && n > 0)));
	}

	private Answer actionPaketPodp(Map<String, String> p) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
		for (int i = 0; p.containsKey("pakets[" + i + "].eid") || p.containsKey("pakets[" + i + "].error"); i++) {
			String eid = p.get("pakets[" + i + "].eid");
			if (eid == null) {
				sb.append("<error>").append(p.get("pakets[" + i + "].error")).append("</error>");
				continue;
			}
			byte[] expected = documentBytes(eid);
			boolean valid = expected != null;
			for (String col : SIGNED) {
				String s = p.get("pakets[" + i + "]." + col);
				if (s != null) valid &= record(eid, s, expected);
			}
			sb.append("<doc><eid>").append(eid).append("</eid><status>").append(valid ? "signed" : "invalid").append("</status></doc>");
		}
		return multipart(Map.of("xml", sb.append("</result>").toString()));
	}

	private Answer actionSogl(Map<String, String> p) throws Exception {
		String eid = p.get("eid");
		if (documentBytes(eid) == null) {
			return error("Документ " + eid + " не найден");
		}
		approvals.computeIfAbsent(eid, k -> new CopyOnWriteArrayList<>()).add(p.get("sogl") + ":" + p.get("reason"));
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><approval><eid>" + eid + "</eid><sogl>" + p.get("sogl")
				+ "</sogl><reason>" + p.get("reason") + "</reason></approval>").getBytes(StandardCharsets.UTF_8);
		pendingApproval.put(eid, xml);
		Map<String, String> a = new LinkedHashMap<>();
		a.put("oper", "sign");
		a.put("eid", eid);
		a.put("ecphid", "a" + eid);
		a.put("xmldoc", new String(xml, StandardCharsets.UTF_8));
		a.put("Data64", b64(xml));
		return multipart(a);
	}

	private Answer makePdf(Map<String, String> p) throws Exception {
		String eid = p.get("eid");
		byte[] xml = documentBytes(eid);
		if (xml == null) {
			Answer a = Answer.text("not found");
			a.status = 404;
			return a;
		}
		List<String> lines = new ArrayList<>();
		lines.add("eid: " + eid + "   docType: " + docType(xml) + ("copy".equals(p.get("watermark")) ? "   COPY" : ""));
		for (String l : new String(xml, StandardCharsets.UTF_8).split("\n")) {
			lines.add(l);
		}
		String name = "doc" + eid + "-" + pdfCount.incrementAndGet();
		pdfs.put(name, pdf(lines));
		return Answer.text(name);
	}

	/** The smallest valid PDF: one page of Helvetica text lines (other than ASCII shown as '?'). */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
		for (String l : lines) {
			text.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
		}
		text.append("ET");
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** documentBin and documentSED: oper=sign stores the checked signature, oper=verif answers it. */
	private Answer fileAction(Map<String, String> p, String contentTypeName, HttpExchange ex) throws Exception {
		String eid = p.get("eid");
		if ("sign".equals(p.get("oper"))) {
			PKCS7 pkcs7 = new PKCS7(Base64.getMimeDecoder().decode(p.get("SignedData")));
			String data64 = p.get("Data64");
			SignerInfo[] ok = data64 != null ? pkcs7.verify(Base64.getMimeDecoder().decode(data64)) : pkcs7.getSignerInfos();
			X509Certificate cert = pkcs7.getCertificates()[0];
			if (ok == null || !cert.equals(clientCert(ex))) {
				return error("Подпись не прошла проверку");
			}
			Map<String, String> f = new LinkedHashMap<>();
			f.put("SignedData", p.get("SignedData"));
			f.put("Data64", data64);
			f.put(contentTypeName, p.get(contentTypeName));
			f.put("fname", p.get("fname"));
			f.put("comment", p.get("comment"));
			files.put(eid, f);
			return multipart(Map.of("xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><eid>" + eid + "</eid><status>stored</status><fio>"
					+ ((X500Name) cert.getSubjectDN()).getCommonName() + "</fio></result>"));
		}
		Map<String, String> f = eid == null ? null : files.get(eid);
		if (f == null) {
			return error("Файл " + eid + " не найден");
		}
		return multipart(f);
	}
}
