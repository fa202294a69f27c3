/*
 * Parses a multipart/form-data body that is already in memory into a PartItemList, with the class
 * serving as its own commons-fileupload UploadContext. multiPartStringParser stores the body and
 * takes the boundary from the body's first line. FileUpload then reads the body back through
 * getInputStream and getContentType, and each part it finds becomes a TEXT or FILE PartItem. The
 * parameters field is created once per instance and never cleared, so repeated calls add to the
 * same list.
 */
package com.valvirix.databus.server.utils;

import com.valvirix.databus.ParamConfig;
import com.valvirix.utils.file.mfl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class ParserOfMultiPartContext implements UploadContext {

	protected byte[] postBody;
	protected String boundary;
	protected PartItemList parameters = new PartItemList();

	protected Charset cp = StandardCharsets.UTF_8;
	protected String cp_txt = StandardCharsets.UTF_8.name();

	public ParserOfMultiPartContext() {
	}

	/**
	 * Returns the same list object held in parameters, so later calls on this instance keep adding
	 * to what the caller already holds.
	 */
	public PartItemList parse(byte[] postBody, String title) throws Exception {
		multiPartStringParser(postBody, title);
		return parameters;
	}

	/**
	 * Sets postBody and boundary before parseRequest, because getInputStream and getContentType
	 * read those fields during parsing.
	 */
	protected void multiPartStringParser(byte[] postBody, String title) throws Exception {
		this.postBody = postBody;
		//сохраняем тело запроса для отладки
		if (ParamConfig.debugHttpFile && postBody != null) mfl.write(ParamConfig.userPath + "logs" + File.separator + "HttpContent" + File.separator + title + ".multiPart.txt", postBody,'!',false);

		//граница берётся из первой строки тела без ведущих "--"
		String postB = new String(postBody, cp);
		// Starts at index 2 to skip the leading "--"; for a first line "--abc123\r\n" the trimmed
		// boundary is "abc123". A body with no newline makes indexOf return -1, and substring then
		// throws.
		int i = 2;
		int e = postB.indexOf('\n');
		boundary = postB.substring(i, e).trim();

		FileItemFactory factory = new DiskFileItemFactory();
		FileUpload upload = new FileUpload(factory);
		// FileUpload pulls the body and headers from this context's UploadContext methods.
		List<FileItem> fileItems = upload.parseRequest(this);
		for (FileItem fileItem : fileItems) {
			PartItem mp = new PartItem();
			if (fileItem.isFormField()) {
				mp.type = PartItem.PartType.TEXT;
				// Form fields are decoded with cp_txt (UTF-8), not with any charset given on the
				// part.
				mp.value = fileItem.getString(cp_txt);
			} else {
				mp.type = PartItem.PartType.FILE;
				mp.bytes = fileItem.get();
				mp.filename = fileItem.getName();
			}
			mp.contentType = fileItem.getContentType();
			mp.size = fileItem.getSize();
			parameters.addPartItem(fileItem.getFieldName(), mp);
			// The content has already been copied into the PartItem, so the factory's storage for
			// the item, whether memory or a temp file, can be released.
			fileItem.delete();
		}
	}

	public PartItemList getParameters() {
		return parameters;
	}

	@Override
	public String getCharacterEncoding() {
		return cp_txt;
	}

	@Override
	public int getContentLength() {
		// Reports an unknown length; contentLength below gives the real size.
		return -1;
	}

	@Override
	public String getContentType() {
		// The boundary is passed back to FileUpload in this header so that it can split the parts.
		return "multipart/form-data, boundary=" + boundary;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Creates a new stream over the whole body on each call.
		return new ByteArrayInputStream(postBody);
	}

	@Override
	public long contentLength() {
		return postBody.length;
	}

}
