/*
 * Shows one group's topics and lets the user join, quit or report the group, open a topic, or
 * publish a new one. onCreate takes the group from the intent (or builds a bare one from its id),
 * puts a header placeholder in the list, requests group details at once and the topics a second
 * later. Each network action runs on its own thread, builds a query path carrying the current
 * user's token, and reports back to the shared handler with a message code: a positive code for
 * success and its negative for failure. The handler runs on the UI thread, where it dismisses the
 * progress dialog, updates the adapter and shows a toast. On back, if the joined state changed
 * since start, the page returns result code 2 with the group id and an action of 1 or -1.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.adapter.TopicAdapter;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;
import com.zxing.view.ActionSheetDialog;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子详情
 * 
 */
public class CircleDetialPage extends Activity implements View.OnClickListener {

	/**
	 * The detail thread replaces this object when a valid group arrives, and the join and quit
	 * threads flip its joined flag; handler code 1 passes the new object to the adapter.
	 */
	private Group group;
	private TopicAdapter adapter;
	/**
	 * The adapter reads from this list. Index 0 holds the placeholder added in onCreate, and the
	 * topics follow it; a reload keeps index 0 and replaces everything after it.
	 */
	private ArrayList<TopicModel> bbs = new ArrayList<TopicModel>();
	private ListView bbsListview;

