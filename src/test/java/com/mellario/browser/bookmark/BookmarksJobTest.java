/*
 * Drives one MainController through the bookmark flow, doing by hand what Robolectric's host does
 * not. It feeds the page title, picks rows from the add popup and the menu popup, builds the
 * bookmarks host and its bookmarks tab activity as parent and child, edits the entry in
 * EditBookmarkActivity, and hands the host's result back to the main screen. History and bookmarks
 * are checked through the managers' synchronous queries, and the final load through the tab's last
 * loaded URL.
 */
package com.mellario.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.history.HistoryManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

/**
 * A loaded page goes into the history, "add bookmark" of the add popup stores it, the
 * bookmark is edited in EditBookmarkActivity, and choosing it in BookmarksHistoryActivity opens
 * its URL in the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksJobTest {

	@Test
	public void pageToHistoryAndBookmarkEditedThenOpened() {
		// The page opened at the start; its history row and bookmark are expected to hold this
		// address.
		String url = "http://www.example.com/one.html";
		// The address the edit puts into the same bookmark row in place of the first one.
		String edited = "http://www.example.com/two.html";
		Application app = RuntimeEnvironment.getApplication();
		MainController main = TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
		TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class);
		// The host's part: the page's title arrives.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page One");
		// Only one page has been loaded, so the first history row is expected to be it, with the
		// title fed just above.
		Cursor history = HistoryManager.getAllHistorySync();
		assertTrue(history.moveToFirst());
		assertEquals(url, history.getString(history.getColumnIndex(BookmarksDBHelper.KEY_URL)));
		assertEquals("Page One", history.getString(history.getColumnIndex(BookmarksDBHelper.KEY_TITLE)));
		history.close();

		// Add popup -> "add bookmark".
		main.findViewById(R.id.top_title_bar_bookmark_button).performClick();
		// The latest popup is the add popup the bookmark button's click just opened.
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView rows = TestHost.find(popup, ListView.class);
		// The row is found by its label rather than a fixed index, so the order of the popup's
		// rows does not matter.
		rows.performItemClick(null, rowOf(rows, app.getString(R.string.addto_bookmark_text)), 0);
		// Polled, because the bookmark may be stored after the click has returned.
		assertTrue(TestHost.until(() -> BookmarkManager.hasBookmarkUrlSync(url), 5000));

		// Menu -> bookmarks.
		main.findViewById(R.id.setting_button).performClick();
		// Runs the main looper briefly so the menu popup is shown before it is looked up.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		GridView often = TestHost.find(shadowOf(app).getLatestPopupWindow().getContentView(), GridView.class);
		often.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// Request code 0 is what main receives back later, when the host's result is handed to it.
		assertEquals(0, request.requestCode);
		ActivityController<BookmarksHistoryActivity> host = Robolectric
				.buildActivity(BookmarksHistoryActivity.class, request.intent).setup();
		// Robolectric's TabHost keeps the tabs' intents but starts no tab activity (host limit):
		// the bookmarks tab is started here as the tab host would, as a child of the host.
		TabHost.TabSpec tab = ((ShadowTabHost) Shadow.extract(host.get().getTabHost())).getSpecByTag("bookmarks");
		ActivityController<BookmarksListActivity> list = Robolectric.buildActivity(BookmarksListActivity.class,
				((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab)).getContentAsIntent());
		// The parent is set before setup, so calls the list makes on its parent during setup and
		// later reach the host.
		shadowOf(list.get()).setParent(host.get());
		list.setup();
		ShadowLooper.idleMainLooper();
		ListView bookmarks = (ListView) list.get().findViewById(R.id.BookmarksListActivity_List);
		// Exactly one entry: the bookmark added through the popup.
		assertEquals(1, bookmarks.getAdapter().getCount());

		// Long press -> edit: EditBookmarkActivity changes the URL.
		bookmarks.getChildAt(0).performLongClick();
		// The long press opens a list dialog; its item 1 is the edit entry, which starts
		// EditBookmarkActivity.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(1);
		Intent edit = shadowOf(app).getNextStartedActivity();
		EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
		assertEquals(url, ((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
		((EditText) editor.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText("Page Two");
		((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).setText(edited);
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		// OK finishes the editor once the bookmark is saved.
		assertTrue(editor.isFinishing());
		assertTrue(BookmarkManager.judgeSameBookmarksSync("Page Two", edited));
		// The old URL no longer being found shows the row was changed rather than a second
		// bookmark added.
		assertFalse("edited in place", BookmarkManager.hasBookmarkUrlSync(url));

		// Back in the list: choosing the entry opens its URL in the tab.
		list.pause().resume();
		// Idles after the list's pause and resume so work they post runs before the adapter is
		// counted again.
		ShadowLooper.idleMainLooper();
		// Still one entry, now holding the edited title and URL.
		assertEquals(1, bookmarks.getAdapter().getCount());
		bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
		// Choosing an entry in the child list finishes the host activity, not only the list.
		assertTrue(host.get().isFinishing());
		// Robolectric does not deliver the result itself: the host's result code and intent go to
		// main together with the original request intent.
		shadowOf(main).receiveResult(request.intent, shadowOf(host.get()).getResultCode(),
				shadowOf(host.get()).getResultIntent());
		// Main loaded the edited address in the same tab web view found at the start.
		assertEquals(edited, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Builds each row with getView on a fresh view and compares its addto_item_text label; no
	 * match throws AssertionError.
	 */
	private static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.addto_item_text)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
