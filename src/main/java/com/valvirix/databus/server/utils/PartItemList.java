/*
 * Maps each parameter name to a Vector of its PartItems, so a repeated name keeps all its values
 * in the order they were added. Besides the parameters it holds the raw request body, a
 * sendContent flag, and the request headers copied as BasicHeader objects. Parsers fill the list
 * through addPartItem, and readers use getPartItem, which returns the first value for a name.
 */
package com.valvirix.databus.server.utils;

import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class PartItemList
	extends HashMap<String, Vector<PartItem>>
{
	/**
	 * Set together with requestBody when the body is kept raw rather than split into parameters.
	 */
	public boolean sendContent = false;
	public byte[] requestBody = null;

	private Headers requestHeaders = null;
	public BasicHeader[] requestHeader = null;

	public PartItemList()
	{
		super();
	}
	/**
	 * Leaves out Transfer-Encoding and Content-Length and joins multiple values with ";", so
	 * Accept with ["a","b"] becomes "a;b". The array is rebuilt on each loop pass and holds every
	 * kept header once the loop ends.
	 */
	public void setRequestHeaders(Headers requestHeaders)
	{
		this.requestHeaders = requestHeaders;
		List<BasicHeader> rHeader = new ArrayList<>();
		for (Map.Entry<String,List<String>> hdr : this.requestHeaders.entrySet()) {
			if (!hdr.getKey().equalsIgnoreCase("Transfer-Encoding") && !hdr.getKey().equalsIgnoreCase("Content-Length")) {
				rHeader.add(new BasicHeader(hdr.getKey(), String.join(";", hdr.getValue())));
			}
			requestHeader = rHeader.toArray(new BasicHeader[rHeader.size()]);
		}
	}
	public Header[] getRequestHeader() throws Exception
	{
		return requestHeader;
	}


	public void addPartItemText(String name, String value)
		throws Exception
	{
		addPartItemText(name, value, "text/plain; charset=UTF-8");
	}
	public void addPartItemText(String name, String value, String contentType)
		throws Exception
	{
		PartItem pi = new PartItem();
		pi.type = PartItem.PartType.TEXT;
		pi.value = value;
		pi.contentType = contentType;
		addPartItem(name, pi);
	}

	public void addPartItemFile(String name, byte[] bytes, String filename)
		throws Exception
	{
		PartItem pi = new PartItem();
		pi.type = PartItem.PartType.FILE;
		pi.bytes = bytes;
		// A null bytes array throws here, before anything is added to the map.
		pi.size = bytes.length;
		pi.filename = filename;
		addPartItem(name, pi);
	}

	public void addPartItem(String name, PartItem item)
		throws Exception
	{
		// Creates the Vector the first time a name is seen; items with the same name are appended
		// after it.
		Vector<PartItem> v = get(name);
		if(v==null) {
			v = new Vector<PartItem>();
			put(name, v);
		}
		v.add(item);
	}

	public PartItem getPartItem(String name)
			throws Exception
	{
		Vector<PartItem> v = get(name);
		// Returns null both for an unknown name and for a name with an empty list.
		if(v==null || v.size()==0) return null;
		return v.elementAt(0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PartItemList {\n");
		if(requestHeader != null) {
			sb.append("RequestHeader: [");
			for (int i=0; i < requestHeader.length; i++) {
				sb.append("{");
				sb.append(requestHeader[i].getName());
				sb.append(":'");
				sb.append(requestHeader[i].getValue());
				sb.append("'}");
				if(i< requestHeader.length-1) {
					sb.append(",");
				}
			}
			sb.append("]\n");
		}
		if(requestBody != null) {
			sb.append("RequestBody: [length: ");
			// Writes the body text itself, decoded with the platform default charset.
			sb.append(new String(requestBody));
			sb.append("]\n");
		}
		boolean first = true;
		// HashMap iteration gives no fixed order, so parameter names can appear in any order.
		for(Iterator<String> itn= keySet().iterator(); itn.hasNext(); ) {
			if(first) {
				first = false;
			}else{
				sb.append(",\n");
			}
			String name = itn.next();
			for(Iterator<PartItem> it = get(name).iterator();it.hasNext();) {
				PartItem fit = it.next();
				if (fit != null) {
					sb.append(fit.toString(name));
				}
			}
		}
		sb.append("\n}\n");
		return sb.toString();
	}

}
