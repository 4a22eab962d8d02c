// Stand-in for the easemob chat SDK's EMContactManager (outside SDK, not served by any registry).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 每个账号的好友与黑名单; 未登录时抛出 EaseMobException */
public class EMContactManager {
	private static EMContactManager instance = new EMContactManager();
	// 账号 -> 好友用户名
	private Map<String, List<String>> contacts = new HashMap<String, List<String>>();
	// 账号 -> 黑名单用户名
	private Map<String, List<String>> blackLists = new HashMap<String, List<String>>();

	public static EMContactManager getInstance() {
		return instance;
	}

	public static String getContactChangeAction() {
		return "easemob.contact.change";
	}

	public synchronized List<String> getContactUserNames() throws EaseMobException {
		return new ArrayList<String>(list(contacts));
	}

	public synchronized void deleteContact(String username) throws EaseMobException {
		list(contacts).remove(username);
	}

	public synchronized void addContact(String username, String reason) throws EaseMobException {
		// The name goes straight into the current account's list alone and reason is ignored,
		// whereas the SDK's addContact sends an invitation that the other user must accept.
		if (!list(contacts).contains(username)) {
			list(contacts).add(username);
		}
	}

	public synchronized List<String> getBlackListUsernames() throws EaseMobException {
		return new ArrayList<String>(list(blackLists));
	}

	public synchronized void deleteUserFromBlackList(String username) throws EaseMobException {
		list(blackLists).remove(username);
	}

	public synchronized void addUserToBlackList(String username, boolean both) throws EaseMobException {
		if (!list(blackLists).contains(username)) {
			list(blackLists).add(username);
		}
	}

	private List<String> list(Map<String, List<String>> lists) throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null) {
			throw new EaseMobException("未登录");
		}
		List<String> list = lists.get(user);
		if (list == null) {
			list = new ArrayList<String>();
			lists.put(user, list);
		}
		return list;
	}
}
