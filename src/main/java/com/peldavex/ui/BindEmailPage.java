/*
 * Lets the logged-in user bind an email address. bind checks the input field, and toBind sends the
 * address to /user/modifyEmail on a worker thread. The handler then shows the result, and on
 * success it copies the address into the current user and closes the page.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BindEmailPage extends MessageNotifyActivity{
	
	EditText emila;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bind_emila);
		emila = (EditText) findViewById(R.id.email);
	}
	
	/**
	 * Kept in a field so the handler can store the address that was sent once the server accepts
	 * it.
	 */
	String toBindEmail;
	public void bind(View v){
		toBindEmail = emila.getText().toString();
		// Only emptiness and the presence of '@' are checked here, and any other format is left to
		// the server.
		if(TextUtils.isEmpty(toBindEmail)){
			ToastUtil.showToast(getBaseContext(), "邮箱地址不能为空");
		}else if(!toBindEmail.contains("@")){
			ToastUtil.showToast(getBaseContext(), "请输入正确的邮箱地址!");
		}else{
			toBind(toBindEmail);
		}
	}
	
	public void back(View v){
		finish();
	}
	
	private void toBind(final String email){
		new Thread(){
			public void run() {
				// The current user's token is read here, so this page expects a logged-in session.
				User u = UserManager.getInstance().getCurrentUser();
				String URL = "/user/modifyEmail" + "?token=" + u.getToken();
				try {
					// Encoding runs inside the try block, so a failure here is reported as a
					// failed bind like any other error.
					URL += "&email=" + HttpProxy.encode(email);
					HttpResponse response = new HttpProxy().get(URL);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						int status = jsonObject.getInt("status");
						if(status == 1){
							handler.sendEmptyMessage(1);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a non-200 reply, on a status other than 1, or on any exception. Only
				// the success path returns early.
				handler.sendEmptyMessage(-1);
			};
		}.start();
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Any code other than 1 is shown as a failure.
			if(msg.what == 1){
				ToastUtil.showToast(getBaseContext(), "绑定成功");
				UserManager.getInstance().getCurrentUser().email = toBindEmail;
				finish();
			}else {
				ToastUtil.showToast(getBaseContext(), "绑定失败!");
			}
		}
	};
}
