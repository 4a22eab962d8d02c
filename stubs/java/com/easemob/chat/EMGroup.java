// Stand-in for the easemob chat SDK's EMGroup (outside SDK, not served by any registry).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** 群组: id, 名称, 群主和成员 */
public class EMGroup {
	private String groupId;
	private String groupName;
	private String owner;
	List<String> members = new ArrayList<String>();

	// 没有服务器给出群名, 名称即群组id; 第一个发言的人是群主
	EMGroup(String groupId, String owner) {
		this.groupId = groupId;
		this.groupName = groupId;
		this.owner = owner;
		members.add(owner);
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getOwner() {
		return owner;
	}
}
