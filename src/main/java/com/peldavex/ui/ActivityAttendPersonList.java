/*
 * Shows the guest or attendee list of one event. onCreate reads the event and the "from" flag,
 * sets the title and calls loadData, which fetches one page on a background thread and parses its
 * rows into temp. The worker then posts to handler, which runs on the main thread and calls
 * setData. setData moves temp into userList and binds the adapter. The worker thread and the main
 * thread share temp and pageCursor.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.adapter.AttendPersonListAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.cache.ImageLoader;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAttendPersonList extends MessageNotifyActivity {
	ListView listView;
	private AttendPersonListAdapter adapter;
	private ImageLoader imgLoader;
	ArrayList<User> persons;

	private ArrayList<User> userList;
	private ArrayList<User> temp;
	private int pageCursor = 0;
	private int isGuest = 0;
	private Activity activity;

	/**
	 * Bound to the main looper because it is created with the activity; a what of -1 shows an
	 * error toast, and any other value calls setData.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取数据异常...");
			} else {
				setData();
			}
		}

		;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_attend_person_list);
		listView = (ListView) findViewById(R.id.listview);
		activity = (Activity) getIntent().getSerializableExtra("activity");
		// "from" is 1 for the guest list, 0 for attendees
		isGuest = getIntent().getIntExtra("from", 1);
		// A missing "from" extra defaults to 1, so both the guest title and the guest query are
		// used.
		if (isGuest == 1)
			((TextView) findViewById(R.id.title_text)).setText("嘉宾");
		else
			((TextView) findViewById(R.id.title_text)).setText("参会人员");
		loadData(pageCursor, isGuest);
	}

	public void back(View view) {
		finish();
	}

	public void share(View view) {
		ShareActivity.showShareWindow(this, "我在创业周上发现很多精彩活动，邀请你们来参加！",
				"http://app.sharehost.example");
	}

	/**
	 * Runs only on the main thread, after loadData's worker has filled temp.
	 */
	private void setData() {
		// move the freshly loaded page into the list shown by the adapter
		if (temp != null && temp.size() > 0) {
			if (userList == null) {
				userList = new ArrayList<User>();
			}
			userList.addAll(temp);
			// Clearing temp after the copy keeps a page from being appended twice if setData runs
			// again; an empty page leaves temp null, so no adapter is made.
			temp = null;
		}
		if (userList != null) {
			// The adapter is created once and keeps a reference to userList.
			if (adapter == null) {
				adapter = new AttendPersonListAdapter(this, userList,
						isGuest == 1, activity);
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Builds a relative path for HttpProxy; for example, event 42 with cursor 0 and isGuest 1
	 * gives "/event/attendeelist1?eventid=42&cursor=0&isGuest=1", and a missing eventid extra
	 * sends -1.
	 */
	private void loadData(final int cursor, final int isGuest) {
		new Thread() {
			public void run() {
				String URL = "/event/attendeelist1?eventid="
						+ getIntent().getIntExtra("eventid", -1) + "&cursor="
						+ cursor + "&isGuest=" + isGuest;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					int status = response.getStatusLine().getStatusCode();
					if (status == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject obj = new JSONObject(rev);
						// getInt throws if "cursor" is absent, which drops into the catch and
						// reports -1.
						pageCursor = obj.getInt("cursor");
						JSONArray perionsJsonArray = obj.getJSONArray("rows");
						if (perionsJsonArray != null) {
							int len = perionsJsonArray.length();
							if (len > 0) {
								temp = new ArrayList<User>();
								for (int i = 0; i < len; i++) {
									temp.add(User
											.toAttendUser(perionsJsonArray
													.getJSONObject(i)));
								}
							}
						}
						// A 200 reply with no rows still posts 0, so setData runs and changes
						// nothing.
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					// Any failure, including malformed JSON, ends as the same -1 toast.
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			};
		}.start();
	}

	/**
	 * Reads the adapter back from the ListView and redraws its rows when the base class reports a
	 * user info change; nothing happens before the first page is bound.
	 */
	@Override
	protected void onUserInfoUpdate() {
		AttendPersonListAdapter adapter = (AttendPersonListAdapter) listView
				.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
