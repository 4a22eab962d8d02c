/*
 * Shows a topic's comments in a list view, each row with an avatar, nickname, shortened time and
 * emoticon-rendered text. The first constructor shares the caller's list. The second wraps a
 * single comment in a new list, so addItem, addMore and clear work the same way for both. Each
 * time getView binds a row, it picks the avatar from the cached user info, falling back to the
 * comment's own avatar path. It also sets the reply and avatar click listeners again so that they
 * act on the row's current comment. The reply click requires the adapter's context to be a
 * TopicDetialPage.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavex.R;
import com.peldavex.bean.CommentModel;
import com.peldavex.bean.User;
import com.peldavex.task.UserInfoManager;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.SmileUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	/**
	 * With the list constructor, this is the caller's own list, so the adapter's add and clear
	 * calls also change it.
	 */
	List<CommentModel> bbs;
	private Context context;
	private LayoutInflater inflater;
	public int width;
	public float density;

	public CommentAdapter(Context context, List<CommentModel> bbs) {
		this.context = context;
		this.bbs = bbs;
		inflater = LayoutInflater.from(this.context);
		// Width in pixels and density are read once from the display metrics when the adapter is
		// built.
		width = context.getResources().getDisplayMetrics().widthPixels;
		density = context.getResources().getDisplayMetrics().density;
	}

	public CommentAdapter(Context context, CommentModel bbs) {
		this.context = context;
		this.bbs = new ArrayList<CommentModel>();
		// A fresh ArrayList is created so that later additions do not change anything the caller
		// owns.
		this.bbs.add(bbs);
		inflater = LayoutInflater.from(this.context);
		width = context.getResources().getDisplayMetrics().widthPixels;
		density = context.getResources().getDisplayMetrics().density;
	}
	
	/**添加一条评论*/
	public void addItem(CommentModel model){
		bbs.add(model);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bbs.size();
	}

	public void clear() {
		bbs.clear();
		notifyDataSetChanged();
	}

	public void addMore(List<CommentModel> bbs) {
		this.bbs.addAll(bbs);
		notifyDataSetChanged();
	}

	@Override
	public CommentModel getItem(int position) {
		return bbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (AsyImageView) convertView.findViewById(R.id.bbs_icon);
			// The m drawable shows until the remote avatar finishes loading.
			viewHolder.icon.setDefaultImage(R.drawable.m);
			viewHolder.icon.setFilter(new AsyImageView.ImageFilter() {
				@Override
				public Bitmap filter(Bitmap bitmap) {
					// Each loaded avatar is passed through ImageUtils.toRoundCorner together with
					// the bg_head drawable, which is decoded again on every load.
					return ImageUtils.toRoundCorner(context, bitmap, BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_head));
				}

				@Override
				public void onLoadSuccess() {
					
				}
			});
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.toReplay = convertView.findViewById(R.id.to_replay);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final CommentModel c = getItem(position);
		// Looks the author up by userId as a string. When no user is found, the comment's own
		// avatar path is shown, so a recycled row drops the previous author's avatar.
		User userLoad = UserInfoManager.getInstance().loadUserInfo(c.userId+"");
		if(userLoad != null){
			// The 165 by 165 thumbnail suffix from HttpProxy is appended after the relative avatar
			// path and the image base URL.
			viewHolder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + userLoad.avatar +HttpProxy.getThumbImageUrl(165, 165));
		}else{
			viewHolder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + c.avator +HttpProxy.getThumbImageUrl(165, 165));
		}
		viewHolder.name.setText(c.nickname);
		// The last three characters of createTime are cut off, so a 19-character time shows 16
		// characters; createTime must have at least three characters.
		viewHolder.time.setText(c.createTime.substring(0, c.createTime.length() - 3));
		// A positive toUserId marks the comment as a reply. The text then becomes "回复 @" plus the
		// target's nickname, a colon and the content, before SmileUtils turns emoticon codes into
		// spans.
		if (c.toUserId > 0) {
			String html = "回复 @"+c.toNickname +":"+c.content;
			Spannable span = SmileUtils.getSmiledText(context, html);
			viewHolder.content.setText(span, TextView.BufferType.SPANNABLE);
		} else {
			Spannable span = SmileUtils.getSmiledText(context, c.content);
			viewHolder.content.setText(span, TextView.BufferType.SPANNABLE);
		}
		// The listeners are replaced on every bind because recycled rows would otherwise still
		// capture the comment of an earlier position.
		viewHolder.toReplay.setOnClickListener(new View.OnClickListener() {
			// The context is cast to TopicDetialPage here, so this adapter only works for replies
			// when it is built with that activity.
			@Override
			public void onClick(View v) {
				((TopicDetialPage)context).toReplay(c);
			}
		});
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toUser = new Intent(context, UserDetialPage.class);
				// Opens the author's detail page and passes the numeric userId under the "userid"
				// key.
				toUser.putExtra("userid", c.userId);
				context.startActivity(toUser);
			}
		});
		return convertView;
	}

	class ViewHolder {
		AsyImageView icon;
		TextView name;
		TextView time;
		TextView content;
		View toReplay;
	}
}
