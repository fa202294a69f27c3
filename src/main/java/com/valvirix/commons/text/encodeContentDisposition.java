package com.valvirix.commons.text;

import java.nio.charset.StandardCharsets;

/**
 * Content-Disposition values that make a browser save a file under its own name, Cyrillic names
 * included.
 */
public class encodeContentDisposition {

	private static final String ATTR_CHARS = "!#$&+-.^_`|~";

	/**
	 * An ASCII filename="..." fallback, where other characters become '_', and
	 * filename*=UTF-8''... with the name percent-encoded (RFC 6266). inline asks the browser to
	 * show the file instead of saving it. userAgent is not needed for either form.
	 */
	public static String attachmentFilenameForDownload(String fileName, boolean inline, String userAgent) {
		StringBuilder ascii = new StringBuilder();
		for (char c : fileName.toCharArray()) {
			ascii.append(c >= 0x20 && c < 0x7f && c != '"' && c != '\\' ? c : '_');
		}
		StringBuilder encoded = new StringBuilder();
		for (byte b : fileName.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ATTR_CHARS.indexOf(c) >= 0) {
				encoded.append(c);
			} else {
				encoded.append(String.format("%%%02X", (int) c));
			}
		}
		return (inline ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}
}
