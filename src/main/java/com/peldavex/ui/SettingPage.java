/*
 * Settings screen that shows whether an email is bound and routes taps to password change, email
 * binding, logout and update checking. The email status is read in onResume, so it is re-read
 * whenever the page comes back to the front. The three account actions run only while a user is
 * logged in.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.ModifyPwdActivity;
import com.peldavex.MyApplication;
import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.CheckNewVersionTask;
import com.peldavex.util.ProgressDialogUtil;

public class SettingPage extends MessageNotifyActivity implements View.OnClickListener{
	
	TextView emila;
	private User u;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		
		emila = (TextView)findViewById(R.id.email);
		
		findViewById(R.id.bind_email).setOnClickListener(this);
		findViewById(R.id.modify_pwd).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.check_version).setOnClickListener(this);
	}
	
	public void back(View view){
		finish();
	}

	@Override
	protected void onResume() {
		u = UserManager.getInstance().getCurrentUser();
		// A null user or an empty email both show the unbound text.
		if(u != null && !TextUtils.isEmpty(u.email)){
			emila.setText("已绑定");
		}else{
			emila.setText("未绑定");
		}
		super.onResume();
	}
	
	
	private void checkUpdate(){
		ProgressDialogUtil.showProgress(this, "正在检查更新...");
		CheckNewVersionTask t = new CheckNewVersionTask(this);
		t.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_pwd:
			if(UserManager.getInstance().getCurrentUser() != null){
				Intent i = new Intent(this, ModifyPwdActivity.class);
				startActivity(i);
			}
			break;
		case R.id.logout:
			if(UserManager.getInstance().getCurrentUser() != null){
				UserManager.getInstance().logout(true);
				Intent logout = new Intent(this, LoginActivity.class);
				// NEW_TASK with CLEAR_TASK empties the task, so pressing back on the login screen
				// cannot return to logged-in pages.
				logout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(logout);
				finish();
				// Sets the app-wide CirclePageNeedRefresh flag after logging out.
				MyApplication.CirclePageNeedRefresh = true;
			}
			break;
		case R.id.bind_email:
			if(UserManager.getInstance().getCurrentUser() != null){
				Intent toBind = new Intent(this, BindEmailPage.class);
				startActivity(toBind);
			}
			break;
		case R.id.check_version:
			// Runs without the logged-in check that the other cases use.
			checkUpdate();
			break;
		default:
			break;
		}
	}
	
}
