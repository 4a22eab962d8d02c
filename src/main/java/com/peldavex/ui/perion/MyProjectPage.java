/*
 * Shows the six text fields of a startup project and saves edits to them. onCreate takes the
 * fields from a User passed in the intent; without one, getInfo fetches the current user's project
 * on a worker thread. Tapping a row opens MyrojectInutage for that field, using the field's index
 * as the request code. onActivityResult stores the returned text, calls toModify to send all six
 * fields to the server, and redraws. The worker threads report back only through handler message
 * codes.
 */
package com.peldavex.ui.perion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.MyrojectInutage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyProjectPage extends Activity implements OnClickListener{
	
	private User user;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This flag is read before the layout is set, and it is only forwarded to the editor page;
		// nothing here checks it.
		canModify = getIntent().getBooleanExtra("canModify", true);
		user = (User) getIntent().getSerializableExtra("user");
		setContentView(R.layout.layout_my_project);
		findViewById(R.id.name_layout).setOnClickListener(this);
		findViewById(R.id.team_layout).setOnClickListener(this);
		findViewById(R.id.caiwu_layout).setOnClickListener(this);
		findViewById(R.id.qianjing_layout).setOnClickListener(this);
		findViewById(R.id.interdoct_layout).setOnClickListener(this);
		findViewById(R.id.rongzi_layout).setOnClickListener(this);
		// A passed user's own project is shown as it came; without one, mine loads from the server.
		if (user != null) {
			pjName = user.pjName;
			pjIntro = user.pjIntro;
			pjMarketing = user.pjMarketing;
			pjTeam = user.pjTeam;
			pjFinance = user.pjFinance;
			pjStructure = user.pjStructure;
			setValue();
		} else {
			getInfo();
		}
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * This must run on the UI thread, which is why getInfo reaches it through handler message 0
	 * instead of calling it directly.
	 */
	private void setValue(){
		((TextView)findViewById(R.id.name)).setText(pjName);
		((TextView)findViewById(R.id.interdoct)).setText(pjIntro);
		((TextView)findViewById(R.id.qianjing)).setText(pjMarketing);
		((TextView)findViewById(R.id.team)).setText(pjTeam);
		((TextView)findViewById(R.id.caiwu)).setText(pjFinance);
		((TextView)findViewById(R.id.rongzi)).setText(pjStructure);
	}
	private boolean canModify = true;

	@Override
	public void onClick(View v) {
		// My project opens for editing only once getInfo has set its fields (pjStructure last):
		// a save sends all six, and unknown ones would overwrite the server's.
		if (user == null && pjStructure == null) {
			return;
		}
		// All rows share one intent carrying canModify and the passed user, which is null for my
		// own project. The request code equals the index extra, so onActivityResult knows which
		// field came back.
		Intent i = new Intent(this,MyrojectInutage.class);
		i.putExtra("canModify", canModify);
		i.putExtra("user", user);
		switch (v.getId()) {
		case R.id.name_layout:
			i.putExtra("index", 0);
			i.putExtra("value", pjName);
			startActivityForResult(i, 0);
			break;
		case R.id.interdoct_layout:
			i.putExtra("index", 1);
			i.putExtra("value", pjIntro);
			startActivityForResult(i, 1);
			break;
		case R.id.qianjing_layout:
			i.putExtra("index", 2);
			i.putExtra("value", pjMarketing);
			startActivityForResult(i, 2);
			break;
		case R.id.team_layout:
			i.putExtra("index", 3);
			i.putExtra("value", pjTeam);
			startActivityForResult(i, 3);
			break;
		case R.id.caiwu_layout:
			i.putExtra("index", 4);
			i.putExtra("value", pjFinance);
			startActivityForResult(i, 4);
			break;
		case R.id.rongzi_layout:
			i.putExtra("index", 5);
			i.putExtra("value", pjStructure);
			startActivityForResult(i, 5);
			break;

		default:
			break;
		}
	}
	
	/**
	 * These fields are written by getInfo on its worker thread and read on the UI thread once
	 * message 0 arrives.
	 */
	String pjName;//	项目名称
	String pjIntro;//	项目介绍
	String pjMarketing;//	项目前景
	String pjTeam;//团队
	String pjFinance;//财务
	String pjStructure;//股权结构

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs for any resultCode. A missing intent or an empty "value" changes nothing,
		// while a non-empty value replaces the field chosen by requestCode and is saved at once.
		if (data!= null) {
			String value = data.getStringExtra("value");
			if (!TextUtils.isEmpty(value)) {
				switch (requestCode) {
				case 0:
					pjName = value;
					break;
				case 1:
					pjIntro = value;
					break;
				case 2:
					pjMarketing = value;
					break;
				case 3:
					pjTeam = value;
					break;
				case 4:
					pjFinance = value;
					break;
				case 5:
					pjStructure = value;
					break;

				default:
					break;
				}
				// The save runs on its own thread, so the page redraws without waiting for the
				// server's answer.
				toModify();
				setValue();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The handler is created while the activity is constructed, so it uses the main thread's
	 * looper and may touch views. Code 0 means the fetch finished, -1 that it failed, and 1 that a
	 * save succeeded; any other code, such as toModify's -2, is a failed save.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setValue();
			}else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取创业背景信息失败");
			}else if (msg.what == 1) {
				ToastUtil.showToast(getBaseContext(), "保存成功");
			}else{
				ToastUtil.showToast(getBaseContext(), "保存失败");
			}
		};
	};
	
	private void toModify(){
		new Thread(){
			@Override
			public void run() {
				User user = UserManager.getInstance().getCurrentUser();
				// The logged-in user's token is used even when the page shows a user passed in the
				// intent.
				String URL = "/user/modifyProject?token=" + user.getToken();
				try {
					URL+="&pjName="+HttpProxy.encode(pjName);
					URL+="&pjIntro="+HttpProxy.encode(pjIntro);
					URL+="&pjMarketing="+HttpProxy.encode(pjMarketing);
					URL+="&pjTeam="+HttpProxy.encode(pjTeam);
					URL+="&pjFinance="+HttpProxy.encode(pjFinance);
					URL+="&pjStructure="+HttpProxy.encode(pjStructure);
					HttpProxy httpProxy = new HttpProxy();
					HttpResponse response = httpProxy.get(URL);
					if(response.getStatusLine().getStatusCode() == 200){
						String rev = EntityUtils.toString(response.getEntity());
						// Only checks that the body parses as JSON; the contents are ignored, and
						// a body that does not parse is reported as a failed save.
						new JSONObject(rev);
						handler.sendEmptyMessage(1);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
				// Reached on a non-200 status, because the success path returns above.
				handler.sendEmptyMessage(-2);
			}
		}.start();
	}
	
	
	private void getInfo(){
		new Thread(){
			@Override
			public void run() {
				User user = UserManager.getInstance().getCurrentUser();
				String URL = "/user/project?token=" + user.getToken();
				try {
					HttpProxy httpProxy = new HttpProxy();
					HttpResponse response = httpProxy.get(URL);
					// A non-200 status sends no message, so the fields stay empty and no toast
					// appears.
					if(response.getStatusLine().getStatusCode() == 200){
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// getString throws on a missing key and lands in the catch with -1, while
						// fields assigned before that key keep their values. For example, a
						// missing pjStructure leaves the other five set but keeps onClick blocked.
						pjName = jsonObject.getString("pjName");
						pjIntro = jsonObject.getString("pjIntro");
						pjMarketing = jsonObject.getString("pjMarketing");
						pjTeam = jsonObject.getString("pjTeam");
						pjFinance = jsonObject.getString("pjFinance");
						pjStructure = jsonObject.getString("pjStructure");
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
}
