/*
 * Shows another user's profile: avatar, nickname, tags, introduction and a list of their routes,
 * plus buttons to favourite, block, chat with or open detail pages for that user. onCreate reads a
 * User or a user id from the intent and calls loadInfo, which starts two background threads, one
 * for the profile and one for the schedule. Each thread reports to the handler with a code, and
 * the handler calls initView or setAdapter, or shows a failure toast. The user and userRoutes
 * fields are written by those threads and read by the views afterwards. Favourite and block states
 * are kept in the "wetou" preferences, keyed by user id.
 */
package com.peldavex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.peldavex.LoginActivity;
import com.peldavex.MyApplication;
import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Route;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.perion.EntrepreBgEdit;
import com.peldavex.ui.perion.MyInvestment;
import com.peldavex.ui.perion.MyProjectPage;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.ui.view.linebreakLayout.TagListView;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetialPage extends MessageNotifyActivity implements
		View.OnClickListener {
	private AsyImageView icon;
	private TextView storeMe;
	private TextView closeMe;
	private ListView routeListview;
	private RouteListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_info);
		// When nobody is logged in, the login screen is started, but setup of this page still
		// carries on below.
		if (UserManager.getInstance().getCurrentUser() == null) {
			Intent toLogin = new Intent(getBaseContext(), LoginActivity.class);
			startActivity(toLogin);
		}
		routeListview = (ListView) findViewById(R.id.user_route);
		icon = (AsyImageView) findViewById(R.id.person_icon);
		icon.setDefaultImage(R.drawable.m);
		icon.setFilter(new AsyImageView.ImageFilter() {

			@Override
			public void onLoadSuccess() {

			}

			// Each loaded avatar is cut to rounded corners with the bg_head drawable as its
			// outline before it is shown.
			@Override
			public Bitmap filter(Bitmap bitmap) {

				Bitmap outline = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_head);
				return ImageUtils.toRoundCorner(UserDetialPage.this, bitmap,
						outline);
			}

		});
		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserDetialPage.this, ShowBigImage.class);
				// Without a user, the full-size viewer opens with no uri or remote path extras.
				// Otherwise the local uri points at the avatar's cached file in the app cache
				// directory, named by the image view's md5 path.
				if (user != null) {
					File cacheFile = MyApplication.getAppliction().getCacheDir();
					File imageFile = new File(cacheFile, icon.getMd5Path());
					Uri uri = Uri.parse(imageFile.getAbsolutePath());
					i.putExtra("uri", uri);
					i.putExtra("remotepath", com.peldavex.chat.WebRequest.IMG_URL
							+ user.avatar);
				}
				startActivity(i);
			}
		});
		// An intent can carry the whole User, which lets the avatar load at once, or only a
		// userid. A missing id becomes -1 and is still sent to the server. Either way loadInfo
		// fetches the profile again and replaces user when it returns.
		user = (User) getIntent().getSerializableExtra("user");
		if (user == null) {
			long userid = getIntent().getLongExtra("userid", -1);
			loadInfo(userid);
		} else {
			loadInfo(user.userid);
			icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + user.avatar
					+ HttpProxy.getThumbImageUrl(240, 240));
		}
		// The bottom action bar shows by default and is hidden only when isSendMsg is passed as
		// false.
		boolean isSendMsg = getIntent().getBooleanExtra("isSendMsg", true);
		if (!isSendMsg) {
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private User user;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Codes: 0
	 * profile ready, -1 profile failed, 1 schedule done, -2 schedule failed. A non-200 response
	 * sends no message, so the page stays as it was.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				initView();
			} else if (msg.what == -1) {
				ToastUtil.showToast(getBaseContext(), "获取用户信息失败...");
			} else if (msg.what == 1) {
				setAdapter();
			} else if (msg.what == -2) {
				ToastUtil.showToast(getBaseContext(), "获取用户行程失败.");
			}
		}
	};

	/**
	 * Runs only after the profile request succeeded, so user holds server data here. Click
	 * listeners are attached here rather than in onCreate, so the action buttons do nothing until
	 * the profile has arrived.
	 */
	private void initView() {
		((TextView) findViewById(R.id.title_text)).setText(user.nickname);
		TagListView tags_layout = (TagListView) findViewById(R.id.tagsContainer);
		if (user.tags != null) {
			tags_layout.setTags(user.tags);
		}
		((TextView) findViewById(R.id.introduce)).setText(user.introduce);
		storeMe = (TextView) findViewById(R.id.store_me);
		closeMe = (TextView) findViewById(R.id.close_me);
		storeMe.setOnClickListener(this);
		closeMe.setOnClickListener(this);
		findViewById(R.id.info_layout).setOnClickListener(this);
		findViewById(R.id.bg_layout).setOnClickListener(this);
		findViewById(R.id.praise_me).setOnClickListener(this);
		findViewById(R.id.project_layout).setOnClickListener(this);
		findViewById(R.id.field_layout).setOnClickListener(this);
		findViewById(R.id.chat).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + user.avatar
				+ HttpProxy.getThumbImageUrl(240, 240));
		setState();
	}

	/**
	 * Paints the favourite and block buttons from the flags store_<userid> and close_<userid>,
	 * which are false when absent. A set flag gives the title bar colour and the pressed drawable;
	 * otherwise the button gets white text and the selector.
	 */
	private void setState() {
		boolean isStore = getSharedPreferences("wetou", Context.MODE_PRIVATE)
				.getBoolean("store_" + user.userid, false);
		if (isStore) {
			storeMe.setTextColor(getResources().getColor(R.color.title_bar_color));
			storeMe.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.store_me_down), null,
					null);
		} else {
			storeMe.setTextColor(getResources().getColor(R.color.white));
			storeMe.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.store_me_selector),
					null, null);

		}
		boolean isClose = getSharedPreferences("wetou", Context.MODE_PRIVATE)
				.getBoolean("close_" + user.userid, false);
		if (isClose) {
			closeMe.setTextColor(getResources().getColor(R.color.title_bar_color));
			closeMe.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.close_it_down), null,
					null);
		} else {
			closeMe.setTextColor(getResources().getColor(R.color.white));
			closeMe.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.close_it_selector),
					null, null);
		}
		// Role 0 keeps only the project row and role 1 keeps only the field row; any other role
		// hides both.
		if (user.role != 0) {// 只有企业家能看到自己创业项目
			findViewById(R.id.project_layout).setVisibility(View.GONE);
		}
		if (user.role != 1) {// 只有投资人才能看到自己投资领域
			findViewById(R.id.field_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 设置行程适配器
	 */
	private void setAdapter() {
		// The schedule thread leaves userRoutes null when the server returns no rows. In that case
		// nothing is attached, so RouteListAdapter never sees a null or empty list.
		if (userRoutes != null && userRoutes.size() > 0) {
			adapter = new RouteListAdapter();
			routeListview.setAdapter(adapter);
			// Fixes the list height to fit every row, so all routes show without the list
			// scrolling by itself.
			setListViewHeightBasedOnChilren(routeListview);
		}
	}

	/**
	 * 改变listview的高度
	 * 
	 * @param listView
	 */
	private void setListViewHeightBasedOnChilren(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// Each row is inflated fresh, with no recycled view, and measured with measure(0, 0),
			// an unspecified spec, so it reports its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows. For example, three rows of 60 px with a 2 px divider
		// give 180 + 2 × 2 = 184 px. setAdapter ensures there is at least one row, so the divider
		// count is never negative.
		int height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		params.height = height;
	}

	private void loadInfo(final long userid) {
		// The schedule request starts first, but both threads run at the same time. The handler
		// may therefore get code 1 before or after code 0; initView and setAdapter do not depend
		// on each other.
		getUserschadule(userid);
		new Thread() {
			public void run() {
				String URL = "/user/user?id=" + userid;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						// Replaces the user taken from the intent with the server copy. This write
						// happens on the worker thread, before the message is posted.
						user = User.toUserDetialPageModel(jsonObject);
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					// Any network, parsing or conversion failure reports -1, so the handler shows
					// a toast.
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}

			}
		}.start();
	}

	private ArrayList<Route> userRoutes;

	/**
	 * 获取用户当前的行程
	 * 
	 * @param userid
	 */
	private void getUserschadule(final long userid) {
		new Thread() {

			public void run() {
				String URL = "/user/getschadule?id=" + userid;
				try {
					HttpResponse response = new HttpProxy().get(URL);
					if (response.getStatusLine().getStatusCode() == 200) {
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(rev);
						JSONArray routesJson = jsonObject.getJSONArray("rows");
						int len = routesJson.length();
						// userRoutes is assigned only when rows exist, but code 1 is sent either
						// way.
						if (len > 0) {
							userRoutes = new ArrayList<Route>();
							for (int i = 0; i < len; i++) {
								userRoutes.add(Route.josnToRoute(routesJson
										.getJSONObject(i)));
							}
						}
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Any failure, including a missing rows array or a bad route entry, reports
					// -2.
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.share:
			// Shares a fixed invitation text and link, not anything about this user.
			ShareActivity.showShareWindow(
					UserDetialPage.this,
					String.format("我在创业周上发现很多精彩活动，邀请你们来参加！"), "http://app.example");
			break;
		case R.id.info_layout:// 个人资料
			// The edit screens open with from = 1 and the current user; nothing happens before a
			// user is available.
			if (user != null) {
				Intent info = new Intent(this, PersionInfoEdit.class);
				info.putExtra("from", 1);
				info.putExtra("user", user);
				startActivity(info);
			}
			break;
		case R.id.bg_layout:// 背景
			if (user != null) {
				Intent bg = new Intent(this, EntrepreBgEdit.class);
				bg.putExtra("from", 1);
				bg.putExtra("user", user);
				startActivity(bg);
			}
			break;
		case R.id.praise_me:// 赞
			break;
		case R.id.project_layout:// 项目
			// The project page opens read-only with the user, while the investment field page
			// below opens read-only with no user passed.
			Intent pj = new Intent(this, MyProjectPage.class);
			pj.putExtra("canModify", false);
			pj.putExtra("user", user);
			startActivity(pj);
			break;
		case R.id.field_layout:// 投资领域
			Intent f = new Intent(this, MyInvestment.class);
			f.putExtra("canModify", false);
			startActivity(f);
			break;
		case R.id.store_me:// 收藏
			// Favouriting needs a logged-in session. It toggles this user as a chat contact, then
			// stores the new state and repaints the buttons.
			if (UserManager.getInstance().getCurrentUser() == null) {
				Intent toLogin = new Intent(getBaseContext(),
						LoginActivity.class);
				startActivity(toLogin);
			} else {
				try {
					// 判断是否已经先加了好友
					List<String> contacts = EMContactManager.getInstance()
							.getContactUserNames();
					// Contact names are matched against the user's ID. A contact is removed, anyone
					// else added, and the flag that setState reads follows.
					if (contacts.contains(user.getID())) {
						EMContactManager.getInstance().deleteContact(
								user.getID());
					} else {
						EMContactManager.getInstance().addContact(user.getID(), "");
					}
					getSharedPreferences("wetou", Context.MODE_PRIVATE).edit()
							.putBoolean("store_" + user.userid, !contacts.contains(user.getID())).commit();
				} catch (EaseMobException e) {
					// On a chat SDK error, the break skips both saving the flag and setState, so
					// the buttons stay unchanged.
					e.printStackTrace();
					break;
				}
				setState();
			}
			break;
		case R.id.chat:// 聊天吧
			if (UserManager.getInstance().getCurrentUser() == null) {
				Intent toLogin = new Intent(getBaseContext(),
						LoginActivity.class);
				startActivity(toLogin);
			} else {
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra(
						"extra_title",
						user.nickname == null ? user.getUsername()
								: user.nickname);
				intent.putExtra("extra_user", user);
				startActivity(intent);
			}
			break;
		case R.id.close_me:// 拉黑
			if (UserManager.getInstance().getCurrentUser() == null) {
				Intent toLogin = new Intent(getBaseContext(),
						LoginActivity.class);
				startActivity(toLogin);
			} else {
				// Mirrors the favourite branch with the chat blacklist and the close_<userid>
				// flag. Any exception leaves before the flag is saved or the buttons are
				// repainted.
				try {
					List<String> contacts = EMContactManager.getInstance()
							.getBlackListUsernames();
					if (contacts.contains(user.getID())) {
						EMContactManager.getInstance()
								.deleteUserFromBlackList(user.getID());
					} else {
						EMContactManager.getInstance().addUserToBlackList(user.getID(), false);
					}
					getSharedPreferences("wetou", Context.MODE_PRIVATE).edit()
							.putBoolean("close_" + user.userid, !contacts.contains(user.getID())).commit();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				setState();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rows come straight from userRoutes. getItemId returns 0 for every row, so ids cannot tell
	 * rows apart.
	 */
	class RouteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userRoutes.size();
		}

		@Override
		public Object getItem(int arg0) {
			return userRoutes.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			Route route = (Route) getItem(arg0);
			ViewHold hold;
			// Inflates only when no recycled view is offered. The ViewHold tag spares repeated
			// findViewById calls when a view is reused.
			if (arg1 == null) {
				arg1 = getLayoutInflater().inflate(R.layout.item_user_route,
						null);
				hold = new ViewHold();
				hold.name = (TextView) arg1.findViewById(R.id.route_name);
				hold.startTime = (TextView) arg1
						.findViewById(R.id.route_start_time);
				arg1.setTag(hold);
			} else {
				hold = (ViewHold) arg1.getTag();
			}
			hold.startTime.setText(route.begintime);
			hold.name.setText(route.eventname);
			return arg1;
		}

	}

	class ViewHold {
		TextView name;
		TextView startTime;
	}

}
