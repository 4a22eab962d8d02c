/*
 * Keeps the signed-in user as a process-wide singleton and ties the web login to the chat-service
 * login. init must run first: it captures the application context used for all preference access,
 * registers the message receiver and, if a user was stored earlier, starts one background
 * re-login. login calls WebRequest and, optionally, the chat server. saveUserToDisk and logout
 * update the shared currentUser field and the "wetou" preferences, and each announces the change
 * with an "action_login" broadcast.
 */
package com.peldavex.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.peldavex.bean.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	/**
	 * Created eagerly at class load, but context stays null until init runs, so every preference
	 * method depends on init having been called first.
	 */
	private static UserManager instance = new UserManager();
	private User currentUser;

	public static UserManager getInstance() {
		return instance;
	}
	/**
	 * Static and shared by tologin and logout: non-null means a background re-login was started
	 * and not yet discarded. Only logout(true) clears it, so tologin starts at most one task until
	 * then.
	 */
	private static AsyncTask<Void, Void, Message> loginTask;
	private Context context;
	// 新消息广播接收者
	private NewMessageBroadcastReceiver msgReceiver;

	public void init(Context context) {
		this.context = context.getApplicationContext();

		// 注册一个接收消息的BroadcastReceiver
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		intentFilter.addAction(EMChatManager.getInstance()
				.getOfflineMessageBroadcastAction());
		context.registerReceiver(msgReceiver, intentFilter);
		EMChat.getInstance().setAppInited();
		// 初始化全局配置
		EMChat.getInstance().setInitSingleProcess(true);

		// A missing or unreadable stored record gives null here, so no re-login is attempted on
		// first launch.
		currentUser = getUserFromDisk();
		if (currentUser != null) {
			tologin("" + currentUser.getUsername(), currentUser.getPassword());
		}
	}


	/**
	 * Returns the user parsed by WebRequest.login, or null when that request throws. With logout
	 * false (the background re-login path) only the web login runs. With true the stored user is
	 * cleared first, and the chat account is created, logged in and announced as well.
	 */
	public User login(String username, String pwd, boolean logout) {
		logout(logout);
		HashMap<String, Object> map;
		try {
			map = WebRequest.getInstance().login(username, pwd);
		} catch (Exception e) {
			e.printStackTrace();
			// 如果有登陆的先退出emobChat登陆.
			if (EMChatManager.getInstance().getCurrentUser() != null) {
				EMChatManager.getInstance().logout();
			}
			return null;
		}
		// WebRequest.login always puts a "user" entry, so null here means the parsed user itself
		// was null.
		final User user = (User) map.get("user");
		if (user != null) {

			// Keeping the password on the object lets init later re-login with
			// currentUser.getPassword().
			user.setPassword(pwd);
			if (logout) {
				// 登陆角聊天服务器.
				try {
					// Any failure here is only logged, so the chat login below still runs.
					EMChatManager.getInstance().createAccountOnServer(
							"" + username, pwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The chat login finishes asynchronously: this method returns before the callback
				// runs, so the group fetch in onSuccess may happen after the caller already has
				// the user. Errors from the chat login are ignored.
				EMChatManager.getInstance().login("" + username, pwd,
						// 回调获取所有的分组.
						new EMCallBack() {
							@Override
							public void onSuccess() {
								try {
									EMGroupManager.getInstance()
											.getGroupsFromServer();
								} catch (EaseMobException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onProgress(int arg0, String arg1) {
							}

							@Override
							public void onError(int arg0, String arg1) {
							}
						});

				EMChat.getInstance().setAutoLogin(true);

				Intent intent = new Intent(
						"action_login");
				context.sendBroadcast(intent);
			}
		}
		return user;
	}

	private User getUserFromDisk() {
		SharedPreferences sp = context.getSharedPreferences("wetou",
				Context.MODE_PRIVATE);
		// The empty default makes new JSONObject throw JSONException, which is caught below and
		// turned into null.
		String userStr = sp.getString("currentUser", "");
		User user;
		try {
			user = User.toPersonPageModel(new JSONObject(userStr));
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * The in-memory user is set before writing, so getCurrentUser reflects it even if
	 * serialization fails and the broadcast is skipped.
	 */
	public void saveUserToDisk(User user) {
		currentUser = user;
		EMChat.getInstance().setAutoLogin(true);
		SharedPreferences sp = context.getSharedPreferences("wetou",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		try {
			ed.putString("currentUser", User.toJson(user));
			ed.commit();

			Intent intent = new Intent("action_login");
			context.sendBroadcast(intent);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void clearUserFromDisk() {
		SharedPreferences sp = context.getSharedPreferences("wetou",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("currentUser");
		ed.commit();
	}

	/**
	 * With false this does nothing. With true it cancels a pending re-login and resets loginTask
	 * so a later tologin can start again, wipes the stored and in-memory user, signs out of chat
	 * if signed in, and broadcasts. Any exception is logged and the remaining steps are skipped.
	 */
	public void logout(boolean logout) {
		if (logout) {
			try {
				if (loginTask != null) {
					loginTask.cancel(true);
					loginTask = null;
				}
				clearUserFromDisk();
				currentUser = null;
				// 环信
				String currentUser = EMChatManager.getInstance()
						.getCurrentUser();
				if (currentUser != null) {
					EMChatManager.getInstance().logout();
				}
				Intent intent = new Intent(
						"action_login");
				context.sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns 0 when no id was saved for the username.
	 */
	public long usernameToUserId(String username) {
		SharedPreferences sp = context.getSharedPreferences("username-userid",
				Context.MODE_PRIVATE);
		return sp.getLong(username, 0);
	}

	public void saveUsernameUserId(String username, long userId) {
		SharedPreferences sp = context.getSharedPreferences("username-userid",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(username, userId);
		ed.commit();
	}

	/**
	 * Runs login(username, password, false) off the main thread and, on success, stores the user
	 * through saveUserToDisk on the main thread.
	 */
	private void tologin(final String username, final String password) {

		if (loginTask == null) {
			loginTask = new AsyncTask<Void, Void, Message>() {

				@Override
				protected final Message doInBackground(Void... params) {
					User user = UserManager.getInstance().login(username,
							password, false);
					Message msg = new Message();
					msg.obj = user;
					// On failure obj stays null. The cast in onPostExecute is harmless on null,
					// and the what check stops l.get(1) from running.
					if (user == null) {
						msg.what = -1;
					} else {
						msg.what = 0;
						// 结果带上任务本身, 以便识别已过时的登录任务
						msg.obj = new ArrayList<Object>();
						List<Object> l = (List<Object>) msg.obj;
						l.add(user);
						l.add(this);
					}
					return msg;
				}

				@Override
				protected final void onPostExecute(Message result) {
					super.onPostExecute(result);
					List<Object> l = (List<Object>) result.obj;
					// Comparing with loginTask drops a result from a task that was discarded:
					// after logout(true) sets loginTask to null, a late result never matches.
					if (result.what == 0 && l.get(1) == loginTask) {
						UserManager.getInstance().saveUserToDisk((User) l.get(0));
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
				}

				@Override
				protected void onCancelled(Message result) {
					super.onCancelled(result);
				}

			};
			loginTask.execute();
		}

	}
	/**
	 * 
	 * 新消息广播接收者
	 * 
	 */
	public static class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id from the broadcast extra is resolved through the chat manager. The typed
			// bodies below are only cast, so the debug log line is the only effect.
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			Log.d("main", "new message id:" + msgId + " from:" + message.getFrom() + " type:" + message.getType()
					+ " body:" + message.getBody());
			switch (message.getType()) {
			case TXT:
				TextMessageBody textBody = (TextMessageBody) message.getBody();
				break;
			case IMAGE:
				ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
				break;
			case LOCATION:
				LocationMessageBody locationBody = (LocationMessageBody) message.getBody();
				break;
			case VOICE:
			     VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			     break;
			default:
				break;
			}
		}
	}
}
