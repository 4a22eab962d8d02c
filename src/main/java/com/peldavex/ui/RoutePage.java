/*
 * Lists the logged-in user's scheduled routes and lets each row delete its route on the server.
 * loadRoute fetches the rows array on a worker thread into the routes list and posts 0, after
 * which setAdapter binds RouteListAdapter. A row's delete button runs deleteRoute, which shows a
 * progress dialog and starts delete. On success, delete posts code 1 with the route, and the
 * handler dismisses the dialog and drops that route from routes. Results cross back to the UI
 * thread only through the handler, which uses codes 0 and -1 for loading and 1 and -2 for
 * deleting.
 */
package com.peldavex.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.Route;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RoutePage extends MessageNotifyActivity{
	private ListView listview;
	private RouteListAdapter adapter;
	private ArrayList<Route> routes;
	private ProgressDialog deleteProgress;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 if(msg.what == 0){
				setAdapter();
			}else if(msg.what == -1){
				ToastUtil.showToast(getBaseContext(), "获取失败...");
			}else if(msg.what == 1){
				if(deleteProgress != null && deleteProgress.isShowing()){
					deleteProgress.dismiss();
				}
				// msg.obj is typed Object, so this calls remove(Object) and drops the matching
				// route rather than an index.
				routes.remove(msg.obj);
				adapter.notifyDataSetChanged();
				ToastUtil.showToast(getBaseContext(), "成功删除我的行程");
			}else if(msg.what == -2){
				// The failure toast shows only while the dialog is still up.
				if(deleteProgress != null && deleteProgress.isShowing()){
					deleteProgress.dismiss();
					ToastUtil.showToast(getBaseContext(), "删除行程失败");
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_route_page);

		listview = (ListView) findViewById(R.id.route_list);
		loadRoute();
	}
	
	private void setAdapter(){
		// With no routes the adapter stays null, so the list is given no adapter and shows
		// nothing.
		if(routes != null && routes.size() > 0){
			adapter = new RouteListAdapter();
		}
		listview.setAdapter(adapter);
	}
	
	public void back(View v){
		finish();
	}
	
	private void deleteRoute(Route route){
		deleteProgress = new ProgressDialog(RoutePage.this);
		deleteProgress.setMessage("正在删除...");
		deleteProgress.show();
		
		delete(route);
	}
	
	private void loadRoute(){
		// Needs a logged-in user, since its token goes into the query string.
		final User user = UserManager.getInstance().getCurrentUser();
		new Thread(){
			@Override
			public void run() {
				String URL = "/user/schadule?token=" + user.getToken();
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject obj = new JSONObject(rev);
						JSONArray json = obj.getJSONArray("rows");
						if(json != null){
							int len = json.length();
							// An empty rows array leaves routes null, which setAdapter treats as
							// no routes.
							if(len > 0){
								routes = new ArrayList<Route>();
								for (int i = 0; i < len; i++) {
									// Route.josnToRoute turns each row object into a Route; if it
									// throws, the load aborts and posts -1.
									routes.add(Route.josnToRoute(json.getJSONObject(i)));
								}
							}
						}
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}
	
	private void delete(final Route route){
		final User user = UserManager.getInstance().getCurrentUser();
		new Thread(){
			@Override
			public void run() {
				String URL = "/user/deleteSchadule?token=" + user.getToken() + "&eventid=" + route.eventid;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject obj = new JSONObject(rev);
						int status = obj.getInt("status");
						if(status == 1){
							// Code 1 carries the route, and the handler removes it on the UI
							// thread just before notifyDataSetChanged.
							handler.obtainMessage(1, route).sendToTarget();
							return ;
						}
					}
					// Reached for a non-200 response or for any status other than 1.
					handler.sendEmptyMessage(-2);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
				
				
			}
		}.start();
		
	}
	
	class RouteListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return routes.size();
		}

		@Override
		public Object getItem(int position) {
			return routes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are found by position through getItem.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Route route = (Route) getItem(position);
			// A new row is inflated on each call, so each row gets its own listener bound to that
			// row's route.
			convertView = getLayoutInflater().inflate(R.layout.item_route,null);
			TextView start = (TextView) convertView.findViewById(R.id.route_start_time);
			TextView name = (TextView) convertView.findViewById(R.id.route_name);
			start.setText(route.begintime);
			name.setText(route.eventname);
			//绑定删除事件
			convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRoute(route);
				}
			});
			
			return convertView;
		}
	}
}
