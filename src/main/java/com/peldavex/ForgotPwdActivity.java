/*
 * Lets a user reset a password by mobile number in two steps: tapping the reload-code label
 * requests an SMS code and starts a 60-second countdown, then the submit button posts the mobile,
 * code and new password. Both network calls and the countdown run on background threads and report
 * back only through integer message codes sent to the handler, so every view update happens on the
 * main thread. The countdown thread and the handler share timeUp, and setting it to -1 both stops
 * the loop and tells the handler to restore the label.
 */
package com.peldavex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavex.util.ActivityUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 忘记密码页面
 */
@SuppressLint("CutPasteId")
public class ForgotPwdActivity extends Activity {

	private EditText moblieView, codeView, passwordView;
	private TextView loadCodeView;
	private Button regist;
	String username, password;
	/**
	 * Seconds left in the resend countdown; any negative value means no countdown is running and
	 * the label may be enabled again.
	 */
	private int timeUp = 0;
	private String codeStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtil.add(this);
		setContentView(R.layout.activity_forgetpwd);
		((TextView) findViewById(R.id.title_text)).setText("忘记密码 ");
		moblieView = (EditText) findViewById(R.id.edit_account);
		codeView = (EditText) findViewById(R.id.code_view);
		passwordView = (EditText) findViewById(R.id.pwd);
		regist = (Button) findViewById(R.id.regist);
		regist.setText("提交");
		loadCodeView = (TextView) findViewById(R.id.reload_code);
		loadCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String mobile = moblieView.getText().toString();
                // Only a non-empty, 11-character number is accepted; nothing here checks that the
                // characters are digits.
                if (!TextUtils.isEmpty(mobile) && mobile.length() == 11) {
                    getcode(mobile);
                    // Set before timer() starts, because the loop runs only while timeUp is zero
                    // or more; a leftover -1 from an earlier round would end it at once.
                    timeUp = 60;
                    codeView.setText("");
                    timer();
                    // Stays disabled until the handler sees a negative timeUp, which blocks a
                    // second request during the countdown.
                    loadCodeView.setEnabled(false);
                } else { // 手机号码格式不正确
                    ToastUtil.showToast(getBaseContext(), "请输入正确的手机号码");
                }
            }
        });
	}

	public void back(View v) {
		this.finish();
	}

	/**
	 * Checks mobile, then code, then password and shows a toast for the first empty one; it
	 * submits only when all three are filled.
	 */
	public void regist(View v) {
		String mobile = moblieView.getText().toString();
		String code = codeView.getText().toString();
		String pwd = passwordView.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			ToastUtil.showToast(getBaseContext(), "手机号不能为空");
		} else if (TextUtils.isEmpty(code)) {
			ToastUtil.showToast(getBaseContext(), "验证码不能为空");
		} else if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showToast(getBaseContext(), "密码不能为空");
		} else { // 提交新密码
			toRegist(mobile, code, pwd);
		}
	}

	/**
	 * 获取验证码
	 * 
	 * @param mobile
	 */
	private void getcode(final String mobile) {
		new Thread() {
			@Override
			public void run() {
				// The mobile is appended to the query string as typed, without encoding.
				String URL = "/user/forgetPasswordCode?mobile=" + mobile;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// A reply with "code" counts as success; otherwise its "errorcode" is
						// forwarded as the message code, which the handler's final branch turns
						// into the not-registered toast.
						if (jsonObject.has("code")) {
							codeStr = jsonObject.getString("code");
							handler.sendEmptyMessage(0);
						} else {
							int errorcode = jsonObject.getInt("errorcode");
							handler.sendEmptyMessage(errorcode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// -1 makes the handler cancel the countdown and re-enable the label.
					handler.sendEmptyMessage(-1);
				}
			}

		}.start();
	}

	/**
	 * 提交验证码和新密码
	 * 
	 * @param mobile
	 * @param code
	 * @param pwd
	 */
	private void toRegist(final String mobile, final String code, final String pwd) {
		new Thread() {
			@Override
			public void run() {
				// 密码放在 POST 表单中, 不出现在地址里
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile", mobile));
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("password", pwd));
				try {
					HttpResponse res = new HttpProxy().post("/user/forgetPassword", params);
					if (res.getStatusLine().getStatusCode() == 200) {
						String str=EntityUtils.toString(res.getEntity());
						JSONObject json = new JSONObject(str);
						int status=json.getInt("status");
						// Only status 1 is success; any other status, a non-200 reply or an
						// exception all end as -2.
						if(status==1){
							handler.sendEmptyMessage(1);
							return;
						}
					}
					handler.sendEmptyMessage(-2);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
			}

		}.start();
	}

	/**
	 * Runs on the main thread and dispatches on msg.what: 0 code sent, -1 request failed, 100
	 * countdown tick, 1 submit succeeded, -2 submit failed, anything else a server error code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ToastUtil.showToast(getBaseContext(), "验证码已经发送到您指定的手机了，请注意查收");
			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取验证码失败");
				timeUp = -1;
				// Setting timeUp to -1 and then posting 100 resets the label at once instead of
				// waiting for the countdown thread to wake from its sleep.
				handler.sendEmptyMessage(100);
			} else if (msg.what == 100) {
				loadCodeView.setText("重新获取验证码(" + timeUp + ")");
				// The count is written first and then overwritten once the countdown has ended, so
				// a negative number never stays visible.
				if (timeUp < 0) {
					loadCodeView.setText("获取验证码");
					loadCodeView.setEnabled(true);
				}
			} else if (msg.what == 1) {
				ToastUtil.showToast(getBaseContext(), "提交成功!");
				finish();
			} else if (msg.what == -2) {
				ToastUtil.showToast(getBaseContext(), "提交失败!");
			} else {
				ToastUtil.showToast(getBaseContext(), "该手机号号码没有注册过!");
				timeUp = -1;
				handler.sendEmptyMessage(100);
			}
		};
	};

	/**
	 * Posts a tick, sleeps one second and decrements; starting from 60 the label shows 60 down to
	 * 0 over 61 ticks, then timeUp reaches -1, the loop ends and the last post restores the label
	 * and enables it.
	 */
	private void timer() {
		new Thread() {
			@Override
			public void run() {
				while (timeUp >= 0) {
					handler.sendEmptyMessage(100);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					timeUp--;
				}
				handler.sendEmptyMessage(100);
			};
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.remove(this);
	}
}
