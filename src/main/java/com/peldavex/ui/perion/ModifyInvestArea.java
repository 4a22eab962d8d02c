/*
 * Edits one of two investment texts passed in as extras: the background (flag 0) or the case (any
 * other flag). Save sends both texts to the server from a worker thread. handler then either
 * returns both to the caller with result code 1, or shows a failure toast and closes without a
 * result.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyInvestArea extends Activity {
	private TextView titleView;
	/**
	 * This is 0 for the background text and any other value for the case text. It picks both the
	 * title and which string the input edits.
	 */
	private int flag;
	private EditText valueView;
	private String ibgField,ibgCase;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_project_input);
		titleView = (TextView) findViewById(R.id.title_text);
		flag = getIntent().getIntExtra("flag", 0);

		ibgField = getIntent().getStringExtra("ibgField");
		ibgCase = getIntent().getStringExtra("ibgCase");

		View save = findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyInvestmentBg();
			}
		});
		valueView = (EditText) findViewById(R.id.input);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume and fills the input from the stored string whenever it is
		// non-empty.
		if (flag == 0) {
			titleView.setText("投资背景");
			if(!TextUtils.isEmpty(ibgField)){
					valueView.setText(ibgField);
					valueView.setSelection(ibgField.length());
			}
		} else {
			titleView.setText("投资案例");
			if(!TextUtils.isEmpty(ibgCase)){
				valueView.setText(ibgCase);
				valueView.setSelection(ibgCase.length());
			}
		}
	}
	public void back(View view) {
		finish();
	}

	/**
	 * Input that is blank after trimming shows a toast and keeps the screen open. Text equal to
	 * the stored value closes the screen with no request. Otherwise the stored field is
	 * overwritten first, so the request and the returned result both carry the new text.
	 */
	private void modifyInvestmentBg(){
		String newvalue = valueView.getText().toString();
		if(newvalue.trim().length() == 0){
			ToastUtil.showToast(this, "请输入内容..");
		}else{
			if(flag == 0){
				if(newvalue.equals(ibgField)){
					finish();
					return;
				}
				ibgField  = newvalue;
			}else{
				if(newvalue.equals(ibgCase)){
					finish();
					return;
				}
				ibgCase  = newvalue;
			}
			new Thread(){
				public void run(){
					String URL = "/user/modifyInvestmentBg?token="+UserManager.getInstance().getCurrentUser().getToken();
					try{
						// Both parameters are always sent. The one not being edited is the value
						// received in the extras, so the server receives the full pair.
						URL += "&ibgField="+HttpProxy.encode(ibgField) +"&ibgCase="+HttpProxy.encode(ibgCase);
						HttpResponse response = new HttpProxy().get(URL);
						if(response.getStatusLine().getStatusCode() == 200){
							String rev = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							// Only status 1 counts as success. Any other status, a non-200 reply
							// or an exception falls through to the -1 message.
							int status = jsonObject.optInt("status");
							if(status == 1){
								handler.sendEmptyMessage(1);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(-1);
				}
			}.start();
			
		}
	}
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Intent i = new Intent();
				i.putExtra("ibgField", ibgField);
				i.putExtra("ibgCase", ibgCase);
				// The caller reads both strings from this intent to refresh its display.
				setResult(1,i);
				finish();
			}else{
				ToastUtil.showToast(getBaseContext(), "修改失败");
				finish();
			}
		};
	};
	
}
