/*
 * Shows the tag list as a grid of colored cells in a fragment and opens TagUserList for a tapped
 * tag. The first onCreateView finds no tags, so initView starts loadTags, which fetches and parses
 * the list on a worker thread and posts code 0 to the handler. The handler then calls initView
 * again, which now builds the grid. The tags field is the state shared by both threads, and a
 * failed request posts -1, which shows a failure toast.
 */
package com.peldavex.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.Tag;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RelationShipPage extends Fragment {
	private View layout;
	private ArrayList<Tag> tags;
	
	/**
	 * Built as a field, so it binds to the thread that creates the fragment, and worker results
	 * reach the views through it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				initView();
			}else{
				ToastUtil.showToast(getActivity(), "登陆失败...");
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, android.os.Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.layout_relation_ship, null);
		initView();
		return layout;
	}
	
	private void initView(){
		// Once tags is set, later view creations reuse it and skip the network call.
		if(tags != null){
			GridView grid = (GridView) layout.findViewById(R.id.tag_grid);
			grid.setAdapter(new ArrayAdapter<Tag>(getActivity(), android.R.layout.simple_list_item_1, tags){
				@Override
				public View getView(int position, View convertView,ViewGroup parent) {
					// A fresh TextView is made on every call and convertView is ignored, so the
					// random background is picked again each time a cell is redrawn.
					TextView tv = new TextView(getActivity());
					tv.setGravity(Gravity.CENTER);
					tv.setText(getItem(position).toString());
					tv.setTextColor(getResources().getColor(R.color.white));
					tv.setSingleLine(true);
					// random pick among three consecutive tag background drawables
					int bg = new Random().nextInt(3) + R.drawable.tag_bg_0;
					tv.setBackgroundResource(bg);
					
					return tv;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					//传递该条标签到TagUserList页面
					Intent i = new Intent(getActivity(), TagUserList.class);
					// position indexes tags directly, which matches because the adapter wraps that
					// same list.
					i.putExtra("tag", tags.get(position));
					startActivity(i);
				}
			});
		}else{
			loadTags();
		}
	}
	
	private void loadTags(){
		new Thread(){
			public void run() {
				String URL = "/friend/taglist";
				
				try {
					HttpResponse res = new HttpProxy().get(URL);
					// Only a 200 response is parsed; any other status, or any network or parse
					// exception, posts -1.
					if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String rev = EntityUtils.toString(res.getEntity());
						JSONArray json = new JSONArray(rev);
						if(json != null){
							int len = json.length();
							// An empty array gives an empty list, so initView shows an empty grid.
							tags = new ArrayList<Tag>();
							if(len > 0){
								for (int i = 0; i < len; i++) {
									Tag t = new Tag();
									JSONObject obj = json.getJSONObject(i);
									// Each element must hold an integer tagid and a string
									// tagname; a missing key throws, and the whole load fails with
									// -1.
									t.id = obj.getInt("tagid");
									t.tagname = obj.getString("tagname");
									
									tags.add(t);
								}
							}
						}
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			};
		}.start();
	}
}
