/*
 * Starts the launcher, waits for the feed and checks that the Home fragment is the tab on show. It
 * then lays out the window at 480x800, prints every visible text and writes a PNG screenshot.
 * Finally it switches to the events tab with selectActivity() and checks the change of visible
 * tab. visible() reports on the first fragment of the given class found among the tags tab_0 to
 * tab_5.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavex.ui.ActivityPage;
import com.peldavex.ui.HomePage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app starts at its launcher on the Home tab, with the feed from the server; selectActivity()
 * shows the Events tab. Prints the texts of the first screen and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabActivityTest extends AppTestBase {

	@Test
	public void startsOnHomeTabAndSelectActivityShowsEvents() throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		final ListView feed = (ListView) main.findViewById(R.id.recommend_activity);
		waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
		assertTrue(visible(main, HomePage.class));

		// The decor view is measured and laid out by hand at a fixed 480x800, so that collecting
		// texts and drawing work on real bounds and not on zero-sized views.
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("First screen:" + texts);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// FileOutputStream throws FileNotFoundException if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(texts.toString().contains("首页"));

		main.selectActivity();
		assertTrue(visible(main, ActivityPage.class));
		assertEquals(false, visible(main, HomePage.class));
	}

	/**
	 * Returns false when no tab from tab_0 to tab_5 holds that class; an absent tag gives null,
	 * which fails isInstance and is skipped.
	 */
	private static boolean visible(MainTabActivity main, Class<? extends Fragment> page) {
		for (int i = 0; i < 6; i++) {
			Fragment f = main.getFragmentManager().findFragmentByTag("tab_" + i);
			if (page.isInstance(f)) {
				return !f.isHidden();
			}
		}
		return false;
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE cuts off its whole subtree, so texts of hidden tabs and gone
		// views stay out of the list.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
