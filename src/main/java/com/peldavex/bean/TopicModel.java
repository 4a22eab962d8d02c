/*
 * Holds one topic post as a Serializable bean parsed from JSON with opt getters. Images arrive as
 * one comma-separated string that is split into an array. lineCount and imgWidth are not read from
 * JSON, and equality compares ids only.
 */
package com.peldavex.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TopicModel implements Serializable {

	public long id;
	public long userId;
	public String avatar;
	public String nickname;
	public String username;
	public String createTime;
	public String content;
	public String[] images;
	public int replyNumber;
	public int shareNumber;
	public int saveNumber;
	public boolean saved;
	/**
	 * jsonToModel never sets these two, so they are 0 right after parsing.
	 */
	public int lineCount;
	public int imgWidth;
	public String groupname;

	public static TopicModel jsonToModel(JSONObject jsonObj) {
		TopicModel topic = new TopicModel();
		topic.id = jsonObj.optLong("id");
		topic.userId = jsonObj.optLong("userId");
		topic.avatar = jsonObj.optString("avatar");
		topic.nickname = jsonObj.optString("nickname");
		topic.username = jsonObj.optString("username");
		topic.createTime = jsonObj.optString("createTime");
		topic.content = jsonObj.optString("content");
		topic.replyNumber = jsonObj.optInt("replyNumber");
		topic.shareNumber = jsonObj.optInt("shareNumber");
		topic.saveNumber = jsonObj.optInt("saveNumber");
		topic.saved = jsonObj.optBoolean("saved");
		// With "a.jpg,b.jpg" the array gets two entries; a missing or empty key leaves images null
		// rather than an empty array, so readers must check for null.
		String imgs = jsonObj.optString("images");
		if (!TextUtils.isEmpty(imgs)) {
			topic.images = imgs.split(",");
		}
		topic.groupname = jsonObj.optString("groupname");
		return topic;
	}

	/**
	 * Matching ids make two topics equal even when counts or saved state differ, so a refreshed
	 * copy replaces or finds the old one in a list.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			TopicModel m = (TopicModel) o;
			if (m.id == this.id) {
				return true;
			}
		}
		return false;
	}

}
