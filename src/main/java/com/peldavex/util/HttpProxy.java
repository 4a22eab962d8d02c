/*
 * Sends HTTP requests through a new DefaultHttpClient for each call. get and post put
 * WebRequest.IMG_URL before a path percent-escaped by escape. downloadImage escapes a full address
 * with a wider keep set. Every response passes through execute, which buffers the body into a
 * ByteArrayEntity that carries a charset and then shuts the client's connection manager down.
 * encode and getThumbImageUrl build query text for callers to append.
 */
package com.peldavex.util;

import com.peldavex.chat.WebRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 访问服务器接口: 路径接在 WebRequest.IMG_URL 之后。返回的 entity 已整体读入内存并带字符集
 * (服务器未给出时按 UTF-8), 调用方可直接用 EntityUtils.toString 读取。
 */
public class HttpProxy {

	/**
	 * 查询串中原样保留的字符: 字母数字之外的合法字符, 以及分隔用的 & 和 =。
	 * '+' '%' '#' 不在其中: 调用方拼进来的是未编码的原文, 这些字符按原文编码;
	 * 只有 encode 编码过的 %XX 原样保留。用户输入的文字须先经 encode 再拼进来。
	 * & 只在后面紧跟 "参数名=" 时才是分隔符, 否则是参数值中的文字, 也按原文编码。
	 */
	private static final String QUERY_KEEP = "-._~!$'()*,;:@/?&=";
	/**
	 * 完整图片地址中原样保留的字符: 已编码的 %XX 和 '+' '#' 也保留。
	 */
	private static final String URL_KEEP = QUERY_KEEP + "+#%";

	public HttpProxy() {
	}

	/**
	 * GET 请求, pathAndQuery 形如 "/user/user?id=1", 参数值可含中文、空格等未编码文字。
	 */
	public HttpResponse get(String pathAndQuery) throws IOException {
		// Only characters outside QUERY_KEEP are escaped, so a value the caller already encoded
		// with encode passes through unchanged.
		return execute(new HttpGet(WebRequest.IMG_URL + escape(pathAndQuery, QUERY_KEEP)));
	}

	/**
	 * POST 表单请求, 表单按 UTF-8 编码。
	 */
	public HttpResponse post(String path, List<NameValuePair> params) throws IOException {
		// The path is escaped the same way as in get. The form parameters travel in the body, not
		// in the address.
		HttpPost post = new HttpPost(WebRequest.IMG_URL + escape(path, QUERY_KEEP));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	/**
	 * 把参数值按 UTF-8 编码成 %XX (空格为 %20), 拼进 get 的查询串后原样发送; null 按 "null" 处理。
	 */
	public static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder writes a space as '+'. Replacing that with %20 makes it mean a space inside a
		// query. A literal '+' is already %2B at this point, so the replace does not touch it.
		return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
	}

	/**
	 * 缩略图参数, 接在图片地址之后。
	 */
	public static String getThumbImageUrl(int w, int h) {
		// w=120 and h=80 give ?w=120&h=80.
		return "?w=" + w + "&h=" + h;
	}

	/**
	 * 下载完整地址的图片, 返回码不是 200 时抛出 IOException。
	 */
	public static byte[] downloadImage(String absUrl) throws IOException {
		// URL_KEEP also keeps '%', '+' and '#', so an already-encoded address and its fragment are
		// sent as given.
		HttpResponse response = execute(new HttpGet(escape(absUrl, URL_KEEP)));
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			throw new IOException("download " + absUrl + " failed: " + code);
		}
		// execute has already buffered the body, so this read does not need the connection it
		// closed.
		return EntityUtils.toByteArray(response.getEntity());
	}

	/**
	 * 执行请求, 把应答内容读入内存后关闭连接。
	 */
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// The body must be read before the finally block shuts the client down; that is what
			// lets callers read the entity afterwards. A missing entity becomes an empty body.
			byte[] data = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			ContentType type = entity == null ? null : ContentType.get(entity);
			Charset charset = type == null ? null : type.getCharset();
			// When the server gave no charset, UTF-8 is attached. The server's MIME type is kept,
			// or text/plain is used if there was no content type.
			if (charset == null) {
				String mimeType = type == null ? "text/plain" : type.getMimeType();
				type = ContentType.create(mimeType, Consts.UTF_8);
			}
			response.setEntity(new ByteArrayEntity(data, type));
			return response;
		} finally {
			// Runs on success and on failure, so each call releases its own client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 把 text 中不合法的字符按 UTF-8 编码成 %XX, keep 中的字符、字母数字和已编码的 %XX 原样保留。
	 */
	private static String escape(String text, String keep) {
		StringBuilder sb = new StringBuilder();
		// Works on UTF-8 bytes. Every byte at or above 0x80 fails all the keep tests and becomes
		// its own %XX, so a three-byte character turns into three triples.
		byte[] bytes = text.getBytes(Consts.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			char c = (char) (bytes[i] & 0xff);
			// A byte is kept when it is an ASCII letter or digit, a keep character, or a '%'
			// followed by two hex digits. An '&' counts as a keep character only when beginsPair
			// finds name= after it. So in ?q=x&y=2 the '&' is kept, while in ?q=x&y it becomes
			// %26.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| (c < 0x80 && keep.indexOf(c) >= 0 && (c != '&' || beginsPair(bytes, i + 1)))
					|| (c == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0
						&& Character.digit(bytes[i + 2], 16) >= 0)) {
				sb.append(c);
			} else {
				// Writes uppercase hex of the byte value: a space (0x20) becomes %20, and a lone
				// '%' becomes %25.
				sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * bytes 从 from 起是否为 "参数名=" (参数名由字母、数字和 _ 组成)。
	 */
	private static boolean beginsPair(byte[] bytes, int from) {
		int i = from;
		while (i < bytes.length && (Character.isLetterOrDigit(bytes[i]) || bytes[i] == '_')) {
			i++;
		}
		// Needs at least one name character followed by '='. An '&' followed by =, or by a name
		// that runs to the end, returns false.
		return i > from && i < bytes.length && bytes[i] == '=';
	}
}
