/*
 * Lists groups page by page, either unfiltered or matching a keyword entered through the
 * keyboard's search action, and opens a tapped group's detail page. CircleSearchTask does the
 * loading and calls callBack with the groups, whether the load was unfiltered, and the cursor to
 * use next. The isLoading, hasMore and hasSearched flags decide when scrolling to the bottom
 * fetches another page and which kind of page it fetches.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.adapter.GroupAdapter;
import com.peldavex.bean.Group;
import com.peldavex.chat.UserManager;
import com.peldavex.task.CircleSearchTask;

import java.util.ArrayList;

public class CircleSearchPage extends Activity {

	private EditText input;
	private ListView listview;
	private GroupAdapter adapter;
	/**
	 * This footer acts as the loading row: it is added in onCreate and before each loadMore, and
	 * removed in callBack.
	 */
	private View footView;
	/**
	 * The scroll listener checks this before calling loadMore; doSearch sets it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Pages count from 0, unfiltered or searched (doSearch restarts at 0). After each load the
	 * value comes from the task through callBack.
	 */
	private int cursor = 0;
	/**
	 * This is set before a paged request and cleared in callBack, so a second scroll stop cannot
	 * start a duplicate load.
	 */
	private boolean isLoading = false;
	/**
	 * Once a keyword search has run, later pages are keyword pages too.
	 */
	private boolean hasSearched = false;
	/**
	 * This is the trimmed text from the last search action; later pages reuse it even if the field
	 * has been edited since.
	 */
	String keyWord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_circle_search);
		input = (EditText) findViewById(R.id.input);
		listview = (ListView) findViewById(R.id.group_list);
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		listview.addFooterView(footView);

		// 键盘观察监听器
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a search and consumes the event; other actions
				// return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyWord = v.getText().toString().trim();
					doSearch();
					return true;
				}

				return false;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CircleSearchPage.this, CircleDetialPage.class);
				intent.putExtra("group", adapter.getItem(position));
				startActivity(intent);
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// This fires when scrolling stops with the last row visible and no load
					// pending. For example, after callBack removes the footer, 20 groups give a
					// count of 20, so a last visible position of 19 starts the next page.
					if (view.getLastVisiblePosition() == (view.getCount() - 1) && (!isLoading)) {
						if (hasMore) {
							listview.addFooterView(footView);
							loadMore();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// The first load is unfiltered from cursor 0; true marks it as an initial load for
		// callBack.
		CircleSearchTask t = new CircleSearchTask(this, true);
		t.execute(cursor + "");
	}

	public void back(View v) {
		finish();
	}

	public void add(View v) {
		if (UserManager.getInstance().getCurrentUser() == null) {
			Intent toLogin = new Intent(CircleSearchPage.this, LoginActivity.class);
			startActivity(toLogin);
		} else {
			Intent toCreate = new Intent(CircleSearchPage.this, CreateCirclePage.class);
			startActivityForResult(toCreate, 1);
		}
	}

	/** 关键字查询 */
	private void doSearch() {
		// Paging restarts at 0, and the groups already shown are cleared so that the keyword
		// results replace them.
		cursor = 0;
		hasSearched = true;
		hasMore = true;
		isLoading = true;
		if (adapter != null)
			adapter.clear();
		CircleSearchTask t = new CircleSearchTask(this, false);
		t.execute(cursor + "", keyWord);
	}

	/** 加载更多 */
	private void loadMore() {
		isLoading = true;
		if (hasSearched) {
			CircleSearchTask t = new CircleSearchTask(this, false);
			t.execute(cursor + "", keyWord);
		}
		else {
			CircleSearchTask t = new CircleSearchTask(this, true);
			t.execute(cursor + "");
		}
	}

	/** 回调方法 */
	public void callBack(ArrayList<Group> myGroups, boolean init, int cursor) {
		isLoading = false;
		if (init) {
			// 初始化列表
			if (myGroups != null) {
				if (adapter == null) {
					adapter = new GroupAdapter(this, myGroups);
					adapter.setFlag(4);
					listview.setAdapter(adapter);
				}
				else
					adapter.addMore(myGroups);
			}
		} 
		else {
			// 加载更多
			if (myGroups != null) {
				if (adapter == null) {
					adapter = new GroupAdapter(this, myGroups);
					adapter.setFlag(4);
					listview.setAdapter(adapter);
				}
				else
					adapter.addMore(myGroups);
			}
		}
		if (listview.getFooterViewsCount() > 0)
			listview.removeFooterView(footView);
		// The cursor returned by the task is the one the next loadMore sends.
		this.cursor = cursor;
	}
}
