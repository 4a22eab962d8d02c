package com.peldavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in server (stubs/server),
 * started in-process on a free loopback port unless the system property server.url names one already.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		if (System.getProperty("server.url") == null) {
			StubServer.shared();
		}
	}

	/** Logs in as the app does at LoginActivity (server and chat), and keeps the user. */
	protected static User login(String account, String password) {
		User user = UserManager.getInstance().login(account, password, true);
		UserManager.getInstance().saveUserToDisk(user);
		return user;
	}

	/** Runs the main looper until the condition holds (background threads post their results there). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
