package com.peldavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peldavex.R;
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.IDObject;
import com.peldavex.bean.User;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.SmileUtils;

import java.util.List;

/**
 * Rows are laid out with every entry of the static category array first, then one row per
 * conversation object in msgs.
 */
public class MessagesAdapter extends BaseAdapter {

	public MessagesAdapter(Context context,
			List<IDObject> msgs) {
		this.context = context;
		this.msgs = msgs;
	}

	static class MessageViewHolder {
		private TextView content;
		private TextView name;
		private AsyImageView icon;
		private TextView date;
		private TextView msgTip;
	}
	
	static class CategoryViewHolder {
		private TextView name;
		private TextView count;
		private ImageView icon;
	}
	
	private static final int TYPE_CATEGORY = 0;
	private static final int TYPE_MESSAGE = 1;
	
	/**
	 * This array is static, so replacing it changes the row count and positions of every instance.
	 * An empty array means the list holds only conversation rows.
	 */
	public static String[] category = new String[0];
	

	private List<IDObject> msgs;
	private Context context;
	
	@Override
	public int getCount() {
		// With 4 categories and 10 conversations the list has 14 rows.
		return msgs.size() + category.length;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the category rows are shifted down. With 4 categories, position 5 returns
		// msgs.get(1).
		if(position < category.length)
			return category[position];
		else
			return msgs.get(position - category.length);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,  View convertView, ViewGroup parent) {
		// The list recycles a convertView only into a row of the same view type, so the holder
		// cast below matches the layout made by makeView.
		int type = getItemViewType(position);
		if (convertView == null) {
			convertView = makeView(type);
		}
		if (type == TYPE_CATEGORY) {
			CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();
			holder.name.setText(category[position]);
			switch (position) {
			case 0:
				holder.icon.setImageResource(
						R.drawable.message_icon_me_at_selector);
				break;
				
			case 1:
				holder.icon.setImageResource(
						R.drawable.message_icon_at_me_selector);
				break;
				
			case 2:
				holder.icon.setImageResource(
						R.drawable.message_icon_ding_me_selector);
				break;
				
			case 3:	
				holder.icon.setImageResource(
						R.drawable.message_icon_see_me_selector);
				break;
			}
			
		} else
			if (type == TYPE_MESSAGE) {
			MessageViewHolder holder = (MessageViewHolder) convertView.getTag();
			IDObject o = (IDObject) getItem(position);
			// The chat conversation is looked up by the object's ID converted to a string.
			EMConversation conversation = EMChatManager.getInstance().getConversation(""+o.getID());
			EMMessage msg = conversation.getLastMessage();
			
			int msgNum = conversation.getUnreadMsgCount();
			if(msgNum == 0){
				holder.msgTip.setVisibility(View.GONE);
			}
			else{
				holder.msgTip.setVisibility(View.VISIBLE);
			}
			// The badge shows at most two digits, so 150 unread messages display as "99". The text
			// is set even when the badge is hidden.
			holder.msgTip.setText(msgNum>99?"99":msgNum+"");
			
			// Any object that is not a User must be a ChatRoom, or this cast throws.
			if(!(o instanceof User)){
				ChatRoom room = (ChatRoom) o;
				List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
				EMGroup group = null;
				for (EMGroup g	 : groups) {
					// The group name found here is also written back to the room object, not only
					// to the row.
					if (g.getGroupId().equals(conversation.getUserName())) {
						group = g;
						holder.icon.setImageUrl("");
						holder.name.setText(g.getGroupName());
						room.setName(g.getGroupName());
						break;
					}
				}
				// If no local group matches the conversation, the row and the room fall back to a
				// fixed name.
				if (group == null) {
					holder.icon.setImageUrl("");
					holder.name.setText("直播间");
					room.setName("直播间");
				}
			}
			else if (msg != null) {
				// The user is filled in only when a last message exists. For sent messages the
				// recipient's attributes are read, for received ones the sender's.
				User user  =(User) o;
				String headImgUrl= "";
				String userName= "";
				switch (msg.direct) {
				case SEND:
					// If an attribute cannot be read, the empty default is kept and the row still
					// renders.
					try {
						headImgUrl = msg.getStringAttribute("toHeadUrl");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						userName = msg.getStringAttribute("toNickName");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The avatar URL is the image host, then the stored path, then a 165x165
					// thumbnail suffix.
					holder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + headImgUrl + HttpProxy.getThumbImageUrl(165, 165));
					holder.name.setText(userName);
					user.setUsername(msg.getTo());
					user.avatar= headImgUrl;
					user.nickname= userName;
					break;
				case RECEIVE:
					try {
						headImgUrl = msg.getStringAttribute("headImageURL");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						userName = msg.getStringAttribute("userName");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					holder.icon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + headImgUrl + HttpProxy.getThumbImageUrl(165, 165));
					holder.name.setText(userName);
					
					user.setUsername(msg.getFrom());
					user.nickname= userName;
					user.avatar= headImgUrl;
					break;
				}
				
				
			}
			else {
				// Without a last message a recycled row drops the previous user's name and avatar.
				holder.icon.setImageUrl("");
				holder.name.setText("");
			}
			// Text is cleared explicitly because a recycled row would otherwise keep the previous
			// conversation's preview.
			if (msg == null) {
				holder.content.setText("");
				holder.date.setText("");
			} else {
				holder.date.setText(
						DateFormat.format("HH:mm", msg.getMsgTime()));
				EMMessage.Type msgType = msg.getType();
				switch (msgType) {
	            case TXT:
	                TextMessageBody txtBody = (TextMessageBody) msg.getBody();
	                Spannable span = SmileUtils.getSmiledText(context, (txtBody).getMessage());
	                // 设置内容
	                holder.content.setText(span, TextView.BufferType.SPANNABLE);
	                break;
	            case IMAGE:
	                // 设置内容
	                holder.content.setText("[图片]");
	                break;
	            default:
	                holder.content.setText("未知消息");
	                break;
	            }
			}
		}
			
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if(position < category.length)
			return TYPE_CATEGORY;
		return TYPE_MESSAGE;
	}
	
