/*
 * Drives the main menu through Robolectric. Each test starts MainController on a view intent for
 * one address, takes its TabWebView, then opens the menu popup from the bottom bar and clicks grid
 * items by page and position. The web engine's side is played by calling the shadow's chrome and
 * view clients directly. The main looper is idled after each click so that posted work runs before
 * the views, web settings, started intents and dialogs are checked.
 */
package com.mellario.browser.uiframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.ExitBrowserAlertDialog;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main menu from the bottom bar's menu button acts on the page and the browser. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {

	/**
	 * The address both tests open, and the text the share intent must carry.
	 */
	private static final String URL = "http://www.example.com/menu.html";

	/** Opens the menu with the bottom bar's button and clicks the item of the page (0 often-use, 1 setting). */
	private static void clickMenuItem(MainController activity, int page, int position) {
		activity.findViewById(R.id.setting_button).performClick();
		ShadowLooper.idleMainLooper();
		// The latest popup the application's shadow recorded, so the menu must be the last popup
		// shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("menu shows", popup.isShowing());
		// The two pages are told apart only by their adapters' counts: clickMenuItem(activity, 0,
		// 5) takes the grid with 8 items and clicks its sixth item; page 1 needs 6 items.
		GridView grid = TestHost.find(popup.getContentView(), GridView.class,
				g -> g.getAdapter().getCount() == (page == 0 ? 8 : 6));
		// No row view is passed; the item id is the position itself.
		grid.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** In full screen the stop button shows while the page loads; pressing it hides it. */
	@Test
	public void fullScreenStopButtonStopsLoading() {
		MainController activity = TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).get();
		TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
		// Full screen is chosen before the load is reported, so the stop button's state follows
		// the later progress and page start.
		clickMenuItem(activity, 0, 5); // full screen
		// the web engine reports the load under way
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		// A progress below 100 together with the page start stands for a load under way; the
		// looper runs before the button is read.
		shadowOf(web).getWebViewClient().onPageStarted(web, URL, null);
		ShadowLooper.idleMainLooper();
		View stop = activity.findViewById(R.id.fullscreen_stop_loading_button);
		assertEquals(View.VISIBLE, stop.getVisibility());
		stop.performClick();
		ShadowLooper.idleMainLooper();
		// The button must go INVISIBLE, not GONE, for the check to hold.
		assertEquals(View.INVISIBLE, stop.getVisibility());
	}

	@Test
	public void menuTogglesImagesSharesPageAndExitsWithClear() {
		MainController activity = TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).get();
		TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
		// Images load by default, so the false after the click shows the menu's effect on this
		// tab.
		assertTrue(web.getSettings().getLoadsImagesAutomatically());

		clickMenuItem(activity, 0, 3); // images off
		assertFalse("images off reaches the tab", web.getSettings().getLoadsImagesAutomatically());

		clickMenuItem(activity, 0, 6); // share
		// The next intent recorded on the activity's shadow, which must be the share started by
		// the click.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

		clickMenuItem(activity, 0, 7); // exit
		// The cast fails if any other dialog is the latest one.
		ExitBrowserAlertDialog exit = (ExitBrowserAlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(exit);
		assertTrue(exit.isShowing());
		// The clear box is ticked before OK, so the exit runs with clearing on.
		exit.findViewById(R.id.exit_clear_check).performClick();
		exit.findViewById(R.id.exit_diglog_ok).performClick();
		// Read straight after the click with no looper idle, so finishing and the history clear
		// must happen within the click itself.
		assertTrue("OK finishes the browser", activity.isFinishing());
		assertTrue("clear on exit clears the tab's history", shadowOf(web).wasClearHistoryCalled());
	}
}
