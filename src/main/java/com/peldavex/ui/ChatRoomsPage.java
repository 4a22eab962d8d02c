/*
 * Shows a list of chat rooms that can be filtered by city and by time range, and opens a chat for
 * a tapped room. Rooms come from CahtRoomsLoadTask through callBack, and the city list comes from
 * CityLoadTask through cityCallBack. Both filter bars share one drop-down, menu_layout, and its
 * inner list. Opening either filter rebuilds that list with its own adapter and click listener.
 * Picking an entry updates currentMenuSelected or timeIndex, clears the shown rooms and calls
 * loadData again, so both filters together decide each request.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.adapter.ChatRoomsAdapter;
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.City;
import com.peldavex.chat.UserManager;
import com.peldavex.task.CahtRoomsLoadTask;
import com.peldavex.task.ChatRoomsCallback;
import com.peldavex.task.CityCallback;
import com.peldavex.task.CityLoadTask;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomsPage extends MessageNotifyActivity implements
		View.OnClickListener, CityCallback, ChatRoomsCallback {
	/**
	 * Labels for the time filter; the position of a label is the value kept in timeIndex and sent
	 * by loadData, so the order of the entries is what the request carries.
	 */
	public String[] dates = { "全部", "今天", "明天", "最近一周", "最近一个月", "最近一季" };
	private int Cursor;
	private ProgressBar initProgress;
	private ListView listView;
	private ChatRoomsAdapter adapter;
	private RelativeLayout subMenulayout;
	private ArrayList<City> cities;
	/**
	 * City picked in the city filter; while it is null, loadData sends "0" as the city id.
	 */
	private City currentMenuSelected;
	private TextView cityBar;
	private TextView timeBar;
	/**
	 * Position in dates of the chosen time filter; it starts at 0, the first label.
	 */
	private int timeIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom_list);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initProgress = (ProgressBar) findViewById(R.id.initProgress);
		listView = (ListView) findViewById(R.id.activity_list);
		cityBar = (TextView) findViewById(R.id.city);
		cityBar.setOnClickListener(this);
		timeBar = (TextView) findViewById(R.id.time);
		timeBar.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rooms need a signed-in user: without one, the tap opens LoginActivity instead of
				// the chat, and the tapped room is not kept.
				if (UserManager.getInstance().getCurrentUser() == null) {
					// 如果未登录
					Intent toLogin = new Intent(getBaseContext(),
							LoginActivity.class);
					startActivity(toLogin);
				} else {
					ChatRoom room = adapter.getItem(position);
					Intent i = new Intent(getActivity(), ChatActivity.class);
					i.putExtra("extra_group", room);
					i.putExtra("extra_title", room.getName());
					startActivity(i);
				}
			}
		});
		// The first load runs at once, with no city chosen and timeIndex 0.
		loadData();
	}

	/**
	 * Shows the spinner and starts one load with four string arguments: the city id, or "0" when
	 * none is chosen, two empty strings, and timeIndex as text. For example, city id 5 with the
	 * third time label gives ("5", "", "", "2").
	 */
	private void loadData() {
		initProgress.setVisibility(View.VISIBLE);
		CahtRoomsLoadTask task = new CahtRoomsLoadTask(this);
		task.execute(currentMenuSelected == null ? "0" : String
				.valueOf(currentMenuSelected.id), "", "", timeIndex + "");
	}

	@Override
	public void callBack(List<ChatRoom> data) {
		// The first non-null result creates the adapter; later results are passed to addActicitt
		// on the existing one. A null list leaves the list and the spinner as they are.
		if (adapter == null) {
			if (data != null) {
				adapter = new ChatRoomsAdapter(getActivity(), data);
				listView.setAdapter(adapter);
				initProgress.setVisibility(View.GONE);
			}
		} else {
			if (data != null) {
				adapter.addActicitt(data);
				listView.setAdapter(adapter);
				initProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the loaded cities and, when the list is not null, makes the first one the current
	 * choice before filling the menu; no room load is started here.
	 */
	@Override
	public void cityCallBack(ArrayList<City> cities) {
		this.cities = cities;
		if (this.cities != null) {
			currentMenuSelected = cities.get(0);
			setSubMenuCityData();
		}
	}

	/**
	 * Toggles the shared drop-down for the city filter and colours the city bar to match its
	 * state. A city request is made only while cities is still null; after that, the stored list
	 * is shown again.
	 */
	private void showSubMenu() {

		// Looked up once and then kept, because the time filter toggles this same view.
		if (subMenulayout == null)
			subMenulayout = (RelativeLayout) findViewById(R.id.menu_layout);
		if (subMenulayout.getVisibility() == View.VISIBLE) {
			subMenulayout.setVisibility(View.GONE);
			cityBar.setTextColor(getResources().getColor(R.color.black));
		} else {
			subMenulayout.setVisibility(View.VISIBLE);
			cityBar.setTextColor(getResources().getColor(
					R.color.title_bar_color));
			if (cities == null) {
				CityLoadTask ct = new CityLoadTask(this);
				ct.execute();
			} else {
				setSubMenuCityData();
			}
		}
	}

	/**
	 * Fills the shared list with cities. subMenulayout is set by showSubMenu before any
	 * CityLoadTask starts, so it is already in place when the city callback lands here.
	 */
	private void setSubMenuCityData() {
		ListView subMenu = (ListView) subMenulayout
				.findViewById(R.id.sub_menu_listview);
		// Hides the sub_menu_loading view once there is data to show.
		subMenulayout.findViewById(R.id.sub_menu_loading).setVisibility(
				View.GONE);
		ArrayAdapter<City> menuAdapter = new ArrayAdapter<City>(getActivity(),
				android.R.layout.simple_list_item_1, cities) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused; each row is built again by createSubMenu, so its
				// check mark follows the current selection at the time it is drawn.
				return createSubMenu(getItem(position));
			}
		};
		subMenu.setAdapter(menuAdapter);
		subMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap closes the menu, empties the room list and reloads it for the new city;
				// the bar label changes after the load has started.
				currentMenuSelected = cities.get(position);
				subMenulayout.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.clear();
				}
				loadData();
				cityBar.setText(currentMenuSelected.name);
			}
		});
	}

	/**
	 * Builds one menu row in code: the name on the left with a 30-pixel margin and a check image
	 * on the right. Cities are matched by id, not by object, so the chosen city stays marked even
	 * when it is a different City instance.
	 */
	private View createSubMenu(City city) {
		RelativeLayout item = new RelativeLayout(getActivity());
		TextView name = new TextView(getActivity());
		ImageView checked = new ImageView(getActivity());
		RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		nameParam.setMargins(30, 0, 0, 0);
		RelativeLayout.LayoutParams checkedParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkedParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		checkedParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		item.addView(name, nameParam);
		item.addView(checked, checkedParam);
		name.setText(city.name);
		checked.setVisibility(View.INVISIBLE);
		checked.setImageResource(R.drawable.activity_sub_menu_checked);
		if (currentMenuSelected != null && currentMenuSelected.id == city.id) {
			item.setBackgroundColor(getResources().getColor(R.color.gray));
			checked.setVisibility(View.VISIBLE);
		}
		return item;
	}

	/**
	 * Works like showSubMenu but for the time filter. It uses the fixed dates labels, so no load
	 * task is needed and the list is rebuilt each time the menu opens.
	 */
	private void setSubMenuDateData() {
		if (subMenulayout == null)
			subMenulayout = (RelativeLayout) findViewById(R.id.menu_layout);
		if (subMenulayout.getVisibility() == View.VISIBLE) {
			subMenulayout.setVisibility(View.GONE);
			timeBar.setTextColor(getResources().getColor(R.color.black));
		} else {
			subMenulayout.setVisibility(View.VISIBLE);
			timeBar.setTextColor(getResources().getColor(
					R.color.title_bar_color));
			ListView subMenu = (ListView) subMenulayout
					.findViewById(R.id.sub_menu_listview);
			subMenulayout.findViewById(R.id.sub_menu_loading).setVisibility(
					View.GONE);
			ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_list_item_1, dates) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					return createSubMenuForDate(position);
				}
			};
			subMenu.setAdapter(menuAdapter);
			subMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped position becomes timeIndex directly and is also the index used
					// for the bar label.
					timeIndex = position;
					subMenulayout.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.clear();
					}
					loadData();
					timeBar.setText(dates[timeIndex]);
				}
			});
		}
	}

	/**
	 * Same row layout as createSubMenu; the row whose position equals timeIndex gets the gray
	 * background and the check mark.
	 */
	private View createSubMenuForDate(int position) {
		RelativeLayout item = new RelativeLayout(getActivity());
		TextView name = new TextView(getActivity());
		ImageView checked = new ImageView(getActivity());
		RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		nameParam.setMargins(30, 0, 0, 0);
		RelativeLayout.LayoutParams checkedParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkedParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		checkedParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		item.addView(name, nameParam);
		item.addView(checked, checkedParam);
		name.setText(dates[position]);
		checked.setVisibility(View.INVISIBLE);
		checked.setImageResource(R.drawable.activity_sub_menu_checked);
		if (timeIndex == position) {
			item.setBackgroundColor(getResources().getColor(R.color.gray));
			checked.setVisibility(View.VISIBLE);
		}
		return item;
	}

	@Override
	public void onClick(View view) {
		// Only the city and time bars are registered with this listener; any other id does
		// nothing.
		switch (view.getId()) {
		case R.id.city:
			showSubMenu();
			break;
		case R.id.time:
			setSubMenuDateData();
			break;
		}
	}

	/**
	 * Returns this activity so the anonymous listeners and adapters can use it as their context.
	 */
	private Activity getActivity() {
		return this;
	}
}
