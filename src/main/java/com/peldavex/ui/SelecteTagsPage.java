/*
 * Lets the logged-in user pick tags from the full tag list and saves the choice to the server.
 * onCreate seeds selectedTag, then initView finds no tags and calls loadTags, which parses the
 * list on a worker thread and posts 0 so the handler reruns initView to build the grid. Taps
 * toggle membership in selectedTag and redraw the grid so the check marks follow. submit starts
 * modifyTags, which sends the selected ids and posts 1 on success; the handler then stores
 * selectedTag on the current user and closes with result 0. Codes -1 and -2 report load and save
 * failures.
 */
package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelecteTagsPage  extends MessageNotifyActivity{
	
	private ArrayList<Tag> tags;
	private ArrayList<Tag> selectedTag;
	private ArrayAdapter<Tag> adapter;
	/**
	 * Maps a tag id to its chosen background resource, so a tag keeps the same color across
	 * redraws.
	 */
	private Map<Integer,Integer> bg = new HashMap<Integer, Integer>();
	private User loginUser;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				initView();
			}else if(msg.what == -1){
				ToastUtil.showToast(SelecteTagsPage.this, "登陆失败...");
			}else if(msg.what == 1){
				ToastUtil.showToast(SelecteTagsPage.this, "标签修改成功");
				// Hands the current user this very list object as its tags.
				UserManager.getInstance().getCurrentUser().tags = selectedTag;
				// Result code 0 is set only after a successful save.
				SelecteTagsPage.this.setResult(0);
				SelecteTagsPage.this.finish();
			}else if(msg.what == -2){
				ToastUtil.showToast(SelecteTagsPage.this, "标签修改失败");
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_selected_tags);
		findViewById(R.id.tip).setVisibility(View.GONE);
		findViewById(R.id.edit_more).setVisibility(View.GONE);
		loginUser = UserManager.getInstance().getCurrentUser();
		
		@SuppressWarnings("unchecked")
		ArrayList<Tag> modifyTags = (ArrayList<Tag>) getIntent().getSerializableExtra("tags");
		// A separate list, so taps change nothing on the user until a save succeeds. The user's
		// tags take priority over the tags extra; with neither, nothing starts selected.
		selectedTag = new ArrayList<Tag>();
		if(loginUser.tags != null){
			selectedTag.addAll(loginUser.tags);
		}else if(modifyTags !=null){
			selectedTag.addAll(modifyTags);
		}
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initView();
	}
	
	public void back(View v){
		finish();
	}
	
	public void toSubmitDetialInfo(View v){
		ToastUtil.showToast(getBaseContext(), "功能稍后");
	}
	
	public void submit(View v){
		//同步标签，让服务器同步
		modifyTags();
	}
	
	private void initView(){
		if(tags != null){
			GridView grid = (GridView) findViewById(R.id.tag_grid);
			adapter = new ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags){
				@Override
				public View getView(int position, View convertView,ViewGroup parent) {
					Tag tag = getItem(position);
					RelativeLayout layout = new RelativeLayout(getContext());
					
					TextView name = new TextView(SelecteTagsPage.this);
					name.setGravity(Gravity.CENTER);
					name.setText(tag.toString());
					name.setTextColor(getResources().getColor(R.color.white));
					name.setSingleLine(true);
					
					// keep one random background per tag among three consecutive drawables
					int id;
					if(bg.containsKey(tag.id)){
						id = bg.get(tag.id);
					}else{
						id = new Random().nextInt(3) + R.drawable.tag_bg_0;
						bg.put(tag.id, id);
					}
					
					name.setBackgroundResource(id);
					// The fixed id lets the check mark below align its right edge with this
					// TextView.
					name.setId(0x01);
					layout.addView(name);
					
					// contains compares with Tag's equals, so selection follows that, not the
					// object drawn.
					if(selectedTag.contains(tag)){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						// Aligning to the top of the cell and to the name's right edge puts the
						// check mark at the top-right corner.
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_RIGHT,0x01);
						ImageView selected = new ImageView(getContext());
						selected.setImageResource(R.drawable.tag_selected);
						layout.addView(selected,params);
					}
					
					return layout;
				}
			};
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Toggles the tapped tag; notifyDataSetChanged then redraws every cell so the
					// check marks match selectedTag.
					Tag tag = tags.get(position);
					if(selectedTag.contains(tag)){
						selectedTag.remove(tag);
					}else{
						selectedTag.add(tag);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}else{
			loadTags();
		}
	}
	
	/**
	 * Fetches the tag list: a 200 response is parsed into tags and posts 0, while any other status
	 * or any exception posts -1.
	 */
	private void loadTags(){
		new Thread(){
			public void run() {
				String URL = "/friend/taglist";
				
				try {
					HttpResponse res = new HttpProxy().get(URL);
					if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String rev = EntityUtils.toString(res.getEntity());
						JSONArray json = new JSONArray(rev);
						if(json != null){
							int len = json.length();
							tags = new ArrayList<Tag>();
							if(len > 0){
								for (int i = 0; i < len; i++) {
									Tag t = new Tag();
									JSONObject obj = json.getJSONObject(i);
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
	
	private void modifyTags(){
		new Thread(){
			public void run() {
				String URL = "/user/modifyTags?token=" + loginUser.getToken();
				String tag_ids = null;
				// Joins the ids with commas in list order; for example, ids 3, 7 and 12 give
				// "3,7,12", and a single id 5 gives "5".
				for (Tag tag : selectedTag) {
					if(tag_ids == null){
						tag_ids = String.valueOf(tag.id);
					}else{
						tag_ids = tag_ids +"," + tag.id;
					}
				}
				// No tag selected sends an empty list.
				URL = URL + "&tagIds=" + (tag_ids == null ? "" : tag_ids);
				try {
					HttpResponse res = new HttpProxy().get(URL);
					if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String rev = EntityUtils.toString(res.getEntity());
						JSONObject obj = new JSONObject(rev);
						int status = obj.getInt("status");
						int return_code = obj.getInt("errorcode");
						// Success needs both status 1 and errorcode 0; a missing key throws and
						// lands in the catch with -2.
						if(status == 1 && return_code == 0){
							handler.sendEmptyMessage(1);
						}else{
							handler.sendEmptyMessage(-2);
						}
					}else{
						handler.sendEmptyMessage(-2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
			};
		}.start();
	}
	
}
