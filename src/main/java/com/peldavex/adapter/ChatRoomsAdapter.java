/*
 * Feeds a list view with chat-room rows built from the ChatRoom list passed to the constructor,
 * reusing recycled row views through a ViewHolder kept in each view's tag. clear and addActicitt
 * change that same list in place and then call notifyDataSetChanged so the list redraws. For each
 * position, getView fills in the room name, a shortened start time with the city, the address and
 * a remote image.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.ChatRoom;
import com.peldavex.ui.view.urlimageview.AsyImageView;

import java.util.List;

public class ChatRoomsAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list reference, so clear and addActicitt also change the list the caller
	 * passed in.
	 */
	List<ChatRoom> activitys;
	private Context context;
	private LayoutInflater inflater;

	public ChatRoomsAdapter(Context context, List<ChatRoom> activitys) {
		this.context = context;
		this.activitys = activitys;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return activitys.size();
	}

	public void clear() {
		activitys.clear();
		notifyDataSetChanged();
	}

	public void addActicitt(List<ChatRoom> activities) {
		this.activitys.addAll(activities);
		notifyDataSetChanged();
	}

	@Override
	public ChatRoom getItem(int position) {
		return activitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflating, looking up the views and setting up the image view happen only for new
			// rows; recycled rows reuse the holder stored with setTag.
			convertView = inflater.inflate(R.layout.item_chat_rooms, null);
			viewHolder = new ViewHolder();
			viewHolder.img = (AsyImageView) convertView.findViewById(R.id.roomPic);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.date);
			viewHolder.addr = (TextView) convertView.findViewById(R.id.addr);
			viewHolder.img.setDefaultImage(R.drawable.drawable_transparent);
			// The filter returns the bitmap unchanged, so room images are shown as loaded.
			viewHolder.img.setFilter(new AsyImageView.ImageFilter() {
				@Override
				public void onLoadSuccess() {
				}

				@Override
				public Bitmap filter(Bitmap bitmap) {
					return bitmap;
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ChatRoom activity = getItem(position);
		viewHolder.name.setText(activity.getName());
		if (!TextUtils.isEmpty(activity.getBeginTime())) {
			// Drops the last three characters and turns every hyphen into a dot, then appends
			// three spaces and the city name; a 19-character time keeps its first 16 characters.
			// The time must have at least three characters.
			viewHolder.time.setText(activity.getBeginTime().substring(0, activity.getBeginTime().length() - 3)
					.replace("-", ".")
					+ "   " + activity.cityName);
		} else {
			// The time is cleared here because a recycled row would otherwise still show the
			// previous room's time.
			viewHolder.time.setText("");
		}
		viewHolder.addr.setText(activity.getAddress());
		// The image path from the bean is relative and gets WebRequest.IMG_URL put in front of it.
		viewHolder.img.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + activity.getImg());
		return convertView;
	}

	static class ViewHolder {
		AsyImageView img;
		TextView name;
		TextView time;
		TextView addr;
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};
}
