/*
 * Drives the Events tab and the event screens (detail, sign-up, attendees, live chat, check-in
 * scanning and the organiser's pages) under Robolectric against the shared StubServer Store. Tests
 * change store state under its lock and restore it in finally blocks, since later tests read the
 * same events, enrollments and check-ins. Screens are chained by clicking a view, checking the
 * class of the queued Intent with next() and building the target with start(); asynchronous loads
 * are awaited with waitUntil. Native graphics mode lets bitmaps decode, which the image waits and
 * the QR encoding and scanning rely on.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.peldavex.ui.ActivityAttendPersonList;
import com.peldavex.ui.ActivityCheckInPage;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.ActivitySignUp;
import com.peldavex.ui.AngelInfoPage;
import com.peldavex.ui.ChatActivity;
import com.peldavex.ui.CheckInQRPage;
import com.peldavex.ui.CheckInResultPage;
import com.peldavex.ui.CreateActivityPage;
import com.peldavex.ui.LuckPage;
import com.peldavex.ui.PavilionMap;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.map.ActivityAddress;
import com.peldavex.util.QRCodeUtil;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Jobs 17–23: the Events tab and the event screens, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventJobsTest extends AppTestBase {

	/**
	 * selectActivity switches MainTabActivity to the events tab; the tab's root view comes from
	 * the fragment tagged "tab_1".
	 */
	private static View eventsTab() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.selectActivity();
		return main.getFragmentManager().findFragmentByTag("tab_1").getView();
	}

	private static int rows(ListView list) {
		// Counts data rows only, leaving out the loading footer; 0 while no adapter is set.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	private static String title(ListView list, int row) {
		// Items of the events list are Activity beans, whose name is the shown title.
		return ((com.peldavex.bean.Activity) list.getItemAtPosition(row)).name;
	}

	/** Picks a row of the Events tab's city or time menu. */
	private static void pick(View tab, int menu, int row) throws Exception {
		// The submenu list is shown and filled after the click, so the test waits until it is
		// visible and has an adapter before picking a row.
		tab.findViewById(menu).performClick();
		ListView sub = (ListView) tab.findViewById(R.id.sub_menu_listview);
		waitUntil(() -> sub.getVisibility() == View.VISIBLE && sub.getAdapter() != null);
		sub.performItemClick(null, row, row);
	}

	private static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Takes the next started Intent and fails at once if it targets a different screen than
	 * expected.
	 */
	private static Intent next(android.app.Activity from, Class<?> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens an event's detail from the Events tab list, as a tap on the row does. */
	private static ActivityDetialPage detail(int row) throws Exception {
		View tab = eventsTab();
		ListView list = (ListView) tab.findViewById(R.id.activity_list);
		// The list must already hold more than row rows, otherwise the click would hit no event.
		waitUntil(() -> rows(list) > row);
		list.performItemClick(null, row, row);
		ActivityDetialPage page = start(ActivityDetialPage.class,
				next((android.app.Activity) tab.getContext(), ActivityDetialPage.class));
		TextView name = (TextView) page.findViewById(R.id.name);
		// The name text is filled by the detail's load, so a non-empty name means the event has
		// arrived.
		waitUntil(() -> name.getText().length() > 0);
		return page;
	}

	/** The detail page as the home banners open it: by "activity_id". */
	private static ActivityDetialPage detailOf(int id) throws Exception {
		ActivityDetialPage page = start(ActivityDetialPage.class, new Intent().putExtra("activity_id", id));
		TextView name = (TextView) page.findViewById(R.id.name);
		waitUntil(() -> name.getText().length() > 0);
		return page;
	}

	/**
	 * Fills the four sign-up fields and calls submit directly; the caller checks the toast and
	 * result.
	 */
	private static ActivitySignUp signUp(ActivityDetialPage page, String mobile) {
		page.findViewById(R.id.sign_up_layout).performClick();
		ActivitySignUp form = start(ActivitySignUp.class, next(page, ActivitySignUp.class));
		((EditText) form.findViewById(R.id.sign_up_name)).setText("孙报名");
		((EditText) form.findViewById(R.id.sign_up_mobile_number)).setText(mobile);
		((EditText) form.findViewById(R.id.sign_up_company_name)).setText("报名公司");
		((EditText) form.findViewById(R.id.sign_up_durty)).setText("产品总监");
		form.submit(null);
		return form;
	}

	/**
	 * Scans the event's enrollments under the store lock; null when no enrollment has that mobile.
	 */
	private static Store.Enrollment enrollment(int event, String mobile) {
		synchronized (store()) {
			for (Store.Enrollment en : store().event(event).enrollments)
				if (en.mobile.equals(mobile))
					return en;
			return null;
		}
	}

	private static Store store() {
		return stubserver.StubServer.shared().store;
	}

	// Events tab: first page, the next page on scrolling to the end, then city 北京 and time 今天.
	@Test
	public void job17_browseEventsPagesOnScrollAndFiltersByCityAndTime() throws Exception {
		// Eight extra events in city 1, dated 100 + n days after event 5's begin so they follow
		// the seeded events; they are what pushes the list onto a second page.
		Store.Event[] extra = new Store.Event[8];
		synchronized (store()) {
			for (int n = 0; n < extra.length; n++) {
				extra[n] = new Store.Event();
				extra[n].id = store().nextEventId();
				extra[n].name = "加场" + n;
				extra[n].begin = store().event(5).begin.plusDays(100 + n);
				extra[n].end = extra[n].begin.plusHours(1);
				extra[n].cityId = 1;
				store().events.add(extra[n]);
			}
		}
		View tab = eventsTab();
		ListView list = (ListView) tab.findViewById(R.id.activity_list);
		try {
			// The first page holds 10 rows; after the scroll-triggered load the list reaches 14,
			// the last being "加场7".
			waitUntil(() -> rows(list) == 10);
			assertEquals("创业训练营（往期）", title(list, 0));
			list.setSelection(list.getCount() - 1);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitUntil(() -> rows(list) == 14);
			assertEquals("加场7", title(list, 13));
		} finally {
			synchronized (store()) {
				for (Store.Event e : extra)
					store().events.remove(e);
			}
		}
		// Row 1 of the city menu is 北京, which leaves 3 events and sets the menu label.
		pick(tab, R.id.city, 1);
		waitUntil(() -> rows(list) == 3);
		assertEquals("北京", ((TextView) tab.findViewById(R.id.city)).getText().toString());
		assertEquals("创业路演之夜", title(list, 2));
		// Row 1 of the time menu is 今天, narrowing the 北京 list to 1 event.
		pick(tab, R.id.time, 1);
		waitUntil(() -> rows(list) == 1);
		assertEquals("创业周开幕式", title(list, 0));
		assertEquals("今天", ((TextView) tab.findViewById(R.id.time)).getText().toString());
	}

	// The list reached its end (an empty next page); events published after that show on the next scroll.
	@Test
	public void eventsPublishedAfterTheEndOfTheListShowOnTheNextScroll() throws Exception {
		// Brings the store to exactly 10 events, reaches the end of the list with an empty next
		// page, then adds two more and expects a later scroll to load them.
		java.util.List<Store.Event> extra = new java.util.ArrayList<Store.Event>();
		AtomicInteger started = new AtomicInteger(), ended = new AtomicInteger();
		try {
			synchronized (store()) {
				// Makes extras until stored plus extras is 12, then adds only enough to reach 10;
				// with 6 stored, 6 are made, 4 added and 2 held back.
				while (store().events.size() + extra.size() < 12)
					extra.add(extraEvent(extra.size()));
				store().events.addAll(extra.subList(0, 10 - store().events.size()));
			}
			View tab = eventsTab();
			ListView list = (ListView) tab.findViewById(R.id.activity_list);
			waitUntil(() -> rows(list) == 10);
			// counts the background tasks, to know when the scroll's load has been answered
			ShadowPausedAsyncTask.overrideExecutor(r -> {
				started.incrementAndGet();
				AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
					r.run();
					ended.incrementAndGet();
				});
			});
			scrollToEnd(list);
			// Equal counts mean the load started by the scroll has finished, so the empty page has
			// been answered.
			waitUntil(() -> ended.get() == started.get());
			// Still 10 rows: the second page came back empty.
			assertEquals(10, rows(list));
			synchronized (store()) {
				for (Store.Event e : extra)
					if (!store().events.contains(e))
						store().events.add(e);
			}
			// Scrolls again on every poll, since a single scroll could arrive while a load is
			// still running; stops once 12 rows show.
			waitUntil(() -> {
				scrollToEnd(list);
				return rows(list) == 12;
			});
			// The newest held-back event is the last row, index 11.
			assertEquals(extra.get(extra.size() - 1).name, title(list, 11));
		} finally {
			// Drops the executor override so later tests run AsyncTasks as usual.
			ShadowPausedAsyncTask.reset();
			synchronized (store()) {
				store().events.removeAll(extra);
			}
		}
	}

	// With no events at the first load, a filter picked later still loads its events.
	@Test
	public void aFilterPickedAfterAnEmptyFirstLoadLoadsItsEvents() throws Exception {
		// Empties the store for the first load only; events are put back once the progress view is
		// gone, so the filter's request later finds them.
		java.util.List<Store.Event> all;
		synchronized (store()) {
			all = new java.util.ArrayList<Store.Event>(store().events);
			store().events.clear();
		}
		View tab;
		try {
			tab = eventsTab();
			waitUntil(() -> tab.findViewById(R.id.initProgress).getVisibility() == View.GONE);
		} finally {
			synchronized (store()) {
				store().events.addAll(all);
			}
		}
		ListView list = (ListView) tab.findViewById(R.id.activity_list);
		assertEquals(0, rows(list));
		pick(tab, R.id.time, 0);
		// Time row 0 brings back every restored event, proving the filter still loads after an
		// empty first load.
		waitUntil(() -> rows(list) == all.size());
	}

	/**
	 * Selects the last row, idles for layout and reports an idle scroll, which is what asks the
	 * list for its next page.
	 */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Builds an event in city 1 dated 100 + n days after event 5 but does not add it; the caller
	 * decides when it enters the store.
	 */
	private static Store.Event extraEvent(int n) {
		Store.Event e = new Store.Event();
		e.id = store().nextEventId();
		e.name = "新场" + n;
		e.begin = store().event(5).begin.plusDays(100 + n);
		e.end = e.begin.plusHours(1);
		e.cityId = 1;
		return e;
	}

	// A row of the Events tab opens the detail: name, content, picture; share, address, venue map, luck.
	@Test
	public void job18_eventDetailShowsEventAndOpensShareAddressMapAndLuck() throws Exception {
		// Row 1 of the Events tab opens this event's detail.
		ActivityDetialPage page = detail(1);
		assertEquals("创业周开幕式", ((TextView) page.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.activity_detial_content)).getText().toString().startsWith("创业周开幕"));
		ImageView img = (ImageView) page.findViewById(R.id.img);
		// The picture loads asynchronously; a BitmapDrawable means it was decoded.
		waitUntil(() -> img.getDrawable() instanceof BitmapDrawable);
		page.findViewById(R.id.right_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		page.findViewById(R.id.address).performClick();
		ActivityAddress address = start(ActivityAddress.class, next(page, ActivityAddress.class));
		assertEquals("北京市海淀区中关村创业大街1号", ((TextView) address.findViewById(R.id.address_text)).getText().toString());
		page.findViewById(R.id.map).performClick();
		PavilionMap map = start(PavilionMap.class, next(page, PavilionMap.class));
		ImageView venue = (ImageView) map.findViewById(R.id.map);
		waitUntil(() -> venue.getDrawable() instanceof BitmapDrawable);
		page.findViewById(R.id.luck).performClick();
		// Luck is checked only by the class of the Intent it queues.
		next(page, LuckPage.class);
	}

	// Opened by the id of an event that can't be loaded, the detail answers taps with a wait message.
	@Test
	public void detailThatFailedToLoadAnswersTapsWithAWaitMessage() throws Exception {
		// Id 99999 has no event in the store, so the load fails and shows a failure toast.
		ActivityDetialPage page = start(ActivityDetialPage.class, new Intent().putExtra("activity_id", 99999));
		waitUntil(() -> "获取活动详情失败...".equals(ShadowToast.getTextOfLatestToast()));
		// The toast is reset before each click so each assertion sees the toast of its own
		// control.
		for (int id : new int[] { R.id.live, R.id.address, R.id.right_btn, R.id.sign_up_layout, R.id.map }) {
			ShadowToast.reset();
			page.findViewById(id).performClick();
			assertEquals("请稍等", ShadowToast.getTextOfLatestToast());
		}
		// None of the five controls started a screen.
		assertEquals(null, shadowOf(page).getNextStartedActivity());
	}

	// Sign-up reaches the server, returns 2 to the detail page, and the next form is filled in.
	@Test
	public void job19_signUpEnrolsAndRemembersTheFields() throws Exception {
		// floorMod keeps the offset in 0..89999999, so adding 10000000 gives eight digits and
		// "137" makes an 11-digit mobile that differs between runs.
		String mobile = "137" + (10000000 + Math.floorMod(System.nanoTime(), 90000000L));
		ActivityDetialPage page = detailOf(3);
		try {
			ActivitySignUp form = signUp(page, mobile);
			waitUntil(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(form.isFinishing());
			// The form closes with result code 2 for the detail page.
			assertEquals(2, shadowOf(form).getResultCode());
			assertEquals("产品总监", enrollment(3, mobile).companyTitle);
			// Reopening the form from the same detail shows the mobile and name from the previous
			// submission.
			page.findViewById(R.id.sign_up_layout).performClick();
			ActivitySignUp again = start(ActivitySignUp.class, next(page, ActivitySignUp.class));
			assertEquals(mobile, ((EditText) again.findViewById(R.id.sign_up_mobile_number)).getText().toString());
			assertEquals("孙报名", ((EditText) again.findViewById(R.id.sign_up_name)).getText().toString());
		} finally {
			synchronized (store()) {
				// Removes this run's enrollment so event 3 keeps its seeded enrollments.
				store().event(3).enrollments.remove(enrollment(3, mobile));
			}
		}
	}

	// A 10-digit mobile is refused before anything is sent.
	@Test
	public void signUpWithAMobileNotOf11DigitsIsRefused() throws Exception {
		// Ten digits fail the length check, so the form shows an error, stays open and nothing is
		// stored.
		ActivitySignUp form = signUp(detailOf(3), "1370000123");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(false, form.isFinishing());
		assertEquals(null, enrollment(3, "1370000123"));
	}

	// Attendees open a profile or a chat; guests open the angel page.
	@Test
	public void job20_guestsAndAttendeesOpenProfilesAngelPagesAndChat() throws Exception {
		// Logs in as the fifth seeded account, which the attendee chat button needs.
		login("13800000005", "123456");
		ActivityDetialPage page = detailOf(1);
		page.findViewById(R.id.attendees).performClick();
		ActivityAttendPersonList attendees = start(ActivityAttendPersonList.class, next(page, ActivityAttendPersonList.class));
		ListView list = (ListView) attendees.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("参会人员", ((TextView) attendees.findViewById(R.id.title_text)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张创业", ((TextView) row.findViewById(R.id.username)).getText().toString());
		row.performClick();
		assertEquals("张创业", ((com.peldavex.bean.User) next(attendees, UserDetialPage.class).getSerializableExtra("user")).nickname);
		// The send button inside the row opens a chat titled with the attendee's nickname,
		// separate from the row's profile click.
		row.findViewById(R.id.btnSend).performClick();
		assertEquals("张创业", next(attendees, ChatActivity.class).getStringExtra("extra_title"));

		page.findViewById(R.id.guest).performClick();
		ActivityAttendPersonList guests = start(ActivityAttendPersonList.class, next(page, ActivityAttendPersonList.class));
		ListView guestList = (ListView) guests.findViewById(R.id.listview);
		waitUntil(() -> guestList.getAdapter() != null);
		assertEquals("嘉宾", ((TextView) guests.findViewById(R.id.title_text)).getText().toString());
		assertEquals(2, guestList.getAdapter().getCount());
		guestList.getAdapter().getView(0, null, guestList).performClick();
		com.peldavex.bean.User guest = (com.peldavex.bean.User) guestList.getAdapter().getItem(0);
		Intent angel = next(guests, AngelInfoPage.class);
		// The angel page gets the guest's id and avatar as extras, matched against the adapter's
		// item 0.
		assertEquals(guest.userid, angel.getLongExtra("id", 0));
		assertEquals(guest.avatar, angel.getStringExtra("avatar"));
	}

	// "live" opens the event's group chat, where a sent text lands in the group conversation.
	@Test
	public void job21_liveOpensTheEventsGroupChat() throws Exception {
		login("13800000005", "123456");
		ActivityDetialPage page = detailOf(1);
		page.findViewById(R.id.live).performClick();
		ChatActivity chat = start(ChatActivity.class, next(page, ChatActivity.class));
		assertEquals("创业周开幕式", ((TextView) chat.findViewById(R.id.chat_title_text)).getText().toString());
		String text = "直播提问" + System.nanoTime();
		((EditText) chat.findViewById(R.id.edit)).setText(text);
		chat.findViewById(R.id.text_edit).performClick();
		// The sent text must be the last message of the event's room conversation; nanoTime makes
		// the text unique so an older message cannot match.
		com.easemob.chat.EMMessage last = EMChatManager.getInstance().getConversation("1430000000001").getLastMessage();
		assertEquals(text, ((com.easemob.chat.TextMessageBody) last.getBody()).getMessage());
	}

	// An event without a chat room opens nothing.
	@Test
	public void liveOfAnEventWithoutChatRoomIsRefused() throws Exception {
		login("13800000005", "123456");
		// Event 2 has no chat room, so live shows a toast and starts nothing.
		ActivityDetialPage page = detailOf(2);
		page.findViewById(R.id.live).performClick();
		assertEquals("未开通直播间", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(page).getNextStartedActivity());
	}

	// The Events tab scanner reads the event QR: checked in on the server; a stale token shows the server's error.
	@Test
	public void job22_scanningTheEventsQrChecksIn() throws Exception {
		// login returns the User whose token is later made stale and restored.
		com.peldavex.bean.User me = login("13800000003", "123456");
		View tab = eventsTab();
		tab.findViewById(R.id.ivCheckin).performClick();
		Intent scan = next((android.app.Activity) tab.getContext(), CaptureActivity.class);
		// The scanner is opened with flag 1.
		assertEquals(1, scan.getIntExtra("flag", 0));
		// Encodes the event check-in link into a 320-pixel QR, writes it as PNG to the cache and
		// hands its file URI to CaptureActivity as data to decode.
		Bitmap qr = new QRCodeUtil().Create2DCode("http://app.sample-host.example/event/eventEnrollIndex?eventId=3", 320);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			qr.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		java.util.Set<Integer> schedule;
		synchronized (store()) {
			// Keeps a copy of user 3's schedule so anything the check-in adds can be removed with
			// retainAll afterwards.
			schedule = new java.util.LinkedHashSet<Integer>(store().user(3).schedule);
		}
		try {
			CaptureActivity capture = start(CaptureActivity.class, scan.setData(Uri.fromFile(png)));
			// peekNextStartedActivity only looks, so the Intent is still there for next() to take.
			waitUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
			CheckInResultPage result = start(CheckInResultPage.class, next(capture, CheckInResultPage.class));
			assertEquals("签到成功", ((TextView) result.findViewById(R.id.result)).getText().toString());
			assertEquals("移动互联网沙龙", ((TextView) result.findViewById(R.id.activity_name)).getText().toString());
			synchronized (store()) {
				assertTrue(store().event(3).checkins.contains(3));
			}
			// With a stale token the server refuses the check-in; its error message is shown as a
			// toast and the result page reads failed.
			me.setToken("stale");
			CaptureActivity again = start(CaptureActivity.class, scan);
			waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
			CheckInResultPage failed = start(CheckInResultPage.class, next(again, CheckInResultPage.class));
			assertEquals("签到失败", ((TextView) failed.findViewById(R.id.result)).getText().toString());
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restores the token and the store so the check-in does not leak into later tests.
			me.setToken("token-3");
			synchronized (store()) {
				store().event(3).checkins.remove(3);
				store().user(3).schedule.retainAll(schedule);
			}
		}
	}

	// Organiser: my events, copy link, check-in list that a refresh fills again, the event QR, share.
	@Test
	public void job23_organiserSeesEventsCheckInListWithRefreshQrAndShare() throws Exception {
		// Logs in as the fourth seeded account, the organiser of event 1.
		login("13800000004", "123456");
		View tab = eventsTab();
		tab.findViewById(R.id.create_activty).performClick();
		CreateActivityPage mine = start(CreateActivityPage.class, next((android.app.Activity) tab.getContext(), CreateActivityPage.class));
		mine.findViewById(R.id.to_copy).performClick();
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) mine.findViewById(R.id.my_activity);
		waitUntil(() -> list.getAdapter() != null);
		int row = 0;
		// Finds the row of event 1; the loop relies on the event being in the organiser's list.
		while (((com.peldavex.bean.Activity) list.getAdapter().getItem(row)).id != 1)
			row++;
		View item = list.getAdapter().getView(row, null, list);
		int checkins;
		synchronized (store()) {
			checkins = store().event(1).checkins.size();
		}
		// The row's count label is the store's check-in count followed by "人".
		assertEquals(checkins + "人", ((TextView) item.findViewById(R.id.check_count)).getText().toString());

		item.findViewById(R.id.to_check).performClick();
		ActivityCheckInPage checkIn = start(ActivityCheckInPage.class, next(mine, ActivityCheckInPage.class));
		ListView users = (ListView) checkIn.findViewById(R.id.check_users);
		waitUntil(() -> users.getAdapter() != null);
		assertEquals(checkins, users.getAdapter().getCount());
		assertEquals(checkins + "", ((TextView) checkIn.findViewById(R.id.count)).getText().toString());
		checkIn.findViewById(R.id.refresh).performClick();
		// After the refresh the list is filled again with the same number of users.
		waitUntil(() -> users.getAdapter().getCount() == checkins);

		item.findViewById(R.id.qr_tocheck).performClick();
		CheckInQRPage qr = start(CheckInQRPage.class, next(mine, CheckInQRPage.class));
		ImageView code = (ImageView) qr.findViewById(R.id.check_qr);
		waitUntil(() -> code.getDrawable() instanceof BitmapDrawable);
		assertEquals("创业周开幕式", ((TextView) qr.findViewById(R.id.name)).getText().toString());
		item.findViewById(R.id.to_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// A refresh of the check-in list whose request fails closes its progress dialog.
	@Test
	public void checkInListRefreshThatFailsClosesItsProgress() throws Exception {
		// Loads the check-in list with a valid token first, then makes the token stale so only the
		// refresh fails.
		com.peldavex.bean.User me = login("13800000004", "123456");
		com.peldavex.bean.Activity event = new com.peldavex.bean.Activity();
		event.id = 1;
		ActivityCheckInPage checkIn = start(ActivityCheckInPage.class, new Intent().putExtra("activity", event));
		ListView users = (ListView) checkIn.findViewById(R.id.check_users);
		waitUntil(() -> users.getAdapter() != null);
		me.setToken("stale");
		try {
			checkIn.findViewById(R.id.refresh).performClick();
			waitUntil(() -> "获取数据异常".equals(ShadowToast.getTextOfLatestToast()));
			// The failure toast has shown and the latest dialog, the refresh's progress, is no
			// longer showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			me.setToken("token-4");
		}
	}
}
