/*
 * Check-in screen for one event: on creation it loads the event's name on a background thread, and
 * the check-in button sends a check-in request with the current user's token the same way. Both
 * worker threads report only through the handler, which runs on the main thread, closes the
 * progress dialog and turns each message code into a toast or the name label.
 */
package com.peldavex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.ActivityUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckInActivity extends Activity {

	private long eventId;
	private TextView tvEventName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin);
		tvEventName = (TextView)findViewById(R.id.tvEventName);
		// Registered with ActivityUtil here and removed again in onDestroy.
		ActivityUtil.add(this);
		// The id comes from the launching intent's int extra, falls back to 0 when absent, and is
		// sent to the server unchanged.
		eventId = getIntent().getIntExtra("eventId", 0);
		loadEvent();
	}

	public void back(View v) {
		finish();
	}
	
	public void loadEvent() {
		ProgressDialogUtil.showProgress(this, "准备中...");
		new Thread() {
			public void run() {
				String URL = "/event/getEvent?eventid=" + eventId ;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					// Only a 200 response whose JSON parses into an event posts code 2 with its
					// name. Any other status or any exception falls through to the bare code 0
					// below, which the handler shows as its fallback text.
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject obj = new JSONObject(rev);
						com.peldavex.bean.Activity activityDetial = com.peldavex.bean.Activity
								.jsonToModel(obj);
						Message msg = handler.obtainMessage();
						msg.obj = activityDetial.name;
						msg.what = 2;
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

	
	/**
	 * Check-in needs a logged-in user; without one no request is made and "请先登录" is shown.
	 */
	public void checkin(View v) {
		ProgressDialogUtil.showProgress(this, "签到中...");
		new Thread() {
			public void run() {
				User u = UserManager.getInstance().getCurrentUser();
				if(u!=null){
					String URL = "/event/checkin?eventid=" + eventId +"&token="+u.getToken();
					try {
						HttpResponse response = new HttpProxy().get(URL);
						if (response.getStatusLine().getStatusCode() == 200) {
							String rev = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							int status = jsonObject.getInt("status");
							int errorcode = jsonObject.getInt("errorcode");
							String errormsg = jsonObject.getString("errormsg");
							// A 200 reply counts as success only when status is 1 and errorcode is
							// 0. Otherwise the server's errormsg becomes the toast text.
							if(status != 1 ||errorcode != 0)
							{
								Message msg = handler.obtainMessage();
								msg.obj = errormsg;
								msg.what = 0;
								handler.sendMessage(msg);
							}else{
								handler.sendEmptyMessage(1);
							}
							// Returning here keeps the generic error below from following a reply
							// that was already reported.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				}else{
					handler.obtainMessage(0, "请先登录").sendToTarget();
				}
				
			};
		}.start();
	}

	/**
	 * Built with the activity on the main thread, so messages from both worker threads run there.
	 * Each message first dismisses the progress dialog. what 0 shows msg.obj, or a fallback text
	 * when obj is null; 1 shows the success toast; 2 fills in the event name.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressDialogUtil.dismiss();
			if (msg.what == 0) {
				String m = "未知错误"; 
				if(msg.obj != null)
				{
					m = msg.obj.toString();
				}
				ToastUtil.showToast(getBaseContext(), m);
			} else if (msg.what == 1) {
				ToastUtil.showToast(getBaseContext(), "签到成功");
			}else if(msg.what == 2){
				tvEventName.setText(msg.obj.toString());
				
			}
		};
	};

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.remove(this);
	}
}
