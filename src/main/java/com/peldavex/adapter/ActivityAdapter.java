/*
 * Binds a list of Activity beans to rows of R.layout.item_activity, showing title, content,
 * organizer, a formatted start time with city, and a remote image. The adapter keeps the caller's
 * list itself, so clear and addActicitt change that same list and then call notifyDataSetChanged
 * to redraw. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.peldavex.adapter;

import android.annotation.SuppressLint;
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
import com.peldavex.bean.Activity;
import com.peldavex.ui.view.urlimageview.AsyImageView;

import java.util.ArrayList;

public class ActivityAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	ArrayList<Activity> activitys;
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

	public ActivityAdapter(Context context, ArrayList<Activity> activitys) {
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
	
	public void addActicitt(ArrayList<Activity> activities){
		activitys.addAll(activities);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return activitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a fresh inflation looks up the child views and sets the image default and filter; a
		// recycled view reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_activity, null);
			viewHolder = new ViewHolder();
			viewHolder.img = (AsyImageView) convertView.findViewById(R.id.activity_img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.title);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.org = (TextView) convertView.findViewById(R.id.org);
			viewHolder.img.setDefaultImage(R.drawable.drawable_transparent);
			// The filter hands the downloaded bitmap back unchanged.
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
		final Activity active = (Activity) getItem(position);
		viewHolder.name.setText(active.name);
		viewHolder.desc.setText(active.content);
		viewHolder.org.setText("主办方:" + active.organization);
		// beginTime needs at least three characters or substring throws; a 19-character value
		// keeps its first 16, each '-' becomes '.', and three spaces and the city name follow. A
		// null or empty time clears the text so a recycled row drops the previous item's time.
		if (!TextUtils.isEmpty(active.beginTime)) {
			viewHolder.time.setText(active.beginTime.substring(0, active.beginTime.length() - 3).replace("-", ".")
					+ "   " + active.cityName);
		} else {
			viewHolder.time.setText("");
		}
		viewHolder.img.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + active.img);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView desc;
		TextView time;
		TextView org;
		AsyImageView img;
	}
}
