/*
 * Base of the app's tests: it supplies a Robolectric runner whose sandboxes share the stubserver
 * classes, a one-time server start, a login that mirrors the app's and keeps the user, and a wait
 * that pumps the main looper. Subclasses rely on waitUntil for every result a background thread
 * posts.
 */
package com.peldavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in server (stubs/server),
 * started in-process on a free loopback port unless the system property server.url names one already.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

	/** Loads the stand-in server outside Robolectric's sandboxes, so every sandbox shares one server. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Leaving stubserver classes to the parent loader means its static shared instance is
			// not copied into each sandbox.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stubserver.").build();
		}
	}

	@BeforeClass
	public static void startServer() {
		// With server.url set, nothing is started here.
		if (System.getProperty("server.url") == null) {
			StubServer.shared();
		}
	}

	/** Logs in as the app does at LoginActivity (server and chat), and keeps the user. */
	protected static User login(String account, String password) {
		// true here and false in the tests' own checks: this flag decides what the app does beyond
		// the server login.
		User user = UserManager.getInstance().login(account, password, true);
		UserManager.getInstance().saveUserToDisk(user);
		return user;
	}

	/** Runs the main looper until the condition holds (background threads post their results there). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Ten-second limit; each round idles the looper before testing, then sleeps 20 ms so
		// background threads can progress.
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
