/*
 * Shows the details of one event and sends taps on to related screens. onCreate takes either an
 * event object or an id extra, and initView sizes the banner at 2:1. loadData starts
 * ActivityDetialLoadTask with the id. tackCallBack stores the loaded event and fills the views
 * through setData. onClick blocks most actions until activity is set. The sign-up screen is
 * started for a result, and onActivityResult marks the event enrolled when the result is 2. The
 * handler turns a non-negative message into a CheckInResultPage launch.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Activity;
import com.peldavex.bean.ChatRoom;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ActivityDetialLoadTask;
import com.peldavex.ui.map.ActivityAddress;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

public class ActivityDetialPage extends MessageNotifyActivity implements
		View.OnClickListener {
	private int activity_id;
	private Activity activity;
	private TextView detialContent;
	private AsyImageView img;
	private int w, h;
	private TextView name;
	/**
	 * For what -1, only an error toast is shown; any other value is passed as the "result" extra
	 * to CheckInResultPage, with the event under the key "acticity", and the progress dialog is
	 * closed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "请求异常");
			} else {
				Intent i = new Intent(ActivityDetialPage.this,
						CheckInResultPage.class);
				i.putExtra("acticity", activity);
				i.putExtra("result", msg.what);
				startActivity(i);
				ProgressDialogUtil.dismiss();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (Activity) getIntent().getSerializableExtra("activity");
		// The id extra defaults to -1, and the id of an event object, when one is passed,
		// overrides it.
		activity_id = getIntent().getIntExtra("activity_id", -1);
		if (activity != null)
			activity_id = activity.id;
		setContentView(R.layout.layout_activity_detial);
		initView();
		loadData();
	}

	private void initView() {
		w = getResources().getDisplayMetrics().widthPixels;
		// For example, a width of 1080 pixels gives a banner 540 pixels high.
		h = w / 2;
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);

		findViewById(R.id.guest).setOnClickListener(this);
		findViewById(R.id.attendees).setOnClickListener(this);
		findViewById(R.id.live).setOnClickListener(this);
		findViewById(R.id.address).setOnClickListener(this);
		findViewById(R.id.sign_up_layout).setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);
		detialContent = (TextView) findViewById(R.id.activity_detial_content);

		name = (TextView) findViewById(R.id.name);
		img = (AsyImageView) findViewById(R.id.img);
		// banner image keeps a 2:1 aspect ratio
		img.getLayoutParams().height = h;
	}

	/**
	 * Both branches send the same id as a decimal string, because onCreate already copied
	 * activity.id into activity_id; for example, 42 becomes "42".
	 */
	private void loadData() {
		ActivityDetialLoadTask task = new ActivityDetialLoadTask(this);
		if (activity == null)
			task.execute(String.valueOf(activity_id));
		else
			task.execute(String.valueOf(activity.id));
	}

	/**
	 * The banner URL joins the image host, the event's bigImage path and a thumbnail suffix sized
	 * w by h. It needs activity to be non-null.
	 */
	private void setData() {
		detialContent.setText(activity.content);
		name.setText(activity.name);
		img.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + activity.bigImage
				+ HttpProxy.getThumbImageUrl(w, h));
	}

	/**
	 * On null, any event passed in the intent is kept, so taps stay enabled with the old data.
	 */
	public void tackCallBack(Activity activity) {
		if (activity == null) {
			ToastUtil.showToast(this, "获取活动详情失败...");
		} else {
			this.activity_id = activity.id;
			this.activity = activity;
			setData();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2 from the sign-up screen marks the user as enrolled, and setData then redraws.
		if (resultCode == 2) {
			activity.enroll = 1;
		}
		setData();
	}

	@Override
	public void onClick(View arg0) {
		// Every tap but back and luck needs the loaded event, so taps before that (or after a
		// failed load) only show a wait message.
		if (activity == null && arg0.getId() != R.id.left_btn && arg0.getId() != R.id.luck) {
			ToastUtil.showToast(getBaseContext(), "请稍等");
			return;
		}
		switch (arg0.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			// The share link is built from activity_id, and the image comes from the banner's
			// cached file path.
			ShareActivity.showShareWindow(this, activity.name, String.format(
					"%s，快来创业周一起参加！", activity.name),
					"http://app.sharehost.example/event/eventEnrollIndex?eventId="
							+ activity_id, img.getMd5Path());
			break;
		case R.id.guest:
			if (activity == null) {
				ToastUtil.showToast(getBaseContext(), "请稍等");
				break;
			}
			Intent toAttendList = new Intent(getBaseContext(),
					ActivityAttendPersonList.class);
			toAttendList.putExtra("eventid", activity.id);
			toAttendList.putExtra("activity", activity);
			// A "from" of 1 opens the guest list; the attendee case below passes 0.
			toAttendList.putExtra("from", 1);
			startActivity(toAttendList);
			break;
		case R.id.attendees:
			if (activity == null) {
				ToastUtil.showToast(getBaseContext(), "请稍等");
				break;
			}
			Intent toAttendList1 = new Intent(getBaseContext(),
					ActivityAttendPersonList.class);
			toAttendList1.putExtra("eventid", activity.id);
			toAttendList1.putExtra("activity", activity);
			toAttendList1.putExtra("from", 0);
			startActivity(toAttendList1);
			break;
		case R.id.live:
			// A chatRoom of 0 means no live room, and an hxGroupId of at most one character counts
			// as unregistered. Users who aren't logged in go to the login screen, and everyone
			// else enters the chat group.
			if (activity.chatRoom == 0) {
				ToastUtil.showToast(this, "未开通直播间");
				break;
			} else if (activity.hxGroupId.length() <= 1) {
				ToastUtil.showToast(this, "未注册直播间");
				break;
			} else if (UserManager.getInstance().getCurrentUser() == null) {
				Intent toLogin = new Intent(getBaseContext(), LoginActivity.class);
				startActivity(toLogin);
			} else {
				ChatRoom room = new ChatRoom();
				room.setHxGroupId(activity.hxGroupId);
				room.setName(activity.name);
				Intent i = new Intent(this, ChatActivity.class);
				i.putExtra("extra_group", room);
				i.putExtra("extra_title", room.getName());
				startActivity(i);
			}
			break;
		case R.id.address:
			Intent map = new Intent(getBaseContext(), ActivityAddress.class);
			map.putExtra("address", activity.address);
			startActivity(map);
			break;
		case R.id.sign_up_layout:
			Intent i = new Intent(this, ActivitySignUp.class);
			i.putExtra("activity", activity);
			// Request code 1; onActivityResult reacts only to the result code, 2.
			startActivityForResult(i, 1);
			break;
		case R.id.luck:
			i = new Intent(getBaseContext(), LuckPage.class);
			startActivity(i);
			break;
		case R.id.map:
			Intent PavilionMap1 = new Intent(getBaseContext(),
					PavilionMap.class);
			// Passes the event's map URL and the whole event to the map screen.
			PavilionMap1.putExtra("map_url", activity.map);
			PavilionMap1.putExtra("activity", activity);
			startActivity(PavilionMap1);
			break;

		default:
			break;
		}
	}
}
