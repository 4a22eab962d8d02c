/*
 * Drives the account screens under Robolectric against the shared StubServer by clicking real
 * views. It then checks both sides: the app side through UserManager, EMChatManager, shared
 * preferences, toasts and started intents, and the server side through its Store. Every Store read
 * or write goes through held, which runs it while holding the Store's monitor. Tests that need a
 * signed-in account call newUser, which registers a random mobile over HttpProxy and logs in. A
 * screen that starts another is followed with start, which rebuilds the next started activity from
 * its recorded intent. Tests that change shared Store fields, such as appVersion or tags, restore
 * them in finally, because the server outlives each test.
 */
package com.peldavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.BindEmailPage;
import com.peldavex.ui.SettingPage;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.util.HttpProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Account and settings jobs 1-9 of jobs.md, through their screens against the stand-in server. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Unseeded, so each run draws different mobiles and is unlikely to reuse one already
	 * registered on a long-lived server.
	 */
	private static final Random RANDOM = new Random();

	@Test
	public void logInSavesUserAndClosesWithOk() throws Exception {
		// Taking the log size before the screen exists lets requestsSince cover only the traffic
		// this login causes.
		int from = held(() -> store().requests.size());
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.edit_account, "13800000005");
		type(a, R.id.edit_pwd, "123456");
		// The button is located by its visible label, not an id, through the recursive find below.
		find(a, "登录").performClick();
		// Login runs off the main thread; waitUntil keeps idling the main looper until the posted
		// result finishes the activity.
		waitUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("陈媒体", UserManager.getInstance().getCurrentUser().nickname);
		assertEquals("13800000005", EMChatManager.getInstance().getCurrentUser());
		assertTrue(a.getSharedPreferences("wetou", 0).getString("currentUser", "").contains("陈媒体"));
		// The request targets logged since from are joined into one string, so this fails if the
		// typed password appears in any of their URLs.
		assertFalse(requestsSince(from).contains("123456"));
	}

	@Test
	public void registerFromLoginOpensRoleAndTags() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The click only records an intent; start checks that it names RegistActivity and builds
		// that activity from it.
		find(login, "注册").performClick();
		RegistActivity a = start(RegistActivity.class, login);
		String m = newMobile();
		// Marked after the mobile is chosen but before any click, so both the code request and the
		// register request fall inside the checked range.
		int from = held(() -> store().requests.size());
		type(a, R.id.edit_account, m);
		a.findViewById(R.id.reload_code).performClick();
		// The code is issued by the server into registerCodes and read back from there; the wait
		// is needed because the request runs in the background.
		waitUntil(() -> code(store().registerCodes, m) != null);
		type(a, R.id.code_view, code(store().registerCodes, m));
		type(a, R.id.pwd, "abc123");
		a.findViewById(R.id.regist).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("注册成功!", ShadowToast.getTextOfLatestToast());
		// After registering, the next screen must be the role and tag page.
		assertEquals(RegistSelecteTagsPage.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(m, UserManager.getInstance().getCurrentUser().mobile);
		assertEquals(m, EMChatManager.getInstance().getCurrentUser());
		// The Store keeps the password as typed, while the next line checks it never appeared in a
		// logged request target.
		assertEquals("abc123", held(() -> store().userByMobile(m).password));
		assertFalse(requestsSince(from).contains("abc123"));
	}

	@Test
	public void roleAndTagsAfterRegisteringShowOnMeTab() throws Exception {
		// newUser leaves this account logged in, so the page's role and tag saves act for m.
		String m = newUser("abc123");
		RegistSelecteTagsPage a = Robolectric.buildActivity(RegistSelecteTagsPage.class).setup().get();
		// The page shows its role dialog on setup; picking item_1 and saving must make the Store
		// record role 1, which the wait below polls for.
		Dialog role = ShadowDialog.getLatestDialog();
		role.findViewById(R.id.item_1).performClick();
		role.findViewById(R.id.save_role).performClick();
		GridView grid = (GridView) a.findViewById(R.id.tag_grid);
		// Both conditions are polled together: the tag adapter set by the tag fetch, and the role
		// save reaching the Store.
		waitUntil(() -> grid.getAdapter() != null && held(() -> store().userByMobile(m).role) == 1);
		// Grid positions 0 and 2 are picked; the assertion below expects them stored as tag ids 1
		// and 3, in that order.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 0);
		find(a, "完成").performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("标签设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1, 3), held(() -> store().userByMobile(m).tags));
		// With role 1 saved, the Me tab shows ly_layout, hides proj_layout, and the profile editor
		// shows the role's title.
		MainTabActivity main = start(MainTabActivity.class, a);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ly_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.proj_layout).getVisibility());
		main.findViewById(R.id.info_layout).performClick();
		PersionInfoEdit info = start(PersionInfoEdit.class, main);
		assertEquals("投资人", ((TextView) info.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void roleAndTagsPageToldOfAFailedRoleAndShowsAnEmptyTagList() throws Exception {
		String m = newUser("abc123");
		// Overwriting the token makes the role save fail, which the toast wait below checks.
		held(() -> store().userByMobile(m).token = "expired");
		// The copy is taken under the lock so that finally can put back exactly the entries
		// removed.
		List<Store.Named> tags = held(() -> new ArrayList<Store.Named>(store().tags));
		held(() -> store().tags.removeAll(tags));
		try {
			RegistSelecteTagsPage a = Robolectric.buildActivity(RegistSelecteTagsPage.class).setup().get();
			Dialog role = ShadowDialog.getLatestDialog();
			role.findViewById(R.id.item_1).performClick();
			role.findViewById(R.id.save_role).performClick();
			waitUntil(() -> "身份设置失败".equals(ShadowToast.getTextOfLatestToast()));
			GridView grid = (GridView) a.findViewById(R.id.tag_grid);
			waitUntil(() -> grid.getAdapter() != null);
			// With the Store's tag list emptied, the page still sets an adapter, just with no
			// items.
			assertEquals(0, grid.getAdapter().getCount());
		} finally {
			// Later tests share the server and expect the full tag list back.
			held(() -> store().tags.addAll(tags));
		}
	}

	@Test
	public void completeProfileAfterRegistering() throws Exception {
		String m = newUser("abc123");
		RegistSelecteTagsPage tags = Robolectric.buildActivity(RegistSelecteTagsPage.class).setup().get();
		GridView grid = (GridView) tags.findViewById(R.id.tag_grid);
		waitUntil(() -> grid.getAdapter() != null);
		// Picks grid position 1 only; the final assertion expects the Store to hold exactly tag id
		// 2.
		grid.performItemClick(null, 1, 0);
		find(tags, "完善资料").performClick();
		SetDetialUserInfoPage a = start(SetDetialUserInfoPage.class, tags);
		// Name and introduction are edited through an input dialog; each save is checked on screen
		// and then in the Store.
		a.findViewById(R.id.name).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_name)).setText("小明");
		d.findViewById(R.id.btn_sure).performClick();
		waitUntil(() -> "小明".equals(((TextView) a.findViewById(R.id.name)).getText().toString()));
		a.findViewById(R.id.for_edit).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_name)).setText("做过B2B&B2C，现在专注社区团购");
		d.findViewById(R.id.btn_sure).performClick();
		waitUntil(() -> "做过B2B&B2C，现在专注社区团购".equals(((TextView) a.findViewById(R.id.introduce)).getText().toString()));
		assertEquals("小明", held(() -> store().userByMobile(m).nickname));
		assertEquals("做过B2B&B2C，现在专注社区团购", held(() -> store().userByMobile(m).introduce));

		// The picture is taken from the Store's own images so the upload can be compared byte for
		// byte.
		byte[] png = held(() -> store().images.get("avatar2.png"));
		File pic = new File(a.getCacheDir(), "picked.png");
		Files.write(pic.toPath(), png);
		a.findViewById(R.id.person_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.open_gallery).performClick();
		Uri uri = Uri.parse("content://gallery/images/7");
		// This cursor answers any query with the file path at column 0, so the page finds the
		// picked file through a path column.
		shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return pic.getPath();
			}

			public void close() {
			}
		});
		// Feeding the page's pick-for-result intent back with the content Uri delivers the gallery
		// choice.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		// The upload is asynchronous; avatar turns non-empty only once the server has answered.
		waitUntil(() -> !UserManager.getInstance().getCurrentUser().avatar.isEmpty());
		String avatar = UserManager.getInstance().getCurrentUser().avatar;
		assertEquals(avatar, held(() -> store().userByMobile(m).avatar));
		// The avatar is a path under /image/; dropping that prefix gives the Store images key,
		// whose bytes must equal the picked file.
		assertArrayEquals(png, held(() -> store().images.get(avatar.substring("/image/".length()))));
		// a picker whose provider gives no file path: the picture is read from its content
		byte[] png3 = held(() -> store().images.get("avatar3.png"));
		Uri picked = Uri.parse("content://picker/media/8");
		// No cursor is set for this Uri, only its stream, so the page has to read the picture from
		// the content itself.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png3));
		a.findViewById(R.id.person_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.open_gallery).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		// The avatar is already non-empty, so the wait is for it to differ from the first upload's
		// value.
		waitUntil(() -> !UserManager.getInstance().getCurrentUser().avatar.equals(avatar));
		String next = UserManager.getInstance().getCurrentUser().avatar;
		assertArrayEquals(png3, held(() -> store().images.get(next.substring("/image/".length()))));

		a.findViewById(R.id.info_layout).performClick();
		// The editor is only started, not built, so it is checked by its component name.
		assertEquals(PersionInfoEdit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		find(a, "完成").performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals(Arrays.asList(2), held(() -> store().userByMobile(m).tags));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		// The same extra the logout test uses to open MainTabActivity on its Me tab.
		assertEquals("personPage", main.getStringExtra("tags"));
	}

	@Test
	public void forgotPasswordSetsNewPasswordThatLogsIn() throws Exception {
		String m = newUser("abc123");
		// newUser left the account signed in; logging out first runs the reset flow signed out.
		UserManager.getInstance().logout(true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		ForgotPwdActivity a = start(ForgotPwdActivity.class, login);
		type(a, R.id.edit_account, m);
		a.findViewById(R.id.reload_code).performClick();
		waitUntil(() -> code(store().passwordCodes, m) != null);
		type(a, R.id.code_view, code(store().passwordCodes, m));
		type(a, R.id.pwd, "xyz789");
		a.findViewById(R.id.regist).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
		// login returns null on a rejected password, so these two lines show that the new password
		// works and the old one no longer does.
		assertNotNull(UserManager.getInstance().login(m, "xyz789", false));
		assertNull(UserManager.getInstance().login(m, "abc123", false));
		// The whole log is searched, not a marked range, because the new password had never been
		// used before this flow.
		assertFalse(held(() -> store().requests.toString()).contains("xyz789"));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		String m = newUser("abc123");
		int from = held(() -> store().requests.size());
		SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
		settings.findViewById(R.id.modify_pwd).performClick();
		ModifyPwdActivity a = start(ModifyPwdActivity.class, settings);
		type(a, R.id.old, "abc123");
		type(a, R.id.new_pwd, "new4567");
		type(a, R.id.validate_new_pwd, "new4567");
		a.findViewById(R.id.modify_pwd).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("new4567", UserManager.getInstance().getCurrentUser().getPassword());
		assertNotNull(UserManager.getInstance().login(m, "new4567", false));
		// (?s) lets the dot match line breaks, so the pattern spans the whole joined log and fails
		// on either password.
		assertFalse(requestsSince(from).matches("(?s).*(abc123|new4567).*"));
	}

	@Test
	public void bindEmailShowsBoundInSettings() throws Exception {
		String m = newUser("abc123");
		ActivityController<SettingPage> settings = Robolectric.buildActivity(SettingPage.class).setup();
		// The same TextView instance is checked again at the end, so it must be updated in place.
		TextView state = (TextView) settings.get().findViewById(R.id.email);
		assertEquals("未绑定", state.getText().toString());
		settings.get().findViewById(R.id.bind_email).performClick();
		// Settings is paused and stopped as if BindEmailPage covered it; restart().resume() later
		// replays its start and resume callbacks, which must refresh the label.
		settings.pause().stop();
		BindEmailPage a = start(BindEmailPage.class, settings.get());
		type(a, R.id.email, "xm@example.com");
		find(a, "绑定").performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("xm@example.com", held(() -> store().userByMobile(m).email));
		settings.restart().resume();
		assertEquals("已绑定", state.getText().toString());
	}

	@Test
	public void logOutFromSettingsOrMeTabOpensLogin() throws Exception {
		// A seeded account that already exists on the server, so no registration is needed.
		login("13800000005", "123456");
		ActivityController<MainTabActivity> me = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("tags", "personPage")).setup();
		assertEquals(View.GONE, me.get().findViewById(R.id.no_login_tip).getVisibility());
		SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
		// Logout is synchronous; the checks that follow run without waiting.
		settings.findViewById(R.id.logout).performClick();
		assertNull(UserManager.getInstance().getCurrentUser());
		assertNull(EMChatManager.getInstance().getCurrentUser());
		assertEquals("", settings.getSharedPreferences("wetou", 0).getString("currentUser", ""));
		assertTrue(settings.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming the Me tab makes it re-read the login state and show the
		// not-logged-in tip.
		me.pause().resume();
		assertEquals(View.VISIBLE, me.get().findViewById(R.id.no_login_tip).getVisibility());
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("tags", "personPage")).setup().get();
		main.findViewById(R.id.already_login_account).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerVersionDownloadsApkAndOpensInstaller() throws Exception {
		SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
		// Raising the server's version makes the check offer an update.
		held(() -> store().appVersion = "1.0.1");
		try {
			settings.findViewById(R.id.check_version).performClick();
			// A ProgressDialog is also an AlertDialog, so it is excluded to wait past the checking
			// spinner for the update prompt.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		} finally {
			// Put back once the prompt is showing, so later tests see the version they expect.
			held(() -> store().appVersion = "2.0");
		}
		Button update = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("更新", update.getText().toString());
		update.performClick();
		// The download runs in the background; the installer intent is recorded only after it
		// completes.
		waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file named by the intent's data path must hold exactly the Store's apk bytes.
		assertArrayEquals(held(() -> store().apk), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameOrOlderServerVersionIsLatest() throws Exception {
		SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
		try {
			// An equal and an older version must both report the app as current; resetting toasts
			// keeps the previous round's toast from satisfying the wait.
			for (String version : new String[] { "1.0", "0.9" }) {
				held(() -> store().appVersion = version);
				ShadowToast.reset();
				settings.findViewById(R.id.check_version).performClick();
				waitUntil(() -> "当前已经是最新版本!".equals(ShadowToast.getTextOfLatestToast()));
			}
		} finally {
			held(() -> store().appVersion = "2.0");
		}
	}

	@Test
	public void screensRefuseBadInput() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_account, "13800000005");
		type(login, R.id.edit_pwd, "wrong1");
		find(login, "登录").performClick();
		// A wrong password leaves the login screen open and no user set.
		waitUntil(() -> "登陆失败...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(UserManager.getInstance().getCurrentUser());

		ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
		// Ten digits, one short of the eleven-digit mobiles used elsewhere; it is rejected before
		// any request, so the toast is checked without waiting.
		type(forgot, R.id.edit_account, "1380000000");
		forgot.findViewById(R.id.reload_code).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		String m = newMobile();
		type(regist, R.id.edit_account, m);
		type(regist, R.id.code_view, "123456");
		// Five characters, and thirteen two lines on, both fall outside the 6 to 12 range the
		// toast names.
		type(regist, R.id.pwd, "12345");
		regist.findViewById(R.id.regist).performClick();
		assertEquals("密码在6-12位之间", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.pwd, "1234567890123");
		regist.findViewById(R.id.regist).performClick();
		assertEquals("密码在6-12位之间", ShadowToast.getTextOfLatestToast());

		// Binding an email needs a logged-in user.
		newUser("abc123");
		BindEmailPage bind = Robolectric.buildActivity(BindEmailPage.class).setup().get();
		// A dotted address with no @ sign must be refused on the page, which stays open.
		type(bind, R.id.email, "xm.example.com");
		find(bind, "绑定").performClick();
		assertEquals("请输入正确的邮箱地址!", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
	}

	/**
	 * The one StubServer every test and Robolectric sandbox shares.
	 */
	private static Store store() {
		return StubServer.shared().store;
	}

	/**
	 * Runs read under the Store's monitor; assignments such as appVersion = x are wrapped too,
	 * returning the assigned value.
	 */
	private static <T> T held(Callable<T> read) throws Exception {
		synchronized (store()) {
			return read.call();
		}
	}

	/** The request targets in the server's access log since it held the given count of them. */
	private static String requestsSince(int from) throws Exception {
		// from must not exceed the current log size, or subList throws; toString joins the slice
		// into one searchable string.
		return held(() -> store().requests.subList(from, store().requests.size()).toString());
	}

	private static String code(java.util.Map<String, Store.Code> codes, String mobile) throws Exception {
		// Null until the server has issued a code for that mobile, which lets waitUntil poll on
		// it.
		return held(() -> codes.containsKey(mobile) ? codes.get(mobile).code : null);
	}

	private static String newMobile() {
		// "135" plus eight zero-padded digits always gives eleven digits; for example nextInt 4217
		// gives 13500004217.
		return "135" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** Registers a fresh account on the server and logs in as it. */
	private static String newUser(String pwd) throws Exception {
		String m = newMobile();
		// The register reply carries the issued code, which is sent back with the password and
		// invite 0 to complete the account before logging in.
		JSONObject r = new JSONObject(EntityUtils.toString(new HttpProxy().get("/user/register?mobile=" + m).getEntity()));
		new HttpProxy().get("/user/mobilecode?mobile=" + m + "&code=" + r.getInt("code") + "&password=" + pwd + "&invite=0");
		login(m, pwd);
		return m;
	}

	/** Starts the activity that the given one started last, with its intent. */
	private static <T extends Activity> T start(Class<T> type, Activity from) {
		// getNextStartedActivity consumes the recorded intent, so each start can be taken only
		// once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The clickable view showing the text. */
	private static View find(Activity a, String text) {
		// Searches the whole window from its decor view, dialogs excluded.
		View v = find(a.getWindow().getDecorView(), text);
		// Uses the wanted text as the failure message.
		assertNotNull(text, v);
		return v;
	}

	private static View find(View v, String text) {
		// Depth-first in child order, returning the first match; text that is not clickable is
		// skipped.
		if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
