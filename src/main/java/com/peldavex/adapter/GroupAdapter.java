/*
 * Shows a list of groups where each row has an operate button, whose icon and click action depend
 * on the flag set through setFlag. Only one of context and fragment is set, depending on the
 * constructor. The home flags call back into the CirclePage fragment, the "my" flags use the
 * Activity, and FLAG_ACTIVITY joins or quits by itself through joinQuit. joinQuit runs the network
 * request on a worker thread. It hands its results to a main-thread handler, which updates the
 * group's joined state, shows a toast and redraws the list.
 */
package com.peldavex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavex.CirclePage;
import com.peldavex.MyApplication;
import com.peldavex.R;
import com.peldavex.bean.Group;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.CreateCirclePage;
import com.peldavex.ui.MyCirclePage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter {
	private Activity context;
	CirclePage fragment;
	List<Group> groups;
	private LayoutInflater inflater;
	/**
	 * getView compares these flags for equality; a value that matches none of them leaves the
	 * operate button as the recycled row had it.
	 */
	public static final int FLAG_MY_CREATE = -1;
	public static final int FLAG_MY_JOIN = 1;
	public static final int FLAG_HOME = 2;
	public static final int FLAG_HOME_MINE = 3;
	public static final int FLAG_ACTIVITY = 4;
	/**
	 * The default is FLAG_HOME, which calls the fragment. An adapter built with the Activity
	 * constructor therefore needs a different flag before its rows can be clicked.
	 */
	private int flag = FLAG_HOME;

	public GroupAdapter(Activity context, List<Group> groups) {
		this.context = context;
		this.groups = groups;
		inflater = LayoutInflater.from(this.context);
	}

	public GroupAdapter(CirclePage fragment, List<Group> groups) {
		this.fragment = fragment;
		this.groups = groups;
		// With this constructor, context stays null, and code that needs a Context uses
		// fragment.getActivity() instead.
		inflater = LayoutInflater.from(fragment.getActivity());
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	public void clear() {
		groups.clear();
		notifyDataSetChanged();
	}

	public void removeItem(Group toQuit) {
		groups.remove(toQuit);
		notifyDataSetChanged();
	}

	public void addMore(ArrayList<Group> groups) {
		this.groups.addAll(groups);
		notifyDataSetChanged();
	}

	/**
	 * Unlike addMore, this does not call notifyDataSetChanged, so the caller has to notify the
	 * adapter after adding.
	 */
	public void addItem(Group group) {
		groups.add(group);
	}

	/**
	 * Searches the list in order and returns the first group whose id matches, or null. A long
	 * argument selects this overload rather than the one that looks up by position.
	 */
	public Group getItem(long groupId) {
		for (Group g : groups) {
			if (g.id == groupId)
				return g;
		}
		return null;
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_group, null);
			viewHolder = new ViewHolder();
			viewHolder.img = (AsyImageView) convertView.findViewById(R.id.activity_img);
			viewHolder.img.setFilter(new AsyImageView.ImageFilter() {
				@Override
				public Bitmap filter(Bitmap bitmap) {
					// Uses the Activity when it is set, otherwise the fragment's activity, and
					// decodes the logo_circle_list drawable again for every loaded image.
					return ImageUtils.toRoundCorner(context == null ? fragment.getActivity() : context, bitmap, BitmapFactory.decodeResource((context == null ? fragment.getActivity() : context).getResources(), R.drawable.logo_circle_list));
				}

				@Override
				public void onLoadSuccess() {
				}
			});
			viewHolder.operate = (ImageView) convertView.findViewById(R.id.operate_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.summary = (TextView) convertView.findViewById(R.id.summary);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Group group = getItem(position);
		viewHolder.name.setText(group.name + "");
		viewHolder.summary.setText(group.brief);
		// The placeholder is set first, so a row whose group has no logo does not keep the
		// previous group's image.
		viewHolder.img.setImageResource(R.drawable.logo_circle_list);
		if (!TextUtils.isEmpty(group.logo)) {
			// The logo is used as a full URL with no base prefix; only the 180 by 180 thumbnail
			// suffix is appended.
			viewHolder.img.setImageUrl(group.logo + HttpProxy.getThumbImageUrl(180, 180));
		}
		// The label reads "今日 " followed by the number of topics posted today.
		viewHolder.time.setText("今日 " + group.todayTopicNumber);

		if (flag == FLAG_MY_CREATE) {
			viewHolder.operate.setVisibility(View.VISIBLE);
			viewHolder.operate.setImageResource(R.drawable.group_modify_icon);
			viewHolder.operate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent toModify = new Intent(context, CreateCirclePage.class);
					toModify.putExtra("group", group);
					// Opens the edit page with the group as an extra, using request code 1, so the
					// result comes back to this Activity's onActivityResult.
					context.startActivityForResult(toModify, 1);
				}
			});
		} else if (flag == FLAG_MY_JOIN) {
			viewHolder.operate.setImageResource(R.drawable.btn_quit_circle);
			viewHolder.operate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MyCirclePage) context).quitGroup(group);
				}
			});
		} else if (flag == FLAG_HOME) {
			if (group.joined) {
				viewHolder.operate.setImageResource(R.drawable.btn_quit_circle);
				viewHolder.operate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.quitGroup(group);
					}
				});
			} else {
				viewHolder.operate.setImageResource(R.drawable.join_circle_selector);
				viewHolder.operate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.join(group);
					}
				});
			}
		} else if (flag == FLAG_ACTIVITY) {
			// In this mode the adapter itself sends the join or quit request instead of asking a
			// page to do it.
			if (group.joined) {
				viewHolder.operate.setImageResource(R.drawable.btn_quit_circle);
				viewHolder.operate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						joinQuit(group.id,false);
					}
				});
			} else {
				viewHolder.operate.setImageResource(R.drawable.join_circle_selector);
				viewHolder.operate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						joinQuit(group.id,true);
					}
				});
			}
		}else if (flag == FLAG_HOME_MINE) {
			// INVISIBLE keeps the button's space in the layout, so rows stay aligned with the
			// other modes.
			viewHolder.operate.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		AsyImageView img;
		ImageView operate;
		TextView name;
		TextView summary;
		TextView time;
	}
	
	/**
	 * Builds either the join path or the quit path, adds the current user's token and the group id
	 * as query parameters, and sends a GET request through HttpProxy on a new thread. Success
	 * requires HTTP 200 and a JSON status of 1. For a non-200 response, no message is sent at all.
	 */
	private void joinQuit(final long id, final boolean isJoin) {
		new Thread(){
			@Override
			public void run() {
				String URL = "";
				if (isJoin) {
					URL = "/group/joinGroup";
				} else {
					URL = "/group/quitGroup";
				}
				try {
					URL += ("?token="+UserManager.getInstance().getCurrentUser().getToken() + "&groupId=" + id);
					HttpResponse response = new HttpProxy().get(URL);//加入或退出圈子
					if (response.getStatusLine().getStatusCode() == 200) {//返回正常
						String rev = EntityUtils.toString(response.getEntity());
						JSONObject result = new JSONObject(rev);
						int status = result.getInt("status");
						if (status == 1) {
							// This static flag tells CirclePage to reload its groups after the
							// membership has changed.
							MyApplication.CirclePageNeedRefresh = true;
							// getItem(long) is used because id is a long, so the group is found by
							// id rather than by position. It runs on the main thread, before the
							// message below redraws the list.
							handler.post(new Runnable() {
								public void run() {
									Group g = getItem(id);
									if(g != null)
										g.joined = isJoin;
								}
							});
							// For example, if joining succeeds, the posted runnable sets joined to
							// true, then message 1 shows the toast and redraws, and the row
							// switches to the quit icon.
							if (isJoin) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						} else {
							if (isJoin) {
								handler.sendEmptyMessage(-1);
							} else {
								handler.sendEmptyMessage(-2);
							}
						}
					}
				} catch (Exception e) {
					// Any failure, including JSON parsing or the token lookup, is reported with
					// the same failure message as a rejected request.
					e.printStackTrace();
					if (isJoin) {
						handler.sendEmptyMessage(-1);
					} else {
						handler.sendEmptyMessage(-2);
					}
				}
			}
		}.start();
	}

	/**
	 * This Handler is bound to the looper of the thread that builds the adapter, so it has to be
	 * created on the main thread. Codes 1 and 0 mean the join or quit succeeded and redraw the
	 * list; -1 and -2 mean it failed and only show a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ToastUtil.showToast(context, "加入成功");
				notifyDataSetChanged();
			} else if (msg.what == 0){
				ToastUtil.showToast(context, "退出成功");
				notifyDataSetChanged();
			}else if(msg.what == -1){
				ToastUtil.showToast(context, "加入失败");
			}else if(msg.what == -2){
				ToastUtil.showToast(context, "退出失败");
			}
		}
	};
}
