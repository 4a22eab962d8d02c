/*
 * Renders an EMMessage list as chat rows, picking per message one of three view types: received
 * layout, sent layout with status markers, or a tiny empty TextView that hides a message. When
 * onlyManager is on, group-chat messages not sent by the group's owner get the empty type. Each
 * real row shows avatar, sender name or send status, time, and either smiley text or an image.
 * Image rows go through handleImageMessage and showImageView, which use a cached thumbnail and
 * open ShowBigImage on tap, or hand the work to LoadImageTask. Static helpers format timestamps
 * relative to today.
 */
package com.peldavex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;
import com.peldavex.R;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.task.LoadImageTask;
import com.peldavex.ui.ShowBigImage;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.view.photoview.ImageCache;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageUtils;
import com.peldavex.util.SmileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class ChatMessageAdapter extends BaseAdapter {

	// Passed as the remote location for a sent image whose local file is missing, instead of null.
	public static final String IMAGE_DIR = "chat/image/";
	private Activity context;
	private List<EMMessage> msgs;
	public static final int RECEIVED_MESSAGE = 0;
	public static final int SEND_MESSAGE = 1;
	public static final int EMPTY = 2;
	// Full year-month-day hour:minute pattern for each row's time, unlike the shorter static
	// helpers below.
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	// When true, group chats show only the owner's messages; groupName is the key passed to
	// EMGroupManager.getGroup.
	private boolean onlyManager = false;
	private String groupName;
	private static final String TAG = "msg";

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

	public ChatMessageAdapter(Activity context, List<EMMessage> msgs) {
		this.context = context;
		this.msgs = msgs;
	}

	// Changes the filter and refreshes, so getItemViewType reclassifies every row on the next
	// layout.
	public void onlyManager(boolean onlyManager, String groupName) {
		this.onlyManager = onlyManager;
		this.groupName = groupName;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public EMMessage getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		if (convertView == null) {
			convertView = makeView(viewType);
		}
		// An EMPTY row is a bare TextView with no holder, so it is returned before any binding.
		if (convertView instanceof TextView)
			return convertView;

		ViewHolder holder = (ViewHolder) convertView.getTag();
		final EMMessage msg = getItem(position);
		EMMessage.Type msgType = msg.getType();

		// Read only for sent messages, whose avatar is the current user's.
		User currentUser = UserManager.getInstance().getCurrentUser();
		switch (msg.direct) {
		case RECEIVE:
			String icon = "";
			try {
				// The sender's avatar and name travel as message attributes; if reading one
				// throws, the trace is printed and the empty default is kept.
				icon = msg.getStringAttribute("headImageURL");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String userName = "";
			try {
				userName = msg.getStringAttribute("userName");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			holder.chatName.setText(userName);
			holder.userIcon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + icon + HttpProxy.getThumbImageUrl(165, 165));
			break;
		case SEND:
			// Only FAIL shows the failure marker and only INPROGRESS shows the progress view;
			// every other status hides both.
			switch (msg.status) {
			case SUCCESS:
				holder.statusFailed.setVisibility(View.INVISIBLE);
				holder.statusProgress.setVisibility(View.INVISIBLE);
				break;
			case FAIL:
				holder.statusFailed.setVisibility(View.VISIBLE);
				holder.statusProgress.setVisibility(View.INVISIBLE);
				break;
			case INPROGRESS:
				holder.statusFailed.setVisibility(View.INVISIBLE);
				holder.statusProgress.setVisibility(View.VISIBLE);
				break;
			case CREATE:
				holder.statusFailed.setVisibility(View.INVISIBLE);
				holder.statusProgress.setVisibility(View.INVISIBLE);
				break;
			default:
				holder.statusFailed.setVisibility(View.INVISIBLE);
				holder.statusProgress.setVisibility(View.INVISIBLE);
				break;
			}
			holder.userIcon.setImageUrl(com.peldavex.chat.WebRequest.IMG_URL + currentUser.avatar + HttpProxy.getThumbImageUrl(165, 165));
			break;
		default:
			break;
		}
		
		holder.userIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The attribute is read with -1 as its default; if the call throws, userId stays
				// 0.
				long userId = 0;
				try {
					userId = msg.getIntAttribute("userId", -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent touserInfoPage = new Intent(context,UserDetialPage.class);
				touserInfoPage.putExtra("isSendMsg", false);
				touserInfoPage.putExtra("userid", userId);
				context.startActivity(touserInfoPage);
			}

		});
		
		Date date = new Date(msg.getMsgTime());
		holder.date.setText(sdf.format(date));
		// A message without a body shows empty text, and the text and image views keep whatever
		// visibility the recycled row had.
		if (msg.getBody() == null) {
			holder.msgContent.setText("");
		} else {
			switch (msgType) {
			case IMAGE:
				holder.msgContent.setVisibility(View.GONE);
				holder.iv.setVisibility(View.VISIBLE);
				handleImageMessage(msg, holder, position, convertView);
				break;
			case TXT:
				holder.msgContent.setVisibility(View.VISIBLE);
				holder.iv.setVisibility(View.GONE);
				TextMessageBody txtBody = (TextMessageBody) msg.getBody();
				// SmileUtils turns the plain text into a Spannable, set with the SPANNABLE buffer
				// type.
				Spannable span = SmileUtils.getSmiledText(context, txtBody.getMessage());
				holder.msgContent.setText(span, TextView.BufferType.SPANNABLE);
				break;
			default:
				holder.msgContent.setVisibility(View.GONE);
				holder.iv.setVisibility(View.GONE);
				break;
			}
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three type constants, since ListView recycles views per type and getView
		// casts their tags.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage msg = getItem(position);
		// The filter applies only when onlyManager is on and the message is a group chat; then a
		// message from any sender other than the owner returns EMPTY.
		if (onlyManager && msg.getChatType() == EMMessage.ChatType.GroupChat) {
			EMGroup group = EMGroupManager.getInstance().getGroup(groupName);
			// Any exception while comparing with the owner is swallowed, and the message falls
			// through to a normal type and stays visible.
			try {
				// only messages from the group owner are shown
				if (!msg.getFrom()
						.equals(group.getOwner()))
					return EMPTY;
			} catch (Exception e) {
			}
		}
		return msg.direct == EMMessage.Direct.RECEIVE ? RECEIVED_MESSAGE : SEND_MESSAGE;
	}

	// Only the sent layout has status views, so a received holder keeps them null; getView touches
	// them only for SEND messages, which map to the sent layout.
	private View makeView(int type) {
		
		View view = null;
		ViewHolder holder = new ViewHolder();
		switch (type) {
			case RECEIVED_MESSAGE:
				view = LayoutInflater.from(context).inflate(R.layout.item_chat_left, null);
				break;
			case SEND_MESSAGE:
				view = LayoutInflater.from(context).inflate(R.layout.item_chat_right, null);
				holder.statusFailed = view.findViewById(R.id.statusFailed);
				holder.statusProgress = view.findViewById(R.id.statusProgress);
				break;
			case EMPTY:
				view = new TextView(context);
				// A 10 by 1 pixel row hides the filtered message while keeping its position in the
				// list.
				AbsListView.LayoutParams p = new AbsListView.LayoutParams(10, 1);
				view.setLayoutParams(p);
				return view;
			default:
				break;
		}
				
		holder.msgContent = (TextView) view.findViewById(R.id.chat_text_content);
		holder.userIcon = (AsyImageView) view.findViewById(R.id.chat_icon);
		holder.date = (TextView) view.findViewById(R.id.chat_date);
		holder.iv = ((ImageView) view.findViewById(R.id.chat_img_content));
		holder.chatName = ((TextView) view.findViewById(R.id.chat_name));
		holder.userIcon.setFilter(new AsyImageView.ImageFilter() {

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
		holder.userIcon.setDefaultImage(R.drawable.m);
		view.setTag(holder);
		return view;
	}

	private static class ViewHolder {
		private AsyImageView userIcon;
		private TextView msgContent;
		private TextView date;
		private View statusFailed;
		private View statusProgress;
		private ImageView iv;
		private TextView chatName;
	}

	private void handleImageMessage(EMMessage message, ViewHolder holder, int position, View convertView) {

		// A received image in progress keeps the placeholder; otherwise the placeholder shows
		// first and is replaced only when a local URL exists.
		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (message.status == EMMessage.Status.INPROGRESS) {
				holder.iv.setImageResource(R.drawable.default_image);
			} else {
				holder.iv.setImageResource(R.drawable.default_image);
				ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
				if (imgBody.getLocalUrl() != null) {
					String remotePath = imgBody.getRemoteUrl();
					// Local paths for the full image and thumbnail are derived from the remote
					// URLs, and the remote URL is passed on as the download source.
					String filePath = ImageUtils.getImagePath(remotePath);
					String thumbRemoteUrl = imgBody.getThumbnailUrl();
					String thumbnailPath = ImageUtils.getThumbnailImagePath(thumbRemoteUrl);
					
					showImageView(thumbnailPath, holder.iv, filePath, imgBody.getRemoteUrl(), message);
				}
			}
		} else {
			// For a sent image the local file is the source; when it exists no remote location is
			// passed, otherwise IMAGE_DIR is.
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			String filePath = imgBody.getLocalUrl();
			if (filePath != null && new File(filePath).exists()) {
				showImageView(ImageUtils.getThumbnailImagePath(filePath), holder.iv, filePath, null, message);
			} else {
				showImageView(ImageUtils.getThumbnailImagePath(filePath), holder.iv, filePath, IMAGE_DIR, message);
			}
		}

	}

	private boolean showImageView(final String thumbernailPath, final ImageView iv, final String localFullSizePath, String remoteDir, final EMMessage message) {
		final String remote = remoteDir;
		EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		if (bitmap != null) {
			// thumbnail image is already loaded, reuse the drawable
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.err.println("image view on click");
					Intent intent = new Intent(context, ShowBigImage.class);
					// On tap the full image opens from the local file when present; otherwise
					// ShowBigImage gets the body's secret and the remote location.
					File file = new File(localFullSizePath);
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						intent.putExtra("uri", uri);
						System.err.println("here need to check why download everytime");
					} else {
						// The local full size pic does not exist yet.
						// ShowBigImage needs to download it from the server
						// first
						intent.putExtra("secret", ((ImageMessageBody)message.getBody()).getSecret());
						intent.putExtra("remotepath", remote);
					}
					// A read receipt goes only for received, not yet acked, non-group messages; if
					// sending throws, isAcked stays false and the next tap tries again.
					if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked && message.getChatType() != EMMessage.ChatType.GroupChat) {
						try {
							EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							// 不重复发已读回执
							message.isAcked = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					context.startActivity(intent);
				}
			});

		} else {
			// On a cache miss every input, including the view, activity and message, goes to
			// LoadImageTask, and no click listener is set here.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath, remote, message.getChatType(), iv, context, message);
		}

		// Returns true on both paths.
		return true;
	}

	/**
	 * 根据消息的时间戳计算出消息的时间<br/>
	 * 
	 * 今天、昨天、前天的消息显示为：今天/昨天/前天 时:分，<br/>
	 * 更早的消息显示为：月-日 时:分<br/>
	 * 
	 * @param timesamp
	 * @return
	 */
	public static String getChatTime(long timesamp) {
		String result = "";
		Calendar today = Calendar.getInstance();
		Calendar otherDay = Calendar.getInstance();
		otherDay.setTimeInMillis(timesamp);
		// number of calendar days between the message and today
		int daysAgo = -1;
		if (today.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR)) {
			// Same year: a plain day-of-year difference, so a message at 23:59 on day 100 viewed
			// at 00:01 on day 101 gives 1 and reads as yesterday.
			daysAgo = today.get(Calendar.DAY_OF_YEAR) - otherDay.get(Calendar.DAY_OF_YEAR);
		} else if (today.get(Calendar.YEAR) - otherDay.get(Calendar.YEAR) == 1) {
			// Previous year: days left in that year plus today's day-of-year; a message on day 365
			// of a 365-day year seen on day 2 gives 2 + 365 - 365 = 2, the day before yesterday.
			daysAgo = today.get(Calendar.DAY_OF_YEAR) + otherDay.getActualMaximum(Calendar.DAY_OF_YEAR)
					- otherDay.get(Calendar.DAY_OF_YEAR);
		}

		switch (daysAgo) {
		case 0:
			result = "今天 " + getHourAndMin(timesamp);
			break;
		case 1:
			result = "昨天 " + getHourAndMin(timesamp);
			break;
		case 2:
			result = "前天 " + getHourAndMin(timesamp);
			break;

		// Older messages, messages more than one year back and future timestamps (negative daysAgo)
		// use month-day form, without the year.
		default:
			result = getTime(timesamp);
			break;
		}

		return result;
	}

	public static String getHourAndMin(long time) {
		// A new formatter per call means these static helpers share no SimpleDateFormat state.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(time));
	}

	public static String getTime(long time) {
		// Month-day and hour:minute, with no year.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		return format.format(new Date(time));
	}
}