	/**
	 * This is sent as the page cursor in topicsAction; nothing in this class changes it, so each
	 * load asks for cursor 0.
	 */
	private int cursor = 0;
	/**
	 * This is the joined state at start. onBackPressed compares the current state with it to
	 * decide whether to return a result.
	 */
	private boolean oldState;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_circle_detial);
		// Without a serialized group, only the id is known (-1 if group_id is missing), and the
		// other fields keep their Group defaults until detialAction replaces the object.
		group = (Group) getIntent().getSerializableExtra("group");
		if (group == null) {
			group = new Group();
			group.id = getIntent().getIntExtra("group_id", -1);
		}

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(group.name + "");
		oldState = group.joined;
		bbsListview = (ListView) findViewById(R.id.bbs_listview);
		bbsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(CircleDetialPage.this, TopicDetialPage.class);
				i.putExtra("model", adapter.getItem(position));
				i.putExtra("group", group);
				startActivity(i);

			}
		});

		// The placeholder with id -1 sits at position 0, ahead of the loaded topics; the adapter
		// also gets the group for that row.
		TopicModel circle = new TopicModel();
		circle.id = -1;
		bbs.add(circle);
		adapter = new TopicAdapter(this, bbs, group);
		bbsListview.setAdapter(adapter);
		detialAction();
		
		// The topic request is posted one second after the detail request, but the two threads run
		// independently and may finish in either order.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				topicsAction();
			}
		}, 1000);

	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// For example, entering with joined false and then joining sets joined true, so back
		// returns action 1. Joining and then quitting restores false, and no result is set.
		if (group.joined != oldState) {
			Intent i = new Intent();
			if (group.joined) {
				i.putExtra("action", 1);
			} else {
				i.putExtra("action", -1);
			}
			i.putExtra("group_id", group.id);
			setResult(2, i);
		}
		super.onBackPressed();

	}

	/**
	 * A non-member gets an action sheet whose single item calls joinAction. A member opens
	 * CreateTopicPage with request code 1, and its result comes back in onActivityResult.
	 */
	public void publishTopic(View v) {
		if (!group.joined) {
			new ActionSheetDialog(this).builder().setTitle("您还未加入该圈子").setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.addSheetItems(new String[] { "加入" }, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {

							joinAction();

						}
					}).show();
		} else {
			Intent i = new Intent(this, CreateTopicPage.class);
			i.putExtra("group", group);
			startActivityForResult(i, 1);

		}
	}

	// 获取详情
	private void detialAction() {
		// The token is optional here: without a logged-in user, the path carries only groupId.
		String token = "";
		User u = UserManager.getInstance().getCurrentUser();
		if (u != null) {
			token = "&token=" + u.getToken();
		}
		final String URL = "/group/selectGroup?groupId=" + group.id + token;

		new Thread() {
			public void run() {
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						Log.d("DEBUG", "url: /group/selectGroup?groupId=" + group.id + "  result:" + rev);
						Group g = Group.jsonToGroup(jsonObject);

						// Only a parsed group with a positive id is accepted. Any other parse
						// result, a non-200 status or an exception falls through to code -1.
						if (g != null && g.id > 0) {
							group = g;
							handler.sendEmptyMessage(1);
							return;
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
				}
				handler.sendEmptyMessage(-1);
			};
		}.start();

	}

	// 退出圈子
	public void quitAction() {
		// With no logged-in user, no request is made, and the progress dialog opened by onClick is
		// dismissed here.
		User u = UserManager.getInstance().getCurrentUser();
		if (u == null) {
			ToastUtil.showToast(getBaseContext(), "用户未登录!");
			ProgressDialogUtil.dismiss();
			return;
		}
		String token = "&token=" + u.getToken();

		final String URL = "/group/quitGroup?groupId=" + group.id + token;
		new Thread() {

			@Override
			public void run() {
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);

						int status = jsonObject.getInt("status");
						int errorcode = jsonObject.getInt("errorcode");
						// Both status 1 and errorcode 0 are needed. A missing key makes getInt
						// throw, which leads to -2 like any other failure.
						if (status == 1 && errorcode == 0) {
							handler.sendEmptyMessage(2);
							// The joined flag is written on the worker thread after code 2 is
							// queued; onBackPressed later compares it with oldState.
							group.joined=false;
							return;
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-2);
				}
				handler.sendEmptyMessage(-2);
				return;
			}
		}.start();

	}

	// 加入圈子
	public void joinAction() {
		// This is called from the publishTopic sheet. On success it sends code 3 and sets joined,
		// which both publishTopic and onBackPressed read.
		User u = UserManager.getInstance().getCurrentUser();
		if (u == null) {
			ToastUtil.showToast(getBaseContext(), "用户未登录!");
			ProgressDialogUtil.dismiss();
			return;
		}
		String token = "&token=" + u.getToken();
		final String URL = "/group/joinGroup?groupId=" + group.id + token;
		new Thread() {

			@Override
			public void run() {
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);

						int status = jsonObject.getInt("status");
						int errorcode = jsonObject.getInt("errorcode");
						if (status == 1 && errorcode == 0) {
							handler.sendEmptyMessage(3);
							group.joined=true;
							return;
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-3);
				}
				handler.sendEmptyMessage(-3);
				return;
			}
		}.start();
	}

	//举报
	private void reportAction() {
		// onClick starts this after showing a progress dialog; success sends code 4, and any
		// failure sends -4.
		User u = UserManager.getInstance().getCurrentUser();
		if (u == null) {
			ToastUtil.showToast(getBaseContext(), "用户未登录!");
			ProgressDialogUtil.dismiss();
			return;
		}
		String token = "&token=" + u.getToken();

		final String URL = "/group/quitGroup?groupId=" + group.id + token;

		new Thread() {
			public void run() {
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						int status = jsonObject.getInt("status");
						int errorcode = jsonObject.getInt("errorcode");
						if (status == 1 && errorcode == 0) {
							handler.sendEmptyMessage(4);
							return;
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-4);
				}
				handler.sendEmptyMessage(-4);
				return;
			};
		}.start();
	}

	// 获取帖子
	private void topicsAction() {		
		// The path is built on the calling thread, so it uses group.id and cursor as they are when
		// topicsAction is called.
		final String URL = "/topic/selectTopics?groupId=" + group.id + "&cursor=" + cursor;
		new Thread() {

			public void run() {
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject object = new JSONObject(rev);
						JSONArray array = object.getJSONArray("rows");
						// Collected here and put into bbs by the handler, on the UI thread.
						ArrayList<TopicModel> rows = new ArrayList<TopicModel>();
						if (array != null) {
							int len = array.length();
							if (len > 0) {
								for (int i = 0; i < len; i++) {
									rows.add(TopicModel.jsonToModel(array.getJSONObject(i)));
								}
							}
						}
						// An empty rows array still sends code 5, which clears the earlier topics
						// and leaves only the placeholder.
						handler.obtainMessage(5, rows).sendToTarget();
						return;
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-5);
				}
				handler.sendEmptyMessage(-5);
			}

		}.start();

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 100 reloads the topics whatever the request was. Otherwise, a result for
		// request 1 that carries data removes the topic named by topic_id (-1 if absent) and
		// resizes the list.
		if (resultCode == 100) {
			topicsAction();
		} else if (requestCode == 1 && data != null) {
			long topicId = data.getLongExtra("topic_id",-1);
			adapter.deleteItem(topicId);
			reSetListview();
		}
	}

	// 设置listview高度
	public void reSetListview() {
		setListViewHeightBasedOnChilren(bbsListview);
	}

	/**
	 * Each row is measured with unspecified specs, and the heights are summed along with one
	 * divider between each pair of rows. For example, three 120 px rows with a 2 px divider give
	 * 360 + 2×2 = 364.
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		int height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);

		listView.getLayoutParams().height = height;

	}

	/**
	 * The handler is created while the activity is constructed, so handleMessage runs on the UI
	 * thread; worker threads only send codes and data to it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Every code dismisses the progress dialog first, including the detail and topic
			// codes, which never opened one.
			ProgressDialogUtil.dismiss();
			if (msg.what == 1) {
				// The adapter gets the replaced group so that the header row shows the fetched
				// fields.
				adapter.setGroup(group);
				TextView title = (TextView) findViewById(R.id.title_text);
				title.setText(group.name + "");

			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取详情信息失败!");

			} else if (msg.what == 2) {
				ToastUtil.showToast(getBaseContext(), "退出成功");
				adapter.notifyDataSetChanged();
			} else if (msg.what == -2) {
				ToastUtil.showToast(getBaseContext(), "退出失败!");
			} else if (msg.what == 3) {
				ToastUtil.showToast(getBaseContext(), "加入成功");
				adapter.notifyDataSetChanged();
			} else if (msg.what == -3) {
				ToastUtil.showToast(getBaseContext(), "加入失败!");
			} else if (msg.what == 4) {
				ToastUtil.showToast(getBaseContext(), "举报成功");
			} else if (msg.what == -4) {
				ToastUtil.showToast(getBaseContext(), "举报失败!");
			} else if (msg.what == 5) {
				// The reloaded topics replace the earlier ones after the header.
				bbs.subList(1, bbs.size()).clear();
				// msg.obj is the list built in topicsAction, the only sender of code 5.
				bbs.addAll((ArrayList<TopicModel>) msg.obj);
				adapter.notifyDataSetChanged();
			} else if (msg.what == -5) {
				ToastUtil.showToast(getBaseContext(), "获取帖子失败!");
			}

		}
	};

	@Override
	public void onClick(View v) {

		// finish() does not go through onBackPressed, so cancelling sets no join-change result.
		switch (v.getId()) {

		case R.id.cancel:
			finish();
			break;
		case R.id.delete:
			ProgressDialogUtil.showProgress(this, "正在退出...");
			quitAction();
			break;
		case R.id.report:
			ProgressDialogUtil.showProgress(this, "正在举报...");
			reportAction();
			break;
		}
	}

}
