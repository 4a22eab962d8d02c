/*
 * Shows who has checked in to one event and how many. onCreate reads the event and the current
 * user, and it loads only when a user is logged in, because the request carries that user's token.
 * loadUsers fetches on a worker thread and stores the rows, the next cursor and the check-in count
 * in fields. It then posts 1 to handler, which on the main thread passes the rows to callBack. The
 * refresh button resets the cursor and count, clears the adapter, reloads and shows a progress
 * dialog that callBack or the error path dismisses.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.adapter.AttendPersonListAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCheckInPage extends MessageNotifyActivity {
	private ListView listview;
	private int Cursor = 0;
	private int checkCount = 0;
	private TextView count;
	private AttendPersonListAdapter adapter;
	private Activity myActivity;
	private User user;
	private ArrayList<User> tempUser;
	/**
	 * For what 1, tempUser is handed over and then nulled, so a later reply with no rows reaches
	 * callBack as null; for -1, the progress dialog is closed and an error toast shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				callBack(tempUser);
				tempUser = null;
			} else if (msg.what == -1) {
				ProgressDialogUtil.dismiss();
				ToastUtil.showToast(getBaseContext(), "获取数据异常");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = (Activity) getIntent().getSerializableExtra("activity");
		setContentView(R.layout.activity_checkin_user_list);
		count = (TextView) findViewById(R.id.count);
		findViewById(R.id.refresh).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						checkCount = 0;
						// Setting Cursor back to 0 makes the refresh request the first page again.
						Cursor = 0;
						if (adapter != null)
							adapter.clear();
						loadUsers();
						ProgressDialogUtil.showProgress(
								ActivityCheckInPage.this, "正在刷新...");
					}
				});
		listview = (ListView) findViewById(R.id.check_users);
		user = UserManager.getInstance().getCurrentUser();
		// With no logged-in user nothing is fetched, and the list and count stay empty.
		if (user != null)
			loadUsers();
	}

	public void back(View v) {
		finish();
	}

	private void loadUsers() {
		new Thread() {
			public void run() {
				String URL = "/event/selectCheckinList?eventid="
						+ myActivity.id + "&cursor=" + Cursor + "&token="
						+ user.getToken();
				try {
					HttpResponse res = new HttpProxy().get(URL);
					if (res.getStatusLine().getStatusCode() == 200) {
						String str = EntityUtils.toString(res.getEntity());
						JSONObject obj = new JSONObject(str);
						// optInt yields 0 for a missing key, so a reply without "cursor" or
						// "checkinNumber" resets these values instead of failing.
						Cursor = obj.optInt("cursor");
						checkCount = obj.optInt("checkinNumber");
						JSONArray users = obj.optJSONArray("rows");
						if (users != null) {
							int len = users.length();
							if (len > 0) {
								tempUser = new ArrayList<User>();
								for (int i = 0; i < len; i++) {
									tempUser.add(User
											.toPersonPageModel(users
													.getJSONObject(i)));
								}
							}
						}
						// Posted even when rows is empty, so callBack still updates the count and
						// closes the dialog.
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			};
		}.start();
	}

	/**
	 * Each non-null batch gets a new adapter, so a refresh shows the reloaded list. The count and
	 * progress dialog are updated even when data is null.
	 */
	public void callBack(ArrayList<User> data) {
		if (data != null) {
			adapter = new AttendPersonListAdapter(this, data, false, null);
			listview.setAdapter(adapter);
		}
		// Integer to text by concatenation; for example, 12 shows as "12".
		count.setText(checkCount + "");
		ProgressDialogUtil.dismiss();
	}
}
