/*
 * Runs one chat conversation. onCreate sends a user who is not logged in to the login screen,
 * takes a single or group peer from the intent, and fills the list from the chat SDK's stored
 * conversation. The messages list is shared with ChatMessageAdapter, and refresh is the only place
 * that refills it: on open, after each send and on the incoming-message hook. Sending builds a
 * text message with profile attributes and hands it to the SDK, whose callback only redraws rows
 * on the main thread. The face and more panels toggle so that at most one shows.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peldavex.BaseActivity;
import com.peldavex.LoginActivity;
import com.peldavex.R;
import com.peldavex.adapter.ChatMessageAdapter;
import com.peldavex.adapter.ExpressionAdapter;
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.SmileUtils;
import com.peldavex.view.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面: a single chat with "extra_user" or a group chat in "extra_group", titled
 * "extra_title". Lists the conversation and sends text messages; smileys picked from the face panel are sent
 * as their text codes.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private ListView chatList;
	private EditText edit;
	private View llBtnContainer;
	private View llFaceContainer;

	/**
	 * Holds the same messages list object, so refresh refills it in place and notifyDataSetChanged
	 * redraws it.
	 */
	private ChatMessageAdapter adapter;
	// A copy of the conversation's messages, refilled on every refresh.
	private List<EMMessage> messages = new ArrayList<EMMessage>();

	// The conversation key: the user's chat name or the group id.
	private String peer;
	/**
	 * Set only when no "extra_user" is given. It decides both the group chat type of sent messages
	 * and whether the owner-only filter is offered.
	 */
	private boolean isGroup;
	/**
	 * Receiver details copied into every sent message. An empty nickname falls back to the screen
	 * title.
	 */
	private String peerAvatar;
	private String peerNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chatting needs a logged-in user.
		if (UserManager.getInstance().getCurrentUser() == null) {
			// Login opens in place of this screen. The return skips setContentView, so none of the
			// view fields below are set.
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_chat);

		String title = getIntent().getStringExtra("extra_title");
		User user = (User) getIntent().getSerializableExtra("extra_user");
		ChatRoom room = (ChatRoom) getIntent().getSerializableExtra("extra_group");
		// A user extra wins over a group extra. The user's chat name is the conversation key for
		// single chats, and the group id is the key for groups.
		if (user != null) {
			peer = user.getUsername();
			peerAvatar = user.avatar;
			peerNickname = user.nickname;
		} else {
			isGroup = true;
			peer = room.getHxGroupId();
			peerAvatar = room.getImg();
			peerNickname = room.getName();
		}
		// For example, a peer with an empty nickname goes out in sent messages under the screen
		// title.
		if (TextUtils.isEmpty(peerNickname)) {
			peerNickname = title;
		}

		TextView titleText = (TextView) findViewById(R.id.chat_title_text);
		titleText.setText(title);
		CompoundButton onlyManager = (CompoundButton) findViewById(R.id.onlyManager);
		chatList = (ListView) findViewById(R.id.chatList);
		edit = (EditText) findViewById(R.id.edit);
		llBtnContainer = findViewById(R.id.ll_btn_container);
		llFaceContainer = findViewById(R.id.ll_face_container);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.text_edit).setOnClickListener(this);
		findViewById(R.id.chat_face).setOnClickListener(this);
		findViewById(R.id.chat_more).setOnClickListener(this);

		adapter = new ChatMessageAdapter(this, messages);
		chatList.setAdapter(adapter);
		initFacePage();

		if (isGroup) {
			// Checked shows only the group owner's messages.
			onlyManager.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					adapter.onlyManager(isChecked, peer);
				}
			});
		} else {
			onlyManager.setVisibility(View.GONE);
		}
		// Fills the list and marks the conversation read, once the views and adapter exist.
		refresh();
	}

	/**
	 * 表情面板: one page with ee_1 .. ee_35; a tap adds the smiley's code to the message.
	 */
	private void initFacePage() {
		final View page = getLayoutInflater().inflate(R.layout.expression_gridview, null);
		List<String> names = new ArrayList<String>();
		// Builds the names ee_1 to ee_35. Each must match a static field of SmileUtils for a tap
		// on it to work.
		for (int x = 1; x <= 35; x++) {
			names.add("ee_" + x);
		}
		final ExpressionAdapter expressions = new ExpressionAdapter(this, 1, names);
		ExpandGridView grid = (ExpandGridView) page.findViewById(R.id.gridview);
		grid.setAdapter(expressions);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Reads by reflection the static String field named like the tapped item. An
					// unknown name throws, the exception is printed and the tap does nothing.
					String code = (String) SmileUtils.class.getField(expressions.getItem(position)).get(null);
					// append adds the smiley at the end of the text, not at the cursor.
					edit.append(SmileUtils.getSmiledText(ChatActivity.this, code));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		((ViewPager) findViewById(R.id.vPager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// There is only a single page, so the pager never swipes.
				return 1;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			// The same page view is handed out each time. destroyItem removes it from the pager so
			// it can be added again.
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(page);
				return page;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}
		});
	}

	/**
	 * Reloads the conversation, marks it read and scrolls to the newest message.
	 */
	private void refresh() {
		messages.clear();
		// Copies the conversation's messages into the shared list rather than replacing the list,
		// so the adapter's reference stays valid.
		messages.addAll(EMChatManager.getInstance().getConversation(peer).getAllMessages());
		EMChatManager.getInstance().getConversation(peer).resetUnreadMsgCount();
		adapter.notifyDataSetChanged();
		if (messages.size() > 0) {
			// Jumps to the last row; for example, 12 messages select index 11. An empty
			// conversation skips this.
			chatList.setSelection(messages.size() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.text_edit:// 发送
			sendText();
			break;
		case R.id.chat_face:// 表情
			// Opening either panel closes the other, and a second tap on the same button hides it.
			llBtnContainer.setVisibility(View.GONE);
			llFaceContainer.setVisibility(llFaceContainer.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.chat_more:// 更多
			llFaceContainer.setVisibility(View.GONE);
			llBtnContainer.setVisibility(llBtnContainer.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		}
	}

	/**
	 * Sends the typed text to the peer. Every message carries the sender's and the receiver's
	 * avatar and nickname, which the message lists show.
	 */
	private void sendText() {
		String text = edit.getText().toString();
		// Input that is only whitespace is not sent. Text that passes this check is sent
		// untrimmed.
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		User me = UserManager.getInstance().getCurrentUser();
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody(text));
		m.setReceipt(peer);
		// Without GroupChat the message goes as a single chat, so the chat type must follow
		// isGroup.
		if (isGroup) {
			m.setChatType(EMMessage.ChatType.GroupChat);
		}
		// Null profile fields are sent as empty strings through notNull.
		m.setAttribute("headImageURL", notNull(me.avatar));
		m.setAttribute("userName", notNull(me.nickname));
		// The sender id is stored as an int attribute.
		m.setAttribute("userId", (int) me.userid);
		m.setAttribute("toHeadUrl", notNull(peerAvatar));
		m.setAttribute("toNickName", notNull(peerNickname));
		EMChatManager.getInstance().sendMessage(m, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Success and failure are handled alike: the rows are redrawn so each can show the
				// message's new state.
				onSendResult();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				onSendResult();
			}
		});
		// The list is refreshed right after the message is handed to sendMessage, so the message
		// appears before the callback, which later only redraws.
		edit.setText("");
		refresh();
	}

	/**
	 * The send status changed (the callback may run off the main thread): redraw the rows.
	 */
	private void onSendResult() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private String notNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	protected void onMessageNotify() {
		// Reloads the whole conversation each time BaseActivity's hook fires.
		refresh();
	}
}
