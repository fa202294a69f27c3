/*
 * Holds one HTTP answer: body bytes, status, declared length, content type and header name/value
 * rows, with -1 or empty defaults kept when a value is never set.
 */
package com.valvirix.commons.http;

public class HttpsData{
	public byte[] responseContent = new byte[0];
	public int statusCode = -1;
	public long contentLength = -1;
	public String contentType = "";
	public String[][] responseHeader = null;

	/**
	 * Renders the headers as ResponseHeader: [{name:[value]},...] followed by a newline, or an
	 * empty string when there are none.
	 */
	public String toStringResponseHeader(){
		StringBuffer sb = new StringBuffer();

		if (responseHeader!=null){
			sb.append("ResponseHeader: [");
			for (int i = 0; i < responseHeader.length; i++) {
				sb.append("{");
				sb.append(responseHeader[i][0]);
				sb.append(":[");
				sb.append(responseHeader[i][1]);
				sb.append("]}");
				if (i<responseHeader.length-1)
					sb.append(",");				
			}
			sb.append("]\n");
		}
		return sb.toString();
	}
}
