/*
 * Builds request URLs for the portal's HTTP API, sends them, and turns the JSON replies into
 * result maps keyed by errorcode plus call-specific entries. Most calls are GET requests:
 * formatUrl joins the base address, a path and a pre-built query, urlToString decodes the body
 * read by urlToByte as UTF-8, and each caller parses the JSONObject. login instead posts a form
 * through HttpProxy. Every network or parse failure reaches the caller as a thrown exception.
 */
package com.peldavex.chat;

import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.User;
import com.peldavex.util.HttpProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebRequest {

	public static final String IMG_HEAD_URL = "http://www.chat-portal.example";
	/**
	 * The base address can be replaced with the server.url system property; WEB_URL and
	 * downloadImage both build on it.
	 */
	public static final String IMG_URL = System.getProperty("server.url", "http://app.chat-portal.example");
	private static WebRequest ourInstance = new WebRequest();
	/**
	 * Example: formatUrl("/user/register", "mobile=123") gives IMG_URL +
	 * "/user/register?mobile=123".
	 */
	private static final String WEB_URL = IMG_URL + "%s?%s";
	private static final String CODE = "errorcode";
	private static final int CODE_SUCCESS = 0;

	private WebRequest() {
	}

	public static WebRequest getInstance() {
		return ourInstance;
	}

	/**
	 * The verification code is copied into the map only when errorcode is 0; any other code is
	 * returned for the caller to inspect, and a missing field makes getInt throw.
	 */
	public HashMap<String, Object> register(String mobile) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String result = urlToString(formatUrl("/user/register", "mobile="
				+ mobile));
		JSONObject object = new JSONObject(result);
		int code = object.getInt(CODE);
		map.put(CODE, code);
		if (code == CODE_SUCCESS) {
			map.put("verifyCode", object.getInt("code"));
		}
		return map;
	}

	/**
	 * Same pattern as register: on success the reply's token is read as an int and stored under
	 * "token".
	 */
	public HashMap<String, Object> verifyCode(String token, String mobile,
			String verifyCode) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String result = urlToString(formatUrl("/user/mobilecode", "token="
				+ token + "&mobile=" + mobile + "&code=" + verifyCode));
		JSONObject object = new JSONObject(result);
		int code = object.getInt(CODE);
		map.put(CODE, code);
		if (code == CODE_SUCCESS) {
			map.put("token", object.getInt("token"));
		}
		return map;
	}

	public HashMap<String, Object> login(String username, String pwd)
			throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// 用户名和密码放在 POST 表单中, 不出现在地址里; 失败时服务器返回 4xx
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", String.valueOf(username)));
		params.add(new BasicNameValuePair("password", String.valueOf(pwd)));
		HttpResponse response = new HttpProxy().post("/user/login", params);
		// The exception thrown here is caught by UserManager.login, which turns it into a null
		// user. On any lower status, errorcode is set to success without being read from the body.
		if (response.getStatusLine().getStatusCode() >= 400) {
			throw new Exception("login failed: " + response.getStatusLine());
		}
		String result = EntityUtils.toString(response.getEntity());
		JSONObject jsonObject = new JSONObject(result);
		User u = User.toPersonPageModel(jsonObject);
		map.put(CODE, CODE_SUCCESS);
		map.put("user", u);
		return map;
	}
	
	public HashMap<String, Object> getUserInfo(String id)
			throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String result = urlToString(formatUrl("/user/user", "id=" + id));
		JSONObject jsonObject = new JSONObject(result);
		User u = User.toPersonPageModel(jsonObject);
		map.put(CODE, CODE_SUCCESS);
		map.put("user", u);
		return map;
	}

	/**
	 * Returns one page of rooms plus the server's next cursor, which the caller passes back as
	 * cursor to fetch the following page. Province and industry are fixed to 0.
	 */
	public HashMap<String, Object> loadRooms(String cityid, String bt,
			String et, String timeId,int cursor) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String result = urlToString(formatUrl("/event/getList", "cursor="
				+ cursor + "&provinceid=0&cityid=" + cityid
				+ "&industryid=0&timeId=" + timeId + "&begintime=" + bt
				+ "&endtime=" + et));
		JSONObject jsonObject = new JSONObject(result);
		
		int nextCursor = jsonObject.getInt("cursor");
		JSONArray array = jsonObject.getJSONArray("rows");
		List<ChatRoom> rooms = new ArrayList<ChatRoom>();
		for (int i = 0; i < array.length(); i++) {
			ChatRoom room = ChatRoom.jsonToModel(array.getJSONObject(i));
			rooms.add(room);
		}
		map.put(CODE, CODE_SUCCESS);
		map.put("roomList", rooms);
		map.put("cursor", nextCursor);
		return map;
	}

	public byte[] downloadImage(String imageUrl) throws Exception {
		// imageUrl is a path appended directly to the base address, so "/a.png" becomes IMG_URL +
		// "/a.png".
		return urlToByte(IMG_URL + imageUrl);
		
	}

	private static String formatUrl(String function, String query) {
		return String.format(WEB_URL, function, query);
	}

	private static String urlToString(String urlStr) throws Exception {
		try {
			return new String(urlToByte(urlStr), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Reads the whole body into memory in 1024-byte chunks until read returns -1. For an error
	 * status, HttpURLConnection.getInputStream throws, so callers never see error bodies. The
	 * finally block disconnects the connection whether or not the read succeeds.
	 */
	private static byte[] urlToByte(String urlStr) throws Exception {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			return bout.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
