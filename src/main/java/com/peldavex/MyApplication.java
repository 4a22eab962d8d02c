/*
 * Runs once per process before any activity. It records itself as the static instance, then
 * initialises the chat SDK, the user managers and the cache directory in a fixed order. The static
 * flag and instance last as long as the process.
 */
package com.peldavex;

import android.app.Application;

import com.easemob.chat.EMChat;
import com.peldavex.chat.UserManager;
import com.peldavex.task.UserInfoManager;
import com.peldavex.util.FileUtil;

/**
 * The application: sets up the chat SDK, the user managers and the cache directory once per
 * process, and holds the flags the pages share.
 */
public class MyApplication extends Application {

	/**
	 * Set when circles may have changed (login, logout, a circle created, joined or quit);
	 * CirclePage reloads on its next resume and clears it.
	 */
	public static boolean CirclePageNeedRefresh;

	/**
	 * Assigned only in onCreate, so getAppliction returns null before that point.
	 */
	private static MyApplication instance;

	/**
	 * The running application, set in onCreate.
	 */
	public static MyApplication getAppliction() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is assigned before the inits below, so anything they call can already reach
		// getAppliction.
		instance = this;
		// The chat SDK gets the context first: UserManager.init registers for its broadcasts and
		// may log in to it at once.
		EMChat.getInstance().init(this);
		// Restores the saved user and logs in again with the stored password.
		UserManager.getInstance().init(this);
		UserInfoManager.getInstance().init(this);
		// <ext>/wetou/ holds the camera photos.
		FileUtil.createAppCacheDir();
	}
}
