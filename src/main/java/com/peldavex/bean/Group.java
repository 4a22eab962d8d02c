/*
 * Holds one group as a Serializable bean parsed from JSON with opt getters, so missing keys fall
 * back to 0, false or an empty string. Two groups count as equal when their ids match.
 */
package com.peldavex.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class Group implements Serializable{

	public static Group jsonToGroup(JSONObject jsonObj) {
		Group g = new Group();
		g.id = jsonObj.optLong("id");
		g.name =jsonObj.optString("name");
		g.brief = jsonObj.optString("brief");
		g.logo = jsonObj.optString("logo");
		g.todayTopicNumber = jsonObj.optInt("todayTopicNumber");
		g.joined = jsonObj.optBoolean("joined");
		g.groupTypeId = jsonObj.optInt("groupTypeId");
		g.userId = jsonObj.optLong("userId");
		g.nickname = jsonObj.optString("nickname");
		g.totelTopicNumber = jsonObj.optInt("totelTopicNumber");
		g.totelMemberNumber = jsonObj.optInt("totelMemberNumber");
		return g;
	}

	public long id;
	public String name;
	public String brief;
	public String logo;
	public int groupTypeId;
	public long userId;
	public String nickname;
	public int todayTopicNumber;
	public int totelTopicNumber;
	public int totelMemberNumber;

	public boolean joined;

	/**
	 * Only id is compared, so a freshly parsed Group with updated counts still matches the older
	 * copy in a list for contains, indexOf or remove.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			Group g = (Group) o;
			if (g.id == this.id) {
				return true;
			}
		}
		return false;
	}
}