	/**
	 * The holder is stored as the view's tag so getView can rebind the row without looking up its
	 * children again.
	 */
	private View makeView(int type) {
		View conv = null;
		if (type == TYPE_CATEGORY) {
			conv = LayoutInflater.from(context).inflate(
					R.layout.item_message_total, null);
			CategoryViewHolder holder = new CategoryViewHolder();
			holder.icon = (ImageView) conv.findViewById(R.id.message_icon);
			holder.count = (TextView) conv.findViewById(R.id.message_userCount);
			holder.name = (TextView) conv.findViewById(R.id.message_title);
			conv.setTag(holder);
		} else
			if (type == TYPE_MESSAGE) {
			conv = LayoutInflater.from(context).inflate(
					R.layout.item_message_recent, null);
			MessageViewHolder holder = new MessageViewHolder();
			holder.icon = (AsyImageView) conv.findViewById(R.id.message_icon);
			holder.content = (TextView) conv.findViewById(R.id.message_content);
			holder.name = (TextView) conv.findViewById(R.id.message_title);
			holder.date = (TextView) conv.findViewById(R.id.message_date);
			holder.msgTip = (TextView) conv.findViewById(R.id.msgTip);
			// The default image shows until the load finishes. The filter rounds the loaded bitmap
			// using the bg_head resource.
			holder.icon.setDefaultImage(R.drawable.m);
			holder.icon.setFilter(new AsyImageView.ImageFilter() {
				
				@Override
				public void onLoadSuccess() {
				}
				
				@Override
				public Bitmap filter(Bitmap bitmap) {
						return ImageUtils.toRoundCorner(context, bitmap, BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_head));
				}
			});
			conv.setTag(holder);
		}
		return conv;
	}
	
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};
}
