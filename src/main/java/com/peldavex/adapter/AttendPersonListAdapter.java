/*
 * Binds a list of User records to attend-person rows in one of two modes fixed at construction. In
 * guest mode each row shows a booking button that runs an AngelOrderTask for that user and the
 * held Activity, and tapping the row opens AngelInfoPage with id, name and avatar extras.
 * Otherwise the row shows a message button that opens ChatActivity, and tapping the row opens
 * UserDetialPage with the whole User. The booking, message and add-friend buttons first check
 * UserManager for a logged-in user and open LoginActivity when there is none.
 */
package com.peldavex.adapter;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.bean.Activity;
import com.peldavex.bean.Tag;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.AngelOrderTask;
import com.peldavex.ui.AngelInfoPage;
import com.peldavex.ui.ChatActivity;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;

import java.util.List;

/**
 * 
 * <p>
 * Title: AttendPersonListAdapter
 * </p>
 * <p>
 * Description: 参与人列表Adapter
 * </p>
 */
public class AttendPersonListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list is stored itself, so clear() empties that same list.
	 */
	private List<User> msgs;
	/**
	 * Chooses guest or normal mode for every row; it is set only in the constructor.
	 */
	private boolean isGuest;
	/**
	 * Only its id is read, as the second argument of the booking request.
	 */
	Activity activity;
	
	public AttendPersonListAdapter(Context context, List<User> msgs, boolean isGuest, Activity activity) {
		this.context = context;
		this.msgs = msgs;
		this.isGuest = isGuest;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public User getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// getItemViewType is not overridden, so BaseAdapter returns 0 for every row and a single
		// layout is used.
		int viewType = getItemViewType(position);
		if (convertView == null) {
			convertView = makeView(viewType);
		}
		
		// A recycled row already carries the holder set in makeView, so this cast works for new
		// and reused views alike.
		MessageViewHolder messageHolder = (MessageViewHolder) convertView.getTag();
		final User user = getItem(position);
		
		// Visibility and listeners are reset on every bind because a recycled row may still hold
		// the state and click targets of the user it showed before.
		if (isGuest) {
			messageHolder.addFriend.setVisibility(View.GONE); //添加好友
			messageHolder.sendMsg.setVisibility(View.GONE); //发送消息
			messageHolder.yuyue.setVisibility(View.VISIBLE); //嘉宾预约
			messageHolder.desc.setVisibility(View.GONE);
			messageHolder.container.setVisibility(View.VISIBLE); //容器
			
			messageHolder.yuyue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Without a logged-in user no booking is sent; the login screen opens instead.
					if (UserManager.getInstance().getCurrentUser() == null) {
						Intent toLogin = new Intent(context, LoginActivity.class);
						toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(toLogin);
					}else
						
					new AngelOrderTask(context).execute(new String[] {String.valueOf(user.userid),
							String.valueOf(activity.id), "2" });
				}
			});
		}else {
			// INVISIBLE keeps the add-friend button's space in the row, whereas GONE in guest mode
			// removes it.
			messageHolder.addFriend.setVisibility(View.INVISIBLE); //添加好友
			messageHolder.sendMsg.setVisibility(View.VISIBLE); //发送消息
			messageHolder.yuyue.setVisibility(View.GONE); //嘉宾预约
			messageHolder.desc.setVisibility(View.GONE);
			messageHolder.container.setVisibility(View.VISIBLE); //容器
		}
		
		// The URL is the image base URL, then the avatar path, then the suffix HttpProxy builds
		// for a 165 by 165 thumbnail.
		messageHolder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL 
				+ user.avatar
				+ HttpProxy.getThumbImageUrl(165, 165));
		
		messageHolder.username.setText((user.nickname != null && !"".equals(user.nickname)) 
				? user.nickname 
				: user.getUsername());
		
		messageHolder.desc.setText(user.authTitle == null ? "" : user.authTitle);
		// A non-empty tagsStr wins; otherwise setTags joins the tag list, giving empty text when
		// the list is null.
		if (TextUtils.isEmpty(user.tagsStr)) {
			setTags(messageHolder.container, user.tags);
		} else {
			messageHolder.container.setText(user.tagsStr);
		}

		convertView.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				if (isGuest) {
					// The user is fetched at click time from the position captured when the row
					// was bound.
					User angel = getItem(position);
					Intent intent =new Intent(context, AngelInfoPage.class);
					intent.putExtra("id", angel.userid);
					intent.putExtra("name", angel.getUsername());
					intent.putExtra("avatar", angel.avatar);
					context.startActivity(intent);
				}else {
					User user = getItem(position);
					Intent i = new Intent(context, UserDetialPage.class);	
					i.putExtra("user", user);
					context.startActivity(i);
				}
				
			}
		});
		
		messageHolder.addFriend.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This listener acts only when nobody is logged in; a tap by a logged-in user does
				// nothing.
				if (UserManager.getInstance().getCurrentUser() == null) {
					Intent toLogin = new Intent(context, LoginActivity.class);
					toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(toLogin);
				}
			}
		});
		
		messageHolder.sendMsg.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserManager.getInstance().getCurrentUser() == null) {
					Intent toLogin = new Intent(context, LoginActivity.class);
					toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(toLogin);
				} else {
					Intent intent = new Intent(context, ChatActivity.class);
					// it is single chat
					String title = null;
					// The chat title is the nickname when it is non-empty, otherwise the username.
					if (TextUtils.isEmpty(title))
						intent.putExtra("extra_title",
								(user.nickname != null && !"".equals(user.nickname)) ? user.nickname : user
										.getUsername());
					else
						intent.putExtra("extra_title", title);
					intent.putExtra("extra_user", user);
					context.startActivity(intent);
				}

			}
		});
		
		return convertView;
	}
	
	/**
	 * Each tag name is followed by two spaces, so tags a and b give "a  b  "; a null or empty list
	 * gives an empty string.
	 */
	private void setTags(TextView tx, List<Tag> tags) {
		String tag = "";
		if (tags != null) {
			for (Tag t : tags) {
				tag += t.tagname + "  ";
			}
		}
		tx.setText(tag);
	}

	/**
	 * 
	 * method name: makeView()
	 * <p>
	 * Description: 构建View
	 * </p>
	 * 
	 * @param viewType
	 * @return
	 */
	private View makeView(int viewType) {
		// The layout is the same whatever viewType is; the holder built here caches the child
		// views so getView need not look them up again.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_attend_person, null);
		MessageViewHolder holder = new MessageViewHolder();
		holder.icon = (AsyImageView) view.findViewById(R.id.userHead);
		holder.username = (TextView) view.findViewById(R.id.username);
		holder.addFriend = (Button) view.findViewById(R.id.btnAdd);
		holder.sendMsg = (ImageView) view.findViewById(R.id.btnSend);
		holder.container = (TextView) view.findViewById(R.id.tagsContainer);
		holder.yuyue = (Button) view.findViewById(R.id.btnYuyue);
		holder.desc = (TextView) view.findViewById(R.id.desc);
		holder.icon.setDefaultImage(R.drawable.m);
		// Each bitmap the view loads goes through ImageUtils.toRoundCorner together with the
		// bg_head drawable, which is decoded afresh on every call.
		holder.icon.setFilter(new AsyImageView.ImageFilter() {

			@Override
			public Bitmap filter(Bitmap bitmap) {
				return ImageUtils.toRoundCorner(context, bitmap,
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.bg_head));
			}

			@Override
			public void onLoadSuccess() {
				
			}
		});
		view.setTag(holder);
		return view;
	}

	/**
	 * Empties the shared list when there is one, then refreshes the list view.
	 */
	public void clear() {
		if (msgs != null)
			msgs.clear();
		this.notifyDataSetChanged();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

	static class MessageViewHolder {
		private AsyImageView icon;
		private TextView username;
		private Button addFriend;
		private ImageView sendMsg;
		private Button yuyue; //嘉宾预约
		private TextView container; //容器
		private TextView desc; //描述
	}

}
