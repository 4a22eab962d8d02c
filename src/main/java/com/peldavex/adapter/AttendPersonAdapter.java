/*
 * Lists the users attending an event, each row showing an avatar, display name, role and a link to
 * that user's detail page. For each row it asks UserInfoManager for a stored profile by user id;
 * when one exists its data is displayed and its username and nickname are copied into the list's
 * User, otherwise the row falls back to the item's own fields and a rounded default icon. Tapping
 * the link opens UserDetialPage with that User as the "user" extra.
 */
package com.peldavex.adapter;

import android.app.Activity;
import android.content.Intent;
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
import com.peldavex.task.UserInfoManager;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;

import java.util.ArrayList;

public class AttendPersonAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<User> persons;
	private Activity context;
	
    private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};
	
	public AttendPersonAdapter(Activity context,ArrayList<User> data){
		persons = data;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHold hold = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_activity_attend, null);
			hold = new ViewHold();
			hold.icon = (AsyImageView) convertView.findViewById(R.id.persion_icon);
			hold.icon.setDefaultImage(R.drawable.m);
			hold.icon.setFilter(new AsyImageView.ImageFilter() {
				@Override
				public void onLoadSuccess() {
					
				}
				@Override
				public Bitmap filter(Bitmap bitmap) {
					return ImageUtils.toRoundCorner(context,bitmap, BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_head));
				}
			});
			hold.name = (TextView) convertView.findViewById(R.id.name);
			hold.role = (TextView) convertView.findViewById(R.id.role);
			hold.to = (TextView) convertView.findViewById(R.id.to);
			convertView.setTag(hold);
		}else{
			hold = (ViewHold) convertView.getTag();
		}
		final User user = (User) getItem(position);
		// The numeric user id becomes a string by concatenation for the lookup; a null result
		// means no stored profile and selects the fallback branch.
		User userLoad = UserInfoManager.getInstance().loadUserInfo(user.userid+"");
		if(userLoad != null){
			hold.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + userLoad.avatar+HttpProxy.getThumbImageUrl(165, 165));
			hold.name.setText(userLoad.nickname != null && !"".equals(userLoad.nickname) ? userLoad.nickname : userLoad.getUsername());
		    hold.role.setText(userLoad.authTitle == null ? "" : userLoad.authTitle);
		    // Copying these fields back changes the list's own User, so the detail page opened
		    // from this row receives the loaded names.
		    user.setUsername(userLoad.getUsername());
		    user.nickname = userLoad.nickname;
		}else{
			// The default m drawable gets the same toRoundCorner treatment with bg_head that the
			// filter gives downloaded avatars.
			hold.icon.setImageBitmap(ImageUtils.toRoundCorner(context,BitmapFactory.decodeResource(context.getResources(), R.drawable.m), BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_head)));
			hold.name.setText(user.nickname != null && !"".equals(user.nickname) ? user.nickname : user.getUsername());
			hold.role.setText(user.authTitle == null ? "" : user.authTitle);
		}
		
		// A new listener is attached on every bind, so a recycled row opens the user now at its
		// position rather than the one it showed before.
		hold.to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent touserInfoPage = new Intent(context,UserDetialPage.class);
				touserInfoPage.putExtra("user", user);
				context.startActivity(touserInfoPage);
			}
		});
		return convertView;
	}
	
	static class ViewHold{
		AsyImageView icon;
		TextView name;
		TextView role;
		TextView to;
	}

}
