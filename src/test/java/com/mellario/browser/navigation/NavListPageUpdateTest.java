package com.mellario.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list page (bundled listpage.html, page version 1) loads the server's newer page. */
@RunWith(RobolectricTestRunner.class)
public class NavListPageUpdateTest {

	@Test
	public void listPageLoadsServersNewerPage() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			// the reply waits until the main screen shows
			CountDownLatch shownMain = new CountDownLatch(1);
			TestHost.holdReplies(server, "/listpage", shownMain);
			MainController activity = TestHost.startMain(null).get();
			NavListPage page = TestHost.find(activity.getWindow().getDecorView(), NavListPage.class);
			shownMain.countDown();
			// the updater stores the new page on its thread; the web view loads it on the UI thread only
			long end = System.currentTimeMillis() + 30000;
			while (ConfigManager.getLong(NavListPage.LISTPAGE_LAST_UPDATE_TIME, -1L) == -1L
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			Thread.sleep(500);
			assertEquals("no load off the UI thread", "", shown(page));
			// "Radio stations" is only in the server's list page
			TestHost.until(() -> shown(page).contains("Radio stations"), 30000);
			assertTrue("the list page shows the server's page", shown(page).contains("Radio stations"));
		} finally {
			server.stop();
		}
	}

	/** The text of the file the page loaded last, if it is a saved page (not a bundled asset); else "". */
	private static String shown(NavListPage page) {
		String url = shadowOf(page).getLastLoadedUrl();
		if (url == null || !url.startsWith("file:///") || url.startsWith("file:///android_asset/")) {
			return "";
		}
		try {
			return new String(Files.readAllBytes(Paths.get(url.substring(7))), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
