package com.mellario.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.Start;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Tab list (add, switch, close), back and forward, crash recovery. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobTest {

	private static TabWebView shownWeb(MainController main) {
		return TestHost.find(main.findViewById(R.id.content), TabWebView.class, v -> v.isShown());
	}

	/**
	 * Loads the address as the user does: the title bar opens the input screen, whose result (the
	 * typed address) comes back to MainController. Then plays the host's part: the web view keeps the
	 * loaded page in its back/forward history and reports the load done (progress 100).
	 */
	private static void go(MainController main, String url) {
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		Intent input = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ID_URL", url));
		ShadowLooper.idleMainLooper();
		TabWebView web = shownWeb(main);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(url);
		loaded(main);
	}

	/** The host's part: the shown web view reports its page loaded. */
	private static void loaded(MainController main) {
		TabWebView web = shownWeb(main);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		ShadowLooper.idleMainLooper();
	}

	/** The page the shown tab is on (its history's current entry), null when no tab shows. */
	private static String shownUrl(MainController main) {
		TabWebView web = shownWeb(main);
		return web == null ? null : web.copyBackForwardList().getCurrentItem().getUrl();
	}

	/** Opens the tab list from the bottom bar; its popup content. */
	private static View openTabList(MainController main) {
		main.findViewById(R.id.pages_button).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow popup = (PopupWindow) field(field(field(main, "mFrame"), "mTabListDialog"), "mPopupWindow");
		assertTrue("tab list shows", popup != null && popup.isShowing());
		View content = popup.getContentView();
		content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		content.layout(0, 0, 1000, content.getMeasuredHeight());
		return content;
	}

	/** The object's private field (the tab list's popup is kept private). */
	private static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void addTab(MainController main) {
		openTabList(main).findViewById(R.id.tab_list_dialog_add_tab_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Closes the tab at the position in the tab list, then closes the list with its pages button. */
	private static void closeTab(MainController main, int position) {
		View list = openTabList(main);
		GridView grid = (GridView) list.findViewById(R.id.tab_list_dialog_grid_view);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.tab_manager_close).performClick();
		list.findViewById(R.id.tab_list_dialog_pages_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static int pageNumber(MainController main) {
		return Integer.parseInt(((TextView) main.findViewById(R.id.page_number)).getText().toString());
	}

	@Test
	public void tabListAddsSwitchesAndClosesTabs() {
		MainController main = TestHost.startMain(null).get();
		go(main, "http://www.example.com/one.html");
		assertEquals("http://www.example.com/one.html", shownUrl(main));

		addTab(main);
		assertEquals(2, pageNumber(main));
		assertEquals("new tab shows the navigation view", null, shownWeb(main));
		go(main, "http://www.example.com/two.html");
		assertEquals("http://www.example.com/two.html", shownUrl(main));

		// switch to the first tab
		GridView grid = (GridView) openTabList(main).findViewById(R.id.tab_list_dialog_grid_view);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("http://www.example.com/one.html", shownUrl(main));

		// close the first tab: the second one shows
		closeTab(main, 0);
		assertEquals(1, pageNumber(main));
		assertEquals("http://www.example.com/two.html", shownUrl(main));
	}

	/** A page opened from outside loads hidden; the user goes to a new tab before it is done. */
	@Test
	public void tabLeftWhileLoadingShowsItsPageOnReturn() {
		ActivityController<MainController> controller = TestHost.startMain(null);
		MainController main = controller.get();
		TestHost.open(controller, "http://www.example.com/slow.html");
		TabWebView slow = TestHost.find(main.findViewById(R.id.content), TabWebView.class);
		addTab(main);
		shadowOf(slow).getWebChromeClient().onProgressChanged(slow, 100);
		ShadowLooper.idleMainLooper();

		GridView grid = (GridView) openTabList(main).findViewById(R.id.tab_list_dialog_grid_view);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("the finished page shows", slow, shownWeb(main));
	}

	@Test
	public void backAndForwardInTab() {
		MainController main = TestHost.startMain(null).get();
		go(main, "http://www.example.com/a.html");
		go(main, "http://www.example.com/b.html");

		main.findViewById(R.id.back_button).performClick();
		loaded(main);
		assertEquals("http://www.example.com/a.html", shownUrl(main));

		main.findViewById(R.id.forward_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://www.example.com/b.html", shownUrl(main));

		// back past the first page returns to the navigation view
		main.findViewById(R.id.back_button).performClick();
		main.findViewById(R.id.back_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, shownWeb(main));
	}

	/** Tab A, new tab C, new tab D, close C: the first tab and the third are open. */
	static void openAThenCloseSecondOfThree(MainController main) {
		go(main, "http://www.example.com/saved.html");
		addTab(main);
		go(main, "http://www.example.com/closed.html");
		addTab(main);
		go(main, "http://www.example.com/third.html");
		closeTab(main, 1);
	}

	@Test
	@Config(shadows = Start.EngineWebView.class)
	public void recoveryDialogAfterUncleanExitRestoresEveryOpenTab() {
		openAThenCloseSecondOfThree(TestHost.startMain(null).get());
		// the process dies: no pause, stop or destroy

		MainController main = TestHost.startMain(null).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("recovery dialog shows", dialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_recovery_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!dialog.isShowing());
		assertEquals("both open tabs come back", 2, pageNumber(main));
		TabManager tabs = (TabManager) field(field(main, "mFrame"), "mTabManager");
		assertEquals("http://www.example.com/saved.html", tabs.getTab(0).getUrl());
		assertEquals("http://www.example.com/third.html", tabs.getTab(1).getUrl());
	}
}
