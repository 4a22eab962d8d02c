/*
 * Plain holder for one file part of a multipart upload. SocketHttpRequester writes field and
 * fileName into the part's Content-Disposition line and contentType into its Content-Type line,
 * then streams file as the part's body.
 */
package com.peldavex.bean;

import java.io.File;

/**
 * 表单上传的一个文件: 文件名、文件、表单字段名和内容类型。
 */
public class FormFile {
	private String fileName;
	private File file;
	private String field;
	private String contentType;

	public FormFile(String fileName, File file, String field, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.field = field;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getField() {
		return field;
	}

	public String getContentType() {
		return contentType;
	}
}
