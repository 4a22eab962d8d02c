/*
 * Holds a user profile and converts it to and from the JSON shapes the server sends. Four static
 * factories each read a different subset of keys: toPersonPageModel, toAttendUser and
 * jsonToSimpleUserInfo use strict getters that throw JSONException when certain keys are missing,
 * while toUserDetialPageModel uses opt getters that fall back to defaults. Numeric codes such as
 * role, title, requirement, bgMotive and age are stored as ints. The getters turn these codes into
 * display text by indexing the static label arrays. toJson writes a subset of the fields back out,
 * with tags in the same array form the factories read. The IDObject methods expose username,
 * avatar, nickname and userid.
 */
package com.peldavex.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 * 
 */
@SuppressWarnings("serial")
public class User implements Serializable, IDObject {
	/**
	 * Display labels for the numeric codes; the getters map a stored code to an entry by its
	 * position, so the order of each array is part of what a code means.
	 */
	public static String[] intents = { "梦想驱使", "兴趣爱好", "工作经验" };
	public static String[] times = { "较少（10小时/周）", "一般（20小时/周）", "较多（30小时/周）", "全身心投入" };
	public static String[] attitudes = { "坚决反对", "反对", "中立", "支持", "大力支持" };
	public static String[] wills = { "没有资金", "投入我的时间", "少量资金", "力所能及", "大力投资" };
	public static String[] invests = { "0-9.9万", "10-49.9万", "50-199.9万",
			"200-1000万" };
	/**
	 * Role codes are 1-based; getRole subtracts one before indexing.
	 */
	public static String[] roles = { "创业者", "投资人", "媒体", "其他" };

	/**
	 * Indexed directly by the requirement code, without subtracting one, unlike the other tables.
	 */
	public static String[] requirements = { "我想融资", "我想找人", "我想找市场", "我想找媒体",
			"我想找项目", "我只是个过客" };
	public static String[] titles = { "人家才不要加入创业团队", "我想我可以做创业企业顾问", "我必定是创始人",
			"我是技术合伙人", "我是营销合伙人", "我是运营合伙人", "我是设计师", "我是产品合伙人",
			"我只是程序猿攻城师", "我是打杂的", "我也不知道是什么" };
	public static String[] bgMotives = { "梦想驱动", "兴趣爱好", "工作经验", "梦想驱动" };

	public static String[] ages = { "小于25", "25-30", "30-35", "35-40", "大于40" };
	public static String[] payTimes = { "较少（10小时/周）", "一般（20小时/周）",
			"较多（30小时以上/周）", "全身心投入" };
	public static String[] supports = { "坚决反对", "反对", "中立", "支持", "大力支持" };
	public static String[] exps = { "首次创业", "二次创业", "拥有丰富创业经验", "多次创业并获得投资" };
	public static String[] wishs = { "没有资金", "投入我的时间", "少量资金", "力所能及", "大力投资" };
	public static String[] bgInvest = { "0—9.9万", "10—49.9万", "50—199.9万",
			"200—1000万" };

	public long userid;
	public int age = 1;// 年龄1-5 对应ages
	public String name;
	public String nickname;
	public String mobile;
	public String email;
	public String avatar;
	public String city;
	public int title = 1;// 头衔1-11对应titles
	public int requirement = 1;// 需求0-5对应requirements
	public int bgMotive = 1;// 背景动机1-4对应bgMotives
	public String introduce; // 个人介绍
	public String company; // 所在公司
	public String companyTitle; // 公司职务
	/**
	 * Read as 1-based by getRole; the default 0 and any out-of-range value show the first role.
	 */
	public int role;// 用户角色
	/**
	 * Comma-joined tag names built while parsing a tag array, or the raw tags text when the server
	 * did not send an array.
	 */
	public String tagsStr;
	public String pjName;
	public String pjIntro;
	public String pjMarketing;
	public String pjTeam;
	public String pjFinance;
	public String pjStructure;
	/**
	 * Stays null until a parser finds at least one tag.
	 */
	public ArrayList<Tag> tags;
	/**
	 * Written by toJson, but among the parsers only toPersonPageModel reads it back.
	 */
	private String token;
	/**
	 * Carried under the JSON key ext_pwd in both directions.
	 */
	private String password;
	private String username; // 用户名
	public boolean isGuest; // 是否是游客
	public int isAuth; // 是否认证为投资人
	public String authTitle;

	/**
	 * Role 2 gives index 1, the second label; role 0 or role 5 falls back to index 0.
	 */
	public String getRole() {
		int ro = role - 1;
		if (ro < 0 || ro >= roles.length)
			ro = 0;
		return roles[ro];
	}

