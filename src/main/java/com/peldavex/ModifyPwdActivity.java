/*
 * Takes the old password, the new one and its confirmation, and checks them on the UI thread. It
 * then posts them from a worker thread to /user/modifyPassword. The worker reports to handler with
 * what 1 for success, or -1 with the text to show in obj. On success the handler writes pwd, the
 * field set at click time, into the current user, saves the user to disk and closes the screen.
 */
package com.peldavex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.MessageNotifyActivity;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 修改密码: 旧密码, 新密码, 确认新密码. 成功后保存新密码, 自动登录用它.
 */
public class ModifyPwdActivity extends MessageNotifyActivity implements OnClickListener {

	EditText old;
	EditText newPwd;
	EditText validateNewPwd;
	/**
	 * Holds the new password from the last submit; the handler reads it once the server accepts
	 * the change.
	 */
	String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modify_pwd);
		old = (EditText) findViewById(R.id.old);
		newPwd = (EditText) findViewById(R.id.new_pwd);
		validateNewPwd = (EditText) findViewById(R.id.validate_new_pwd);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.modify_pwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.modify_pwd:
			String oldPwd = old.getText().toString();
			pwd = newPwd.getText().toString();
			// The checks run in order: both fields present, new length 6 to 12 inclusive, then a
			// matching confirmation. For example, "abc12" has 5 characters and fails the length
			// check. The old password has no length check.
			if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(pwd)) {
				ToastUtil.showToast(getBaseContext(), "密码不能为空");
			} else if (pwd.length() < 6 || pwd.length() > 12) {
				ToastUtil.showToast(getBaseContext(), "密码在6-12位之间");
			} else if (!pwd.equals(validateNewPwd.getText().toString())) {
				ToastUtil.showToast(getBaseContext(), "两次输入的密码不一致");
			} else {
				modify(oldPwd, pwd);
			}
			break;
		}
	}

	private void modify(final String oldPwd, final String newPwd) {
		new Thread() {
			public void run() {
				User u = UserManager.getInstance().getCurrentUser();
				// 密码放在 POST 表单中, 不出现在地址里
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", u.getToken()));
				params.add(new BasicNameValuePair("oldPassword", oldPwd));
				params.add(new BasicNameValuePair("newPassword", newPwd));
				try {
					HttpResponse response = new HttpProxy().post("/user/modifyPassword", params);
					// A 200 reply whose status is not 1 shows the server's errormsg, which
					// optString turns into "" when absent. A non-200 reply or an exception falls
					// through to the generic failure text.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
						if (obj.getInt("status") == 1) {
							handler.sendEmptyMessage(1);
						} else {
							handler.obtainMessage(-1, obj.optString("errormsg")).sendToTarget();
						}
						// Returning here keeps a handled 200 reply from also sending the generic
						// failure below.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.obtainMessage(-1, "修改失败!").sendToTarget();
			};
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The Handler is created with the activity on the main thread, so this runs there and
			// can touch the user, the disk and the UI.
			if (msg.what == 1) {
				User u = UserManager.getInstance().getCurrentUser();
				u.setPassword(pwd);
				UserManager.getInstance().saveUserToDisk(u);
				ToastUtil.showToast(getBaseContext(), "修改成功");
				finish();
			} else {
				ToastUtil.showToast(getBaseContext(), (String) msg.obj);
			}
		};
	};
}
