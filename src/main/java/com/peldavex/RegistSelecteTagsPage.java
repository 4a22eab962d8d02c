/*
 * Runs after registration to let the new user pick a role in a modal dialog and interest tags in a
 * grid, then uploads both. onCreate seeds the selection from the current user's tags and calls
 * initView. While the tag list is null, initView starts loadTags; the worker fills the list and
 * posts 0, and the handler then calls initView again to build the grid. The role dialog appears at
 * once. Its items set currentIndex and save_role uploads the role, while submit uploads the tag
 * ids. Every result comes back as a Handler message code.
 */
package com.peldavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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

import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.ActivityUtil;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegistSelecteTagsPage extends Activity implements View.OnClickListener{
	
	private ArrayList<Tag> tags;
	
	/**
	 * Maps a tag id to its chosen background drawable, so a tag keeps the same background across
	 * every getView call and redraw.
	 */
	private  Map<Integer,Integer> bg=new HashMap<Integer,Integer>();
	
	private User loginUser;
	
	private ArrayAdapter<Tag> adapter;
	
	/**
	 * The main thread edits this list on grid clicks, and the modifyTags worker thread iterates
	 * it.
	 */
	private ArrayList<Tag>  selectedTag;
	
	View contentView;
	
	/**
	 * Stays -1 until a role item is tapped, then holds 0 to 3.
	 */
	private int currentIndex=-1;
	
	private  Dialog  selectedRole;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_selected_tags);
		TextView title=(TextView)this.findViewById(R.id.title_text);
		title.setText("设置标签");
		loginUser= UserManager.getInstance().getCurrentUser();

		selectedTag=new ArrayList<Tag>();
		// contains and remove on this list match tags by Tag.equals.
		if(loginUser.tags!=null){
			selectedTag.addAll(loginUser.tags);
		}
		this.findViewById(R.id.back).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegistSelecteTagsPage.this.finish();
			}
		});
		
		initView();
		
		setRole();
		ActivityUtil.add(this);
		loginToIM();
	
	}
	
	private void loginToIM() {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.remove(this);

	};
	
	private  void  setRole(){
		 contentView = getLayoutInflater().inflate(R.layout.layout_set_role, null);
		contentView.findViewById(R.id.save_role).setOnClickListener(this);
		contentView.findViewById(R.id.item_0).setOnClickListener(this);
		contentView.findViewById(R.id.item_1).setOnClickListener(this);
		contentView.findViewById(R.id.item_2).setOnClickListener(this);
		contentView.findViewById(R.id.item_3).setOnClickListener(this);
		selectedRole = new AlertDialog.Builder(this).create();
		// setContentView is called after show because the AlertDialog installs its own content
		// when it is first shown; this way the custom layout replaces it.
		selectedRole.show();             
		selectedRole.setCanceledOnTouchOutside(false);//使除了dialog以外的地方不能被点击             
		selectedRole.setContentView(contentView);
	}
	
	
	
	public  void  back(View v){
		finish();
	}
	
	public  void  toSubmitDetialInfo(View v){
		Intent  i=new Intent(this,SetDetialUserInfoPage.class);
		// selectedTag is assigned in onCreate, so this check always passes once the page exists.
		if(selectedTag!=null){
			i.putExtra("tags",selectedTag);
		}
		this.startActivity(i);
	}
	
	public  void   submit(View v){
		modifyTags();
	}
	
	private  void   initView(){
		// The first call from onCreate takes the else branch. The second call, made by the handler
		// after loading, builds the grid.
		if(tags!=null){
			GridView  grid=(GridView)this.findViewById(R.id.tag_grid);
			adapter=new ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags){

				@SuppressWarnings({ "deprecation" })
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Tag  tag=getItem(position);
					RelativeLayout  layout=new RelativeLayout(getContext());
					TextView  tagText=new TextView(RegistSelecteTagsPage.this);
					tagText.setGravity(Gravity.CENTER);
					tagText.setText(tag.toString());
					tagText.setTextColor(getResources().getColor(R.color.white));
					tagText.setSingleLine(true);
					int id;
					if(bg.containsKey(tag.id)){
						id=bg.get(tag.id);
					}else {
						// one of three consecutive background drawables, kept per tag
						id=new Random().nextInt(3)+R.drawable.tag_bg_0;
						bg.put(tag.id, id);
					}
					tagText.setBackgroundResource(id);				
					// Giving the text view id 1 lets the check mark's ALIGN_RIGHT rule pin it to
					// the text's right edge. A fresh layout is built on every call and convertView
					// is not used.
					tagText.setId(1);
					layout.addView(tagText);
					if(selectedTag.contains(tag)){
						RelativeLayout.LayoutParams  param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						param.addRule(RelativeLayout.ALIGN_RIGHT,1);
						ImageView  selected=new ImageView(getContext());
						selected.setImageResource(R.drawable.tag_selected);
						layout.addView(selected,param);
					}	
					return layout;
				}
							
			};
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new  AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Toggles membership, then notifyDataSetChanged redraws the grid so the check
					// marks follow the selection.
					Tag  tag=tags.get(position);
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
	
	private  void loadTags(){
		new Thread(){
			public void run() {
				String URL = "/friend/taglist";
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if(response.getStatusLine().getStatusCode() == 200){
						String rev = EntityUtils.toString(response.getEntity());
						JSONArray jsonArray = new JSONArray(rev);
						// An empty array still yields an empty list and posts 0, so the grid is
						// built with no items.
						if(jsonArray != null){
							int len = jsonArray.length();
							tags = new ArrayList<Tag>();
							if(len > 0){
								for(int i = 0;i < len;i++){
									Tag t = new Tag();
									JSONObject obj = jsonArray.getJSONObject(i);
									t.id = obj.getInt("tagid");
									t.tagname = obj.getString("tagname");
									tags.add(t);
								}
							}
						}			
						// Posted only after the list is fully filled, so initView on the main
						// thread sees every tag.
						handler.sendEmptyMessage(0);
					}else{
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	
	private  void  modifyTags(){
		// An empty selection returns without a request or a message, so the page stays open.
		if(selectedTag==null||selectedTag.size()==0){
			return;
		}
		new Thread(){
			public void run() {
				String  URL="/user/modifyTags?token="+loginUser.getToken();
				String  tag_ids=null;					
					// Joins the ids with commas; tags with ids 3, 7 and 12 give tagIds=3,7,12.
					for(Tag  tag:selectedTag){
						if(tag_ids==null){
							tag_ids=String.valueOf(tag.id);
						}else{
							tag_ids+=","+tag.id;
						}
					}				
						URL+="&tagIds="+tag_ids;
						try {
							HttpResponse  response=new HttpProxy().get(URL);
							if(response.getStatusLine().getStatusCode() == 200){
								String  rev=EntityUtils.toString(response.getEntity());
								JSONObject  obj=new JSONObject(rev);
								int  status=obj.getInt("status");
								int  return_code=obj.getInt("errorcode");
								// Success needs both status 1 and errorcode 0. Any other pair, a
								// non-200 status, or an exception posts -2.
								if(status==1&&return_code==0){
									handler.sendEmptyMessage(1);
								}else{
									handler.sendEmptyMessage(-2);
								}
							
							}else{
								handler.sendEmptyMessage(-2);
							}
						
						}catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(-2);
						}
				} ;
			
		}.start();
	}
	
	private   void  saveRole(){
	
		new Thread(){
			public void run() {
				String  URL="/user/registerRole?token="+loginUser.getToken();
				// The role is sent one above the index, so tapping item_2 sends role=3.
				URL+="&role="+(currentIndex+1);									
					try {
						HttpResponse  response=new HttpProxy().get(URL);
						if(response.getStatusLine().getStatusCode() == 200){
							String  rev=EntityUtils.toString(response.getEntity());
							JSONObject  obj=new JSONObject(rev);
							int  status=obj.getInt("status");
							int  return_code=obj.getInt("errorcode");
							if(status==1&&return_code==0){
								handler.sendEmptyMessage(2);
							}else{
								handler.sendEmptyMessage(-3);
							}
						
						}else{
							handler.sendEmptyMessage(-3);
						}
					
					}catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-3);
					}			
			} ;
		
	}.start();
	}
	
	private  void  setTip(){
		contentView.findViewById(R.id.s_0).setVisibility(View.GONE);
		contentView.findViewById(R.id.s_1).setVisibility(View.GONE);
		contentView.findViewById(R.id.s_2).setVisibility(View.GONE);
		contentView.findViewById(R.id.s_3).setVisibility(View.GONE);
		// All four marks are hidden first, then one is shown. Any index other than 0, 1 or 2 shows
		// s_3.
		if(currentIndex==0){
			contentView.findViewById(R.id.s_0).setVisibility(View.VISIBLE);
		}else if(currentIndex==1){
			contentView.findViewById(R.id.s_1).setVisibility(View.VISIBLE);
		}else if(currentIndex==2){
			contentView.findViewById(R.id.s_2).setVisibility(View.VISIBLE);
		}else{
			contentView.findViewById(R.id.s_3).setVisibility(View.VISIBLE);
		}
	}
	
	private  Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){
				initView();
			}else if(msg.what==-1){
				ToastUtil.showToast(RegistSelecteTagsPage.this, "登陆失败...");
			}else if(msg.what==1){
				ToastUtil.showToast(RegistSelecteTagsPage.this, "标签设置成功");
				// The user object gets this same list instance, not a copy.
				UserManager.getInstance().getCurrentUser().tags=selectedTag;
				finish();
				// Finishes this page before opening MainTabActivity, so back does not return to
				// tag selection.
				Intent i = new Intent(getBaseContext(), MainTabActivity.class);
				i.putExtra("tags", "personPage");
				i.putExtra("login", true);
				startActivity(i);

				}
			else  if(msg.what==2){
				// 服务器存 role-1, 与这里的 0 起的序号相同
				UserManager.getInstance().getCurrentUser().role=currentIndex;
			}
			else  if(msg.what==-3){
				ToastUtil.showToast(RegistSelecteTagsPage.this, "身份设置失败");
			}
			else  if(msg.what==-2){
					ToastUtil.showToast(RegistSelecteTagsPage.this, "标签设置失败");
				}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.item_0:
			currentIndex=0;
			setTip();
			break;
		case  R.id.item_1:
			currentIndex=1;
			setTip();
			break;
		case  R.id.item_2:
			currentIndex=2;
			setTip();
			break;
		case  R.id.item_3:
			currentIndex=3;
			setTip();
			break;
		case  R.id.save_role:
			// The dialog cannot be closed by touching outside, so the user must pick a role here
			// before saving.
			if(currentIndex<0){
				ToastUtil.showToast(getBaseContext(), "请选择您的身份");
				return ;
			}
			saveRole();
			// The dialog is dismissed as soon as saveRole starts, without waiting for the result;
			// a failure only shows the -3 toast afterwards.
			if(selectedRole!=null&&selectedRole.isShowing()){
				selectedRole.dismiss();
			}
			break;
		default:
			break;
		}
	};
}
