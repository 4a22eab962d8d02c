/*
 * Binds Activity beans to list rows in one of two layouts and lets the user book an event from a
 * row. The flag given at construction picks the home-page layout with a visible booking button,
 * while angelid, set through setFlag, hides the hot and signup badges when positive and is sent as
 * the userid in the booking request. A booking runs on a new thread that reports its outcome to
 * the handler, which shows a success or failure toast. The caller's list is held and changed in
 * place by clear and addActicitt.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.bean.Activity;
import com.peldavex.bean.User;
import com.peldavex.cache.ImageLoader;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivityWithScrollPageAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	ArrayList<Activity> activitys;
	private boolean flag;
	private ImageLoader imgLoader;
	/**
	 * Zero until setFlag is called; the badge checks treat zero and negative values alike and show
	 * the badges.
	 */
	private long angelid;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the adapter, so the
	 * worker thread in singUp gets its toasts shown there; what 1 means success, -2 failure, and
	 * other values are ignored.
	 */
	private  Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				ToastUtil.showToast(context, "预约成功");
			}else if(msg.what == -2){
				ToastUtil.showToast(context, "预约失败");
			}
		};
		
	} ;
	public ActivityWithScrollPageAdapter(Context context,ArrayList<Activity> activitys,boolean flag){
		this.context = context;
		this.activitys = activitys;
		inflater = LayoutInflater.from(this.context);
		// Images here go through ImageLoader, with the transparent drawable shown until a load
		// finishes.
		imgLoader = new ImageLoader(context);
		imgLoader.default_icon_res = R.drawable.drawable_transparent;
		this.flag = flag;
	}
	
	public void setFlag(long angelid){
		this.angelid = angelid;
	}

	@Override
	public int getCount() {
		return activitys.size();
	}
	
	public void clear(){
		activitys.clear();
		notifyDataSetChanged();
	}
	
	public void addActicitt(ArrayList<Activity> activities){
		activitys.addAll(activities);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return activitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			// flag is fixed at construction, so every row uses the same layout and a recycled view
			// always matches it.
			if(flag){
				convertView = inflater.inflate(R.layout.item_home_page_activity, null);
			}else{
				convertView = inflater.inflate(R.layout.item_activity, null);
			}
			viewHolder = new ViewHolder();
			viewHolder.img = (ImageView) convertView.findViewById(R.id.activity_img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.title);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.org = (TextView) convertView.findViewById(R.id.org);
			viewHolder.yuyue = (TextView) convertView.findViewById(R.id.yuyue);
			viewHolder.hot = (TextView) convertView.findViewById(R.id.hot);
			viewHolder.singup = (TextView) convertView.findViewById(R.id.singup);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Activity active = (Activity) getItem(position);
		viewHolder.name.setText(active.name);
		viewHolder.desc.setText(active.content);
		if(!TextUtils.isEmpty(active.beginTime)){
		   viewHolder.time.setText(active.beginTime.substring(0, active.beginTime.length()-3).replace("-",".")+"   "+active.cityName);
		}else{
			viewHolder.time.setText("");
		}
		// The hot and singup views may be missing from a layout, hence the null checks. A recycled
		// row hides the badges its new item lacks.
		if(viewHolder.hot!=null&&active.hot==1&&angelid <= 0){
			viewHolder.hot.setVisibility(View.VISIBLE);
		}else if(viewHolder.hot!=null){
			viewHolder.hot.setVisibility(View.GONE);
		}
		if(viewHolder.singup!=null&&active.enroll==1&&angelid <= 0){
			viewHolder.singup.setVisibility(View.VISIBLE);
		}else if(viewHolder.singup!=null){
			viewHolder.singup.setVisibility(View.GONE);
		}
		// The listener is set again on each bind, so a recycled row books the event of the item it
		// now shows, captured through the final active.
		if(flag){
			viewHolder.yuyue.setVisibility(View.VISIBLE);
			viewHolder.yuyue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					singUp(active.id);
					
				}
			});
		}
		viewHolder.org.setText("主办方: "+active.organization);
		imgLoader.DisplayImage(com.peldavex.chat.WebRequest.IMG_URL+active.img, viewHolder.img);
		return convertView;
	}
	
	
	/**
	 * Without a logged-in user a toast is shown and the login screen opened;
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
	 */
	private void singUp(final int id) {
		final User user = UserManager.getInstance().getCurrentUser();
		if(user == null){
			ToastUtil.showToast(context, "请先登录");
			Intent i = new Intent(context,LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else{
			new Thread(){
				public void run() {
					// The path carries the user's token, angelid as userid, the event id and type
					// 2.
					String URL= "/main/angelOrder?token="+user.getToken()+"&userid="+angelid+"&eventid="+id+"&type=2";

					try {
						HttpResponse response = new HttpProxy().get(URL);
						// Only an HTTP 200 whose JSON body has status 1 counts as success and
						// returns early; any other code or status, or any exception from the
						// request or JSON parsing, ends in message -2.
						if(response.getStatusLine().getStatusCode() == 200){
							String rev = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							int status = jsonObject.getInt("status");
							if(status==1){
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

	class ViewHolder{
		ImageView img;
		TextView name;
		TextView desc;
		TextView hot;
		TextView singup;
		TextView time;
		TextView org;
		TextView yuyue;
		
	}
}
