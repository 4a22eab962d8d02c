/*
 * Signs a user in with name and password on a background thread through UserManager and hands the
 * outcome to the main thread through the handler. On success the user is saved to disk, a login
 * notice goes to the server, the caller receives RESULT_OK and the screen closes; when started
 * with a "tags" extra it also opens the main tab screen first. Links lead to registration and
 * password recovery.
 */
package com.peldavex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.ActivityUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

/**
 * 登陆界面 用户名和密码
 * 
 */
@SuppressLint("CutPasteId")
public class LoginActivity extends Activity {

	private EditText userName, password;
	/**
	 * Optional extra from the starting intent; when non-null, a successful login also opens
	 * MainTabActivity and passes it on.
	 */
	private String tags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userName = (EditText) findViewById(R.id.edit_account);
		password = (EditText) findViewById(R.id.edit_pwd);
		ActivityUtil.add(this);
		tags = getIntent().getStringExtra("tags");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(LoginActivity.this, ForgotPwdActivity.class);
				startActivity(i);
			}
		});
	}

	public void regist(View v) {
		Intent regist = new Intent(getBaseContext(), RegistActivity.class);
		// The registration result comes back under request code 100.
		startActivityForResult(regist, 100);
	}
	
	public void login(View v){
		String name = userName.getText().toString();
		String pwd = password.getText().toString();
		// If either field is empty, nothing happens and no message is shown.
		if (!"".equals(name) && !"".equals(pwd)) {
			tologin(name, pwd);
		}
	}
	private Dialog d;

	private void dialogDisimiss() {
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
	}

	private void tologin(final String username, final String password) {
		// 未登录时先清除残留的登录状态
		if (UserManager.getInstance().getCurrentUser() == null) {
			// With no current user, logout(true) runs first so leftover stored login state does
			// not carry into the new session.
			UserManager.getInstance().logout(true);
		}
		new Thread() {
			@Override
			public void run() {
				User user = UserManager.getInstance().login(username, password, true);
				Message msg = new Message();
				msg.obj = user;
				// A null user from UserManager.login counts as failure (-1); otherwise the user
				// travels in msg.obj so it is saved on the main thread.
				if (user == null) {
					msg.what = -1;
				} else {
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialogDisimiss();
			if (msg.what == 0) {
				UserManager.getInstance().saveUserToDisk((User) msg.obj);
				if (tags != null) {
					// Marks the circle page for refresh before the main tab screen is opened.
					MyApplication.CirclePageNeedRefresh = true;
					Intent i = new Intent(getBaseContext(), MainTabActivity.class);
					i.putExtra("login", true);
					i.putExtra("tags", tags);
					startActivity(i);
				}
				sendLoginMessage();
				LoginActivity.this.setResult(RESULT_OK);
				LoginActivity.this.finish();
			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "登陆失败...");
			} else if (msg.what == 1) {
				ToastUtil.showToast(getBaseContext(), "提交成功，新密码将以短信的方式发送到您刚才提交的手机上");
			} else if (msg.what == 1008) {
				ToastUtil.showToast(getBaseContext(), "用户不存在");
			} else if (msg.what == -2) {
				ToastUtil.showToast(getBaseContext(), "提交失败");
			}
		}
	};

	/**
	 * 发送登陆消息
	 */
	private void sendLoginMessage() {
		// The id sent is the name field's current text, read when login succeeds, not the name
		// that was passed to tologin.
		final String url = "/system/sendLoginMessage?id=" + userName.getText().toString();
		new Thread() {
			@Override
			public void run() {
				// Fire-and-forget: the response is ignored and any exception is swallowed, so
				// finishing the login never waits on or depends on this call.
				try {
					new HttpProxy().get(url);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.remove(this);
	}

}
