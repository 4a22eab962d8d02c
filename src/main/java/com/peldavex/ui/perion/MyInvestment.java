/*
 * Shows the signed-in user's investment background and investment case, fetched from the server on
 * a worker thread and displayed by handler on the main thread. Tapping either row opens
 * ModifyInvestArea with both values and a flag naming the one to edit. When that editor returns a
 * result, onActivityResult replaces both fields and refreshes the text.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyInvestment extends Activity implements View.OnClickListener{
	String ibgField,ibgCase;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_inver);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.case_).setOnClickListener(this);
		findViewById(R.id.bg).setOnClickListener(this);
		getInvestmentBg();
	}
	private void setValue(){
		// An empty value leaves the text the layout already holds.
		if(!TextUtils.isEmpty(ibgField)){
			((TextView)findViewById(R.id.bg_value)).setText(ibgField);
		}
		if(!TextUtils.isEmpty(ibgCase)){
			((TextView)findViewById(R.id.case_value)).setText(ibgCase);
		}
	}
	@Override
	public void onClick(View arg0) {
		// The rows open only once getInvestmentBg has set both values (ibgCase last): the editor
		// saves both, and an unknown one would overwrite the server's.
		if (ibgCase == null && arg0.getId() != R.id.back) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bg:{
				Intent i = new Intent(this,ModifyInvestArea.class);
				i.putExtra("flag", 0);
				i.putExtra("ibgField", ibgField);
				i.putExtra("ibgCase", ibgCase);
				startActivityForResult(i,1);
				break;
			}
		case R.id.case_:{
				Intent i = new Intent(this,ModifyInvestArea.class);
				i.putExtra("flag", 1);
				i.putExtra("ibgField", ibgField);
				i.putExtra("ibgCase", ibgCase);
				startActivityForResult(i,1);
				break;
			}
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the editor closes without setting a result, such as after a back press
		// or a failed save, so both fields stay unchanged.
		if(data != null){
			ibgField = data.getStringExtra("ibgField");
			ibgCase = data.getStringExtra("ibgCase");
			setValue();
		}
	}
	private void getInvestmentBg(){
		new Thread(){
			public void run(){
				String URL = "/user/investmentBg?token="+UserManager.getInstance().getCurrentUser().getToken(); 
				try{
					HttpResponse response = new HttpProxy().get(URL);
					// A non-200 reply sends no message, so no toast appears and ibgCase stays
					// null, which keeps both rows locked.
					if(response.getStatusLine().getStatusCode() == 200){
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// optString gives an empty string for a missing key, so after a successful
						// fetch ibgCase is non-null and the rows unlock.
						ibgField =  jsonObject.optString("ibgField");
						ibgCase = jsonObject.optString("ibgCase");
						handler.sendEmptyMessage(0);
					}
				}catch(Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				setValue();
			}else{
				ToastUtil.showToast(getBaseContext(),"获取信息失败" );
			}
		};
	};
	
}
