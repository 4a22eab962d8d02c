/*
 * Lists the user's saved topics page by page, using a server cursor. loadData fetches one page on
 * a worker thread, moves the cursor forward, and hands the parsed rows to the handler. On the main
 * thread the handler appends them to the list the adapter holds, redraws, and removes the loading
 * footer. Scrolling to the last row while idle adds the footer again and asks for the next page,
 * unless a load is running or the server has returned an empty page. Topics deleted in a detail
 * page come back through onActivityResult and are removed from the adapter.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldavex.R;
import com.peldavex.adapter.TopicAdapter;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏
 * 
 */
public class MyStorePage extends Activity {

	private ListView listview;
	private TopicAdapter adapter;
	private ArrayList<TopicModel> bbs = new ArrayList<TopicModel>();
	/**
	 * Server cursor for the next page. It starts at 0 and is replaced by the cursor field of each
	 * good response.
	 */
	private long cursor = 0;
	private View footView;
	/**
	 * Set when a request starts and cleared by the handler, so scrolling starts no second request
	 * while one runs.
	 */
	private boolean isLoad = false;
	/**
	 * Cleared once a page comes back with no rows; after that, loadData only shows a message.
	 */
	private boolean hasMore = true;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every response, good or bad, dismisses the progress dialog, ends the loading state
			// and removes the footer.
			ProgressDialogUtil.dismiss();
			isLoad = false;
			if (msg.what == 1) {
				bbs.addAll((ArrayList<TopicModel>) msg.obj);
				if (bbs != null && bbs.size() > 0) {
					adapter.notifyDataSetChanged();
				}
			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取数据失败!");
			}
			listview.removeFooterView(footView);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_store_page);
		listview = (ListView) findViewById(R.id.listview);

		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		listview.addFooterView(footView);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The last visible position equal to count − 1 means the list is scrolled to
					// the bottom.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (!isLoad && hasMore) {
							listview.addFooterView(footView);
							loadData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		Group g = new Group();
		// The adapter gets a Group that carries only the current user's id.
		g.userId = UserManager.getInstance().getCurrentUser().userid;
		adapter = new TopicAdapter(this, bbs, g);
		listview.setAdapter(adapter);
		ProgressDialogUtil.showProgress(this, "正在加载...");
		loadData();
	}

	private void loadData() {
		if (!hasMore) {
			ToastUtil.showToast(getBaseContext(), "没有更多了");
			return;
		}
		isLoad = true;
		final User u = UserManager.getInstance().getCurrentUser();
		if (u != null) {
			final String url = "/topic/selectSaveTopics?token=" + u.getToken()
					+ "&cursor=" + cursor;
			new Thread() {
				@Override
				public void run() {
					try {
						HttpProxy proxy = new HttpProxy();
						HttpResponse response = proxy.get(url);

						if (response.getStatusLine().getStatusCode() == 200) {
							String rev = EntityUtils
									.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							JSONArray rows = jsonObject.getJSONArray("rows");
							ArrayList<TopicModel> page = new ArrayList<TopicModel>();
							if (rows != null) {
								int len = rows.length();
								if (len > 0) {
									// Rows are parsed on the worker thread. The handler appends
									// them to the list the adapter holds and redraws it on the
									// main thread.
									for (int i = 0; i < len; i++) {
										page.add(TopicModel.jsonToModel(rows
												.getJSONObject(i)));
									}
								} else {
									// An empty page ends paging, but the cursor and the empty list
									// are still delivered below.
									hasMore = false;
								}
							}
							cursor = jsonObject.getLong("cursor");
							handler.obtainMessage(1, page).sendToTarget();
						} else {
							handler.sendEmptyMessage(-1);
						}

					} catch (Exception e) {
						handler.sendEmptyMessage(-1);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 returns the id of a topic to drop from the list; -1 is passed when the extra
		// is missing.
		if (requestCode == 1) {
			if (data != null) {
				long topicId = data.getLongExtra("topic_id", -1);
				adapter.deleteItem(topicId);
			}
		}
	}

	public void back(View v) {
		finish();
	}

}