	/**
	 * Clamps out-of-range codes and writes the clamped value back into the field, so calling it
	 * changes the object: 9 becomes 5, the last label, and -2 becomes 0.
	 */
	public String getRequirement() {
		if (requirement < 0)
			requirement = 0;
		else if (requirement >= requirements.length)
			requirement = requirements.length - 1;
		return User.requirements[requirement];
	}

	/**
	 * There is no clamping here, so title must be 1 to 11 or the array access throws
	 * ArrayIndexOutOfBoundsException; title 1 gives the first label.
	 */
	public String getTitle() {
		return User.titles[title - 1];
	}

	/**
	 * bgMotive must be 1 to 4, and age in getAgeStr below must be 1 to 5, for the same reason as
	 * in getTitle.
	 */
	public String getBgMotive() {
		return User.bgMotives[bgMotive - 1];
	}

	public String getAgeStr() {
		return User.ages[age - 1];
	}

	/**
	 * Builds the fullest profile and reads most keys only when present. avatar is the exception:
	 * its getString throws JSONException when the key is absent. userid falls back to id, and
	 * username falls back to name, which is also copied into the name field further down.
	 */
	public static User toPersonPageModel(JSONObject jsonObj)
			throws JSONException {
		User user = new User();
		if (jsonObj.has("userid")) {
			user.userid = jsonObj.getInt("userid");
		} else if (jsonObj.has("id")) {
			user.userid = jsonObj.getInt("id");
		}
		if (jsonObj.has("token")) {
			user.token = jsonObj.getString("token");
		}
		if (jsonObj.has("nickname")) {
			user.nickname = jsonObj.getString("nickname");
		}
		if (jsonObj.has("username")) {
			user.username = jsonObj.getString("username");
		} else if (jsonObj.has("name")) {
			user.username = jsonObj.getString("name");
		}
		if (jsonObj.has("role")) {
			user.role = jsonObj.getInt("role");
		}
		if (jsonObj.has("mobile")) {
			user.mobile = jsonObj.getString("mobile");
		}
		if (jsonObj.has("isAuth")) {
			user.isAuth = jsonObj.getInt("isAuth");
		}
		if (jsonObj.has("email")) {
			user.email = jsonObj.getString("email");
		}
		if (jsonObj.has("age")) {
			user.age = jsonObj.getInt("age");
		}
		// A non-empty avatar is kept as is; otherwise the field is set to empty text, never left
		// null.
		if (!TextUtils.isEmpty(jsonObj.getString("avatar"))) {
			user.avatar = jsonObj.getString("avatar");
		} else {
			user.avatar = "";
		}
		if (jsonObj.has("city")) {
			user.city = jsonObj.getString("city");
		}
		if (jsonObj.has("title")) {
			user.title = jsonObj.getInt("title");
		}
		if (jsonObj.has("requirement")) {
			// requirement may arrive as text. Empty text keeps the default 1, while non-numeric
			// text makes Integer.parseInt throw NumberFormatException, which is not caught here
			// and reaches the caller.
			String requirement = jsonObj.getString("requirement");
			if (requirement != null && !"".equals(requirement)) {
				user.requirement = Integer.parseInt(requirement);
			}
		}
		if (jsonObj.has("introduce")) {
			user.introduce = jsonObj.getString("introduce");
		}
		if (jsonObj.has("pjName")) {
			user.pjName = jsonObj.getString("pjName");
		}
		if (jsonObj.has("pjIntro")) {
			user.pjIntro = jsonObj.getString("pjIntro");
		}
		if (jsonObj.has("pjMarketing")) {
			user.pjMarketing = jsonObj.getString("pjMarketing");
		}
		if (jsonObj.has("pjTeam")) {
			user.pjTeam = jsonObj.getString("pjTeam");
		}
		if (jsonObj.has("pjFinance")) {
			user.pjFinance = jsonObj.getString("pjFinance");
		}
		if (jsonObj.has("pjStructure")) {
			user.pjStructure = jsonObj.getString("pjStructure");
		}
		if (jsonObj.has("bgMotive")) {
			String bgMotiveStr = jsonObj.getString("bgMotive");
			if (bgMotiveStr != null && !"".equals(bgMotiveStr)) {
				user.bgMotive = Integer.parseInt(bgMotiveStr);
			}
		}
		if (jsonObj.has("name")) {
			user.name = jsonObj.getString("name");
		}
		if (jsonObj.has("company")) {
			user.company = jsonObj.getString("company");
		}
		if (jsonObj.has("companyTitle")) {
			user.companyTitle = jsonObj.getString("companyTitle");
		}

		// 设置标签
		if (jsonObj.has("tags")) {
			// If tags is not a JSON array, getJSONArray throws and the catch below keeps the raw
			// value as tagsStr, leaving tags null.
			try {
				JSONArray tagsjson = jsonObj.getJSONArray("tags");
				if (tagsjson != null) {
					int len = tagsjson.length();
					if (len > 0) {
						user.tags = new ArrayList<Tag>();
						for (int i = 0; i < len; i++) {
							JSONObject tagjsonObj;
							// A bad element is logged and skipped, so tags can end up shorter than
							// the JSON array.
							try {
								tagjsonObj = tagsjson.getJSONObject(i);
								Tag t = new Tag();
								t.id = tagjsonObj.getInt("tagid");
								t.tagname = tagjsonObj.getString("tagname");
								user.tags.add(t);
								// Names are joined as they are added, with a comma after each
								// element except the last index: tags a and b give tagsStr a,b.
								user.tagsStr = (user.tagsStr == null ? "" : user.tagsStr) + t.tagname;
								if (i != len - 1)
									user.tagsStr += ",";
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				// 标签不是数组时直接保存原字符串
				user.tagsStr = jsonObj.getString("tags");
			}
		}

		if (jsonObj.has("ext_pwd")) {
			user.password = jsonObj.getString("ext_pwd");
		}
		return user;
	}

	/**
	 * Reads an attendee entry. avatar, authTitle and tags are required, and getString throws
	 * JSONException without them, while a missing nickname becomes empty text through optString.
	 * Tags arrive as one comma-separated string, so each piece becomes a Tag with only its name
	 * set and id left 0: design,ai gives two tags and tagsStr design,ai.
	 */
	public static User toAttendUser(JSONObject jsonObj) throws JSONException {
		User user = new User();
		if (jsonObj.has("userid")) {
			user.userid = jsonObj.getInt("userid");
		} else if (jsonObj.has("id")) {
			user.userid = jsonObj.getInt("id");
		}
		if (jsonObj.has("username")) {
			user.username = jsonObj.getString("username");
		} else if (jsonObj.has("name")) {
			user.username = jsonObj.getString("name");
		}
		user.nickname = jsonObj.optString("nickname");
		if (!TextUtils.isEmpty(jsonObj.getString("avatar"))) {
			user.avatar = jsonObj.getString("avatar");
		} else {
			user.avatar = "";
		}
		user.authTitle = jsonObj.getString("authTitle");
		String tagstr = jsonObj.getString("tags");// 直接是一个标签字符串,需要拆分
		if (tagstr != null) {
			String[] tags = tagstr.split(",");
			for (String tag : tags) {
				if (user.tags == null)
					user.tags = new ArrayList<Tag>();
				Tag t = new Tag();
				t.tagname = tag;
				user.tags.add(t);
			}
			user.tagsStr = tagstr;
		}
		return user;
	}

	/**
	 * A lenient variant. Every key is read with opt getters, so missing keys give 0 for numbers
	 * and empty text for strings instead of throwing. No token is read. requirement and bgMotive
	 * keep their defaults when empty and reset to 1 when not numeric, so abc gives 1.
	 */
	public static User toUserDetialPageModel(JSONObject jsonObj)
			throws JSONException {
		User user = new User();
		user.userid = jsonObj.optLong("userid");
		user.nickname = jsonObj.optString("nickname");
		user.role = jsonObj.optInt("role");
		user.mobile = jsonObj.optString("mobile");
		user.isAuth = jsonObj.optInt("isAuth");
		user.email = jsonObj.optString("email");
		if (!TextUtils.isEmpty(jsonObj.optString("avatar"))) {
			user.avatar = jsonObj.optString("avatar");
		} else {
			user.avatar = "";
		}
		user.age = jsonObj.optInt("age");
		user.username = jsonObj.optString("username");
		user.city = jsonObj.optString("city");
		user.title = jsonObj.optInt("title");
		String req = jsonObj.optString("requirement");
		if (!TextUtils.isEmpty(req)) {
			try {
				user.requirement = Integer.parseInt(req);
			} catch (Exception e) {
				user.requirement = 1;
			}
		}
		user.introduce = jsonObj.optString("introduce");
		user.pjName = jsonObj.optString("pjName");
		user.pjIntro = jsonObj.optString("pjIntro");
		user.pjMarketing = jsonObj.optString("pjMarketing");
		user.pjTeam = jsonObj.optString("pjTeam");
		user.pjFinance = jsonObj.optString("pjFinance");
		user.pjStructure = jsonObj.optString("pjStructure");
		String bg = jsonObj.optString("bgMotive");
		if (!TextUtils.isEmpty(bg)) {
			try {
				user.bgMotive = Integer.parseInt(bg);
			} catch (Exception e) {
				user.bgMotive = 1;
			}
		}
		// 设置标签
		JSONArray tagsjson = jsonObj.optJSONArray("tags");
		// optJSONArray returns null when tags is missing or is not an array, which skips tag
		// parsing entirely; no raw-text fallback is kept here.
		if (tagsjson != null) {
			int len = tagsjson.length();
			if (len > 0) {
				user.tags = new ArrayList<Tag>();
				for (int i = 0; i < len; i++) {
					JSONObject tagjsonObj;
					try {
						tagjsonObj = tagsjson.getJSONObject(i);
						Tag t = new Tag();
						t.id = tagjsonObj.optInt("tagid");
						t.tagname = tagjsonObj.optString("tagname");
						user.tags.add(t);
						user.tagsStr = (user.tagsStr == null ? "" : user.tagsStr) + t.tagname;
						if (i != len - 1)
							user.tagsStr += ",";
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// An absent ext_pwd yields empty text rather than null.
		user.password = jsonObj.optString("ext_pwd");
		return user;
	}

	/**
	 * Serialises a subset of fields; name, company, companyTitle, authTitle and tagsStr are not
	 * written. In org.json, put with a null value removes the key, so null strings are simply
	 * absent from the output. Tags use the same tagid and tagname shape that toPersonPageModel and
	 * toUserDetialPageModel read back.
	 */
	public static String toJson(User user) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("userid", user.userid);
		jsonObj.put("token", user.token);
		jsonObj.put("nickname", user.nickname);
		jsonObj.put("role", user.role);
		jsonObj.put("mobile", user.mobile);
		jsonObj.put("isAuth", user.isAuth);
		jsonObj.put("email", user.email);
		jsonObj.put("age", user.age);
		jsonObj.put("username", user.username);
		jsonObj.put("city", user.city);
		jsonObj.put("title", user.title);
		jsonObj.put("requirement", user.requirement);
		jsonObj.put("introduce", user.introduce);
		jsonObj.put("pjName", user.pjName);
		jsonObj.put("pjIntro", user.pjIntro);
		jsonObj.put("pjMarketing", user.pjMarketing);
		jsonObj.put("pjTeam", user.pjTeam);
		jsonObj.put("pjFinance", user.pjFinance);
		jsonObj.put("pjStructure", user.pjStructure);
		jsonObj.put("bgMotive", user.bgMotive);
		jsonObj.put("avatar", user.avatar);
		jsonObj.put("ext_pwd", user.password);
		// The tags key is written only for a non-empty list, so an empty list and null give the
		// same output.
		if (user.tags != null && user.tags.size() > 0) {
			JSONArray tagsJsonArray = new JSONArray();
			for (Tag tag : user.tags) {
				JSONObject tagJson = new JSONObject();
				tagJson.put("tagid", tag.id);
				tagJson.put("tagname", tag.tagname);
				tagsJsonArray.put(tagJson);
			}
			jsonObj.put("tags", tagsJsonArray);
		}
		return jsonObj.toString();
	}

	/**
	 * Reads a short summary. userid, username, nickname and avatar are required, and a missing one
	 * throws JSONException. Unlike the other parsers it never fills tagsStr.
	 */
	public static User jsonToSimpleUserInfo(JSONObject obj)
			throws JSONException {
		User user = new User();
		user.userid = obj.getInt("userid");
		user.username = obj.getString("username");
		user.nickname = obj.getString("nickname");
		user.avatar = obj.getString("avatar");
		if (obj.has("authTitle"))
			user.authTitle = obj.getString("authTitle");
		// 设置标签
		if (obj.has("tags")) {
			try {
				JSONArray tagsjson = obj.getJSONArray("tags");
				if (tagsjson != null) {
					int len = tagsjson.length();
					if (len > 0) {
						user.tags = new ArrayList<Tag>();
						for (int i = 0; i < len; i++) {
							JSONObject tagjsonObj;
							try {
								tagjsonObj = tagsjson.getJSONObject(i);
								Tag t = new Tag();
								t.id = tagjsonObj.getInt("tagid");
								t.tagname = tagjsonObj.getString("tagname");
								user.tags.add(t);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				// 标签不是数组时按空格拆分字符串
				String tag = obj.getString("tags");
				// When tags is plain text, the text is split on single spaces and each tag's id is
				// its position: a b c gives ids 0, 1 and 2.
				if (!TextUtils.isEmpty(tag)) {
					String[] ta = tag.split(" ");
					int len = ta.length;
					if (len > 0) {
						user.tags = new ArrayList<Tag>();
						for (int i = 0; i < len; i++) {
							Tag t = new Tag();
							t.tagname = ta[i];
							t.id = i;
							user.tags.add(t);
						}
					}
				}
			}
		}
		return user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * String.valueOf turns a null username into the text null, so this never returns a null
	 * reference.
	 */
	@Override
	public String getID() {
		return String.valueOf(username);
	}

	/**
	 * Writes the same field as setUsername, so the ID and the username always match.
	 */
	public void setID(String username) {
		this.username = username;

	}

	@Override
	public String getObjHead() {
		return avatar;
	}

	@Override
	public String getObjNickname() {
		return nickname;
	}

	@Override
	public long getUserId() {
		return userid;
	}
}
