package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面: a single chat with "extra_user" or a group chat in "extra_group", titled
 * "extra_title". Lists the conversation and sends text messages (smiley codes are sent as text).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private ListView chatList;
	private EditText edit;
	private View llBtnContainer;
	private View llFaceContainer;

	private ChatMessageAdapter adapter;
	// A copy of the conversation's messages, refilled on every refresh.
	private List<EMMessage> messages = new ArrayList<EMMessage>();

	// The conversation key: the user's chat name or the group id.
	private String peer;
	private boolean isGroup;
	private String peerAvatar;
	private String peerNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chatting needs a logged-in user.
		if (UserManager.getInstance().getCurrentUser() == null) {
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_chat);

		String title = getIntent().getStringExtra("extra_title");
		User user = (User) getIntent().getSerializableExtra("extra_user");
		ChatRoom room = (ChatRoom) getIntent().getSerializableExtra("extra_group");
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
		refresh();
	}

	/**
	 * Reloads the conversation, marks it read and scrolls to the newest message.
	 */
	private void refresh() {
		messages.clear();
		messages.addAll(EMChatManager.getInstance().getConversation(peer).getAllMessages());
		EMChatManager.getInstance().getConversation(peer).resetUnreadMsgCount();
		adapter.notifyDataSetChanged();
		if (messages.size() > 0) {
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
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		User me = UserManager.getInstance().getCurrentUser();
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody(text));
		m.setReceipt(peer);
		if (isGroup) {
			m.setChatType(EMMessage.ChatType.GroupChat);
		}
		m.setAttribute("headImageURL", notNull(me.avatar));
		m.setAttribute("userName", notNull(me.nickname));
		m.setAttribute("userId", (int) me.userid);
		m.setAttribute("toHeadUrl", notNull(peerAvatar));
		m.setAttribute("toNickName", notNull(peerNickname));
		EMChatManager.getInstance().sendMessage(m, new EMCallBack() {
			@Override
			public void onSuccess() {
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
		refresh();
	}
}
