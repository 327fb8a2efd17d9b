package com.mellario.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.bookmark.BookmarkManager;
import com.mellario.browser.bookmark.BookmarksListActivity;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.js.mopoJSObject;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.browser.uiframe.FavGridAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Favourites: the grid's add entry opens the custom page, whose "custom add" starts
 * FavGridAddActivity; a bookmark picked there is added and shows in FavGridPage; its context menu
 * deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavGridJobTest {

	@Test
	public void siteAddedFromBookmarkPickerShowsInGridAndIsDeleted() {
		String site = "http://www.example.com/fav.html";
		Application app = RuntimeEnvironment.getApplication();
		MainController main = TestHost.startMain(null).get();
		BookmarkManager.setAsBookmarkSync(-1, "Fav Site", site, true);

		// The user swipes to the favourites page; it holds only the add entry.
		FavGridPage page = TestHost.find(main.getWindow().getDecorView(), FavGridPage.class);
		TestHost.find(main.getWindow().getDecorView(), NavViewPager.class).setCurrentItem(0);
		ShadowLooper.idleMainLooper();
		NavGridView grid = (NavGridView) page.findViewById(R.id.favgridview);
		assertEquals(1, grid.getChildCount());
		grid.getChildAt(0).findViewById(R.id.navgridicon).performClick();

		// The add entry's page loads in a tab; its script calls mopo.customAdd() (no script runs here).
		TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class);
		assertEquals(ConfigManager.getMetaDataString("custom_img_index"), shadowOf(web).getLastLoadedUrl());
		((mopoJSObject) shadowOf(web).getJavascriptInterface("mopo")).customAdd();
		Intent started = shadowOf(app).getNextStartedActivity();
		ActivityController<FavGridAddActivity> add = Robolectric.buildActivity(FavGridAddActivity.class, started).setup();

		// Robolectric's TabHost starts no tab activity: the bookmarks tab is started as its host would.
		TabHost.TabSpec tab = ((ShadowTabHost) Shadow.extract(add.get().findViewById(android.R.id.tabhost))).getSpecByTag("tab1");
		ActivityController<BookmarksListActivity> picker = Robolectric.buildActivity(BookmarksListActivity.class,
				((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab)).getContentAsIntent());
		shadowOf(picker.get()).setParent(add.get());
		picker.setup();
		ShadowLooper.idleMainLooper();
		ListView bookmarks = (ListView) picker.get().findViewById(R.id.BookmarksListActivity_List);
		bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(site, ((EditText) add.get().findViewById(R.id.fav_site_editor_edit_url)).getText().toString());
		add.get().findViewById(R.id.fav_site_editor_button_add).performClick();
		assertTrue(add.get().isFinishing());

		// The favourites page shows the site before the add entry.
		ShadowLooper.idleMainLooper();
		assertEquals(2, grid.getChildCount());
		View item = grid.getChildAt(0);
		assertEquals("Fav Site", ((TextView) item.findViewById(R.id.navgridtext)).getText().toString());

		// Long press -> delete.
		item.findViewById(R.id.navgridicon).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(menu);
		String delete = app.getString(R.string.BookmarksListActivity_MenuDeleteCustomNav);
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (delete.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, grid.getChildCount());
		assertEquals(1, FavGridDao.getInstance(app).getAllItems().size());
	}
}
