/*
 * Shows an angel's profile page with an avatar, a summary and two lists of activities, and lets
 * the user place an order for one of them. loadAngelInfo fetches the profile on a worker thread
 * and fills the introduce, lunchs and activities fields. singUp posts an order on a worker thread.
 * Both threads report back through handler using message codes, and the handler updates the screen
 * on the main thread. callBack builds the list adapters only after a successful load, so the lists
 * stay empty until then.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.adapter.ActivityWithScrollPageAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AngelInfoPage extends MessageNotifyActivity{
	
	private String introduce;
	private String name;
	private TextView summary;
	private ListView listView;
	private TextView summaryTitle;
	private ActivityWithScrollPageAdapter adapter;
	private ActivityWithScrollPageAdapter dinnerAdapter;
	private ListView listview_angel_order;
	/**
	 * activities and lunchs are created by the loader thread only when the server array has
	 * entries, so otherwise they stay null. callBack and the sign-up click both check for null and
	 * empty before using them.
	 */
	private ArrayList<Activity> activities;
	/**
	 * Taken from the "id" extra, or -1 when that extra is absent. It is sent as userid when
	 * loading and when ordering, and it is passed to each adapter through setFlag.
	 */
	long angelid;
	private ArrayList<Activity> lunchs;
	private AsyImageView icon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_angel_info);
		angelid = getIntent().getLongExtra("id", -1);
		String avatar = getIntent().getStringExtra("avatar");
		icon = (AsyImageView) findViewById(R.id.user_icon);
		icon.setDefaultImage(R.drawable.m);
		// The filter passes each loaded bitmap to ImageUtils.toRoundCorner, together with the
		// decoded bg_head drawable, and returns that result in place of the original bitmap.
		icon.setFilter(new AsyImageView.ImageFilter() {
			
			@Override
			public void onLoadSuccess() {
				
			}
			
			@Override
			public Bitmap filter(Bitmap bitmap) {
				return ImageUtils.toRoundCorner(AngelInfoPage.this, bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.bg_head));
			}
		});
		icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + avatar + HttpProxy.getThumbImageUrl(165, 165));
		listView = (ListView) findViewById(R.id.listview_angel_dinner);
		
		listview_angel_order = (ListView) findViewById(R.id.listview_angel_order);
		
		
		
		name = getIntent().getStringExtra("name");
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("天使有约-" + name);
		
		summaryTitle = (TextView) findViewById(R.id.summary_title);
		
		summaryTitle.setText(name + "简介");
		
		summary = (TextView) findViewById(R.id.summary);
		
		summary.setText("简介：");
		
		// The request runs on a worker thread, and the views are filled in later by callBack when
		// the handler gets message 0. Until then the summary shows only its label.
		loadAngelInfo(angelid);
		
		findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An order needs at least one loaded dating entry. If loading hasn't finished, or
				// the server returned none, the click only shows a toast.
				if(activities == null || activities.size() == 0){
					ToastUtil.showToast(getBaseContext(), "没有预约");
				}else{
					singUp();
				}
			}
		});
	}
	
	/**
	 * Messages from the worker threads arrive here on the thread that created the activity. Codes
	 * 0 and -1 report the load result, and codes 1 and -2 report the order result.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				callBack();
			}else if(msg.what == -1){
				ToastUtil.showToast(getBaseContext(), "获取数据失败...");
			}else if(msg.what == 1){
				ToastUtil.showToast(getBaseContext(), "预约成功");
			}else if(msg.what == -2){
				ToastUtil.showToast(getBaseContext(), "预约失败");
			}
		}
	};
	
	public void back(View v){
		finish();
	}
	
	public void share(View v){
		ShareActivity.showShareWindow(this, String.format("%s在%s演讲，有面对面交流的机会，赶快报名！", name, ""), "http://share.example");
	}
	
	/**
	 * A logged-out user is sent to LoginActivity, and the order is not retried after login.
	 * Otherwise the order request goes out from a worker thread.
	 */
	private void singUp(){
		final User user = UserManager.getInstance().getCurrentUser();
		if(user == null){
			ToastUtil.showToast(getBaseContext(), "请先登录");
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		}else{
			new Thread(){
				public void run() {
					// Only the first dating entry is ordered. The request uses this page's angelid
					// as userid and always sends type 2.
					int id = activities.get(0).id;
					String URL = "/main/angelOrder?" + "token=" + user.getToken() + "&userid=" + angelid + "&eventid=" + id + "&type=2";
					try {
						HttpResponse response = new HttpProxy().get(URL);
						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							String rev = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev); 
							int status = jsonObject.getInt("status");
							// Only status 1 counts as success. Any other status, a non-200 reply
							// or an exception ends in message -2.
							if(status == 1){
								handler.sendEmptyMessage(1);
								return;
							}
						}
						handler.sendEmptyMessage(-2);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-2);
					}
				};
			}.start();
		}
	}
	
	/**
	 * Runs on the main thread after a successful load. An empty introduce leaves the summary label
	 * in place, and each list gets an adapter only when it has entries.
	 */
	public void callBack(){
		if(!TextUtils.isEmpty(introduce)){
			summary.setText(introduce);
		}
		
		if(lunchs != null && lunchs.size() > 0){
			dinnerAdapter = new ActivityWithScrollPageAdapter(getBaseContext(), lunchs, true);
			dinnerAdapter.setFlag(angelid);
			listView.setAdapter(dinnerAdapter);
			// This call comes after setAdapter because the helper reads the adapter back from the
			// list view and returns early when none is set.
			setListViewHeightBasedOnChilren(listView);
		}
		
		if(activities != null && activities.size() > 0 ){
			adapter = new ActivityWithScrollPageAdapter(getBaseContext(), activities, true);
			adapter.setFlag(angelid);
			listview_angel_order.setAdapter(adapter);
			listview_angel_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Activity activity = (Activity) adapter.getItem(position);
					Intent toDetial = new Intent(AngelInfoPage.this, ActivityDetialPage.class);
					toDetial.putExtra("activity", activity);
					startActivity(toDetial);
				}
			});
			setListViewHeightBasedOnChilren(listview_angel_order);
		}
	}
	
	private void loadAngelInfo(final long angelid){
		new Thread(){
			public void run() {
				String URL = "/main/angel?userid=" + angelid;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// introduce is optional. getJSONArray throws when lunchs or datings is
						// missing, so such a reply ends in the catch block and reports message -1
						// with no view update.
						if(jsonObject.has("introduce")){
							introduce = jsonObject.getString("introduce");
						}
						
						JSONArray lunchsArray = jsonObject.getJSONArray("lunchs");
						if(lunchsArray != null){
							int len = lunchsArray.length();
							if(len > 0){
								lunchs = new ArrayList<Activity>();
								for (int i = 0; i < len; i++) {
									lunchs.add(Activity.jsonToModel(lunchsArray.getJSONObject(i)));
								}
							}
						}
						
						JSONArray datingsArray = jsonObject.getJSONArray("datings");
						if(datingsArray != null){
							int len = datingsArray.length();
							if(len > 0){
								activities = new ArrayList<Activity>();
								for (int i = 0; i < len; i++) {
									activities.add(Activity.jsonToModel(datingsArray.getJSONObject(i)));
								}
							}
						}
						
						// Message 0 is sent only after both lists have been parsed, so callBack
						// sees the finished fields.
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
	
	
	/**
	 * Adds up every row's measured height plus the dividers between rows. For example, 3 rows of
	 * 100 px with a 2 px divider give 300 + 2 × 2 = 304. Callers pass only lists with at least one
	 * entry, so the divider count is never negative.
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A spec of 0 is what MeasureSpec reads as UNSPECIFIED, so each row reports its
			// natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		int height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		
	}
}
