package com.peldavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.adapter.AttendPersonListAdapter;
import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagUserList extends MessageNotifyActivity {

	/**
	 * Cleared only when the server returns an empty rows array; after that, loadUser just shows a
	 * toast and returns without starting a request.
	 */
	private boolean hasMore = true;
	private AttendPersonListAdapter adapter;
	/**
	 * The adapter is built over all, and later pages are appended to it. users is the latest page,
	 * written by the worker thread and read by the handler.
	 */
	private ArrayList<User> all, users;
	/**
	 * Counts pages, not rows. It goes up by one per non-empty response, so after the first page
	 * the next request sends cursor=1.
	 */
	private int cursor = 0;
	private ListView listview;
	private Tag tag;

	/**
	 * Set before the worker thread starts and cleared in the handler, so a second scroll to the
	 * bottom cannot start a load that overlaps the first.
	 */
	private boolean isLoad = false;
	private View footView;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tag_user_list);
		// The tag extra is dereferenced straight away: tagname goes into the title and id into the
		// request URL.
		tag = (Tag) this.getIntent().getSerializableExtra("tag");
		listview = (ListView) this.findViewById(R.id.listView);

		titleView = (TextView) this.findViewById(R.id.title_text);

		titleView.setText("人脉-" + tag.tagname);

		footView = this.getLayoutInflater().inflate(R.layout.foot_view, null);
		// The footer acts as a loading indicator for the first request; the handler removes it
		// once that request answers.
		listview.addFooterView(footView);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				int vCount = view.getCount();
				int lastVisiblePosition = view.getLastVisiblePosition();
				// True when the last adapter position is visible, meaning the user has scrolled to
				// the end of the list.
				boolean isFullScreen = lastVisiblePosition == vCount - 1;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isFullScreen && !isLoad && hasMore) {
					// Puts the loading footer back before fetching the next page.
					listview.addFooterView(footView);
					loadUser(cursor);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		loadUser(cursor);
	}

	public void back(View v) {
		this.finish();
	}

	private void loadUser(final int startCursor) {

		if (!hasMore) {
			ToastUtil.showToast(this.getBaseContext(), "没有更多了");
			return;
		}
		isLoad = true;
		new Thread() {

			@Override
			public void run() {
				String URL = "/friend/findbytag1?tagid=" + tag.id + "&cursor="
						+ startCursor;
				HttpProxy proxy = null;
				try {
					proxy = new HttpProxy();
					HttpResponse res = proxy.get(URL);
					if (res.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(res.getEntity());

						JSONObject result = new JSONObject(rev);
						// org.json throws if "rows" is missing, so that case goes to the catch and
						// reports failure.
						JSONArray array = result.getJSONArray("rows");
						if (array != null) {
							int len = array.length();
							if (len > 0) {
								users = new ArrayList<User>();
								for (int i = 0; i < len; i++) {
									JSONObject json = array.getJSONObject(i);
									User user = User
											.jsonToSimpleUserInfo(json);
									users.add(user);
								}
								cursor += 1;
							} else {
								// nothing new: keep the previous page from being appended again
								users = null;
								hasMore = false;
							}
						}

						// Success is signalled even when the page was empty; the handler then
						// skips the update because users is null.
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}

		}.start();

	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread, the only place the list
	 * and adapter are touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoad = false;
			if (msg.what == 0) {
				if (users != null) {
					// The first page creates the adapter and hides the loading view. Later pages
					// extend the same list and notify the adapter.
					if (all == null) {
						all = users;
						adapter = new AttendPersonListAdapter(
								TagUserList.this, all, false, null);
						listview.setAdapter(adapter);
						TagUserList.this.findViewById(R.id.loading).setVisibility(View.GONE);
					} else {
						all.addAll(users);
						adapter.notifyDataSetChanged();
					}

				}
			} else {
				ToastUtil.showToast(TagUserList.this.getBaseContext(), "获取数据失败");
			}

			// The footer is removed after every response, whether it succeeded or failed.
			if (listview.getFooterViewsCount() > 0) {
				listview.removeFooterView(footView);
			}
		};
	};

}
