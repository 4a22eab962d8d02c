/*
 * Builds a multipart body by hand on an HttpURLConnection. Every text parameter goes first, each
 * in its own part, then every file streamed in 8 KB chunks, then the closing boundary. A 200 reply
 * is read fully and parsed as JSON. I/O errors propagate to the caller, and the connection is
 * disconnected in finally on every path.
 */
package com.peldavex.task;

import com.peldavex.bean.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以 multipart/form-data 上传文本参数和文件, 文本按 UTF-8 编码。
 * 返回码为 200 且应答 JSON 的 status 为 1 时返回 true。
 */
public class SocketHttpRequester {
	/**
	 * Each part starts with "--" plus this value, and the body ends with "--" plus this value plus
	 * "--".
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";

	public static boolean post(String url, Map<String, String> params, FormFile file)
			throws Exception {
		// The single-file form wraps the file in a one-element array and shares the rest of the
		// code.
		return post(url, params, new FormFile[] { file });
	}

	public static boolean post(String url, Map<String, String> params, FormFile[] files)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The boundary declared here must match the one written between the parts below.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// 文本参数
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					write(out, "--" + BOUNDARY + "\r\n");
					write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
					write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
					// String.valueOf writes a null value as the text "null".
					write(out, String.valueOf(entry.getValue()));
					write(out, "\r\n");
				}
			}
			// 文件
			for (FormFile file : files) {
				write(out, "--" + BOUNDARY + "\r\n");
				write(out, "Content-Disposition: form-data; name=\"" + file.getField()
						+ "\"; filename=\"" + file.getFileName() + "\"\r\n");
				write(out, "Content-Type: " + file.getContentType() + "\r\n\r\n");
				InputStream in = new FileInputStream(file.getFile());
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// This CRLF ends the file's bytes before the next boundary line.
				write(out, "\r\n");
			}
			write(out, "--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();

			// A non-200 reply returns false without reading its body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			in.close();
			JSONObject obj = new JSONObject(new String(bout.toByteArray(), "UTF-8"));
			// optInt gives 0 when status is missing or not a number, so that counts as failure.
			return obj.optInt("status") == 1;
		} finally {
			conn.disconnect();
		}
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes("UTF-8"));
	}
}
