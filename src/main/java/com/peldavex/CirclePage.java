/*
 * Fragment for the circles tab: an advert banner that advances by itself, a list of the user's
 * joined groups and a list of recommended groups. Loading starts a CircleTask with this fragment,
 * and callBack rebuilds the three adapters from the lists it receives. join and quitGroup start a
 * JoinQuitCircleTask; joinquitCallBack and onActivityResult move a group between the two lists. A
 * ticker thread shares stopTimer and index with the main thread and posts the next page index to
 * the handler every five seconds.
 */
package com.peldavex;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.peldavex.adapter.GroupAdapter;
import com.peldavex.bean.Advs;
import com.peldavex.bean.Group;
import com.peldavex.cache.ImageLoader;
import com.peldavex.task.CircleTask;
import com.peldavex.task.JoinQuitCircleTask;
import com.peldavex.ui.Browser;
import com.peldavex.ui.CircleDetialPage;
import com.peldavex.ui.CircleSearchPage;
import com.peldavex.ui.MyTopicPage;
import com.peldavex.ui.TopicDetialPage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CirclePage extends Fragment implements OnClickListener {
	private ListView myGrouplistview;
	private GroupAdapter adapter;
	private GroupAdapter recomendAdapter;
	private ListView recomendListview;
	private LinearLayout round_point_layout;
	private ImageView[] images;
	private MyPageAdapter pageAdapter;
	private ViewPager viewPager;
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_circle, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	private void initView() {
		getView().findViewById(R.id.add_circle).setOnClickListener(this);
		getView().findViewById(R.id.my_bbs).setOnClickListener(this);
		getView().findViewById(R.id.more).setOnClickListener(this);

		round_point_layout = (LinearLayout) getView().findViewById(
				R.id.round_point_layout);
		viewPager = (ViewPager) getView().findViewById(R.id.top_gallery);
		myGrouplistview = (ListView) getView().findViewById(
				R.id.my_group_listview);
		// The listener reads the adapter field at click time, so an adapter swapped in later by
		// callBack is the one used.
		myGrouplistview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						CircleDetialPage.class);
				intent.putExtra("group", adapter.getItem(position));
				// Request code 2 is not checked by onActivityResult, which reacts only to the
				// returned extras.
				startActivityForResult(intent, 2);
			}

		});

		// Adapters are kept in fields, so a recreated view gets the old lists back at once while
		// the new load below runs.
		if (adapter != null) {
			myGrouplistview.setAdapter(adapter);
			setListViewHeightBasedOnChilren(myGrouplistview);
		}

		recomendListview = (ListView) getView().findViewById(
				R.id.recommend_group);
		recomendListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						CircleDetialPage.class);
				intent.putExtra("group", recomendAdapter.getItem(position));
				startActivityForResult(intent, 2);
			}
		});

		if (recomendAdapter != null) {
			recomendListview.setAdapter(recomendAdapter);
			setListViewHeightBasedOnChilren(recomendListview);
		}

		if (pageAdapter != null) {
			viewPager.setAdapter(pageAdapter);
		}

		CircleTask task = new CircleTask(this);
		task.execute();
	}

   

	@Override
	public void onResume() {
		super.onResume();
		// The first load already runs from initView; here a reload happens only when the shared
		// static flag was raised, and the flag is cleared so it runs once.
		if (MyApplication.CirclePageNeedRefresh) {
			CircleTask task = new CircleTask(this);
			task.execute();
			MyApplication.CirclePageNeedRefresh = false;
		}
	}

	/**
	 * Sets the list's height to the sum of its rows plus the dividers between them, so every row
	 * gets room. Each row is built fresh and measured with measure spec 0, which is UNSPECIFIED,
	 * giving its natural height. Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
	 * 304.
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			int len = listAdapter.getCount();
			for (int i = 0; i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			int height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = height;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// action 1 means the group was joined and moves it from the recommended list to the
			// joined list; -1 means it was left and moves it back. Any other value changes
			// nothing.
			int action = data.getIntExtra("action", 0);
			long groupId = data.getLongExtra("group_id", -1);
			if (action == 1) {
				if (recomendAdapter != null) {
					// The group is looked up by id; nothing happens unless the adapter returns
					// one, including when the extra was missing and the id stayed -1.
					Group group = recomendAdapter.getItem(groupId);
					if (group != null) {
						recomendAdapter.removeItem(group);
						group.joined = true;
						if (adapter != null) {
							adapter.addItem(group);
						} else {
							// With no joined list yet, a new adapter is built around this single
							// group.
							List<Group> gs = new ArrayList<Group>();
							gs.add(group);
							adapter = new GroupAdapter(this, gs);
							myGrouplistview.setAdapter(adapter);
						}
						setListViewHeightBasedOnChilren(myGrouplistview);
						setListViewHeightBasedOnChilren(recomendListview);
					}
				}
			} else if (action == -1) {
				if (adapter != null) {
					Group g = adapter.getItem(groupId);
					if (g != null) {
						adapter.removeItem(g);
						g.joined = false;
						if (recomendAdapter != null) {
							recomendAdapter.addItem(g);
						} else {
							List<Group> gs = new ArrayList<Group>();
							gs.add(g);
							recomendAdapter = new GroupAdapter(this, gs);
							recomendListview.setAdapter(recomendAdapter);
						}
						setListViewHeightBasedOnChilren(myGrouplistview);
						setListViewHeightBasedOnChilren(recomendListview);
					}

				}

			}
		}
	}

	/**
	 * Runs on the main thread and turns the ticker's ever-growing index into a page by taking it
	 * modulo the advert count. Example: with 3 adverts the ticks 1, 2, 3, 4 show pages 1, 2, 0, 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != -1) {
				int index = msg.what;
				if (pageAdapter != null) {
					viewPager.setCurrentItem(index % pageAdapter.getCount(),
							true);
				}
			}
		}

	};

	/**
	 * True means no ticker thread is running; callBack flips it before starting one, onDestroy
	 * sets it back.
	 */
	private boolean stopTimer = true;
	/**
	 * Tick counter that only the ticker thread increments; it starts at 0, so the first index
	 * posted is 1.
	 */
	int index;

	/**
	 * The loop checks stopTimer once per pass. After the flag is set, the thread can still post
	 * one more index when its current five-second sleep ends.
	 */
	private void timer() {
		new Thread() {
			public void run() {
				while (!stopTimer) {
					index++;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(index);
				}

			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ends the banner ticker
		stopTimer = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The more button and the add-circle button both open the same search screen.
		case R.id.more:
			Intent toMore = new Intent(getActivity(), CircleSearchPage.class);
			startActivity(toMore);
			break;
		case R.id.add_circle:
			Intent to_more = new Intent(getActivity(), CircleSearchPage.class);
			startActivity(to_more);
			break;

		case R.id.my_bbs:
			Intent i = new Intent(getActivity(), MyTopicPage.class);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one indicator dot per advert, with the first one focused, and keeps them in step with
	 * page changes. pageAdapter must already be set because its count sizes the array.
	 */
	private void setpointView() {
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		round_point_layout.removeAllViews();
		images = new ImageView[pageAdapter.getCount()];
		for (int i = 0; i < images.length; i++) {
			ImageView iv = new ImageView(getActivity());
			iv.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			iv.setPadding(20, 0, 20, 0);
			if (i == 0) {
				iv.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				iv.setBackgroundResource(R.drawable.page_indicator);
			}
			images[i] = iv;
			round_point_layout.addView(images[i]);
		}
	}

	private void setIndicator(int position) {
		// position must be below the number of dots; pages and dots are both counted from the same
		// advert list.
		for (int i = 0; i < images.length; i++) {
			if (i == position) {
				images[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				images[i].setBackgroundResource(R.drawable.page_indicator);
			}
		}
	}

	public void callBack(final ArrayList<Advs> advs,
			ArrayList<Group> myGroups, ArrayList<Group> recomend) {
		// The loader is created before the banner adapter, whose instantiateItem uses it for every
		// page.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(getActivity());
		}
		// The banner is replaced only when adverts arrive. The ticker is started only while
		// stopTimer is true, so repeated reloads never run two tickers at once.
		if (advs != null && advs.size() > 0) {
			pageAdapter = new MyPageAdapter(advs);
			viewPager.setAdapter(pageAdapter);
			// only one auto-scroll thread at a time
			if (stopTimer) {
				stopTimer = false;
				timer();
			}
			setpointView();
		}

		if (myGroups != null && myGroups.size() > 0) {
			getView().findViewById(R.id.all).setVisibility(View.VISIBLE);
			adapter = new GroupAdapter(this, myGroups);
			adapter.setFlag(GroupAdapter.FLAG_HOME_MINE);
			myGrouplistview.setAdapter(adapter);
			setListViewHeightBasedOnChilren(myGrouplistview);
		} else {
			// With no joined groups, the old list is emptied and resized, and its section is
			// hidden.
			if (adapter != null) {
				adapter.clear();
				setListViewHeightBasedOnChilren(myGrouplistview);
			}
			getView().findViewById(R.id.all).setVisibility(View.GONE);
		}

		// With no recommended groups, the previous recommended list stays as it was.
		if (recomend != null && recomend.size() > 0) {
			recomendAdapter = new GroupAdapter(this, recomend);
			recomendAdapter.setFlag(GroupAdapter.FLAG_HOME);
			recomendListview.setAdapter(recomendAdapter);
			setListViewHeightBasedOnChilren(recomendListview);
		}
	}

	public void quitGroup(Group group) {
		// The boolean passed to the task is the join flag: false here to leave, true in join.
		JoinQuitCircleTask t = new JoinQuitCircleTask(this, group, false);
		t.execute();
	}

	public void join(Group group) {
		JoinQuitCircleTask t = new JoinQuitCircleTask(this, group, true);
		t.execute();
	}

	public void joinquitCallBack(Group toQuit, boolean isJoin) {
		// Only a join changes the lists here: the group is marked joined, added to the joined list
		// (creating that adapter if needed), and taken out of the recommended list. A quit leaves
		// both lists as they are.
		if (isJoin) {
			toQuit.joined = isJoin;
			if (adapter != null) {
				adapter.addItem(toQuit);
			} else {
				List<Group> gs = new ArrayList<Group>();
				gs.add(toQuit);
				adapter = new GroupAdapter(this, gs);
				myGrouplistview.setAdapter(adapter);
			}
			getView().findViewById(R.id.all).setVisibility(View.VISIBLE);
			recomendAdapter.removeItem(toQuit);
			setListViewHeightBasedOnChilren(myGrouplistview);
			setListViewHeightBasedOnChilren(recomendListview);
		}
	}

	public void reload() {
		CircleTask task = new CircleTask(this);
		task.execute();
	}

	class MyPageAdapter extends PagerAdapter {

		/**
		 * Held by reference; page count and the content of each page come straight from this list.
		 */
		private ArrayList<Advs> mData;

		public MyPageAdapter(ArrayList<Advs> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself that instantiateItem returns, so the match is by
			// identity.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final Advs advs = mData.get(position);
			// Each page stacks a centered progress spinner under a full-size image, so the spinner
			// shows until the image covers it.
			RelativeLayout temp = new RelativeLayout(getActivity());
			temp.setGravity(Gravity.CENTER);
			ProgressBar loading = new ProgressBar(getActivity());
			LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			temp.addView(loading, param);
			ImageView img = new ImageView(getActivity());
			temp.addView(img, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			img.setScaleType(ScaleType.FIT_XY);
			// The default icon is set on the shared loader before every request, so banner pages
			// always use this placeholder.
			imageLoader.default_icon_res = R.drawable.activity_detial_page_default_icon;
			imageLoader.DisplayImage(com.peldavex.chat.WebRequest.IMG_URL + advs.image,
					img);
			((ViewPager) container).addView(temp);
			temp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// type 1 opens a circle and type 2 a topic, each only for a positive id. type
					// 3 opens the browser on the advert's url with a fixed title. Any other type
					// does nothing.
					if (advs.type == 1) {
						if (advs.id > 0) {
							Intent circle = new Intent(getActivity(),
									CircleDetialPage.class);
							circle.putExtra("group_id", advs.id);
							startActivity(circle);
						}

					} else if (advs.type == 2) {
						if (advs.id > 0) {
							Intent circle = new Intent(getActivity(),
									TopicDetialPage.class);
							circle.putExtra("topic_id", advs.id);
							startActivity(circle);
						}
					} else if (advs.type == 3) {
						Intent i = new Intent(getActivity(), Browser.class);
						i.putExtra("url", advs.url);
						i.putExtra("title", "创业圈");
						startActivity(i);
					}
				}
			});
			return temp;
		}

	}
}
