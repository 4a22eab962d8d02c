/*
 * Caches user profiles by id and refreshes them on a pool of five threads. loadUserInfo returns
 * the cached User, or null when none is cached yet. It submits at most one background fetch per id
 * at a time when the entry is missing, is 30 seconds old or came from a failed load. The fetch
 * stores the result in the holder, records the username and id with UserManager, and broadcasts
 * ACTION_USERINFO_UPDATE so screens can call loadUserInfo again. init must run before any fetch
 * finishes, because the broadcast uses the stored context.
 */
package com.peldavex.task;

import android.content.Context;
import android.content.Intent;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.chat.WebRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoManager {
	private static UserInfoManager instance = new UserInfoManager();
	private Context context;

	public static UserInfoManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Keeps the application context, so the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
	}

	public static final String ACTION_USERINFO_UPDATE = "action_userinfo_update";
	public static final String ACTION_LOGIN = "action_login";

	/**
	 * Written by the pool threads and read on the main thread, hence volatile.
	 */
	private static class InfoHolder {
		volatile User info;
		/**
		 * -1 means never loaded or the last fetch failed.
		 */
		volatile long loadTime = -1;
		volatile boolean isLoading = false;
	}

	private ExecutorService es = Executors.newFixedThreadPool(5);

	private ConcurrentHashMap<String, InfoHolder> userMap = new ConcurrentHashMap<String, InfoHolder>();

	public User loadUserInfo(final String userId) {
		User userInfo = null;
		InfoHolder holder = userMap.get(userId);
		if (holder == null) {
			holder = new InfoHolder();
			userMap.put(userId, holder);
		}
		if (holder.info != null) {
			userInfo = holder.info;
			// Example: loaded at t=0, a call at 29999 ms returns the cache at once; at 30000 ms
			// the cached User is still returned, but a refresh is started.
			if (System.currentTimeMillis() - holder.loadTime >= 1000L * 30
					|| holder.loadTime == -1) {
				// 大于30秒或者初始化失败，从新取
			} else {
				return userInfo;
			}
		}
		// While a fetch for this id is running, later calls do not queue another one.
		if (!holder.isLoading) {
			holder.isLoading = true;
			es.submit(new Runnable() {

				@Override
				public void run() {
					User user = null;
					try {
						user = (User) WebRequest.getInstance()
								.getUserInfo(userId).get("user");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The holder is looked up again in the map instead of reusing the one from the
					// calling thread.
					InfoHolder holder = userMap.get(userId);
					if (user != null) {
						UserManager.getInstance().saveUsernameUserId(
								user.getUsername(), user.userid);
					}
					// A failed fetch sets info to null and loadTime to -1, so the next call
					// returns null and tries again.
					holder.loadTime = user == null ? -1L : System
							.currentTimeMillis();
					holder.info = user;
					holder.isLoading = false;

					// 发送消息，更新UI
					Intent intent = new Intent(ACTION_USERINFO_UPDATE);
					context.sendBroadcast(intent);
				}
			});
		}
		return userInfo;
	}
}
