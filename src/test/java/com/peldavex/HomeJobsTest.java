/*
 * Drives the launcher's Home tab under Robolectric and checks each screen it opens against the
 * data the server returns: the feed, banners, notice marquee, angel bookings, live chat rooms,
 * luck list, partner browsers and sharing. home() builds the launcher and blocks until the
 * recommended feed has rows, so every test starts from a loaded Home tab. next() takes the Intent
 * that the last click started, asserts its target class and builds that screen from it. Tests that
 * book or post first call freshUser(), which registers and logs in a new mobile number so the
 * seeded accounts are left untouched.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.peldavex.bean.Activity;
import com.peldavex.bean.ChatRoom;
import com.peldavex.bean.City;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.ActivityPage;
import com.peldavex.ui.AngelAboutPage;
import com.peldavex.ui.AngelInfoPage;
import com.peldavex.ui.Browser;
import com.peldavex.ui.Browser2;
import com.peldavex.ui.ChatActivity;
import com.peldavex.ui.ChatRoomsPage;
import com.peldavex.ui.HomePage;
import com.peldavex.ui.LuckPage;
import com.peldavex.ui.MarqueeListPage;
import com.peldavex.util.HttpProxy;

import java.util.Random;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-16: the Home tab and the screens it opens, against the stand-in server. */
public class HomeJobsTest extends AppTestBase {

