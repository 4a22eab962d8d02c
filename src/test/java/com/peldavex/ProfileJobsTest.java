/*
 * Drives the Me tab, the profile editors and several standalone screens against the Store that
 * StubServer.shared() holds, checking both what the screens show and the records they change. A
 * test either uses a seeded user and restores its fields in finally, or builds a new Store.User
 * with user(), which login() adds to the store before signing in through the app. Every read or
 * write of the store happens while holding its monitor, and the tests hold that monitor on purpose
 * to keep a screen in its loading state. open() and started() consume launches one at a time,
 * result() hands a finished screen's result back to its caller, pick() taps an action-sheet item
 * and scan() feeds a PNG to CaptureActivity.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.ActivityDetialPage;
import com.peldavex.ui.MyProjectInfo;
import com.peldavex.ui.MyrojectInutage;
import com.peldavex.ui.PersonPage;
import com.peldavex.ui.QRCodePage;
import com.peldavex.ui.RoutePage;
import com.peldavex.ui.SelecteTagsPage;
import com.peldavex.ui.UserDetialPage;
import com.peldavex.ui.perion.BusinessBackground;
import com.peldavex.ui.perion.EntrepreBgEdit;
import com.peldavex.ui.perion.ModifyInvestArea;
import com.peldavex.ui.perion.MyInvestment;
import com.peldavex.ui.perion.MyProjectPage;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.util.QRCodeUtil;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Jobs 37-44: the Me tab, the profile editors and the screens nothing starts, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTestBase {

	private static Store store() {
		return StubServer.shared().store;
	}

	/**
	 * Runs the check while holding the store's monitor, so fields written by the server are read
	 * under the same lock that guards their writes.
	 */
	private static boolean holds(Callable<Boolean> c) throws Exception {
		synchronized (store()) {
			return c.call();
		}
	}

	/** A new account (not yet on the server), so seed users stay as they are. */
	private static Store.User user(int role) {
		Store.User u = new Store.User();
		synchronized (store()) {
			// The id is drawn from the store while holding its monitor, like every other store
			// access here.
			u.id = store().nextUserId();
		}
		// Mobile and username are derived from the id; for example, id 57 gives 13600000057.
		u.mobile = u.username = String.valueOf(13600000000L + u.id);
		u.password = "123456";
		// Tests later overwrite this token so that the server stops accepting the app's session.
		u.token = "me-" + u.id;
		u.nickname = "新人" + u.id;
		u.role = role;
		return u;
	}

	private static void login(Store.User u) throws Exception {
		synchronized (store()) {
			// The user is added only once, so logging in again after a logout, as the QR test
			// does, does not duplicate it.
			if (!store().users.contains(u))
				store().users.add(u);
		}
		login(u.mobile, u.password);
	}

	/** Logs in and opens the Me tab of the launcher. */
	private static MainTabActivity me(Store.User u) throws Exception {
		login(u);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((View) main.findViewById(R.id.tab_personal_image).getParent()).performClick();
		return main;
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	private static Intent started(Activity from, Class<?> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Delivers from's result code and Intent to to as the answer to request, as the system would
	 * on return. It must run after from has set its result.
	 */
	private static void result(Activity to, Intent request, Activity from) {
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks item n (0-based) of the action sheet on screen. */
	private static void pick(int n) {
		// Children of lLayout_content are the sheet items in order, so n indexes them directly.
		Dialog d = ShadowDialog.getLatestDialog();
		((ViewGroup) d.findViewById(R.id.lLayout_content)).getChildAt(n).performClick();
	}

	/** Clicks the view showing exactly this text (buttons with android:onClick and no id). */
	private static void tap(Activity a, String label) {
		ArrayList<View> views = new ArrayList<View>();
		// findViewsWithText can also return views whose text only contains the label, so the loop
		// below clicks the first exact match. If none matches, an AssertionError names the label.
		a.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views)
			if (((TextView) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		throw new AssertionError(label);
	}

	private static File png(Bitmap b) throws Exception {
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Scans the code through "扫一扫" (the camera frame is a PNG of it) and returns what QRCodePage starts. */
	private static Intent scan(QRCodePage q, Bitmap code) throws Exception {
		// The PNG's Uri is set as the data of the capture Intent, so CaptureActivity decodes that
		// image instead of a camera frame. Once it finishes, its result goes back to QRCodePage,
		// and whatever QRCodePage starts is returned, or null if it starts nothing.
		Uri frame = Uri.fromFile(png(code));
		tap(q, "扫一扫");
		Intent request = started(q, CaptureActivity.class);
		final CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class,
				new Intent(request).setData(frame)).setup().get();
		waitUntil(cap::isFinishing);
		result(q, request, cap);
		return shadowOf(q).getNextStartedActivity();
	}

	@Test
	public void myProfileShowsCountsAndEditsNameSignatureAvatarAndTags() throws Exception {
		// Uses seeded user 1. Its fields are copied under the lock and put back in finally, so the
		// changes made here do not leak into other tests.
		final Store.User u = store().user(1);
		final String nick, intro, avatar;
		final List<Integer> tags;
		final int[] counts = new int[3];
		synchronized (store()) {
			nick = u.nickname;
			intro = u.introduce;
			avatar = u.avatar;
			tags = new ArrayList<Integer>(u.tags);
			// Expected counts come from the store itself: circles with member 1, topics posted by
			// user 1, and topics saved by user 1.
			for (Store.Circle c : store().circles)
				counts[0] += c.members.contains(1) ? 1 : 0;
			for (Store.Topic t : store().topics) {
				counts[1] += t.userId == 1 ? 1 : 0;
				counts[2] += t.savers.contains(1) ? 1 : 0;
			}
		}
		try {
			final MainTabActivity main = me(u);
			// Counts load asynchronously, so group_count is polled; the other two are checked once
			// it has arrived.
			waitUntil(() -> text(main, R.id.group_count).equals("" + counts[0]));
			assertEquals("" + counts[1], text(main, R.id.topic_count));
			assertEquals("" + counts[2], text(main, R.id.store_count));
			assertEquals(nick, text(main, R.id.name));
			assertEquals(intro, text(main, R.id.introduce));
			final LinearLayout tagRow = (LinearLayout) main.findViewById(R.id.tags_layout);
			// The row holds one view per tag plus a trailing add button, which is clicked later at
			// index getChildCount() - 1.
			assertEquals(tags.size() + 1, tagRow.getChildCount());
			assertEquals(store().tag(tags.get(0)).name, ((TextView) tagRow.getChildAt(0)).getText().toString());

			main.findViewById(R.id.name).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.input_name)).setText("张创业+二号 100%");
			d.findViewById(R.id.btn_sure).performClick();
			waitUntil(() -> text(main, R.id.name).equals("张创业+二号 100%"));
			assertEquals("修改成功!", toast());
			main.findViewById(R.id.for_edit).performClick();
			d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.input_name)).setText("连续创业者&天使投资人 主页 http://www.example.com/?id=7&from=app");
			d.findViewById(R.id.btn_sure).performClick();
			waitUntil(() -> text(main, R.id.introduce).equals("连续创业者&天使投资人 主页 http://www.example.com/?id=7&from=app"));
			assertTrue(holds(() -> u.nickname.equals("张创业+二号 100%") && u.introduce.equals("连续创业者&天使投资人 主页 http://www.example.com/?id=7&from=app")));

			main.findViewById(R.id.person_icon).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.open_gallery).performClick();
			Intent pick = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.RED);
			final File file = png(photo);
			// a picker whose provider gives no file path: the picture is read from its content
			Uri picked = Uri.parse("content://gallery.example/images/7");
			shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream(file));
			shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
			final byte[] bytes = Files.readAllBytes(file.toPath());
			// Success needs three things: a new avatar path, stored image bytes equal to the
			// file's bytes under the key after the "/image/" prefix (for example "/image/abc"
			// gives "abc"), and the same path on UserManager's current user.
			waitUntil(() -> holds(() -> !u.avatar.equals(avatar)
					&& Arrays.equals(bytes, store().images.get(u.avatar.substring("/image/".length()))))
					&& UserManager.getInstance().getCurrentUser().avatar.equals(u.avatar));

			tagRow.getChildAt(tagRow.getChildCount() - 1).performClick();
			Intent request = started(main, SelecteTagsPage.class);
			final SelecteTagsPage page = Robolectric.buildActivity(SelecteTagsPage.class, request).setup().get();
			final GridView grid = (GridView) page.findViewById(R.id.tag_grid);
			waitUntil(() -> grid.getAdapter() != null);
			// Grid position p stands for tag id p + 1 here. Position 1 (tag 2) is clicked unless
			// the user already has tag 2, in which case position 2 (tag 3) is clicked, so the tag
			// added is always new.
			int added = tags.contains(2) ? 2 : 1;
			grid.performItemClick(null, added, 0);
			page.findViewById(R.id.done).performClick();
			waitUntil(page::isFinishing);
			assertEquals("标签修改成功", toast());
			assertTrue(holds(() -> u.tags.size() == tags.size() + 1 && u.tags.contains(added + 1)));
			// Once the result is handed back, the launcher's tag row grows from tags.size()+1 to
			// tags.size()+2 views.
			result(main, request, page);
			assertEquals(tags.size() + 2, tagRow.getChildCount());
		} finally {
			synchronized (store()) {
				u.nickname = nick;
				u.introduce = intro;
				u.avatar = avatar;
				u.tags.clear();
				u.tags.addAll(tags);
			}
		}
	}

	@Test
	public void roleAndRequirementAreChosenFromSheets() throws Exception {
		final Store.User u = user(0);
		MainTabActivity main = me(u);
		main.findViewById(R.id.info_layout).performClick();
		final PersionInfoEdit edit = open(main, PersionInfoEdit.class);
		assertEquals("创业者", text(edit, R.id.title));
		edit.findViewById(R.id.title_item).performClick();
		// Sheet item 1 of the role sheet makes role 1, and item 2 of the requirement sheet below
		// makes requirement 2, as the store check confirms.
		pick(1);
		waitUntil(() -> text(edit, R.id.title).equals("投资人"));
		assertEquals("修改成功", toast());
		edit.findViewById(R.id.require_item).performClick();
		pick(2);
		waitUntil(() -> text(edit, R.id.require).equals("我想找市场"));
		assertTrue(holds(() -> u.role == 1 && u.requirement == 2));

		synchronized (store()) { // the server no longer knows the app's token
			u.token = "expired-" + u.id;
		}
		edit.findViewById(R.id.title_item).performClick();
		pick(3);
		waitUntil(() -> "修改失败".equals(toast()));
		// After the rejected save, both the label and the cached current user must still hold role
		// 1.
		assertEquals("投资人", text(edit, R.id.title));
		assertEquals(1, UserManager.getInstance().getCurrentUser().role);
	}

	@Test
	public void founderBackgroundSavesAndShowsThePickedItem() throws Exception {
		final Store.User u = user(0);
		// bgSpend is set before login, so the editor opens showing User.payTimes[3].
		u.background.put("bgSpend", 3);
		MainTabActivity main = me(u);
		main.findViewById(R.id.bg_layout).performClick();
		final EntrepreBgEdit edit = open(main, EntrepreBgEdit.class);
		waitUntil(() -> text(edit, R.id.pay_time).equals(User.payTimes[3]));
		edit.findViewById(R.id.time_item).performClick();
		pick(1);
		waitUntil(() -> text(edit, R.id.pay_time).equals(User.payTimes[1]));
		assertTrue(holds(() -> Integer.valueOf(1).equals(u.background.get("bgSpend"))));

		synchronized (store()) { // the server no longer knows the app's token
			u.token = "expired-" + u.id;
		}
		edit.findViewById(R.id.time_item).performClick();
		pick(2);
		// The latest dialog after the pick is the save's progress dialog. Once it closes, the
		// label must still show payTimes[1] and the failure toast must be shown.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertEquals(User.payTimes[1], text(edit, R.id.pay_time));
		assertEquals("修改失败", toast());
	}

	@Test
	public void myProjectFieldOpensWithItsTextAndSavesAllFields() throws Exception {
		final Store.User u = user(0);
		u.pjName = "新项目";
		u.pjTeam = "三人团队";
		MainTabActivity main = me(u);
		main.findViewById(R.id.project_layout).performClick();
		final MyProjectPage page;
		synchronized (store()) { // the project is still loading: a row opens nothing
			page = open(main, MyProjectPage.class);
			page.findViewById(R.id.name_layout).performClick();
			// A null here proves that the click queued no Intent while the load was held back.
			assertNull(shadowOf(page).getNextStartedActivity());
		}
		waitUntil(() -> text(page, R.id.team).equals("三人团队"));
		page.findViewById(R.id.team_layout).performClick();
		Intent request = started(page, MyrojectInutage.class);
		MyrojectInutage input = Robolectric.buildActivity(MyrojectInutage.class, request).setup().get();
		EditText box = (EditText) input.findViewById(R.id.input);
		assertEquals("三人团队", box.getText().toString());
		// The text has a comma, '&' and '=' to check encoding through the save.
		box.setText("五人团队 含CTO, R&D=3人");
		input.findViewById(R.id.save).performClick();
		assertTrue(input.isFinishing());
		// MyrojectInutage finishes at once with result code 3. The page saves only after receiving
		// that result, hence the toast wait, and pjName must survive the save unchanged.
		assertEquals(3, shadowOf(input).getResultCode());
		result(page, request, input);
		waitUntil(() -> "保存成功".equals(toast()));
		assertEquals("五人团队 含CTO, R&D=3人", text(page, R.id.team));
		assertTrue(holds(() -> u.pjTeam.equals("五人团队 含CTO, R&D=3人") && u.pjName.equals("新项目")));
	}

	@Test
	public void investmentBackgroundLoadsAndEditsTheCase() throws Exception {
		final Store.User u = user(1);
		u.ibgField = "消费升级";
		u.ibgCase = "某某案例";
		MainTabActivity main = me(u);
		main.findViewById(R.id.field_layout).performClick();
		final MyInvestment page;
		synchronized (store()) { // still loading: a row opens nothing
			page = open(main, MyInvestment.class);
			page.findViewById(R.id.bg).performClick();
			assertNull(shadowOf(page).getNextStartedActivity());
		}
		waitUntil(() -> text(page, R.id.bg_value).equals("消费升级"));
		assertEquals("某某案例", text(page, R.id.case_value));
		page.findViewById(R.id.case_).performClick();
		Intent request = started(page, ModifyInvestArea.class);
		final ModifyInvestArea edit = Robolectric.buildActivity(ModifyInvestArea.class, request).setup().get();
		EditText box = (EditText) edit.findViewById(R.id.input);
		assertEquals("某某案例", box.getText().toString());
		box.setText("新案例 退出M&A=2起");
		edit.findViewById(R.id.save).performClick();
		// ModifyInvestArea finishes asynchronously, unlike MyrojectInutage, so its finish is
		// polled.
		waitUntil(edit::isFinishing);
		result(page, request, edit);
		assertEquals("新案例 退出M&A=2起", text(page, R.id.case_value));
		assertTrue(holds(() -> u.ibgCase.equals("新案例 退出M&A=2起") && u.ibgField.equals("消费升级")));
	}

	@Test
	public void myScheduleListsAndDeletesARoute() throws Exception {
		final Store.User u = user(0);
		// The schedule holds event ids 2 and 3, and row 0 must be event 2 by name.
		u.schedule.addAll(Arrays.asList(2, 3));
		MainTabActivity main = me(u);
		main.findViewById(R.id.route).performClick();
		RoutePage page = open(main, RoutePage.class);
		final ListView list = (ListView) page.findViewById(R.id.route_list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("天使投资午餐会", ((TextView) row.findViewById(R.id.route_name)).getText().toString());
		row.findViewById(R.id.delete).performClick();
		// the route leaves the list on the UI thread only, where the list is told (else it throws at layout)
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
				&& list.getCount() == list.getAdapter().getCount();)
			Thread.sleep(20);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		waitUntil(() -> "成功删除我的行程".equals(toast()));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(holds(() -> u.schedule.equals(Collections.singleton(3))));
	}

	@Test
	public void myQrCodeScansToMyProfileAndAnEventLinkChecksIn() throws Exception {
		final Store.User u = user(0);
		MainTabActivity main = me(u);
		main.findViewById(R.id.qr_code).performClick();
		final QRCodePage page = open(main, QRCodePage.class);
		// The QR image is ready once progres is hidden. Scanning it must open UserDetialPage with
		// this user's id as userid.
		waitUntil(() -> page.findViewById(R.id.progres).getVisibility() == View.GONE);
		ImageView code = (ImageView) page.findViewById(R.id.qr_code);
		Intent next = scan(page, ((BitmapDrawable) code.getDrawable()).getBitmap());
		assertEquals(UserDetialPage.class.getName(), next.getComponent().getClassName());
		assertEquals(u.id, next.getLongExtra("userid", -1));
		// a code of another site, whose value is no number, opens nothing
		assertEquals(null, scan(page, new QRCodeUtil().Create2DCode("http://www.example.com/shop?from=qr", 300)));

		// An event enrol link with eventId=2 must start CheckInActivity, which is built from the
		// returned Intent.
		next = scan(page, new QRCodeUtil().Create2DCode(
				"http://app.sample-host.example/event/eventEnrollIndex?eventId=2", 300));
		final CheckInActivity checkin = Robolectric.buildActivity(CheckInActivity.class, next).setup().get();
		waitUntil(() -> text(checkin, R.id.tvEventName).equals("天使投资午餐会"));
		// Logged out, 签到 must show the login prompt and leave no progress dialog showing; after
		// logging back in, it must succeed.
		UserManager.getInstance().logout(true);
		tap(checkin, "签到");
		waitUntil(() -> "请先登录".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		login(u);
		tap(checkin, "签到");
		waitUntil(() -> "签到成功".equals(toast()));
		// checked in; removed again so event 2 stays as seeded
		assertTrue(holds(() -> store().event(2).checkins.remove(u.id) && u.schedule.contains(2)));
	}

	@Test
	public void countsArrivingAfterTheMeTabIsDestroyedChangeNothing() throws Exception {
		login(user(0));
		// The screen is destroyed while holding the store's monitor, so the count replies can only
		// arrive afterwards. Threads running inner classes of PersonPage are then joined for up to
		// 10 s each, and the main looper is idled so that their posted callbacks run against the
		// destroyed screen. The test passes if nothing throws.
		synchronized (store()) { // the counts are asked for, and come back after the screen is gone
			Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tags", "personPage"))
					.setup().pause().stop().destroy();
		}
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(PersonPage.class.getName() + "$"))
					t.getKey().join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareScreenShowsEventsAndMyProjectInfoLoads() throws Exception {
		final ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// The event block becomes visible only once the events have loaded. The second area must
		// open the detail page for event 2.
		waitUntil(() -> share.findViewById(R.id.activitys).getVisibility() == View.VISIBLE);
		assertEquals("创业周开幕式", text(share, R.id.share_activity_title));
		assertEquals("天使投资午餐会", text(share, R.id.share_activity_title1));
		share.findViewById(R.id.share_activity1_area).performClick();
		Intent detail = started(share, ActivityDetialPage.class);
		assertEquals(2, ((com.peldavex.bean.Activity) detail.getSerializableExtra("activity")).id);

		final Store.User u = user(0);
		u.pjName = "小项目";
		u.pjFinance = "盈亏平衡";
		login(u);
		// Back without edits only finishes the first instance. The second is edited and must save
		// on back, keeping pjFinance while pjTeam changes.
		final MyProjectInfo info = Robolectric.buildActivity(MyProjectInfo.class).setup().get();
		waitUntil(() -> text(info, R.id.caiwu).equals("盈亏平衡"));
		assertEquals("小项目", text(info, R.id.name));
		info.onBackPressed();
		assertTrue(info.isFinishing());
		final MyProjectInfo edit = Robolectric.buildActivity(MyProjectInfo.class).setup().get();
		waitUntil(() -> text(edit, R.id.caiwu).equals("盈亏平衡"));
		((EditText) edit.findViewById(R.id.team)).setText("两人 R&D=1人");
		edit.onBackPressed();
		waitUntil(edit::isFinishing);
		assertTrue(holds(() -> u.pjTeam.equals("两人 R&D=1人") && u.pjFinance.equals("盈亏平衡")));
	}

	@Test
	public void businessBackgroundSheetsAndRoleFragmentSaveTheRole() throws Exception {
		BusinessBackground bg = Robolectric.buildActivity(BusinessBackground.class).setup().get();
		bg.findViewById(R.id.intent_item).performClick();
		pick(1);
		// Sheet item 1 sets the label to User.intents[1] synchronously.
		assertEquals(User.intents[1], text(bg, R.id.intent));

		final Store.User u = user(0);
		login(u);
		// After recreate() the container must still hold exactly one child, so the role fragment
		// is not added twice.
		final UserInfoSubmitage submit = Robolectric.buildActivity(UserInfoSubmitage.class).setup().recreate().get();
		assertEquals(1, ((ViewGroup) submit.findViewById(R.id.fragment_container)).getChildCount());
		submit.findViewById(R.id.save_role).performClick();
		// Saving with no role chosen gives the prompt. Choosing item_0 and then item_3 must leave
		// only s_3 marked, and saving stores role 3 both in the store and on the current user.
		assertEquals("请选择您的身份", toast());
		submit.findViewById(R.id.item_0).performClick();
		submit.findViewById(R.id.item_3).performClick();
		assertEquals(View.GONE, submit.findViewById(R.id.s_0).getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.s_3).getVisibility());
		submit.findViewById(R.id.save_role).performClick();
		waitUntil(submit::isFinishing);
		assertEquals("身份设置成功", toast());
		assertTrue(holds(() -> u.role == 3));
		assertEquals(3, UserManager.getInstance().getCurrentUser().role);
	}

	@Test
	public void blankProjectFieldIsRefusedAndUnchangedNicknameSendsNothing() throws Exception {
		Store.User u = user(0);
		u.pjName = "原名";
		MainTabActivity main = me(u);
		main.findViewById(R.id.name).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Confirming an unchanged nickname closes the dialog without showing a ProgressDialog, so
		// no request is made.
		d.findViewById(R.id.btn_sure).performClick();
		assertFalse(d.isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		main.findViewById(R.id.project_layout).performClick();
		final MyProjectPage page = open(main, MyProjectPage.class);
		waitUntil(() -> text(page, R.id.name).equals("原名"));
		page.findViewById(R.id.name_layout).performClick();
		MyrojectInutage input = open(page, MyrojectInutage.class);
		((EditText) input.findViewById(R.id.input)).setText("   ");
		input.findViewById(R.id.save).performClick();
		assertTrue(toast().startsWith("请输入内容"));
		assertFalse(input.isFinishing());
	}
}
