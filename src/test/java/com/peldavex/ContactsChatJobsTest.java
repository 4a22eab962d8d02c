/*
 * Drives the contacts, profile and chat screens under Robolectric against the shared StubServer
 * Store, seeding users and tags into that store under its lock before building activities. Each
 * test builds an activity, clicks a view, then takes the Intent that click queued through next()
 * and builds the following screen from it. Asynchronous loads are awaited with waitUntil, and
 * idling the main looper runs posted work and advances the clock. Because login switches the
 * current account, order matters: messages are sent as one user and checked after logging in as
 * another. The helpers at the bottom read texts, open chats and compute the avatar hash the rows
 * are expected to report.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.chat.WebRequest;
import com.peldavex.ui.ChatActivity;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.SelecteTagsPage;
import com.peldavex.ui.ShowBigImage;
import com.peldavex.ui.TagUserList;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.perion.EntrepreBgEdit;
import com.peldavex.ui.perion.MyProjectPage;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.MD5Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Jobs 33-36: people by tag, someone's profile, chat one to one and in a room, conversations. */
public class ContactsChatJobsTest extends AppTestBase {

	// Contacts tab → a tag → its people, ten a page, the next page on scrolling to the end → a profile.
	@Test
	public void peopleByTagListsTaggedUsersPageByPageAndOpensProfile() throws Exception {
		// Eleven users carry tag 9, so the tag's people fill one page of ten and spill a single
		// user onto a second page; they are created in order, so "硬件11" is the last one.
		for (int i = 1; i <= 11; i++) {
			newUser("硬件" + i).tags.add(9);
		}
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_relationship).performClick();
		GridView grid = (GridView) main.findViewById(R.id.tag_grid);
		// The tag grid is filled by an asynchronous load, so the test polls until the adapter is
		// set before reading position 8.
		waitUntil(() -> grid.getAdapter() != null);
		assertEquals("智能硬件", texts(grid.getAdapter().getView(8, null, grid)));
		// The view argument is null because only the position and id (both 8) matter to the
		// item-click listener; the click queues the Intent that next(main) takes.
		grid.performItemClick(null, 8, 8);
		TagUserList page = Robolectric.buildActivity(TagUserList.class, next(main)).setup().get();
		ListView list = (ListView) page.findViewById(R.id.listView);
		// A footer count of zero means the loading footer has been removed again, i.e. the first
		// page has answered.
		waitUntil(() -> list.getAdapter() != null && list.getFooterViewsCount() == 0);
		assertEquals("人脉-智能硬件", text(page, R.id.title_text));
		assertEquals(10, list.getAdapter().getCount());
		// Robolectric does not scroll by itself: selecting the last row, idling for layout and
		// then calling the scroll listener with SCROLL_STATE_IDLE is what makes the list request
		// its next page.
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 10 from the first page plus 1 from the second gives 11, and the footer is gone once that
		// answer arrives.
		waitUntil(() -> list.getAdapter().getCount() == 11 && list.getFooterViewsCount() == 0);
		assertEquals("硬件11", text(list.getAdapter().getView(10, null, list), R.id.username));
		// Scrolling to the new end asks for a third page, which the footer shows at once (count
		// 1); when the empty answer comes the footer goes and the count stays at 11.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, list.getFooterViewsCount());
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(11, list.getAdapter().getCount());
		// The row's own click listener opens the profile, so the row view is clicked rather than
		// the list item.
		list.getAdapter().getView(0, null, list).performClick();
		Intent profile = next(page);
		assertEquals(UserDetialPage.class.getName(), profile.getComponent().getClassName());
		assertEquals("硬件1", ((User) profile.getSerializableExtra("user")).nickname);
	}

	// A profile shows tags, intro and schedule; opens info, background, project read-only, the big avatar, share, chat.
	@Test
	public void profileShowsTagsIntroRoutesAndOpensReadOnlyPagesBigAvatarShareAndChat() throws Exception {
		// Logs in as the second seeded account to view user id 1's profile; the chat and contact
		// actions below need a logged-in user.
		login("13800000002", "123456");
		UserDetialPage page = Robolectric.buildActivity(UserDetialPage.class,
				new Intent().putExtra("userid", 1L)).setup().get();
		ListView routes = (ListView) page.findViewById(R.id.user_route);
		// The routes adapter and the title come from the same load; waiting for both keeps the
		// later assertions from reading a half-filled page.
		waitUntil(() -> routes.getAdapter() != null && "张创业".equals(text(page, R.id.title_text)));
		assertTrue(texts(page.findViewById(R.id.tagsContainer)).contains("移动互联网"));
		assertEquals("连续创业者，专注移动互联网。", text(page, R.id.introduce));
		assertTrue(texts(routes.getAdapter().getView(0, null, routes)).contains("创业周开幕式"));

		page.findViewById(R.id.info_layout).performClick();
		PersionInfoEdit info = Robolectric.buildActivity(PersionInfoEdit.class, next(page)).setup().get();
		assertEquals("张创业", text(info, R.id.name));
		// Read-only is checked by the absence of a click listener on the editable item rather than
		// by a visible flag.
		assertFalse(info.findViewById(R.id.require_item).hasOnClickListeners());
		page.findViewById(R.id.bg_layout).performClick();
		EntrepreBgEdit bg = Robolectric.buildActivity(EntrepreBgEdit.class, next(page)).setup().get();
		// The background page loads its value asynchronously, so the test waits until the pay-time
		// text equals payTimes[3].
		waitUntil(() -> User.payTimes[3].equals(text(bg, R.id.pay_time)));
		assertFalse(bg.findViewById(R.id.time_item).hasOnClickListeners());
		page.findViewById(R.id.project_layout).performClick();
		Intent project = next(page);
		assertEquals(MyProjectPage.class.getName(), project.getComponent().getClassName());
		// The default of true makes a missing "canModify" extra fail the assertion, so only an
		// explicit false passes.
		assertFalse(project.getBooleanExtra("canModify", true));
		MyProjectPage pj = Robolectric.buildActivity(MyProjectPage.class, project).setup().get();
		assertEquals("星火社交", text(pj, R.id.name));
		assertEquals("创始人控股", text(pj, R.id.rongzi));

		page.findViewById(R.id.person_icon).performClick();
		Intent big = next(page);
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		// Only the path suffix is compared because the remote path starts with the image host
		// prefix.
		assertTrue(big.getStringExtra("remotepath").endsWith("/image/avatar1.png"));
		ShowBigImage shown = Robolectric.buildActivity(ShowBigImage.class, big).setup().get();
		waitUntil(() -> ((ImageView) shown.findViewById(R.id.image)).getDrawable() != null);
		page.findViewById(R.id.share).performClick();
		// The share action shows an AlertDialog; clicking its entry posts a toast, which only
		// appears after the looper is idled.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.s_weixin_friend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.chat).performClick();
		Intent chat = next(page);
		assertEquals("张创业", chat.getStringExtra("extra_title"));
		assertEquals("13800000001", ((User) chat.getSerializableExtra("extra_user")).getUsername());

		// favourite and blacklist: a tap adds him and marks the button, a second tap takes him off again
		TextView store = (TextView) page.findViewById(R.id.store_me), close = (TextView) page.findViewById(R.id.close_me);
		// Both buttons take this colour while on; the loop compares against it to see the marked
		// state.
		int marked = page.getResources().getColor(R.color.title_bar_color);
		// Each click toggles, so the same pair of clicks adds the user to contacts and blacklist
		// on the first pass (true) and removes him on the second (false).
		for (boolean on : new boolean[] { true, false }) {
			store.performClick();
			close.performClick();
			assertEquals(on, EMContactManager.getInstance().getContactUserNames().contains("13800000001"));
			assertEquals(on, EMContactManager.getInstance().getBlackListUsernames().contains("13800000001"));
			assertEquals(on, store.getCurrentTextColor() == marked && close.getCurrentTextColor() == marked);
		}
	}

	// Checked mistake: an empty tag list gives an empty grid in the contacts tab and in the tag editor.
	@Test
	public void emptyTagListShowsEmptyGrids() throws Exception {
		// The store is shared with other tests, so the tags are copied out and cleared under its
		// lock and put back in the finally block whatever happens.
		Store store = StubServer.shared().store;
		List<Store.Named> tags;
		synchronized (store) {
			tags = new ArrayList<Store.Named>(store.tags);
			store.tags.clear();
		}
		try {
			login("13800000002", "123456");
			MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
			main.findViewById(R.id.tab_relationship).performClick();
			GridView grid = (GridView) main.findViewById(R.id.tag_grid);
			// The tag editor is built with no Intent extras and loads the same tag list as the
			// contacts tab.
			SelecteTagsPage edit = Robolectric.buildActivity(SelecteTagsPage.class).setup().get();
			GridView mine = (GridView) edit.findViewById(R.id.tag_grid);
			waitUntil(() -> grid.getAdapter() != null && mine.getAdapter() != null);
			// Counts are never negative, so a sum of 0 proves both grids are empty.
			assertEquals(0, grid.getAdapter().getCount() + mine.getAdapter().getCount());
		} finally {
			synchronized (store) {
				store.tags.addAll(tags);
			}
		}
	}

	// A sends text and a picked smiley from B's profile; the row shows them, time, avatar (tap → A); both Messages tabs show it.
	@Test
	public void chatOneToOneShowsInListAndInReceiversMessagesTab() throws Exception {
		// Two fresh users keep this test's conversation apart from messages other tests leave in
		// the store.
		Store.User a = newUser("小甲"), b = newUser("小乙");
		login(a.mobile, "123456");
		UserDetialPage profile = Robolectric.buildActivity(UserDetialPage.class,
				new Intent().putExtra("userid", (long) b.id)).setup().get();
		waitUntil(() -> "小乙".equals(text(profile, R.id.title_text)));
		profile.findViewById(R.id.chat).performClick();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(profile)).setup().get();
		((TextView) chat.findViewById(R.id.edit)).setText("你好");
		// Opening the face panel and idling shows its grid; clicking face 0 appends that face's
		// code to the edit box after the typed text.
		chat.findViewById(R.id.chat_face).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView faces = (GridView) chat.findViewById(R.id.gridview);
		faces.performItemClick(null, 0, 0);
		// Sends the edit box's current content, which now holds the text followed by the face
		// code.
		send(chat, ((TextView) chat.findViewById(R.id.edit)).getText());
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		CharSequence shown = ((TextView) row.findViewById(R.id.chat_text_content)).getText();
		// The row keeps the raw code "[):01]" in its text and renders it through exactly one
		// ImageSpan, checked on the next line.
		assertEquals("你好[):01]", shown.toString());
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		// The date has the form yyyy-MM-dd HH:mm, for example "2024-01-05 09:30" would match.
		assertTrue(text(row, R.id.chat_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// The sender's row shows the sender's avatar, identified by the hash md5() builds for
		// a.avatar.
		assertEquals(md5(a.avatar), ((AsyImageView) row.findViewById(R.id.chat_icon)).getMd5Path());
		row.findViewById(R.id.chat_icon).performClick();
		// Tapping the avatar opens the profile of the message's sender, a, by id.
		assertEquals(a.id, next(chat).getLongExtra("userid", -1));

		// A fresh MainTabActivity for a re-reads conversations; row 0 is the chat with b, titled
		// with b's nickname and showing b's avatar.
		View mine = messagesRow(Robolectric.buildActivity(MainTabActivity.class).setup().get(), 0);
		assertEquals("小乙 你好[):01]", text(mine, R.id.message_title) + " " + text(mine, R.id.message_content));
		assertEquals(md5(b.avatar), ((AsyImageView) mine.findViewById(R.id.message_icon)).getMd5Path());

		// Switching to b shows the receiving side: one unread message, so the tab badge is visible
		// with "1".
		login(b.mobile, "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.msgTip).getVisibility());
		assertEquals("1", text(main, R.id.msgTip));
		View theirs = messagesRow(main, 0);
		// The receiver's row adds its own unread count "1" after the title and last message.
		assertEquals("小甲 你好[):01] 1", text(theirs, R.id.message_title) + " " + text(theirs, R.id.message_content)
				+ " " + text(theirs, R.id.msgTip));
		assertEquals(md5(a.avatar), ((AsyImageView) theirs.findViewById(R.id.message_icon)).getMd5Path());
	}

	// Messages tab: people and the event room, newest first, unread counts; tap → chat, read, badge drops.
	@Test
	public void conversationsListNewestFirstWithUnreadCountsAndOpenChat() throws Exception {
		// Three fresh users; c is the receiver whose Messages tab is checked at the end.
		Store.User a = newUser("老一"), b = newUser("老二"), c = newUser("老三");
		login(c.mobile, "123456");
		// Event 1 has a chat room; c posts in it first, so c's own room message does not count as
		// unread for c.
		ActivityDetialPage event = Robolectric.buildActivity(ActivityDetialPage.class,
				new Intent().putExtra("activity_id", 1)).setup().get();
		waitUntil(() -> "创业周开幕式".equals(text(event, R.id.name)));
		send(liveRoom(event), "我在");
		login(a.mobile, "123456");
		// Each chatWith builds a new ChatActivity for c; both messages land in the one
		// conversation between a and c.
		send(chatWith(c), "第一条");
		send(chatWith(c), "第二条");
		// Advancing the clock a minute gives the later messages later timestamps, so the
		// newest-first order is decided by time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		login(b.mobile, "123456");
		send(liveRoom(event), "大家好");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// b's direct message to c is sent last, a minute after b's room message, making it the
		// newest conversation.
		send(chatWith(c), "最新");
		login(c.mobile, "123456");
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = tabs.get();
		TextView tip = (TextView) main.findViewById(R.id.msgTip);
		// 4 unread for c: 2 from a, 1 from b directly and 1 from b in the room.
		assertEquals("4", tip.getText().toString());
		main.findViewById(R.id.tab_message).performClick();
		ListView messages = (ListView) main.findViewById(R.id.message_list);
		// Three conversations, newest first: b's direct chat, then the room (b posted there a
		// minute earlier), then a's chat.
		assertEquals(3, messages.getAdapter().getCount());
		View first = messages.getAdapter().getView(0, null, messages);
		assertEquals("老二 最新 1", text(first, R.id.message_title) + " " + text(first, R.id.message_content) + " "
				+ text(first, R.id.msgTip));
		assertEquals(md5(b.avatar), ((AsyImageView) first.findViewById(R.id.message_icon)).getMd5Path());
		View room = messages.getAdapter().getView(1, null, messages);
		assertEquals("大家好 1", text(room, R.id.message_content) + " " + text(room, R.id.msgTip));
		View last = messages.getAdapter().getView(2, null, messages);
		assertEquals("老一 第二条 2", text(last, R.id.message_title) + " " + text(last, R.id.message_content) + " "
				+ text(last, R.id.msgTip));

		// Opening a's conversation marks its messages read.
		messages.performItemClick(last, 2, 2);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(main)).setup().get();
		assertEquals("老一", text(chat, R.id.chat_title_text));
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		// Both of a's messages are listed; row 1 is a's second message, showing a's name and
		// avatar.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("老一", text(row, R.id.chat_name));
		assertEquals(md5(a.avatar), ((AsyImageView) row.findViewById(R.id.chat_icon)).getMd5Path());
		// Pausing and resuming the main screen makes it recount unread: 4 minus a's 2 read
		// messages leaves 2.
		tabs.pause().resume();
		assertEquals("2", tip.getText().toString());
	}

	// Checked mistake: the live room of an event while logged out opens the login screen.
	@Test
	public void liveRoomWhileLoggedOutOpensLogin() throws Exception {
		// With nobody logged in, the live button must route to login instead of the room.
		UserManager.getInstance().logout(true);
		ActivityDetialPage event = Robolectric.buildActivity(ActivityDetialPage.class,
				new Intent().putExtra("activity_id", 1)).setup().get();
		waitUntil(() -> "创业周开幕式".equals(text(event, R.id.name)));
		event.findViewById(R.id.live).performClick();
		assertEquals(LoginActivity.class.getName(), next(event).getComponent().getClassName());
	}

	/**
	 * Builds a user under the store lock so the id taken from nextUserId and the insertion happen
	 * together; mobile and username are "1598" plus the id padded to seven digits (id 12 gives
	 * "15980000012", 11 digits), and the avatar cycles through avatar1 to avatar5 by id % 5 + 1
	 * (id 12 gives avatar3).
	 */
	private static Store.User newUser(String nickname) {
		Store store = StubServer.shared().store;
		synchronized (store) {
			Store.User u = new Store.User();
			u.id = store.nextUserId();
			u.mobile = u.username = String.format("1598%07d", u.id);
			u.password = "123456";
			u.token = "tok-chat-" + u.id;
			u.nickname = nickname;
			u.avatar = "/image/avatar" + (u.id % 5 + 1) + ".png";
			store.users.add(u);
			return u;
		}
	}

	/**
	 * Puts together the same extras the profile's chat button sends: the title and a User carrying
	 * id, username, nickname and avatar.
	 */
	private static ChatActivity chatWith(Store.User to) {
		User user = new User();
		user.userid = to.id;
		user.setUsername(to.username);
		user.nickname = to.nickname;
		user.avatar = to.avatar;
		return Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("extra_title", to.nickname).putExtra("extra_user", user)).setup().get();
	}

	/**
	 * Clicks the event's live button and builds the ChatActivity from the Intent it queued.
	 */
	private static ChatActivity liveRoom(ActivityDetialPage event) {
		event.findViewById(R.id.live).performClick();
		return Robolectric.buildActivity(ChatActivity.class, next(event)).setup().get();
	}

	/**
	 * Hashes the full avatar URL with the 165×165 thumbnail suffix appended, which is the value
	 * AsyImageView.getMd5Path reports for an avatar view.
	 */
	private static String md5(String avatar) {
		return MD5Util.toMd5((WebRequest.IMG_URL + avatar + HttpProxy.getThumbImageUrl(165, 165)).getBytes());
	}

	/**
	 * Sets the text, clicks the send button, then idles the looper so posted list updates are
	 * applied before assertions read the list.
	 */
	private static void send(ChatActivity chat, CharSequence text) {
		((TextView) chat.findViewById(R.id.edit)).setText(text);
		chat.findViewById(R.id.text_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the Messages tab each time so the list is current, then builds a fresh row view for
	 * the position.
	 */
	private static View messagesRow(MainTabActivity main, int position) {
		main.findViewById(R.id.tab_message).performClick();
		ListView messages = (ListView) main.findViewById(R.id.message_list);
		return messages.getAdapter().getView(position, null, messages);
	}

	/**
	 * Takes and removes the next Intent the activity started; null if it started none.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Collects text depth-first: a TextView gives its text, a ViewGroup gives each child's texts
	 * followed by a space, and any other view gives "". Two child TextViews "a" and "b" give "a b
	 * ".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
			}
		}
		return s.toString();
	}
}
