package com.peldavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.ShareActivity;
import com.peldavex.bean.Activity;
import com.peldavex.ui.ActivityCheckInPage;
import com.peldavex.ui.CheckInQRPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;

import java.util.ArrayList;

/**
 * The adapter keeps the caller's list itself, so clear and addActicitt change that same list.
 */
public class MyActivityAdapter extends BaseAdapter {

	ArrayList<com.peldavex.bean.Activity> activitys;

	private Context context;
	private LayoutInflater inflater;

	public MyActivityAdapter(Context context,
			ArrayList<com.peldavex.bean.Activity> activitys) {
		this.context = context;
		this.activitys = activitys;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return activitys.size();
	}
	
	/**
	 * This empties the list passed in by the caller, not a copy.
	 */
	public void clear() {
		activitys.clear();
		this.notifyDataSetChanged();
	}
	
	public void addActicitt(ArrayList<com.peldavex.bean.Activity> activities) {
		activitys.addAll(activities);
		this.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_activity, null);
			viewHolder = new ViewHolder();

			viewHolder.img = (AsyImageView) convertView
					.findViewById(R.id.activity_img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.checkCount = (TextView) convertView
					.findViewById(R.id.check_count);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			// The image stays transparent until it loads, and the filter passes the bitmap through
			// unchanged.
			viewHolder.img.setDefaultImage(R.drawable.drawable_transparent);
			viewHolder.img.setFilter(new AsyImageView.ImageFilter() {

				@Override
				public Bitmap filter(Bitmap bitmap) {
					return bitmap;
				}

				@Override
				public void onLoadSuccess() {
				}
			});

			viewHolder.toCheckCount = convertView.findViewById(R.id.to_check);
			viewHolder.qr = convertView.findViewById(R.id.qr_tocheck);
			viewHolder.share = convertView.findViewById(R.id.to_share);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Activity active = (com.peldavex.bean.Activity) getItem(position);

		viewHolder.name.setText(active.name + "");
		viewHolder.time.setText(active.beginTime);
		// Status 0 shows the under-review text and 1 the approved text. Any other value shows the
		// rejected text.
		if (active.status == 0) {
			viewHolder.status.setText("审核中");
		} else if (active.status== 1) {
			viewHolder.status.setText("审核通过");
		} else {
			viewHolder.status.setText("审核不通过");
		}
		viewHolder.checkCount.setText(active.checkinNumber + "人");

		viewHolder.img.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + active.img);

		// Listeners are set again on every bind so a recycled row's buttons act on the activity at
		// this position, captured in active.
		viewHolder.toCheckCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent userList = new Intent(context,
						ActivityCheckInPage.class);
				userList.putExtra("activity", active);
				context.startActivity(userList);
			}
		});

		viewHolder.qr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent userList = new Intent(context,
						CheckInQRPage.class);
				userList.putExtra("activity", active);
				context.startActivity(userList);
			}
		});

		viewHolder.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  // The context passed to the constructor must be an Activity, or this cast throws
			  // when share is tapped.
			  ShareActivity.showShareWindow((android.app.Activity) context, 
						active.name, 
						String.format("%s，快来创业周一起参加！",
							active.name), 
						"http://app.example/event/eventEnrollIndex?eventId=" + active.id,
						null);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		AsyImageView img;
		TextView name;
		TextView time;
		TextView checkCount;
		TextView status;
		View toCheckCount;
		View qr;
		View share;
	}
}
