/*
 * Turns a list of User objects into list rows, each showing the user's avatar, nickname, and the
 * time and preview of the last chat message with that user. getView reuses recycled rows; makeView
 * inflates a new row only when none is recycled and tags it with a MessageViewHolder, so child
 * views are looked up once per row. The preview is read again on every bind from the chat
 * manager's conversation, keyed by the user's id as a string. The constructor keeps the caller's
 * list rather than copying it, so clear() empties that same list.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return users.size();
	}

	/**
	 * The list is emptied in place only when one exists, but notifyDataSetChanged runs either way
	 * so attached list views redraw.
	 */
	public void clear() {
		if (users != null) {
			users.clear();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (convertView == null) {
			convertView = makeView(viewType);
		}
		// Every row built by makeView carries its holder as its tag, so this cast holds for new
		// and recycled rows alike.
		MessageViewHolder holder = (MessageViewHolder) convertView.getTag();

		User user = getItem(position);
		// The URL joins the image base URL, the user's avatar path and a suffix from HttpProxy
		// that asks for a 165 by 165 thumbnail.
		holder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + user.avatar
				+ HttpProxy.getThumbImageUrl(165, 165));
		holder.name.setText(user.nickname);

		// show the last message of the conversation with this user
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(user.userid + "");
		EMMessage msg = conversation.getLastMessage();
		// Both fields are reset because a recycled row may still show the previous user's time and
		// preview.
		if (msg == null) {
			holder.content.setText("");
			holder.date.setText("");
		} else {
			// Only hours and minutes in 24-hour form are shown, so a message at 14:05 on any day
			// reads "14:05".
			holder.date.setText(DateFormat.format("HH:mm", msg.getMsgTime()));
			EMMessage.Type type = msg.getType();
			// Text messages show their body; image messages show a fixed image label; every other
			// type shows a fixed unknown-message label.
			switch (type) {
			case TXT:
				TextMessageBody txtBody = (TextMessageBody) msg.getBody();
				holder.content.setText(txtBody.getMessage());
				break;
			case IMAGE:
				holder.content.setText("[图片]");
				break;
			default:
				holder.content.setText("未知消息");
			}
		}

		return convertView;
	}

	/**
	 * Each new row gets a default avatar and a filter that rounds every downloaded bitmap against
	 * the bg_head drawable, which is decoded again on each filter call.
	 */
	private View makeView(int type) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_message_recent, null);
		MessageViewHolder holder = new MessageViewHolder();
		holder.icon = (AsyImageView) view.findViewById(R.id.message_icon);
		holder.content = (TextView) view.findViewById(R.id.message_content);
		holder.name = (TextView) view.findViewById(R.id.message_title);
		holder.date = (TextView) view.findViewById(R.id.message_date);
		holder.icon.setDefaultImage(R.drawable.m);
		holder.icon.setFilter(new AsyImageView.ImageFilter() {

			@Override
			public void onLoadSuccess() {
			}

			@Override
			public Bitmap filter(Bitmap btm) {
				return ImageUtils.toRoundCorner(
						context,
						btm,
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.bg_head));
			}
		});
		// getView reads this tag back to reach the child views without calling findViewById again.
		view.setTag(holder);
		return view;
	}

	private Context context;

	private List<User> users;

	public UserListAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}

	static class MessageViewHolder {
		private AsyImageView icon;
		private TextView name;
		private TextView content;
		private TextView date;
	}
}
