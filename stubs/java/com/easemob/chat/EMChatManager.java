// Stand-in for the easemob chat SDK's EMChatManager (outside SDK, not served by any registry).
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程内的聊天: 本地账号, 登录, 每个账号一份内存中的会话, 发送与投递.
 * 回调在调用的线程上, 方法返回之前执行.
 */
public class EMChatManager {
	private static EMChatManager instance = new EMChatManager();
	// 本地账号: 用户名 -> 密码
	private Map<String, String> accounts = new HashMap<String, String>();
	// 每个账号的会话: 账号 -> (对方用户名或群组id -> 会话)
	private Map<String, Map<String, EMConversation>> stores = new HashMap<String, Map<String, EMConversation>>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	/**
	 * Nothing here ever sends this broadcast or the contact-invite one, and only new messages are
	 * broadcast, whereas the SDK also announces offline messages and contact invitations.
	 */
	public String getOfflineMessageBroadcastAction() {
		return "easemob.offlinemsg";
	}

	public String getContactInviteEventBroadcastAction() {
		return "easemob.contact.invite";
	}

	/** 未登录时为 null */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public synchronized void logout() {
		currentUser = null;
	}

	/** 用户名已被占用时抛出 EaseMobException */
	public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
		if (accounts.containsKey(username)) {
			throw new EaseMobException("用户已存在: " + username);
		}
		accounts.put(username, password);
	}

	/** 核对已有账号的密码; 未知账号和错误密码都报 onError */
	public void login(String username, String password, EMCallBack callback) {
		// The callback runs on the calling thread after the lock is released, whereas the SDK's
		// login contacts its server and calls back from another thread.
		int error = 0;
		synchronized (this) {
			String pwd = accounts.get(username);
			if (pwd == null) {
				error = 1;
			} else if (!pwd.equals(password)) {
				error = 2;
			} else {
				currentUser = username;
			}
		}
		if (error == 0) {
			callback.onSuccess();
		} else {
			callback.onError(error, error == 1 ? "用户不存在" : "密码错误");
		}
	}

	/** 当前账号收到的消息 */
	public synchronized EMMessage getMessage(String msgId) {
		EMMessage found = null;
		for (EMConversation conversation : store(currentUser).values()) {
			for (EMMessage msg : conversation.getAllMessages()) {
				// 发给自己的消息有发出和收到两份, 取收到的那份
				if (msg.getMsgId().equals(msgId) && (found == null || msg.direct == EMMessage.Direct.RECEIVE)) {
					found = msg;
				}
			}
		}
		return found;
	}

	/** 当前账号与该用户或群组的会话, 没有就新建一个空的 */
	public synchronized EMConversation getConversation(String username) {
		if (currentUser == null) {
			return new EMConversation(username);
		}
		return conversation(currentUser, username);
	}

	public synchronized Map<String, EMConversation> getAllConversations() {
		return new LinkedHashMap<String, EMConversation>(store(currentUser));
	}

	/** 发送方那份消息标为已读 */
	public synchronized void ackMessageRead(String from, String msgId) throws EaseMobException {
		if (currentUser == null) {
			throw new EaseMobException("未登录");
		}
		EMConversation conversation = store(from).get(currentUser);
		if (conversation != null) {
			for (EMMessage msg : conversation.getAllMessages()) {
				if (msg.getMsgId().equals(msgId)) {
					msg.isAcked = true;
				}
			}
		}
	}

	// 没有通知要清除
	public void activityResumed() {
	}

	/**
	 * 以当前账号发出: 存入自己的会话, 再把 RECEIVE 副本投递给对方(群聊: 群组的其他成员).
	 * 未登录或没有接收方时状态为 FAIL, 报 onError.
	 */
	public void sendMessage(EMMessage msg, EMCallBack callback) {
		synchronized (this) {
			msg.direct = EMMessage.Direct.SEND;
			msg.from = currentUser;
			msg.msgTime = System.currentTimeMillis();
			if (currentUser == null || msg.to == null) {
				msg.status = EMMessage.Status.FAIL;
			} else {
				msg.status = EMMessage.Status.INPROGRESS;
				conversation(currentUser, msg.to).addMessage(msg);
				deliver(msg);
				msg.status = EMMessage.Status.SUCCESS;
			}
		}
		if (msg.status == EMMessage.Status.SUCCESS) {
			callback.onSuccess();
		} else {
			callback.onError(3, "未登录");
		}
	}

	private void deliver(EMMessage msg) {
		List<String> receivers = new ArrayList<String>();
		String key;
		if (msg.chatType == EMMessage.ChatType.GroupChat) {
			EMGroup group = EMGroupManager.getInstance().join(msg.to, msg.from);
			for (String member : group.members) {
				if (!member.equals(msg.from)) {
					receivers.add(member);
				}
			}
			key = msg.to;
		} else {
			receivers.add(msg.to);
			key = msg.from;
		}
		for (String receiver : receivers) {
			EMMessage copy = msg.receivedCopy();
			EMConversation conversation = conversation(receiver, key);
			conversation.addMessage(copy);
			conversation.unreadMsgCount++;
			if (receiver.equals(currentUser)) {
				broadcastNewMessage(copy.getMsgId());
			}
		}
	}

	// 通过 init 给的 Context 广播新消息, 附带 "msgid"
	private void broadcastNewMessage(String msgId) {
		Context context = EMChat.getInstance().context;
		if (context != null) {
			Intent intent = new Intent(getNewMessageBroadcastAction());
			intent.putExtra("msgid", msgId);
			context.sendBroadcast(intent);
		}
	}

	private Map<String, EMConversation> store(String account) {
		if (account == null) {
			return new LinkedHashMap<String, EMConversation>();
		}
		Map<String, EMConversation> store = stores.get(account);
		if (store == null) {
			store = new LinkedHashMap<String, EMConversation>();
			stores.put(account, store);
		}
		return store;
	}

	private EMConversation conversation(String account, String key) {
		Map<String, EMConversation> store = store(account);
		EMConversation conversation = store.get(key);
		if (conversation == null) {
			conversation = new EMConversation(key);
			store.put(key, conversation);
		}
		return conversation;
	}
}
