// Stand-in for the easemob chat SDK's EMGroupManager (outside SDK, not served by any registry).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 本机已知的群组; 没有聊天服务器, 群组在第一次有人向它发消息时出现 */
public class EMGroupManager {
	private static EMGroupManager instance = new EMGroupManager();
	// 群组id -> 群组
	private Map<String, EMGroup> groups = new HashMap<String, EMGroup>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public synchronized EMGroup getGroup(String groupId) {
		return groups.get(groupId);
	}

	/** 当前账号所在的群组 */
	public List<EMGroup> getAllGroups() {
		String user = EMChatManager.getInstance().getCurrentUser();
		List<EMGroup> list = new ArrayList<EMGroup>();
		synchronized (this) {
			for (EMGroup group : groups.values()) {
				if (group.members.contains(user)) {
					list.add(group);
				}
			}
		}
		return list;
	}

	/** 没有服务器可取: 保留本地的群组, 返回当前账号所在的群组 */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		// 此桩不联网, 只在未登录时抛出; 环信 SDK 的这个方法会向服务器请求群组列表, 请求失败时同样抛出 EaseMobException.
		if (EMChatManager.getInstance().getCurrentUser() == null) {
			throw new EaseMobException("未登录");
		}
		return getAllGroups();
	}

	/** 发言者加入群组; 未知的群组id由此成为本地群组 */
	synchronized EMGroup join(String groupId, String user) {
		EMGroup group = groups.get(groupId);
		if (group == null) {
			group = new EMGroup(groupId, user);
			groups.put(groupId, group);
		} else if (!group.members.contains(user)) {
			group.members.add(user);
		}
		return group;
	}
}
