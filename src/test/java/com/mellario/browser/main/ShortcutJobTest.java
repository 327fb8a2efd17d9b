/*
 * Checks two paths that broadcast the launcher's INSTALL_SHORTCUT action: the browser's own
 * shortcut sent on first start, and a page shortcut made from the title bar's bookmark button
 * through AddWebPageToShortcut. installs() filters all broadcasts the application has sent so far,
 * so counts accumulate across starts within a test. pageShortcutOpensPageInBrowser therefore
 * compares against a count taken before its own click. The intent carried in EXTRA_SHORTCUT_INTENT
 * is then replayed as a launch to show that the page opens. clickRow picks a row of the add popup
 * by its shown text.
 */
package com.mellario.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.tab.TabWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The page to the home screen, and the browser's own launcher shortcut on the first run. */
// The managers are process-wide singletons kept across the tests of a class: the first-run test goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobTest {

	/**
	 * The action a launcher listens for; only broadcasts with exactly this action are counted.
	 */
	private static final String INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";

	private static List<Intent> installs() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> found = new ArrayList<Intent>();
		// getBroadcastIntents holds every broadcast sent on this application in send order, so the
		// last matching element is the newest shortcut.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (INSTALL.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void firstRunSendsLauncherShortcutOnce() {
		// The first start is paused and stopped before the second begins; the second start must
		// send no further shortcut, so exactly one install broadcast is expected after both.
		TestHost.startMain(null).pause().stop();
		TestHost.startMain(null);
		List<Intent> sent = installs();
		assertEquals("one launcher shortcut over two starts", 1, sent.size());
		// The browser's own shortcut launches MainController with ACTION_MAIN, as the two
		// assertions below require.
		Intent launcher = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, launcher.getAction());
		assertEquals(MainController.class.getName(), launcher.getComponent().getClassName());
	}

	@Test
	public void pageShortcutOpensPageInBrowser() {
		String url = "http://www.example.com/short.html";
		ActivityController<MainController> main = TestHost.startMain(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
		// Baseline taken after start-up, because a first-run shortcut may already be among the
		// broadcasts.
		int before = installs().size();
		MainController activity = main.get();
		activity.findViewById(R.id.top_title_bar_bookmark_button).performClick();
		// The bookmark button opens the add popup, and clickRow taps its shortcut row, which
		// starts AddWebPageToShortcut with the page's details.
		clickRow(R.string.addto_shortcut_text);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddWebPageToShortcut.class.getName(), started.getComponent().getClassName());
		AddWebPageToShortcut add = Robolectric.buildActivity(AddWebPageToShortcut.class, started)
				.setup().get();
		// Pressing OK sends the install broadcast, which raises the count by exactly one.
		add.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();

		List<Intent> sent = installs();
		assertEquals(before + 1, sent.size());
		// The newest broadcast is this page's shortcut; its launch intent carries the page URL as
		// data.
		Intent open = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(url, open.getData().toString());

		// The launcher starts the browser with the shortcut's intent: the page loads in the tab.
		MainController opened = TestHost.startMain(open).get();
		TabWebView web = TestHost.find(opened.getWindow().getDecorView(), TabWebView.class);
		assertNotNull(web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	/** Clicks the add popup's row that shows the text. */
	static void clickRow(int text) {
		Application app = RuntimeEnvironment.getApplication();
		// The latest popup window is the one the bookmark button just opened; its ListView is
		// found anywhere in its content.
		View content = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView list = TestHost.find(content, ListView.class);
		String wanted = app.getString(text);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (wanted.equals(((TextView) row.findViewById(R.id.addto_item_text)).getText().toString())) {
				// performItemClick with the row view, the position and i as the id calls the
				// list's item listener as a tap on that row would.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// Reached only when no row's text equals the wanted string, which fails the calling test.
		throw new AssertionError("no row " + wanted);
	}
}
