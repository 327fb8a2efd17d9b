/*
 * Checks MainController's start sequence. After create through visible, the activity shows only
 * the splash logo, and two seconds of main looper time later it shows the main screen instead. The
 * start helper asserts the splash state before advancing the clock, so every test that uses it
 * checks that state too. A VIEW intent's URL must reach the current tab's TabWebView, whether it
 * comes with the launch or arrives through onNewIntent while the logo still shows. findTabWebView
 * walks the view tree to reach that web view.
 */
package com.mellario.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mellario.browser.R;
import com.mellario.browser.tab.TabWebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The start: splash, then the main screen; a VIEW intent's URL loads in the current tab. */
@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {

	private static MainController start(Intent intent) {
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class, intent);
		MainController activity = controller.create().start().resume().visible().get();
		assertNotNull("splash logo first", activity.findViewById(R.id.logo));
		assertNull(activity.findViewById(R.id.top_title_bar));
		// Advancing the main looper clock by two seconds runs the delayed work that replaces the
		// logo with the main screen before the activity is returned.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return activity;
	}

	@Test
	public void startShowsMainScreenAfterSplash() {
		MainController activity = start(new Intent(Intent.ACTION_MAIN));
		// After the switch the logo view is gone from the hierarchy, not just hidden, so
		// findViewById returns null.
		assertNull(activity.findViewById(R.id.logo));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_title_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_menu_bar).getVisibility());
	}

	@Test
	public void viewIntentLoadsUrlInCurrentTab() {
		String url = "http://www.example.com/page.html";
		MainController activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		TabWebView web = findTabWebView(activity.getWindow().getDecorView());
		assertNotNull("a tab shows a web page", web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void viewIntentDuringSplashLoadsOnceMainScreenShows() {
		String url = "http://www.example.com/during-logo.html";
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class,
				new Intent(Intent.ACTION_MAIN));
		MainController activity = controller.create().start().resume().visible().get();
		// newIntent delivers the VIEW intent through onNewIntent while the splash is still up; the
		// URL must be held and loaded only once the main screen exists.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		assertNotNull("still on the logo", activity.findViewById(R.id.logo));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The URL of the intent that arrived during the splash, not the launch intent's, is what
		// the tab loaded.
		assertEquals(url, shadowOf(findTabWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());
	}

	/**
	 * Depth-first search in child order that returns the first TabWebView met, or null when the
	 * tree holds none.
	 */
	private static TabWebView findTabWebView(View view) {
		if (view instanceof TabWebView) {
			return (TabWebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TabWebView found = findTabWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
