/*
 * A fragment that shows a paged list of activities, filtered by a city menu and a time-range menu
 * that share one popup layout. loadData starts an ActivitysLoadTask with the current city, cursor
 * and time index. Through ActivityCallback, callBack builds the adapter from the first page and
 * appends later pages, then stores the returned cursor. The scroll listener asks for the next page
 * when the list stops at its end. Choosing a filter resets the cursor, empties the adapter and
 * reloads. Cities load lazily through CityLoadTask, and cityCallBack receives them.
 */
package com.peldavex.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.adapter.ActivityAdapter;
import com.peldavex.bean.Activity;
import com.peldavex.bean.City;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.ActivityCallback;
import com.peldavex.task.ActivitysLoadTask;
import com.peldavex.task.CityCallback;
import com.peldavex.task.CityLoadTask;
import com.peldavex.util.ToastUtil;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

public class ActivityPage extends Fragment implements
		View.OnClickListener, CityCallback, ActivityCallback {
	
	private TextView timeBar;
	private TextView cityBar;
	private RelativeLayout subMenulayout;

	private ActivityAdapter adapter;
	
	private ArrayList<City> cities;
	private City currentMenuSelected;
	/**
	 * Labels for the time menu. Each label's position is sent to the server as the time filter,
	 * and position 0 is the default.
	 */
	public String[] dates = {"全部", "今天", "明天", "最近一周", "最近一个月",
			"最近一季"};
	/**
	 * Index into dates, sent as a decimal string. It is set only from the tapped row of the time
	 * menu.
	 */
	private int timeIndex = 0;
	private ListView listView;
	private View footView;
	private ProgressBar initProgress;
	/**
	 * Paging position that callBack stores from each result and loadData sends on. It is 0 for the
	 * first page and goes back to 0 whenever a filter changes.
	 */
	private long cursor = 0;
	/**
	 * True while a task is in flight, so the scroll listener does not start a second request for
	 * the same cursor.
	 */
	private boolean isLoad = false;
	/**
	 * Cleared once a load returns null or no items, and set again when a filter changes. While it
	 * is clear, loadData only shows a toast.
	 */
	private boolean hasMore = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated here so initView can attach it to the list. It is removed once paging ends and
		// added back when a filter changes.
		footView =  inflater.inflate(R.layout.foot_view, null);
		return inflater.inflate(R.layout.layout_activity, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	private void initView() {
		// getView() is usable only after onCreateView has returned the root, which is why initView
		// runs from onActivityCreated.
		getView().findViewById(R.id.create_activty).setOnClickListener(this);
		getView().findViewById(R.id.ivCheckin).setOnClickListener(this);
		getView().findViewById(R.id.tvCheckin).setOnClickListener(this);
		
		initProgress = (ProgressBar) getView().findViewById(R.id.initProgress);
		listView = (ListView) getView().findViewById(R.id.activity_list);
		cityBar = (TextView) getView().findViewById(R.id.city);
		cityBar.setOnClickListener(this);
		timeBar = (TextView) getView().findViewById(R.id.time);
		timeBar.setOnClickListener(this);
		// On older platform versions a footer must be added before setAdapter. The adapter is only
		// set later, in callBack.
		listView.addFooterView(footView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// There are no header views, so the clicked position indexes the adapter directly.
				// The item travels as a serializable extra that the detail screens read back.
				Activity activity = (Activity) adapter.getItem(arg2);
				Intent i = new Intent(getActivity(), ActivityDetialPage.class);
				i.putExtra("activity", activity);
				startActivity(i);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once scrolling stops at the last item
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount()-1){
					if(!isLoad && hasMore){
						loadData(cursor);
					}else{
						// Reached both when paging has ended and when a load is still running.
						// Either way the footer is taken off.
						listView.removeFooterView(footView);
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
			}
		});
		// Shown only for this first load. callBack hides it whatever the result is.
		initProgress.setVisibility(View.VISIBLE);
		// No city is chosen yet, so this first request sends null as the city and 0 as the cursor.
		loadData(cursor);
	}
	
	private void loadData(long cursor){
		if(!hasMore){
			ToastUtil.showToast(getActivity(), "没有更多了");
		}else{
			isLoad = true;
			ActivitysLoadTask task = new ActivitysLoadTask(this);
			// city id, cursor, (empty), time filter index
			task.execute(currentMenuSelected == null ? null: String.valueOf(currentMenuSelected.id), String.valueOf(cursor), "", timeIndex + "");
		}
	}
	
	@Override
	public void callBack(ArrayList<Activity> data, long cursor) {
		initProgress.setVisibility(View.GONE);
		// If the first page comes back null, no adapter is created. The code then stores the
		// cursor and clears hasMore, so further scrolling only toasts until a filter change.
		if(adapter == null){
			if(data != null){
				adapter = new ActivityAdapter(getActivity(), data);
				listView.setAdapter(adapter);
			}
		}else if(data == null){
			// A failed or empty next page keeps hasMore, so a later scroll tries it again.
			isLoad = false;
			return;
		}else{
			adapter.addActicitt(data);
		}
		// The cursor from the task replaces the local one and is passed on by the next loadData
		// call.
		this.cursor = cursor;
		isLoad = false;
		// A non-null but empty list also ends paging, whether it is the first page or a later one.
		if(data == null || data.size()<=0){
			hasMore = false;
		}
	}
	
	@Override
	public void cityCallBack(ArrayList<City> cities) {
		this.cities = cities;
		if(this.cities != null){
			// The first city becomes the selection that the next loadData sends and that the menu
			// highlights. No reload is started here.
			currentMenuSelected = cities.get(0);
			setSubMenuCityData();
		}
		
	}

	/**
	 * These flags record which menu currently fills the shared subMenulayout. Opening one menu
	 * clears the other's flag, so a tap on the other bar opens instead of closing.
	 */
	boolean isShowCity = false;
	boolean isShowTime = false;
	private void showSubMenu(){
		// Looked up once and shared with setSubMenuDateData.
		if(subMenulayout == null)
			subMenulayout = (RelativeLayout) getView().findViewById(R.id.menu_layout);
		if(isShowCity){
			subMenulayout.setVisibility(View.GONE);
			cityBar.setTextColor(getResources().getColor(R.color.black));
			isShowCity = false;
		}else{
			subMenulayout.setVisibility(View.VISIBLE);
			cityBar.setTextColor(getResources().getColor(R.color.title_bar_color));
			isShowCity = true;
			isShowTime = false;
			// Until cities arrive, the menu shows a loading view. cityCallBack later swaps in the
			// list through setSubMenuCityData.
			if(cities == null){
				CityLoadTask ct = new CityLoadTask(this);
				ct.execute();
				ListView subMenu = (ListView) subMenulayout.findViewById(R.id.sub_menu_listview);
				subMenu.setVisibility(View.GONE);
				subMenulayout.findViewById(R.id.sub_menu_loading).setVisibility(View.VISIBLE);
			}else{
				setSubMenuCityData();
			}
		}
	}
	
	private void setSubMenuCityData(){
		
		// The date menu uses the same ListView, so setting this adapter replaces whatever rows the
		// date menu had set.
		ListView subMenu = (ListView) subMenulayout.findViewById(R.id.sub_menu_listview);
		subMenu.setVisibility(View.VISIBLE);
		subMenulayout.findViewById(R.id.sub_menu_loading).setVisibility(View.GONE);
		// getView is overridden to build every row through createSubMenu and ignores convertView,
		// so the layout id given here is never inflated.
		ArrayAdapter<City> menuAdapter = new ArrayAdapter<City>(getActivity(), android.R.layout.simple_list_item_1, cities)  {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createSubMenu(getItem(position));
			}
		};
		subMenu.setAdapter(menuAdapter);
		subMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Removing and then adding the footer leaves exactly one footer, even if paging
				// had removed it.
				listView.removeFooterView(footView);
				listView.addFooterView(footView);
				// Reset before loadData so the new city starts at the first page and hasMore does
				// not trigger the toast.
				cursor = 0;
				hasMore = true;
				currentMenuSelected = cities.get(arg2);
				subMenulayout.setVisibility(View.GONE);
				// Clearing keeps new results from being appended to the old city's rows. If no
				// adapter exists yet, callBack will create it.
				if(adapter != null)
					adapter.clear();
				loadData(cursor);
				isShowCity = false;
				cityBar.setText(currentMenuSelected.name);
			}
		});
	}
	
	/**
	 * Builds a city row with the name on the left (30px margin) and a check icon on the right. The
	 * selected city, matched by id, gets a gray background and a visible check.
	 */
	private View createSubMenu(City city){
		RelativeLayout item = new RelativeLayout(getActivity());
		TextView name = new TextView(getActivity());
		ImageView checked = new ImageView(getActivity());
		RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		nameParam.setMargins(30, 0, 0, 0);
		RelativeLayout.LayoutParams checkedParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkedParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		checkedParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		item.addView(name, nameParam);
		item.addView(checked, checkedParam);
		
		name.setText(city.name);
		checked.setVisibility(View.INVISIBLE);
		checked.setImageResource(R.drawable.activity_sub_menu_checked);
		if(currentMenuSelected != null && currentMenuSelected.id == city.id){
			item.setBackgroundColor(getResources().getColor(R.color.gray));
			checked.setVisibility(View.VISIBLE);
		}
		return item;
	}
	
	/**
	 * Toggles the time menu in the same way showSubMenu toggles the city menu. The labels are
	 * fixed, so there is no loading state.
	 */
	private void setSubMenuDateData(){
		if(subMenulayout == null)
			subMenulayout = (RelativeLayout) getView().findViewById(R.id.menu_layout);
		if(isShowTime){
			subMenulayout.setVisibility(View.GONE);
			timeBar.setTextColor(getResources().getColor(R.color.black));
			isShowTime = false;
		}else{
			subMenulayout.setVisibility(View.VISIBLE);
			timeBar.setTextColor(getResources().getColor(R.color.title_bar_color));
			isShowTime = true;
			isShowCity = false;
			ListView subMenu = (ListView) subMenulayout.findViewById(R.id.sub_menu_listview);
			subMenu.setVisibility(View.VISIBLE);
			subMenulayout.findViewById(R.id.sub_menu_loading).setVisibility(View.GONE);
			ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dates)  {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return createSubMenuForDate(position);
				}
			};
			subMenu.setAdapter(menuAdapter);
			subMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					listView.removeFooterView(footView);
					listView.addFooterView(footView);
					cursor = 0;
					hasMore = true;
					// The row position is the filter value. Tapping the third row sets timeIndex
					// to 2 and sends "2".
					timeIndex = arg2;
					subMenulayout.setVisibility(View.GONE);
					if(adapter != null)
						adapter.clear();
					loadData(cursor);
					timeBar.setText(dates[timeIndex]);
					isShowTime = false;
				}
			});
		}
	}
	
	/**
	 * Builds a row laid out like a city row, but the selection is matched by position against
	 * timeIndex.
	 */
	private View createSubMenuForDate(int position){
		RelativeLayout item = new RelativeLayout(getActivity());
		TextView name = new TextView(getActivity());
		ImageView checked = new ImageView(getActivity());
		RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		nameParam.setMargins(30, 0, 0, 0);
		RelativeLayout.LayoutParams checkedParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkedParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		checkedParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		item.addView(name, nameParam);
		item.addView(checked, checkedParam);
		
		name.setText(dates[position]);
		checked.setVisibility(View.INVISIBLE);
		checked.setImageResource(R.drawable.activity_sub_menu_checked);
		if(timeIndex == position){
			item.setBackgroundColor(getResources().getColor(R.color.gray));
			checked.setVisibility(View.VISIBLE);
		}
		return item;
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.time:
			setSubMenuDateData();
			break;
		case R.id.city:
			showSubMenu();
			break;
		// Both check-in controls run the same checkin flow.
		case R.id.ivCheckin:
			checkin();
			break;
		case R.id.tvCheckin:
			checkin();
			break;
		case R.id.create_activty:
			Intent toCreate = new Intent(getActivity(), CreateActivityPage.class);
			startActivity(toCreate);
			
		default:
			break;
		}
	}
	
	private void checkin(){
		// With no current user the login screen opens. Otherwise the scan screen starts with flag
		// 1 and request code 101. Because the host activity starts it, the result goes to the
		// host's onActivityResult and not to this fragment.
		User u = UserManager.getInstance().getCurrentUser();
		if(u == null){
			Intent i = new Intent(getActivity(), LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);
		}else{
			Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
			openCameraIntent.putExtra("flag", 1);
			getActivity().startActivityForResult(openCameraIntent, 101);
		}
	}

}
