// Stand-in for the app's backend server: a JDK HTTP
// server on loopback that serves every endpoint the app calls from the in-memory Store. Params come
// from the query or a form body alike; each request target is kept in Store.requests (access log).
//
// Seed data (ids are fixed; times are relative to the day the server starts):
//   Users (password 123456 for all; username = mobile; token as listed):
//     1 13800000001 "张创业" role 0 创业者, token "token-1"; tags 1,7; owns circle 1, member of 2;
//       enrolled in and checked in to event 1 (schedule: event 1); background and project filled.
//     2 13800000002 "李投资" role 1 投资人, isAuth 1, token "token-2"; angel: lunch at events 1 and 2,
//       dating at event 2; owns circle 2, member of 1; has saved topic 1.
//     3 13800000003 "王天使" role 1, isAuth 1, token "token-3"; angel: dating at event 1, lunch at event 2.
//     4 13800000004 "赵主办" role 3, token "token-4"; organizer of every event (myEvents, check-in list).
//     5 13800000005 "陈媒体" role 2, token "token-5"; member of circle 1.
//   Tags 1..10 (1 移动互联网 … 10 企业服务); topic types 1 讨论, 2 求助, 3 分享, 4 招聘;
//   cities 1 北京, 2 上海, 3 深圳, 4 杭州, 5 广州 (no events).
//   Events: 1 创业周开幕式 today 14:00 北京, top, chatroom=1 hxGroupId "1430000000001", map, dinner,
//     dating, raffle; enrolees user 1 and the account-less 刘访客 (13900000009); user 1 checked in.
//     2 天使投资午餐会 tomorrow 12:00 上海, top. 3 移动互联网沙龙 in 3 days 深圳. 4 创业路演之夜 in 20 days
//     北京, top, reviewStatus 0. 5 年度投资峰会 in 60 days 杭州, reviewStatus 2. 6 创业训练营（往期） 10 days
//     ago 北京.
//   Circles 1..12: 1 创业者联盟 (owner 1; members 1,2,5), 2 天使投资圈 (owner 2; members 2,1,3),
//     3 产品经理之家 (owner 5), 4..12 owned by users 4 and 5. Circles 1-3 have logos.
//   Topics: 1 in circle 1 by user 1 (one picture, replies 1 and 2, saved by user 2, shared twice),
//     2 in circle 1 by user 5 (reply 3), 3 in circle 1 by user 2 (two pictures), 4 in circle 2 by user 2.
//   Home ads: event 1, a url. Circle ads: circle 1, topic 1, a url. Three notices. App version "2.0",
//   apk at /android/app.apk. Pictures at /image/<name>: avatar1-5.png, event1-6.png, ad1-4.png, …
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

	private static StubServer shared;

	/** What the server holds now; tests read it under synchronized (store). */
	public final Store store = new Store();
	public final String url;
	private final HttpServer http;
	private final Api api = new Api(store);

	/** A file part of a multipart body. */
	static class Part {
		String field, filename;
		byte[] bytes;
	}

	/** A reply. */
	static class Reply {
		int status;
		String type;
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=UTF-8",
					StubServer.json(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A failure: the HTTP status (200 on endpoints whose readers check status), errorcode, errormsg. */
	static class Fail extends RuntimeException {
		final int http, code;

		Fail(int http, int code, String msg) {
			super(msg);
			this.http = http;
			this.code = code;
		}
	}

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Integer.parseInt(args[0]));
		s.start();
		System.out.println(s.url);
	}

	/**
	 * For tests: the one server of this JVM, on a free loopback port, started on first call. Sets
	 * the system property server.url to its URL.
	 */
	public static synchronized StubServer shared() {
		if (shared == null) {
			try {
				final StubServer s = new StubServer(0);
				// Started from a daemon thread, so the server's dispatcher thread is a daemon too.
				Thread starter = new Thread(s::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				shared = s;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		System.setProperty("server.url", shared.url);
		return shared;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = new LinkedHashMap<String, String>();
			List<Part> files = new ArrayList<Part>();
			parseQuery(ex.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0) {
				if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data"))
					parseMultipart(body, ctype, params, files);
				else
					parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host : url;
			synchronized (store) {
				store.requests.add(ex.getRequestURI().toString());
				try {
					reply = api.handle(path, params, files, base);
				} catch (Fail f) {
					reply = Reply.json(f.http, sr(f.code, f.getMessage()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.json(500, sr(1008, String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Adds the pairs of a raw query or urlencoded body (UTF-8, "+" = space). */
	static void parseQuery(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.put(k, v);
		}
	}

	/** Percent-decoding as UTF-8; a "%" not followed by two hex digits stays as it is. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0
					&& hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
					b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
					i++;
				}
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** Splits a multipart/form-data body into text params (UTF-8) and file parts. */
	static void parseMultipart(byte[] body, String ctype, Map<String, String> params, List<Part> files) {
		String boundary = null;
		for (String p : ctype.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary="))
				boundary = p.substring(9).replace("\"", "");
		}
		if (boundary == null)
			return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n')
				start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd >= 0 && headEnd < end) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
				String name = attr(head, "name");
				String filename = attr(head, "filename");
				if (name != null) {
					if (filename != null) {
						Part part = new Part();
						part.field = name;
						part.filename = filename;
						part.bytes = content;
						files.add(part);
					} else {
						params.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition"))
				continue;
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(key + "=")) {
					String v = p.substring(key.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
						v = v.substring(1, v.length() - 1);
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- JSON ----

	/** A status reply: status 1 when errorcode is 0. */
	static Map<String, Object> sr(int errorcode, String errormsg) {
		return obj("status", errorcode == 0 ? 1 : 0, "errorcode", errorcode, "errormsg", errormsg);
	}

	/** A JSON object from key, value pairs; a null value leaves the key out. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Writes maps, collections, strings, numbers and booleans as JSON; null becomes "". */
	@SuppressWarnings("unchecked")
	static String json(Object v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (e.getValue() == null)
					continue;
				if (!first)
					b.append(',');
				first = false;
				b.append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<Object>) v) {
				if (!first)
					b.append(',');
				first = false;
				b.append(json(o));
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			String s = v == null ? "" : v.toString();
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"':
					b.append("\\\"");
					break;
				case '\\':
					b.append("\\\\");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				case '\t':
					b.append("\\t");
					break;
				default:
					if (c < 0x20)
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
			}
			b.append('"');
		}
		return b.toString();
	}
}
