/*
 * A screen that lists users fetched by an AngelsLoadTask, with a title chosen by the "from" extra.
 * callBack fills the list from the loaded users. Tapping a row opens AngelInfoPage with that
 * user's id, name and avatar.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.adapter.AngelAdapter;
import com.peldavex.bean.User;
import com.peldavex.task.AngelsLoadTask;

import java.util.ArrayList;

public class AngelAboutPage extends MessageNotifyActivity {
	private ListView listView;
	private AngelAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_angel_about);
		listView = (ListView) findViewById(R.id.listview);
		// An absent extra defaults to 0. Type 0 picks one title and any other value the second
		// title, and the same type is passed to the load task.
		int type = getIntent().getIntExtra("from", 0);
		TextView title = (TextView) findViewById(R.id.title_text);
		if(type == 0){
			title.setText("天使午餐");
		}else{
			title.setText("天使有约");
		}
		AngelsLoadTask task = new AngelsLoadTask(this, type);
		task.execute();
	}
	
	public void back(View v){
		finish();
	}
	
	public void share(View v){
		ShareActivity.showShareWindow(this, "我在创业周上发现很多精彩活动，邀请你们来参加！", "http://app.shareportal.example");
	}
	
	/**
	 * A null or empty result leaves the list with no adapter and no click listener, so the screen
	 * shows nothing.
	 */
	public void callBack(ArrayList<User> data){
		
		if (data != null && data.size() > 0) {
			adapter = new AngelAdapter(getBaseContext(),data);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// The clicked position indexes the adapter directly because the list has no
					// header views.
					User angel = adapter.getItem(arg2);
					Intent intent = new Intent(getBaseContext(), AngelInfoPage.class);
					intent.putExtra("id", angel.userid);
					intent.putExtra("name", angel.getUsername());
					intent.putExtra("avatar", angel.avatar);
					startActivity(intent);
				}
			});
		}
	}
}
