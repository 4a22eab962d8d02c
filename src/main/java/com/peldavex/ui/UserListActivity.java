/*
 * Lists the chat contacts of the current account and opens a chat with whichever contact is
 * tapped. onCreate takes the title from MessagesAdapter.category, using the extra_type index,
 * which is 0 if absent. It reads contact usernames from the chat SDK and wraps each one in a User
 * holding only its ID for UserListAdapter. onUserInfoUpdate redraws the rows when user info
 * changes.
 */
package com.peldavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.peldavex.R;
import com.peldavex.adapter.MessagesAdapter;
import com.peldavex.adapter.UserListAdapter;
import com.peldavex.bean.User;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends MessageNotifyActivity {
	public static final String EXTRA_LIST_TYPE = "extra_type";
	private ListView userListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		int type = this.getIntent().getIntExtra(EXTRA_LIST_TYPE, 0);
		TextView titleView = (TextView) findViewById(R.id.user_list_title);
		titleView.setText(MessagesAdapter.category[type]);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserListActivity.this.finish();
			}
		});
		userListView = (ListView) findViewById(R.id.userList);
		List<User> users = new ArrayList<User>();
		List<String> usernames;
		try {
			usernames = EMContactManager.getInstance().getContactUserNames();
		} catch (Exception e) {
			e.printStackTrace();
			usernames = new ArrayList<String>();
		}
		for (String name : usernames) {
			User user = new User();
			user.setID(name);
			users.add(user);
		}
		userListView.setAdapter(new UserListAdapter(this, users));
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				User user = (User) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(UserListActivity.this,
						ChatActivity.class);
				// Appending an empty string makes the extra a String. These Users are built with
				// only an ID, so an unset nickname becomes the text null.
				intent.putExtra("extra_title", user.nickname + "");
				intent.putExtra("extra_user", user);
				UserListActivity.this.startActivity(intent);
			}
		});
	}

	private void sortUser() {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sortUser();
	}

	@Override
	protected void onMessageNotify() {
		sortUser();
	}

	@Override
	protected void onUserInfoUpdate() {
		// Only redraws the existing rows. The contact list is not read again, so new contacts
		// appear only when the screen is created again.
		UserListAdapter adapter = (UserListAdapter) userListView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
