/*
 * Shows the circles the user created and the circles the user joined in two stacked ListViews. A
 * MyCircleTask loads them and hands both lists to callBack, which picks the loading, empty or list
 * views and builds one adapter per list. Each list is sized to its full content height so both
 * lists show in full. Tapping a row opens CircleDetialPage. Results coming back either reload
 * everything or remove a created circle by id. Quitting a joined circle runs a JoinQuitCircleTask,
 * and joinquitCallBack then removes that circle from the joined list.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldavex.R;
import com.peldavex.adapter.GroupAdapter;
import com.peldavex.bean.Group;
import com.peldavex.task.JoinQuitCircleTask;
import com.peldavex.task.MyCircleTask;

import java.util.List;

/**
 * 我的圈子
 * 
 */
public class MyCirclePage extends Activity {
	/**
	 * 我创建的圈子
	 */
	private ListView myCreateListView;
	/**
	 * 我加入的圈子
	 */
	private ListView myJoinListview;
	/**
	 * Null until callBack gets a non-null list of created circles; the click listener and
	 * onActivityResult read it.
	 */
	private GroupAdapter createAdapter;
	private GroupAdapter joinAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_circle_page);
		myCreateListView = (ListView) findViewById(R.id.my_create_list);
		myJoinListview = (ListView) findViewById(R.id.my_join_list);
		myCreateListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(MyCirclePage.this,
								CircleDetialPage.class);
						i.putExtra("group",
								createAdapter.getItem(position));
						startActivity(i);
					}
				});
		myJoinListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(MyCirclePage.this,
								CircleDetialPage.class);
						i.putExtra("group",
								joinAdapter.getItem(position));
						startActivity(i);
					}
				});
		loadData();
	}

	public void back(View v) {
		finish();
	}

	private void loadData() {
		MyCircleTask task = new MyCircleTask(this);
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100: the circle was modified, so the lists are loaded again.
		if (resultCode == 100) {
			loadData();
		}
		if (data != null) {
			long gid = data.getLongExtra("group_id", -1);
			Group quit = createAdapter.getItem(gid);
			if (quit != null) {
				createAdapter.removeItem(quit);
				setListViewHeightBasedOnChilren(myCreateListView);
			}
		}
	}

	public void callBack(List<Group> myCreates, List<Group> myJoins) {
		// Both lists null means nothing was loaded: the spinner and info area are hidden and the
		// empty-data view is shown.
		if (myCreates == null && myJoins == null) {
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.no_data).setVisibility(View.VISIBLE);
			findViewById(R.id.info_layout).setVisibility(View.GONE);
		} else {
			if (myCreates != null) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.no_data).setVisibility(View.GONE);
				findViewById(R.id.my_create_tip).setVisibility(View.VISIBLE);
				createAdapter = new GroupAdapter(this, myCreates);
				// The two adapters get different flags, -1 for created and 1 for joined.
				createAdapter.setFlag(-1);
				myCreateListView.setAdapter(createAdapter);
				setListViewHeightBasedOnChilren(myCreateListView);
			}
			if (myJoins != null) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.no_data).setVisibility(View.GONE);
				findViewById(R.id.my_join_tip).setVisibility(View.VISIBLE);
				joinAdapter = new GroupAdapter(this, myJoins);
				joinAdapter.setFlag(1);
				myJoinListview.setAdapter(joinAdapter);
				setListViewHeightBasedOnChilren(myJoinListview);
			}
		}
	}

	/**
	 * Measures every row with an unspecified size, adds up the heights, then adds one divider per
	 * gap. Example: three rows of 100 px and a 2 px divider give 300 + 2 × 2 = 304 px. The result
	 * is written into the list's layout params, so the list shows every row without scrolling
	 * inside it.
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.getLayoutParams().height = params.height;
	}

	public void quitGroup(Group group) {
		// false asks the task to quit the circle rather than join it.
		JoinQuitCircleTask t = new JoinQuitCircleTask(this, group, false);
		t.execute();
	}

	public void joinquitCallBack(Group toQuit, boolean isJoin) {
		// isJoin is not read; the given circle is always removed from the joined list.
		joinAdapter.removeItem(toQuit);
	}

}