	/**
	 * The feed arrives asynchronously, so this polls with waitUntil until the recommend_activity
	 * list has an adapter with at least one row; callers can then read the feed without waiting
	 * again.
	 */
	private MainTabActivity home() throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		final ListView feed = (ListView) main.findViewById(R.id.recommend_activity);
		waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
		return main;
	}

	/**
	 * Each call pops one queued Intent from the shadow of from, so two calls in a row read two
	 * successive launches. The class check comes first so that a click which opened the wrong
	 * screen fails on the assertion, not on a cast. The same Intent, extras included, is handed to
	 * buildActivity, so the new screen sees what a real launch would carry.
	 */
	private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** A new account (registered through the server) that books or chats, so seed users stay as they are. */
	private static void freshUser() throws Exception {
		// The offset is below 100000000, so numbers fall between 13700000000 and 13799999999; for
		// example, nextInt returning 42 gives 13700000042.
		String mobile = String.valueOf(13700000000L + new Random().nextInt(100000000));
		// The register reply is JSON holding a verification code, which is echoed back to
		// mobilecode together with the password to complete the account before logging in.
		JSONObject code = new JSONObject(EntityUtils.toString(new HttpProxy().get("/user/register?mobile=" + mobile).getEntity()));
		// Only the side effect matters here; consuming the entity releases the response without
		// reading its body.
		EntityUtils.consume(new HttpProxy().get("/user/mobilecode?mobile=" + mobile + "&code=" + code.getInt("code")
				+ "&password=123456").getEntity());
		login(mobile, "123456");
	}

	@Test
	public void homeFeedShowsBannersEventsAndNoticeAndLeadsOn() throws Exception {
		MainTabActivity main = home();
		ListView feed = (ListView) main.findViewById(R.id.recommend_activity);
		// The server's feed holds three events, and all three are bound below.
		assertEquals(3, feed.getAdapter().getCount());
		// The previous row is passed back as convertView, so each row is bound into the view of
		// the one before. The hot badge must be VISIBLE exactly when the item's hot field is 1 and
		// GONE otherwise, so a visibility left over from the prior row fails the check.
		View row = null; // each row is bound into the view of the one before, as the list recycles it
		for (int i = 0; i < 3; i++)
			assertEquals(((Activity) feed.getAdapter().getItem(i)).hot == 1 ? View.VISIBLE : View.GONE,
					(row = feed.getAdapter().getView(i, row, feed)).findViewById(R.id.hot).getVisibility());
		// Item 0 is hot, so the loop covers at least one VISIBLE case as well as GONE ones.
		assertEquals(1, ((Activity) feed.getAdapter().getItem(0)).hot);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.top_gallery)).getAdapter().getCount());
		// The marquee text is set only after its own request returns, so it is polled rather than
		// read once.
		waitUntil(() -> "创业周开幕式今天下午两点开始".equals(((TextView) main.findViewById(R.id.marqueeView)).getText().toString()));
		// Clicks position 1 with a null view, then checks that the detail Intent carries an
		// Activity with the same id as the adapter's item 1.
		feed.performItemClick(null, 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetialPage.class.getName(), detail.getComponent().getClassName());
		assertEquals(((Activity) feed.getAdapter().getItem(1)).id, ((Activity) detail.getSerializableExtra("activity")).id);
		// Both the all and tuijian entries on Home must switch to the tab tagged tab_1, which must
		// be an ActivityPage and shown. tab_home is pressed each round so that the second entry is
		// also clicked from Home and not from the events tab.
		for (int id : new int[] { R.id.all, R.id.tuijian }) {
			main.findViewById(R.id.tab_home).performClick();
			main.findViewById(id).performClick();
			assertFalse(main.getFragmentManager().findFragmentByTag("tab_1").isHidden());
			assertTrue(main.getFragmentManager().findFragmentByTag("tab_1") instanceof ActivityPage);
		}
	}

	// Leaving the home screen ends the thread that turns the banners.
	@Test
	public void leavingHomeEndsTheBannerTimer() throws Exception {
		// The controller is kept so that the lifecycle can be driven past setup, through pause and
		// stop, to destroy.
		org.robolectric.android.controller.ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.top_gallery);
		waitUntil(() -> pager.getAdapter() != null);
		// The Home fragment carries the tag tab_0; timers() matches threads against this exact
		// instance.
		Object home = c.get().getFragmentManager().findFragmentByTag("tab_0");
		assertEquals(1, timers(home));
		c.pause().stop().destroy();
		// The thread ends on its own after destroy, so the count is polled down to zero instead of
		// being checked once.
		waitUntil(() -> timers(home) == 0);
	}

	/** Live threads that HomePage.timer() started for this page. */
	private static int timers(Object home) throws Exception {
		// Counts live threads whose class is declared inside HomePage.timer(), found through
		// getEnclosingMethod. Threads of any other class or method give null or a different method
		// and are skipped.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			java.lang.reflect.Method m = t.getClass().getEnclosingMethod();
			if (t.isAlive() && m != null && m.getDeclaringClass() == HomePage.class && m.getName().equals("timer")) {
				// this$0 is the synthetic field through which an inner-class instance refers to
				// its enclosing object. Reading it tells which HomePage started the thread, so
				// timers left by pages from earlier tests do not count.
				java.lang.reflect.Field page = t.getClass().getDeclaredField("this$0");
				page.setAccessible(true);
				n += page.get(t) == home ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void marqueeOpensAllNotices() throws Exception {
		MainTabActivity main = home();
		main.findViewById(R.id.marqueeView).performClick();
		MarqueeListPage page = next(main, MarqueeListPage.class);
		ListView list = (ListView) page.findViewById(R.id.marquees_list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void angelBookingFromSignUpAndFromALunchRow() throws Exception {
		// freshUser runs before the launcher is built, so the bookings below are made under the
		// new account.
		freshUser();
		MainTabActivity main = home();
		main.findViewById(R.id.angel_touched).performClick();
		AngelAboutPage about = next(main, AngelAboutPage.class);
		ListView angels = (ListView) about.findViewById(R.id.listview);
		waitUntil(() -> angels.getAdapter() != null);
		angels.performItemClick(null, 0, 0);
		AngelInfoPage info = next(about, AngelInfoPage.class);
		ListView lunchs = (ListView) info.findViewById(R.id.listview_angel_dinner);
		waitUntil(() -> lunchs.getAdapter() != null);
		// The summary must show more than its bare label, which proves that the angel's details
		// were loaded.
		assertFalse("简介：".equals(((TextView) info.findViewById(R.id.summary)).getText().toString()));
		info.findViewById(R.id.sign_up_btn).performClick();
		waitUntil(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
		// The toast is reset between the two bookings, so the second wait cannot be satisfied by
		// the first success toast.
		ShadowToast.reset();
		// A null convertView makes the adapter inflate a fresh first row, whose yuyue button is
		// clicked directly.
		lunchs.getAdapter().getView(0, null, lunchs).findViewById(R.id.yuyue).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookingAnAngelLoggedOutOpensLogin() throws Exception {
		// AngelInfoPage is built directly with the extras it reads and without any login in this
		// test. Both booking buttons must then start LoginActivity at once, with no server round
		// trip to wait for.
		Intent i = new Intent().putExtra("id", 2L).putExtra("name", "李投资").putExtra("avatar", "");
		AngelInfoPage info = Robolectric.buildActivity(AngelInfoPage.class, i).setup().get();
		ListView lunchs = (ListView) info.findViewById(R.id.listview_angel_dinner);
		waitUntil(() -> lunchs.getAdapter() != null);
		info.findViewById(R.id.sign_up_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		lunchs.getAdapter().getView(0, null, lunchs).findViewById(R.id.yuyue).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void liveRoomsFilterByCityAndTimeThenGroupChat() throws Exception {
		freshUser();
		MainTabActivity main = home();
		main.findViewById(R.id.text_live).performClick();
		ChatRoomsPage rooms = next(main, ChatRoomsPage.class);
		ListView list = (ListView) rooms.findViewById(R.id.activity_list);
		waitUntil(() -> list.getAdapter() != null);
		// Before any filter the list holds a single room.
		assertEquals(1, list.getAdapter().getCount());
		ListView menu = (ListView) rooms.findViewById(R.id.sub_menu_listview);
		rooms.findViewById(R.id.city).performClick();
		// The city list loads asynchronously, so this waits for the menu to offer more than one
		// entry.
		waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 1);
		// The entry is found by its name, so the test does not depend on the order of the city
		// list.
		int shanghai = 0;
		while (!"上海".equals(((City) menu.getAdapter().getItem(shanghai)).name))
			shanghai++;
		menu.performItemClick(null, shanghai, 0);
		// The progress indicator must also be gone, so an empty list seen before the reload
		// finishes cannot pass early.
		waitUntil(() -> rooms.findViewById(R.id.initProgress).getVisibility() == View.GONE && list.getAdapter().getCount() == 0);
		rooms.findViewById(R.id.time).performClick();
		// Time entry 1 sets the button label at once, which is checked without waiting.
		menu.performItemClick(null, 1, 0);
		assertEquals("今天", ((TextView) rooms.findViewById(R.id.time)).getText().toString());
		rooms.findViewById(R.id.city).performClick();
		// City entry 0 reloads the list with the time filter still set and must bring the one room
		// back.
		menu.performItemClick(null, 0, 0);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(rooms, ChatActivity.class);
		// The group id is taken from the ChatRoom extra that the rooms page passed, so the
		// conversation read below is that room's.
		String group = ((ChatRoom) chat.getIntent().getSerializableExtra("extra_group")).getHxGroupId();
		((TextView) chat.findViewById(R.id.edit)).setText("大家好");
		// Sending must leave the typed text as the last message of that conversation in
		// EMChatManager, and as the single row of the chat list.
		chat.findViewById(R.id.text_edit).performClick();
		assertEquals("大家好", ((com.easemob.chat.TextMessageBody) EMChatManager.getInstance().getConversation(group)
				.getLastMessage().getBody()).getMessage());
		assertEquals(1, ((ListView) chat.findViewById(R.id.chatList)).getAdapter().getCount());
	}

	@Test
	public void luckListsTheHomeEvents() throws Exception {
		MainTabActivity main = home();
		main.findViewById(R.id.luck).performClick();
		LuckPage luck = next(main, LuckPage.class);
		ListView list = (ListView) luck.findViewById(R.id.activity_list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		// The list being set is enough: the progress view must already be hidden by then.
		assertEquals(View.GONE, luck.findViewById(R.id.initProgress).getVisibility());
	}

	@Test
	public void partnerPagesOpenInBrowsers() throws Exception {
		MainTabActivity main = home();
		main.findViewById(R.id.angel_noon).performClick();
		Browser2 b2 = next(main, Browser2.class);
		assertEquals("投项目", ((TextView) b2.findViewById(R.id.title_text)).getText().toString());
		// angel_noon opens Browser2 with its title and a loaded URL containing touxiangmu; company
		// opens Browser instead.
		assertTrue(shadowOf((WebView) b2.findViewById(R.id.browser)).getLastLoadedUrl().contains("touxiangmu"));
		main.findViewById(R.id.company).performClick();
		Browser b = next(main, Browser.class);
		assertEquals("参观企业", ((TextView) b.findViewById(R.id.title_text)).getText().toString());
		// The banner pages are instantiated straight from the pager adapter and clicked. Page 1
		// opens Browser on its URL, while page 0 starts a screen with activity_id 1, so the two
		// kinds of banner take different paths.
		ViewPager pager = (ViewPager) main.findViewById(R.id.top_gallery);
		((View) pager.getAdapter().instantiateItem((View) pager, 1)).performClick();
		b = next(main, Browser.class);
		assertEquals("http://www.example.com/", shadowOf((WebView) b.findViewById(R.id.browser)).getLastLoadedUrl());
		((View) pager.getAdapter().instantiateItem((View) pager, 0)).performClick();
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("activity_id", 0));
	}

	@Test
	public void shareTheAppToWechatMomentsAndWeibo() throws Exception {
		MainTabActivity main = home();
		// Each round resets the toast, opens the share dialog again and clicks one target in the
		// latest dialog, so every target must produce its own success toast.
		for (int id : new int[] { R.id.s_weixin_friend, R.id.s_weixin_friend0, R.id.s_sina }) {
			ShadowToast.reset();
			main.findViewById(R.id.share).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(id).performClick();
			waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
