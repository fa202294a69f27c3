/*
 * Holds one request parameter value: either decoded text in value or raw content in bytes, along
 * with its content type, file name and size.
 */
package com.valvirix.databus.server.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class PartItem {
	public static enum PartType {
		TEXT, FILE
	};
	public PartType type;
	public String contentType;
	public String filename;
	public String value;
	public byte[] bytes;
	public long size;
	public Charset cp = StandardCharsets.UTF_8;

	public String toString(String name) {
		// Values longer than 500 characters are shortened to 500 characters plus "...", which
		// keeps log output bounded.
		String t1 = value != null && value.length() > 500 ? value.substring(0, 500) + "..." : value;
		return name + ": {type=" + type +
			", contentType='" + contentType +
			'\'' + (filename != null ? ", filename='" + filename + '\'' : "") +
			", size=" + size + (value != null ? ", value='" + t1 + '\'' : "") +
			'}';
	}
}
