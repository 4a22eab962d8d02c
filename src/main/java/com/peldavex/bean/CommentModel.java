/*
 * Holds one comment with its author and an optional reply target, parsed from JSON.
 */
package com.peldavex.bean;

import org.json.JSONObject;

public class CommentModel {

	public long userId;
	public String avator;
	public String username;
	public String nickname;
	public long toUserId;
	public String toUsername;
	public String toNickname;
	public String content;
	public String createTime;
	public long id;

	/**
	 * Opt getters are used throughout, so this never throws on a missing key: absent ids become 0
	 * and absent text becomes an empty string, giving toUserId 0 when the JSON has no reply
	 * target.
	 */
	public static CommentModel jsonToModel(JSONObject jsonObj) {
		CommentModel c = new CommentModel();
		c.userId = jsonObj.optLong("userId");
		c.avator = jsonObj.optString("avator");
		c.username = jsonObj.optString("username");
		c.nickname = jsonObj.optString("nickname");
		c.toUserId = jsonObj.optLong("toUserId");
		c.toUsername = jsonObj.optString("toUsername");
		c.toNickname = jsonObj.optString("toNickname");
		c.content = jsonObj.optString("content");
		c.createTime = jsonObj.optString("createTime");
		c.id = jsonObj.optLong("id");
		return c;
	}
}
