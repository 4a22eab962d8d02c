/*
 * Shows a list of User beans as rows of R.layout.item_angel with a rounded avatar, a display name
 * and a title. The avatar is fetched by AsyImageView from WebRequest.IMG_URL plus the user's
 * avatar path and a 165 by 165 thumbnail suffix from HttpProxy, and the filter reshapes each
 * downloaded bitmap before display. The list is held as given and its size drives getCount.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.cache.ImageLoader;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;

import java.util.List;

public class AngelAdapter extends BaseAdapter {
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};
	private ImageLoader imlageloader;
	private Context context;
	private List<User> msgs;

	public AngelAdapter(Context context, List<User> msgs) {
		this.context = context;
		this.msgs = msgs;
		imlageloader = new ImageLoader(context);
		// R.drawable.m is this loader's fallback icon; rows load through AsyImageView with the
		// same default.
		imlageloader.default_icon_res = R.drawable.m;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder Holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_angel, null);
			Holder = new ViewHolder();
			Holder.icon = (AsyImageView) convertView.findViewById(R.id.icon);
			Holder.icon.setDefaultImage(R.drawable.m);
			// Each downloaded bitmap is passed to ImageUtils.toRoundCorner together with the
			// bg_head drawable, which is decoded again for every image.
			Holder.icon.setFilter(new AsyImageView.ImageFilter() {

				@Override
				public Bitmap filter(Bitmap bitmap) {
					return ImageUtils.toRoundCorner(context, bitmap,
							BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_head));

				}

				@Override
				public void onLoadSuccess() {

				}
			});
			Holder.name = (TextView) convertView.findViewById(R.id.name);
			Holder.title = (TextView) convertView.findViewById(R.id.title);
			Holder.count = (TextView) convertView.findViewById(R.id.activity_count);
			Holder.yuyue = (TextView) convertView.findViewById(R.id.yuyue);
			convertView.setTag(Holder);
		} else {
			Holder = (ViewHolder) convertView.getTag();
		}
		final User user = getItem(position);
		Holder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + user.avatar+HttpProxy.getThumbImageUrl(165, 165));
		// The nickname is shown unless it is null or empty, in which case the username is used; a
		// null authTitle clears the title so a recycled row shows no stale text.
		Holder.name.setText(user.nickname != null && !"".equals(user.nickname) ? user.nickname : user.getUsername());
		Holder.title.setText(user.authTitle == null ? "" : user.authTitle);
		return convertView;
	}

	class ViewHolder {
		private AsyImageView icon;
		private TextView name;
		private TextView title;
		private TextView count;
		private TextView yuyue;
	}
}
