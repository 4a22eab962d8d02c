/*
 * Robolectric tests that drive the topic screens against the stub server's Store: posting from a
 * circle, the topic detail, actions on the circle list, avatars, my topics and saved topics. The
 * static helpers find a topic's row by id in the list's TopicAdapter and read Store collections
 * under the store's monitor. Tests also hold that monitor around a click. This keeps the stub
 * server from answering, so the UI can be checked while a request is still pending. Activities
 * started by a page are built by hand from getNextStartedActivity, and their results are passed
 * back with receiveResult.
 */
package com.peldavex;

import static com.peldavex.CircleJobsTest.answerPick;
import static com.peldavex.CircleJobsTest.fresh;
import static com.peldavex.CircleJobsTest.newCircle;
import static com.peldavex.CircleJobsTest.newTopic;
import static com.peldavex.CircleJobsTest.sheetItem;
import static com.peldavex.CircleJobsTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldavex.adapter.TopicAdapter;
import com.peldavex.bean.Group;
import com.peldavex.bean.TopicModel;
import com.peldavex.chat.WebRequest;
import com.peldavex.ui.CircleDetialPage;
import com.peldavex.ui.CreateTopicPage;
import com.peldavex.ui.MyStorePage;
import com.peldavex.ui.MyTopicPage;
import com.peldavex.ui.ShowBigImage;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.MD5Util;
import com.peldavex.util.SmileUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class TopicJobsTest extends AppTestBase {

	/**
	 * Unwraps the HeaderViewListAdapter a list uses once it has headers or footers. The result is
	 * null while no adapter is set yet, since null fails the instanceof test and is cast as it is.
	 */
	static TopicAdapter topics(ListView list) {
		ListAdapter a = list.getAdapter();
		return (TopicAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/**
	 * Scans linearly and calls topics() on every pass, so an adapter set between polls is picked
	 * up. Returns -1 when there is no adapter or the id is absent, so callers that test > 0 also
	 * reject position 0.
	 */
	static int row(ListView list, long topicId) {
		for (int i = 0; topics(list) != null && i < topics(list).getCount(); i++)
			if (topics(list).getItem(i).id == topicId)
				return i;
		return -1;
	}

	static View rowView(ListView list, long topicId) {
		// Builds a new view with no convertView, so it always shows the adapter's current data for
		// that topic.
		return topics(list).getView(row(list, topicId), null, list);
	}

	/**
	 * setup() runs the activity through create, start and resume. idleFor then advances the main
	 * looper one second, so work posted with a delay inside that second also runs.
	 */
	static CircleDetialPage openCircle(Store.Circle c) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CircleDetialPage.class).putExtra("group_id", c.id);
		CircleDetialPage detail = Robolectric.buildActivity(CircleDetialPage.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return detail;
	}

	/**
	 * Reads under the store's lock, the same lock the tests take to hold the server back, so the
	 * check never overlaps a server update.
	 */
	static <T> boolean has(java.util.Collection<T> set, T item) {
		synchronized (store()) {
			return set.contains(item);
		}
	}

	static int topicCount() {
		synchronized (store()) {
			return store().topics.size();
		}
	}

	/** The last topic the user posted in the circle. */
	static Store.Topic posted(Store.Circle c, Store.User u) {
		Store.Topic posted = null;
		synchronized (store()) {
			for (Store.Topic t : store().topics)
				if (t.circleId == c.id && t.userId == u.id)
					posted = t;
		}
		return posted;
	}

	/** The cache name of the avatar a comment row loads for this path. */
	static String avatar(String path) {
		// The image base URL, the path and the 165×165 thumbnail suffix are joined and hashed with
		// MD5, and the result is compared with icon(). The size must be the one the row requests,
		// or the names never match.
		return MD5Util.toMd5((WebRequest.IMG_URL + path + HttpProxy.getThumbImageUrl(165, 165)).getBytes());
	}

	static String icon(View row) {
		return ((AsyImageView) row.findViewById(R.id.bbs_icon)).getMd5Path();
	}

	/** Waits, without running the main looper, until work on other threads makes the condition hold. */
	static void waitOff(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and fails after 10 s. An exception thrown by the condition propagates
		// at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
	}

	static boolean toast(String text) {
		// False when no toast has been shown, because the latest text is then null.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postTopicWithSmileyAndPicturesShowsOnceInTheCircle() throws Exception {
		Store.User u = fresh();
		Store.Circle c = newCircle(5, u.id);
		// One topic exists before the page opens. The list therefore starts with a count of 2, and
		// the new topic makes it 3.
		newTopic(c.id, 5, 0);
		final CircleDetialPage detail = openCircle(c);
		final ListView list = (ListView) detail.findViewById(R.id.bbs_listview);
		waitUntil(() -> topics(list).getCount() == 2 && ((TextView) detail.findViewById(R.id.title_text)).getText().toString().equals(c.name));
		// Robolectric records the intent instead of starting the page, so CreateTopicPage is built
		// from the captured intent.
		detail.publishTopic(null);
		Intent toCreate = shadowOf(detail).getNextStartedActivity();
		final CreateTopicPage create = Robolectric.buildActivity(CreateTopicPage.class, toCreate).setup().get();
		// The type label reads "无" only once the types have loaded. Before that, select_type opens
		// no dialog.
		waitUntil(() -> "无".equals(((TextView) create.findViewById(R.id.type)).getText().toString()));
		create.findViewById(R.id.select_type).performClick();
		// Choosing item 1 shows "讨论" and is stored as type 1, as checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("讨论", ((TextView) create.findViewById(R.id.type)).getText().toString());
		EditText content = (EditText) create.findViewById(R.id.content);
		content.setText("大家好");
		// show_ opens the smiley popup, and item 0 of its grid appends SmileUtils.ee_1 to the
		// text.
		create.findViewById(R.id.show_).performClick();
		PopupWindow face = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((GridView) face.getContentView().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		assertEquals("大家好" + SmileUtils.ee_1, content.getText().toString());
		GridView pictures = (GridView) create.findViewById(R.id.topic_images);
		// The last cell of the picture grid is the add button. Each click is answered by
		// answerPick, so two rounds leave two pictures plus the add cell, 3 in all.
		for (int i = 0; i < 2; i++) {
			pictures.performItemClick(null, pictures.getAdapter().getCount() - 1, 0);
			answerPick(create);
		}
		assertEquals(3, pictures.getAdapter().getCount());
		create.findViewById(R.id.create).performClick();
		waitUntil(create::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		Store.Topic posted = posted(c, u);
		assertEquals("大家好" + SmileUtils.ee_1, posted.content);
		assertEquals(2, posted.images.size());
		assertEquals(1, posted.type);
		// The result is handed back by hand so the circle page reloads and shows the new topic.
		shadowOf(detail).receiveResult(toCreate, shadowOf(create).getResultCode(), null);
		final long id = posted.id;
		waitUntil(() -> row(list, id) > 0);
		assertEquals(3, topics(list).getCount());
	}

	@Test
	public void publishingAnEmptyTopicSendsNothing() throws Exception {
		Store.User u = fresh();
		Group g = new Group();
		g.id = newCircle(5, u.id).id;
		g.joined = true;
		Intent toCreate = new Intent(RuntimeEnvironment.getApplication(), CreateTopicPage.class).putExtra("group", g);
		CreateTopicPage create = Robolectric.buildActivity(CreateTopicPage.class, toCreate).setup().get();
		((EditText) create.findViewById(R.id.content)).setText("   ");
		// The count is taken before the click, so any topic stored by the click would show as a
		// difference.
		int count = topicCount();
		create.findViewById(R.id.create).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// Gives a request sent in spite of the blank text time to reach the store before the count
		// is compared again.
		Thread.sleep(300);
		assertEquals(count, topicCount());
		assertFalse(create.isFinishing());
	}

	// The type is chosen once the types have loaded: a tap before that opens nothing.
	@Test
	public void typeTappedBeforeTheTypesLoadOpensNothing() throws Exception {
		Store.User u = fresh();
		Group g = new Group();
		g.id = newCircle(5, u.id).id;
		g.joined = true;
		Intent toCreate = new Intent(RuntimeEnvironment.getApplication(), CreateTopicPage.class).putExtra("group", g);
		CreateTopicPage create;
		// With the store locked, the type request cannot be answered, so the first click lands
		// before the types load.
		synchronized (store()) {
			create = Robolectric.buildActivity(CreateTopicPage.class, toCreate).setup().get();
			create.findViewById(R.id.select_type).performClick();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitUntil(() -> "无".equals(((TextView) create.findViewById(R.id.type)).getText().toString()));
		create.findViewById(R.id.select_type).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// Without pictures the topic goes in the query, where an "&" of the text, also in a link, is part of it.
	@Test
	public void topicOfTextAloneKeepsItsAmpersand() throws Exception {
		Store.User u = fresh();
		Store.Circle c = newCircle(5, u.id);
		CircleDetialPage detail = openCircle(c);
		waitUntil(() -> c.name.equals(((TextView) detail.findViewById(R.id.title_text)).getText().toString()));
		detail.publishTopic(null);
		final CreateTopicPage create = Robolectric.buildActivity(CreateTopicPage.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		waitUntil(() -> "无".equals(((TextView) create.findViewById(R.id.type)).getText().toString()));
		((EditText) create.findViewById(R.id.content)).setText("R&D 周会纪要：下周二交付初稿 " + CircleJobsTest.LINK);
		create.findViewById(R.id.create).performClick();
		waitUntil(create::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("R&D 周会纪要：下周二交付初稿 " + CircleJobsTest.LINK, posted(c, u).content);
	}

	@Test
	public void topicDetailFromBannerIdRepliesSavesSharesReports() throws Exception {
		final Store.User u = fresh();
		Store.Circle c = newCircle(5);
		final Store.Topic t = newTopic(c.id, 5, 1);
		Store.Comment first = new Store.Comment();
		// The reply from user 2 is put straight into the store, so the page opens with one
		// comment.
		synchronized (store()) {
			first.id = store().nextCommentId();
			first.topicId = t.id;
			first.userId = 2;
			first.content = "第一条";
			first.created = t.created;
			store().comments.add(first);
		}
		// Only topic_id is passed. The circle name in the title and the content must therefore
		// come from the topic fetched by id.
		Intent banner = new Intent(RuntimeEnvironment.getApplication(), TopicDetialPage.class).putExtra("topic_id", t.id);
		final TopicDetialPage page = Robolectric.buildActivity(TopicDetialPage.class, banner).setup().get();
		final ListView replies = (ListView) page.findViewById(R.id.listview);
		waitUntil(() -> replies.getAdapter().getCount() == 1);
		assertEquals(t.content, ((TextView) page.findViewById(R.id.content)).getText().toString());
		assertEquals(c.name, ((TextView) page.findViewById(R.id.title_text)).getText().toString());

		// This view is passed back to getView as convertView. That follows its avatar as it loads,
		// and the same view is later reused for another row.
		final View row = replies.getAdapter().getView(0, null, replies);
		final String avatar2 = avatar(store().user(2).avatar);
		waitUntil(() -> avatar2.equals(icon(replies.getAdapter().getView(0, row, replies))));

		// tool_2 opens the input. Sending from it posts a reply with no addressee, stored with
		// toUserId 0.
		page.findViewById(R.id.tool_2).performClick();
		((EditText) page.findViewById(R.id.input)).setText("顶");
		page.findViewById(R.id.btnSend).performClick();
		// Waits only until the server has stored the reply. The main looper is not run, so the
		// list does not refresh yet.
		waitOff(() -> {
			synchronized (store()) {
				return store().comments.stream().anyMatch(m -> m.userId == u.id);
			}
		});
		synchronized (store()) { // the reply's author can't load meanwhile; user 2's recycled row drops its avatar
			waitUntil(() -> replies.getAdapter().getCount() == 2);
			// The reused view now shows row 1, the new reply, whose author cannot load while the
			// lock is held. It must not keep user 2's avatar name.
			assertNotEquals(avatar2, icon(replies.getAdapter().getView(1, row, replies)));
		}
		// to_replay on user 2's row addresses the next reply to that user, so it is stored with
		// toUserId 2.
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.to_replay).performClick();
		((EditText) page.findViewById(R.id.input)).setText("同意");
		page.findViewById(R.id.btnSend).performClick();
		waitUntil(() -> replies.getAdapter().getCount() == 3);
		assertEquals("3", ((TextView) page.findViewById(R.id.comment)).getText().toString());

		// tool_1 saves the topic, tool_3 shares it, and tool_4 with sheet item 2 reports it. The
		// wait covers both the share count and the report.
		page.findViewById(R.id.tool_1).performClick();
		waitUntil(() -> toast("收藏成功"));
		page.findViewById(R.id.tool_3).performClick();
		page.findViewById(R.id.tool_4).performClick();
		sheetItem(2).performClick();
		waitUntil(() -> {
			synchronized (store()) {
				return t.shareNumber == 1 && t.reporters.contains(u.id);
			}
		});
		synchronized (store()) {
			assertTrue(t.savers.contains(u.id));
			// Three comments in total: the seeded one and the two replies sent from the page.
			assertEquals(3, store().comments.stream().filter(m -> m.topicId == t.id).count());
			assertTrue(store().comments.stream().anyMatch(m -> m.userId == u.id && m.toUserId == 0 && m.content.equals("顶")));
			assertTrue(store().comments.stream().anyMatch(m -> m.toUserId == 2 && m.content.equals("同意")));
		}
	}

	@Test
	public void topicActionsInTheCircleList() throws Exception {
		final Store.User u = fresh();
		Store.Circle c = newCircle(5, u.id);
		final Store.Topic other = newTopic(c.id, 5, 1), own = newTopic(c.id, u.id, 0);
		CircleDetialPage detail = openCircle(c);
		final ListView list = (ListView) detail.findViewById(R.id.bbs_listview);
		waitUntil(() -> row(list, own.id) > 0 && row(list, other.id) > 0);

		// tool_1 toggles the save. The first click adds the user to savers and the second removes
		// them, each with its own toast.
		rowView(list, other.id).findViewById(R.id.tool_1).performClick();
		waitUntil(() -> toast("收藏成功"));
		assertTrue(has(other.savers, u.id));
		rowView(list, other.id).findViewById(R.id.tool_1).performClick();
		waitUntil(() -> toast("取消收藏成功"));
		assertFalse(has(other.savers, u.id));

		rowView(list, other.id).findViewById(R.id.tool_3).performClick();
		// The lock keeps the share report waiting on the server while idle() runs the click's
		// messages and a second share window opens.
		synchronized (store()) {
			// the share is reported while another share dialog opens
			ShadowDialog.getLatestDialog().findViewById(R.id.s_weixin_friend).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShareActivity.showShareWindow(detail, ShareActivity.SHARE_APP, "http://share.example");
		}
		// The row's share count shows "1" only after the lock is released and the report has been
		// answered.
		waitUntil(() -> "1".equals(((TextView) rowView(list, other.id).findViewById(R.id.share)).getText().toString()));

		// Sheet item 2 reports the topic. Item 1 deletes it, which is refused with a toast for a
		// topic the user did not post.
		rowView(list, other.id).findViewById(R.id.tool_4).performClick();
		sheetItem(2).performClick();
		waitUntil(() -> toast("举报成功"));
		assertTrue(has(other.reporters, u.id));
		rowView(list, other.id).findViewById(R.id.tool_4).performClick();
		sheetItem(1).performClick();
		assertEquals("您不是圈主无法删除帖子", ShadowToast.getTextOfLatestToast());
		// For the user's own topic, item 1 goes on to delete it from the server.
		rowView(list, own.id).findViewById(R.id.tool_4).performClick();
		// The count is taken before the delete, to show below that the row stays until the main
		// thread runs.
		int rows = topics(list).getCount();
		synchronized (store()) { // the delete waits for the server while the click's own messages run
			sheetItem(1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits, without running the looper, until the server's answer has queued work on the main
		// thread.
		waitOff(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(rows, topics(list).getCount()); // the row leaves the list on the main thread only
		waitUntil(() -> toast("删除成功"));
		// After the looper runs, the row is gone from the list and the topic is gone from the
		// store.
		assertEquals(-1, row(list, own.id));
		assertFalse(has(store().topics, own));

		// Tapping the single picture starts ShowBigImage. The page is built and waited on until
		// its loading spinner hides and a drawable is set.
		rowView(list, other.id).findViewById(R.id.single_img).performClick();
		Intent big = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		final ShowBigImage show = Robolectric.buildActivity(ShowBigImage.class, big).setup().get();
		waitUntil(() -> show.findViewById(R.id.pb_load_local).getVisibility() == View.GONE);
		assertNotNull(((ImageView) show.findViewById(R.id.image)).getDrawable());
	}

	// An avatar the server did not have yet is fetched again when its row is shown again.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarMissingAtFirstLoadsWhenItsRowIsShownAgain() throws Exception {
		Store.User u = fresh();
		// No image is stored under this name yet, so the first avatar download fails.
		final String name = "later" + u.id + ".png";
		synchronized (store()) {
			u.avatar = "/image/" + name;
		}
		Store.Circle c = newCircle(u.id);
		final Store.Topic t = newTopic(c.id, u.id, 0);
		final ListView list = (ListView) openCircle(c).findViewById(R.id.bbs_listview);
		waitUntil(() -> row(list, t.id) > 0);
		final ImageView first = (ImageView) rowView(list, t.id).findViewById(R.id.bbs_icon);
		final Drawable loading = first.getDrawable();
		waitUntil(() -> first.getDrawable() != loading); // the failed download shows the default again
		synchronized (store()) {
			// Stores avatar1.png's bytes under the missing name so the next request succeeds.
			store().images.put(name, store().images.get("avatar1.png"));
		}
		// A new getView shows the row again, which starts the download anew. The image must then
		// appear and be cached to a non-empty file named by getMd5Path.
		final AsyImageView again = (AsyImageView) rowView(list, t.id).findViewById(R.id.bbs_icon);
		final Drawable waiting = again.getDrawable();
		waitUntil(() -> again.getDrawable() != waiting);
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), again.getMd5Path()).length() > 0);
	}

	@Test
	public void myTopicsPageAndDeleteInDetailAndSavedTopics() throws Exception {
		final Store.User u = fresh();
		Store.Circle c = newCircle(5, u.id);
		Store.Topic oldest = newTopic(c.id, u.id, 0);
		// Eleven topics in all. The first load shows 10 of them, and the oldest arrives only with
		// the next page.
		for (int i = 0; i < 10; i++)
			newTopic(c.id, u.id, 0);
		final MyTopicPage mine = Robolectric.buildActivity(MyTopicPage.class).setup().get();
		final ListView list = (ListView) mine.findViewById(R.id.listview);
		waitUntil(() -> topics(list) != null && topics(list).getCount() == 10);
		// Lays the list out 100000 px tall so every row is laid out. The idle scroll event sent
		// next then loads the following page, bringing the count to 11.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> topics(list).getCount() == 11);

		final long id = oldest.id;
		rowView(list, id).performClick();
		Intent toDetail = shadowOf(mine).getNextStartedActivity();
		TopicDetialPage page = Robolectric.buildActivity(TopicDetialPage.class, toDetail).setup().get();
		assertEquals(c.name, ((TextView) page.findViewById(R.id.title_text)).getText().toString());
		// Sheet item 1 deletes the user's own topic from its detail page, which then finishes.
		page.findViewById(R.id.tool_4).performClick();
		sheetItem(1).performClick();
		waitUntil(page::isFinishing);
		assertFalse(has(store().topics, oldest));
		// Passing back the result intent removes the row at once, with no reload: the checks below
		// do not wait.
		shadowOf(mine).receiveResult(toDetail, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(-1, row(list, id));
		assertEquals(10, topics(list).getCount());

		// Topic by user 5, saved by the user directly in the store. MyStorePage must list it with
		// saved set.
		Store.Topic saved = newTopic(c.id, 5, 0);
		synchronized (store()) {
			saved.savers.add(u.id);
		}
		MyStorePage savedPage = Robolectric.buildActivity(MyStorePage.class).setup().get();
		final ListView savedList = (ListView) savedPage.findViewById(R.id.listview);
		waitUntil(() -> topics(savedList).getCount() == 1);
		TopicModel m = topics(savedList).getItem(0);
		assertEquals(saved.id, m.id);
		assertTrue(m.saved);

		synchronized (store()) { // the server no longer knows the app's token: the page says so
			u.token = "expired-" + u.id;
		}
		// A new page sends the stale token, and the failed load is shown as a toast.
		Robolectric.buildActivity(MyStorePage.class).setup();
		waitUntil(() -> toast("获取数据失败!"));
	}
}
