/*
 * A sign-up form that enrolls the user in the activity passed in the intent. Its four fields are
 * prefilled from the "wetou" preferences. After local validation, a background thread sends a GET
 * request and reports the outcome to the handler as message 0 or -1. On success the handler saves
 * the fields for next time, sets result 2 and finishes.
 */
package com.peldavex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldavex.R;
import com.peldavex.bean.Activity;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivitySignUp extends MessageNotifyActivity {
	private Activity activity;
	EditText name;
	EditText mobileNumber;
	EditText companyName;
	EditText durty;
	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there
	 * and can touch the views while the worker thread only posts what code.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The fields are saved only after a confirmed enrollment, so a failed attempt does
				// not overwrite the stored prefill values.
				saveToDisk("name", name.getText().toString());
				saveToDisk("mobileNumber", mobileNumber.getText().toString());
				saveToDisk("companyName", companyName.getText().toString());
				saveToDisk("durty", durty.getText().toString());
				ToastUtil.showToast(getBaseContext(), "报名成功");
				// Result code 2 tells the launching screen that enrollment succeeded.
				setResult(2);
				finish();
			}else{
				ToastUtil.showToast(getBaseContext(), "报名失败....");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sign_up);

		// The caller must put the activity under the "activity" key. Only its id is used, when the
		// URL is built.
		activity = (Activity) getIntent().getSerializableExtra("activity");
		name = (EditText) findViewById(R.id.sign_up_name);
		mobileNumber = (EditText) findViewById(R.id.sign_up_mobile_number);
		companyName = (EditText) findViewById(R.id.sign_up_company_name);
		durty = (EditText) findViewById(R.id.sign_up_durty);
		
		
		// A key that was never saved yields an empty string, which leaves the field blank.
		name.setText(getFromDisk("name"));
		mobileNumber.setText(getFromDisk("mobileNumber"));
		companyName.setText(getFromDisk("companyName"));
		durty.setText(getFromDisk("durty"));
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Checks run in order and stop at the first empty field. The mobile number must then be
	 * exactly 11 characters, so a 10-digit entry is rejected before any network call.
	 */
	public void submit(View v) {
		if (TextUtils.isEmpty(name.getText())) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mobileNumber.getText())) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(companyName.getText())) {
			Toast.makeText(this, "请输入公司名称", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(durty.getText())) {
			Toast.makeText(this, "请输入职务", Toast.LENGTH_SHORT).show();
		} else {
			String nameStr = name.getText().toString();
			String mobileNumberStr = mobileNumber.getText().toString();
			String companyNameStr = companyName.getText().toString();
			String durtyStr = durty.getText().toString();
			
			if (mobileNumber.getText().length() != 11) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			} else {
				submit(mobileNumberStr, nameStr, companyNameStr, durtyStr);
			}
		}
	}
	
	/**
	 * Runs off the main thread. Each path ends by sending exactly one message to the handler.
	 */
	private void submit(final String mobile, final String name, final String companyNameStr, final String durtyStr){
		new Thread(){
			@Override
			public void run() {
				try {
					// Every user-entered value goes through HttpProxy.encode, while eventId is
					// appended as is.
					String URL = "/event/eventEnrollApp?eventId="+activity.id+"&name="+HttpProxy.encode(name)+"&mobile="+HttpProxy.encode(mobile)+"&company="+HttpProxy.encode(companyNameStr)+"&companyTitle="+HttpProxy.encode(durtyStr);
					HttpResponse response = new HttpProxy().get(URL);
					if(response.getStatusLine().getStatusCode() == 200){
						String revStr = EntityUtils.toString(response.getEntity());
						JSONObject json = new JSONObject(revStr);
						// Only a JSON status of 1 counts as success. Any other value, including a
						// missing key that throws, ends as failure.
						if(json.getInt("status") == 1){
							handler.sendEmptyMessage(0);
							return;
						}else {
							handler.sendEmptyMessage(-1);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a non-200 response or after an exception.
				handler.sendEmptyMessage(-1);
			};
		}.start();
	}
	
	private String getFromDisk(String key) {
		SharedPreferences sp = getSharedPreferences("wetou", MODE_PRIVATE);
		return sp.getString(key, "");
	}
	
	private void saveToDisk(String key, String value){
		SharedPreferences.Editor edit = getSharedPreferences("wetou", MODE_PRIVATE).edit();
		edit.putString(key, value);
		// commit writes synchronously on the calling thread, which here is the main thread through
		// the handler.
		edit.commit();
	}
}
