// Stand-in for the easemob chat SDK's EMConversation (outside SDK, not served by any registry).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** 一个会话: 与一个用户(以用户名为键)或一个群组(以群组id为键)的全部消息 */
public class EMConversation {
	private String userName;
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	int unreadMsgCount;

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	// 键是已知群组的id即为群聊
	public boolean isGroup() {
		return EMGroupManager.getInstance().getGroup(userName) != null;
	}

	// 会话自己的消息列表, 之后的新消息也加在里面
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}

	void addMessage(EMMessage msg) {
		messages.add(msg);
	}
}
