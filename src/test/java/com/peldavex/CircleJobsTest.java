/*
 * Tests the circle screens by seeding users, circles and topics directly into the shared Store
 * under its lock, driving the pages under Robolectric, and checking membership, names, briefs and
 * logos back in the Store. Lists show GroupAdapter rows, sometimes wrapped in a
 * HeaderViewListAdapter. adapter unwraps them, indexOf finds a row by circle id, and clickRow
 * builds that row and clicks one of its views. Other tests check that CirclePage's banner thread
 * goes away on destroy, and that arriving topics change the detail list only on the UI thread.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.adapter.GroupAdapter;
import com.peldavex.ui.CircleDetialPage;
import com.peldavex.ui.CircleSearchPage;
import com.peldavex.ui.CreateCirclePage;
import com.peldavex.ui.MyCirclePage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class CircleJobsTest extends AppTestBase {

	static Store store() {
		return StubServer.shared().store;
	}

	/** A new user (password 123456), logged in. */
	static Store.User fresh() {
		// The user is created straight in the Store, with no registration request.
		Store store = store();
		Store.User u = new Store.User();
		synchronized (store) {
			u.id = store.nextUserId();
			// "13610" plus the six-digit id; for example id 42 gives 13610000042.
			u.mobile = u.username = String.format("13610%06d", u.id);
			u.password = "123456";
			u.token = "fresh-" + u.id;
			u.nickname = "新人" + u.id;
			store.users.add(u);
		}
		// Goes through the app's login so the app holds this user too.
		login(u.mobile, "123456");
		return u;
	}

	static Store.Circle newCircle(int owner, int... members) {
		Store.Circle c = new Store.Circle();
		synchronized (store()) {
			c.id = store().nextCircleId();
			c.name = "圈" + c.id;
			c.ownerId = owner;
			// The owner is always the first member; extra members follow in argument order.
			c.members.add(owner);
			for (int m : members)
				c.members.add(m);
			store().circles.add(c);
		}
		return c;
	}

	static Store.Topic newTopic(int circle, int author, int pictures) {
		Store.Topic t = new Store.Topic();
		synchronized (store()) {
			t.id = store().nextTopicId();
			t.circleId = circle;
			t.userId = author;
			t.content = "帖子" + t.id;
			// Whole seconds only.
			t.created = LocalDateTime.now().withNano(0);
			for (int i = 0; i < pictures; i++)
				t.images.add(store().putImage("p.png", Base64.getDecoder().decode(PNG)));
			store().topics.add(t);
		}
		return t;
	}

	static boolean member(int circle, Store.User u) {
		synchronized (store()) {
			return store().circle(circle).members.contains(u.id);
		}
	}

	/**
	 * Gives -1 for a null adapter as well as a missing id, so waitUntil can poll before the list
	 * is filled.
	 */
	static int indexOf(GroupAdapter adapter, long id) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i).id == id)
				return i;
		return -1;
	}

	static void clickRow(ListView list, int position, int viewId) {
		// A fresh row view comes from getView instead of an on-screen child, so the click works
		// even before the list lays out.
		list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
	}

	@Test
	public void circlesHomeJoinFromListQuitFromDetail() throws Exception {
		Store.User u = fresh();
		MyApplication.CirclePageNeedRefresh = false;
		// A baseline taken before the tab starts its ticker.
		long tickers = circlePageThreads();
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = controller.get();
		main.findViewById(R.id.tab_circle).performClick();
		// The Circles tab's content is the fragment tagged tab_2.
		View tab = main.getFragmentManager().findFragmentByTag("tab_2").getView();
		final ListView mine = (ListView) tab.findViewById(R.id.my_group_listview);
		final ListView recommend = (ListView) tab.findViewById(R.id.recommend_group);
		// Circle 3 must first appear among the recommendations for this new user.
		waitUntil(() -> indexOf(adapter(recommend), 3) >= 0);
		assertEquals(store().circleAds.size(), ((ViewPager) tab.findViewById(R.id.top_gallery)).getAdapter().getCount());
		// Joining moves circle 3 from the recommended list to the user's own list.
		clickRow(recommend, indexOf(adapter(recommend), 3), R.id.operate_icon);
		waitUntil(() -> indexOf(adapter(mine), 3) >= 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.all).getVisibility());
		assertEquals(-1, indexOf(adapter(recommend), 3));
		assertTrue(member(3, u));

		mine.performItemClick(null, indexOf(adapter(mine), 3), 0);
		Intent toDetail = shadowOf(main).getNextStartedActivity();
		final CircleDetialPage detail = Robolectric.buildActivity(CircleDetialPage.class, toDetail).setup().get();
		ListView topics = (ListView) detail.findViewById(R.id.bbs_listview);
		// Row 0 of the topic list is the circle header with its join/quit button.
		clickRow(topics, 0, R.id.add);
		waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(member(3, u));
		detail.onBackPressed();
		// Handing the detail's result back to main updates both lists, checked at once without
		// waiting.
		shadowOf(main).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(-1, indexOf(adapter(mine), 3));
		assertTrue(indexOf(adapter(recommend), 3) >= 0);
		// Exactly one extra thread while the tab is alive; after destroy the count must drop back
		// to the baseline.
		assertEquals(tickers + 1, circlePageThreads());
		controller.pause().stop().destroy();
		waitUntil(() -> circlePageThreads() == tickers);
	}

	/** Threads running CirclePage's own code, as its banner ticker does. */
	static long circlePageThreads() {
		// Counts live threads with any frame in a nested class of CirclePage.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(CirclePage.class.getName() + "$"))).count();
	}

	@Test
	public void findCirclesByKeywordAndJoinOrQuitFromResult() throws Exception {
		Store.User u = fresh();
		CircleSearchPage search = Robolectric.buildActivity(CircleSearchPage.class).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.group_list);
		waitUntil(() -> list.getAdapter() != null);
		// Before any search, the list shows circle 1 first.
		assertEquals(1, adapter(list).getItem(0).id);
		EditText input = (EditText) search.findViewById(R.id.input);
		Store.Circle om = newCircle(5);
		synchronized (store()) {
			// '&' and '=' would break a query value unless encoded, so only an encoded keyword
			// finds exactly this circle.
			om.brief = "O&M=运维";
		}
		input.setText("O&M=运维");
		// The search is started by the keyboard's search action, not a button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> adapter(list).getCount() > 0);
		assertEquals(1, adapter(list).getCount());
		assertEquals(om.id, adapter(list).getItem(0).id);
		input.setText("投资");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> indexOf(adapter(list), 2) >= 0);
		// Every result must contain the keyword in its name or brief.
		for (int i = 0; i < adapter(list).getCount(); i++)
			assertTrue((adapter(list).getItem(i).name + adapter(list).getItem(i).brief).contains("投资"));
		clickRow(list, indexOf(adapter(list), 2), R.id.operate_icon);
		waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(member(2, u));
		// A second click on the same row quits the circle.
		clickRow(list, indexOf(adapter(list), 2), R.id.operate_icon);
		waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(member(2, u));
	}

	// Logged out, a join from the search results or from the Circles tab fails with a message.
	@Test
	public void joiningWhileLoggedOutFails() throws Exception {
		// No fresh() here, so the joins go out without a logged-in user.
		CircleSearchPage search = Robolectric.buildActivity(CircleSearchPage.class).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.group_list);
		waitUntil(() -> list.getAdapter() != null);
		clickRow(list, 0, R.id.operate_icon);
		waitUntil(() -> "加入失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_circle).performClick();
		final ListView recommend = (ListView) main.getFragmentManager().findFragmentByTag("tab_2").getView()
				.findViewById(R.id.recommend_group);
		waitUntil(() -> adapter(recommend) != null && adapter(recommend).getCount() > 0);
		clickRow(recommend, 0, R.id.operate_icon);
		waitUntil(() -> "加入失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void circleDetailFromBannerIdShowsHeaderAndTopicsAndJoins() throws Exception {
		Store.User u = fresh();
		// Opens the detail from just a group_id extra, as a banner tap does.
		Intent banner = new Intent(RuntimeEnvironment.getApplication(), CircleDetialPage.class).putExtra("group_id", 1);
		CircleDetialPage detail = Robolectric.buildActivity(CircleDetialPage.class, banner).setup().get();
		final TextView title = (TextView) detail.findViewById(R.id.title_text);
		final ListView topics = (ListView) detail.findViewById(R.id.bbs_listview);
		// One row for the header plus one per topic of circle 1.
		int count = 1;
		synchronized (store()) {
			for (Store.Topic t : store().topics)
				count += t.circleId == 1 ? 1 : 0;
		}
		final int rows = count;
		// Advances the looper clock by a second so delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> "创业者联盟".equals(title.getText().toString()) && topics.getAdapter().getCount() == rows);
		View header = topics.getAdapter().getView(0, null, topics);
		assertEquals("张创业", ((TextView) header.findViewById(R.id.owner)).getText().toString());
		header.findViewById(R.id.add).performClick();
		waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(member(1, u));
		// The header row is rebuilt to pick up the joined state before the second click quits.
		topics.getAdapter().getView(0, null, topics).findViewById(R.id.add).performClick();
		waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(member(1, u));
	}

	// Arriving topics change the list on the UI thread only, where the list is told: a ListView whose count
	// differs from its adapter's throws at its next layout.
	@Test
	public void arrivingTopicsChangeTheCircleListOnTheUiThreadOnly() throws Exception {
		// A new circle owned by user 5 with one topic.
		Store.Circle c = newCircle(5);
		newTopic(c.id, 5, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CircleDetialPage.class).putExtra("group_id", c.id);
		CircleDetialPage detail = Robolectric.buildActivity(CircleDetialPage.class, i).setup().get();
		final ListView topics = (ListView) detail.findViewById(R.id.bbs_listview);
		// Anything that synchronizes on the Store waits while the looper idles inside this block.
		synchronized (store()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Spins for up to two seconds without idling the looper, stopping early if the list's
		// count and its adapter's count disagree.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
				&& topics.getCount() == topics.getAdapter().getCount();)
			Thread.sleep(20);
		// Fails if the adapter changed off the UI thread.
		assertEquals(topics.getCount(), topics.getAdapter().getCount());
		// The header row plus the one topic.
		waitUntil(() -> topics.getCount() == 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void createWithLogoThenModifyAndDeleteFromMyCircles() throws Exception {
		Store.User u = fresh();
		CircleSearchPage search = Robolectric.buildActivity(CircleSearchPage.class).setup().get();
		// Calls the page's add handler directly, as its button would.
		search.add(null);
		CreateCirclePage create = Robolectric.buildActivity(CreateCirclePage.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		((EditText) create.findViewById(R.id.name)).setText("新圈" + u.id);
		((EditText) create.findViewById(R.id.summary)).setText("简介");
		create.findViewById(R.id.icon).performClick();
		// Answers the gallery pick that the icon click started.
		answerPick(create);
		create.findViewById(R.id.create).performClick();
		waitUntil(create::isFinishing);
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		Store.Circle c = circleNamed("新圈" + u.id);
		assertEquals(u.id, c.ownerId);
		synchronized (store()) {
			// The stored logo must encode back to the same Base64 text.
			assertEquals(PNG, Base64.getEncoder().encodeToString(store().images.get(c.logo)));
		}

		MyCirclePage mine = Robolectric.buildActivity(MyCirclePage.class).setup().get();
		final ListView created = (ListView) mine.findViewById(R.id.my_create_list);
		waitUntil(() -> created.getAdapter() != null);
		// On the created list, operate_icon opens the edit screen; its intent is reused below for
		// delete.
		clickRow(created, indexOf(adapter(created), c.id), R.id.operate_icon);
		Intent toModify = shadowOf(mine).getNextStartedActivity();
		CreateCirclePage modify = Robolectric.buildActivity(CreateCirclePage.class, toModify).setup().get();
		((EditText) modify.findViewById(R.id.name)).setText("改名" + u.id);
		((EditText) modify.findViewById(R.id.summary)).setText(LINK);
		((ViewGroup) modify.findViewById(R.id.for_modify)).getChildAt(0).performClick();
		waitUntil(modify::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The same Circle object is renamed in place, not replaced.
		assertEquals(c, circleNamed("改名" + u.id));
		synchronized (store()) {
			assertEquals(LINK, c.brief);
		}
		// The result makes MyCirclePage refresh, after which the row shows the new name.
		shadowOf(mine).receiveResult(toModify, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		waitUntil(() -> ("改名" + u.id).equals(adapter(created).getItem(indexOf(adapter(created), c.id)).name));

		// A second editor built from the same intent, this time for delete.
		CreateCirclePage delete = Robolectric.buildActivity(CreateCirclePage.class, toModify).setup().get();
		((ViewGroup) delete.findViewById(R.id.for_modify)).getChildAt(1).performClick();
		// Item 1 of the action sheet confirms the delete.
		sheetItem(1).performClick();
		waitUntil(delete::isFinishing);
		synchronized (store()) {
			assertFalse(store().circles.contains(c));
		}
		shadowOf(mine).receiveResult(toModify, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
		// No wait: the row is gone as soon as the result arrives.
		assertEquals(-1, indexOf(adapter(created), c.id));
	}

	// Without a logo the circle goes in the query, where a link in its brief stays whole.
	@Test
	public void createWithoutLogoKeepsALinkInTheBrief() throws Exception {
		Store.User u = fresh();
		// No icon is chosen, so the page takes the path without a logo.
		CreateCirclePage create = Robolectric.buildActivity(CreateCirclePage.class).setup().get();
		((EditText) create.findViewById(R.id.name)).setText("链接圈" + u.id);
		((EditText) create.findViewById(R.id.summary)).setText(LINK);
		create.findViewById(R.id.create).performClick();
		waitUntil(create::isFinishing);
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		Store.Circle c = circleNamed("链接圈" + u.id);
		synchronized (store()) {
			assertEquals(LINK, c.brief);
		}
	}

	@Test
	public void myCirclesListsCreatedAndJoinedAndQuits() throws Exception {
		Store.User u = fresh();
		// own is owned by u; a and b are owned by user 5 with u as a member.
		Store.Circle own = newCircle(u.id), a = newCircle(5, u.id), b = newCircle(5, u.id);
		MyCirclePage page = Robolectric.buildActivity(MyCirclePage.class).setup().get();
		final ListView created = (ListView) page.findViewById(R.id.my_create_list);
		final ListView joined = (ListView) page.findViewById(R.id.my_join_list);
		waitUntil(() -> joined.getAdapter() != null);
		assertEquals(1, adapter(created).getCount());
		assertEquals(own.id, adapter(created).getItem(0).id);
		assertEquals(2, adapter(joined).getCount());
		clickRow(joined, indexOf(adapter(joined), b.id), R.id.operate_icon);
		waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(member(b.id, u));
		assertEquals(-1, indexOf(adapter(joined), b.id));
		// After quitting b, a is the only joined circle left.
		assertEquals(a.id, adapter(joined).getItem(0).id);
	}

	@Test
	public void creatingACircleWithoutANameSendsNothing() throws Exception {
		fresh();
		CreateCirclePage create = Robolectric.buildActivity(CreateCirclePage.class).setup().get();
		((EditText) create.findViewById(R.id.summary)).setText("只有简介");
		// Counted before the click; the later sleep gives any stray request time to land before
		// recounting.
		int circles = circleCount();
		create.findViewById(R.id.create).performClick();
		assertEquals("圈子名称不能为空", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertEquals(circles, circleCount());
		assertFalse(create.isFinishing());
	}

	static GroupAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// Lists with header views wrap their GroupAdapter; this returns the inner one.
		return (GroupAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static int circleCount() {
		synchronized (store()) {
			return store().circles.size();
		}
	}

	static Store.Circle circleNamed(String name) {
		synchronized (store()) {
			for (Store.Circle c : store().circles)
				if (c.name.equals(name))
					return c;
		}
		return null;
	}

	/**
	 * The link holds ?, & and =, which a query string would split unless they are encoded.
	 */
	static final String LINK = "官网 http://www.example.com/join?from=circle&lang=zh";

	/**
	 * Base64 PNG bytes used for gallery picks and topic pictures; the logo check compares against
	 * this same text.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	/** Answers the gallery request just started with a file Uri of a PNG written here. */
	static void answerPick(Activity activity) throws Exception {
		// Consumes the next started intent, which must be a GET_CONTENT request.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A temp file in the cache dir, answered as a file Uri rather than a content Uri.
		File png = File.createTempFile("pick", ".png", activity.getCacheDir());
		Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	/** Item n (1-based) of the action sheet shown last. */
	static View sheetItem(int n) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		// Sheet items are the children of lLayout_content; n - 1 turns the 1-based number into a
		// child index.
		return ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildAt(n - 1);
	}
}
