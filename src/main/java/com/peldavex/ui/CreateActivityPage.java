/*
 * Lets the user copy the displayed address to the clipboard, open a fixed web page, and see their
 * own activities. For a logged-in user, onCreate starts LoadMyActivityTask with the cursor and
 * token, and the task reports to callBack. callBack stores the returned cursor, builds the list
 * adapter once and shows or hides the no-data view. Without a user, nothing loads and the no-data
 * view keeps its layout visibility.
 */
package com.peldavex.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.adapter.MyActivityAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.LoadMyActivityTask;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

/**
 * 活动策划
 * 
 */
public class CreateActivityPage extends MessageNotifyActivity {
	private ListView listview;
	private TextView url;
	private MyActivityAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_activity);
		url = (TextView) findViewById(R.id.url);
		url.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.to_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// This copies whatever text the url view holds at the time of the tap.
				cmb.setText(url.getText().toString());
				ToastUtil.showToast(CreateActivityPage.this, "复制成功");
			}
		});
		listview = (ListView) findViewById(R.id.my_activity);
		findViewById(R.id.tvContent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// ACTION_VIEW with this address lets the system choose an app to show the page.
				Uri content_url = Uri.parse("http://www.circle-app.example/magic");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		user = UserManager.getInstance().getCurrentUser();
		if(user != null){
			LoadMyActivityTask task = new LoadMyActivityTask(this);
			// Cursor is still 0 here, because field initializers run before onCreate.
			task.execute(String.valueOf(Cursor),String.valueOf(user.getToken()));
		}
		
	}

	public void back(View view) {
		finish();
	}

	/**
	 * callBack stores the task's cursor here; in this class it is read only for the first request
	 * in onCreate.
	 */
	private int Cursor = 0;
	private User user;

	public void callBack(ArrayList<Activity> data, int cursor) {
		Cursor=cursor;
		// Only the first non-null list builds the adapter; later calls leave the list's contents
		// as they were.
		if(data!=null&&adapter==null){
			adapter = new MyActivityAdapter(this, data);
			listview.setAdapter(adapter);
		}
		// The no-data view shows when there is no adapter or it is empty. For example, a first
		// call with an empty list builds an adapter with a count of 0, so no_data becomes visible.
		if(adapter!=null&&adapter.getCount()!=0){
			findViewById(R.id.no_data).setVisibility(View.GONE);
		}else{
			findViewById(R.id.no_data).setVisibility(View.VISIBLE);
		}
	}
}
