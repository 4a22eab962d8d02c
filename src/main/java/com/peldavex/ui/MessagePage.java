/*
 * Builds the recent-chats list from every non-empty chat conversation the chat manager holds,
 * newest last message first, and shows it in a ListView. loadRecentUserList does the work: it
 * refills the shared userList, makes the adapter and click listener on the first run, and asks the
 * adapter to redraw. It runs when the view is built, on each resume and on onMessageNotify.
 * refreshInfo only asks for a redraw, one second later, through the handler. Tapping a row opens
 * ChatActivity for a single user or for a group.
 */
package com.peldavex.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.peldavex.R;
import com.peldavex.adapter.MessagesAdapter;
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.IDObject;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 消息页面
 */
public class MessagePage extends Fragment {

	private ListView message_list;
	/**
	 * Passed by reference to the adapter, so clearing, refilling and then calling
	 * notifyDataSetChanged is how the list on screen changes.
	 */
	private List<IDObject> userList = new ArrayList<IDObject>();
	/**
	 * Redraws the current list without reloading it; message 0 from refreshInfo arrives here on
	 * the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MessagesAdapter adapter = (MessagesAdapter) message_list
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.layout_message, null);
		initView(layout);
		return layout;
	}

	private void initView(View view) {
		message_list = (ListView) view.findViewById(R.id.message_list);
		loadRecentUserList();
	}

	public void onMessageNotify() {
		loadRecentUserList();
	}

	public void loadRecentUserList() {
		// The list is cleared before the signed-in check, so with no current user the redraw shows
		// an empty list.
		userList.clear();
		MessagesAdapter adapter = (MessagesAdapter) message_list.getAdapter();
		if (UserManager.getInstance().getCurrentUser() != null) {
			Map<String, EMConversation> conversationMap = EMChatManager
					.getInstance().getAllConversations();
			for (Iterator<String> iterator = conversationMap.keySet()
					.iterator(); iterator.hasNext();) {
				String username = iterator.next();
				EMConversation conversation = conversationMap.get(username);
				// Conversations with no messages are left out.
				if (conversation.getAllMessages().size() != 0) {
					// Group conversations become a ChatRoom holding the group id; all others
					// become a User holding the map key as username.
					if (conversation.isGroup()) {
						ChatRoom room = new ChatRoom();
						room.setHxGroupId(username);
						userList.add(room);
					} else {
						User user = new User();
						user.setUsername(username);
						userList.add(user);
					}
				}
			}

			// 按最后一条消息时间倒序排列
			Collections.sort(userList, new Comparator<IDObject>() {

				@Override
				public int compare(IDObject lhs, IDObject rhs) {
					// Newest first: with last-message times 100 for lhs and 200 for rhs,
					// Long.compare(200, 100) is positive, so rhs sorts ahead. Any exception, such
					// as a missing conversation or last message, returns -1 and puts lhs first.
					try {
						EMMessage message1 = EMChatManager
								.getInstance()
								.getConversation(
										lhs.getID() + "").getLastMessage();
						long time1 = message1.getMsgTime();
						EMMessage message2 = EMChatManager
								.getInstance()
								.getConversation(
										rhs.getID() + "").getLastMessage();
						long time2 = message2.getMsgTime();
						return Long.compare(time2, time1);
					} catch (Exception e) {
						return -1;
					}
				}

			});
			// The adapter and listener are created only on the first load; later loads reuse them
			// and only redraw.
			if (message_list.getAdapter() == null) {
				adapter = new MessagesAdapter(getActivity(), userList);
				message_list.setAdapter(adapter);
				message_list
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Rows at positions below MessagesAdapter.category.length are
								// ignored; only later rows are read as a User or ChatRoom.
								if (position >= MessagesAdapter.category.length) {
									IDObject obj = (IDObject) parent
											.getItemAtPosition(position);
									if (obj instanceof User) {
										User user = (User) obj;
										Intent intent = new Intent(
												getActivity(),
												ChatActivity.class);
										intent.putExtra(
												"extra_title",
												user.nickname + "");
										intent.putExtra(
												"extra_user", user);
										startActivity(intent);
									} else if (obj instanceof ChatRoom) {
										ChatRoom room = (ChatRoom) obj;
										Intent ii = new Intent(getActivity(),
												ChatActivity.class);
										ii.putExtra("extra_group",
												room);
										ii.putExtra("extra_title",
												room.getName());
										startActivity(ii);
									}
								}
							}

						});
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadRecentUserList();
	}

	public void refreshInfo() {
		if (!handler.hasMessages(0)) {
			// The hasMessages check merges several calls within the second into a single redraw.
			handler.sendEmptyMessageDelayed(0, 1 * 1000);
		}
	}

}
