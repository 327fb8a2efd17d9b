package com.mellario.browser.videourl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The video URL list: fetched at the start; a page from a listed site keeps checking for video once it has
 * loaded (other pages check once).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUrlTest {

	@Test
	public void listedVideoPageKeepsCheckingForVideo() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			ActivityController<MainController> controller = TestHost.startMain(new Intent(Intent.ACTION_MAIN));
			MainController main = controller.get();
			// videourls.json lists "tv.example.com/live"
			String listed = "http://tv.example.com/live/channel1.html";
			assertTrue(TestHost.until(() -> VideoUrlManager.getInstance().checkUrl(listed), 10000));

			assertFalse(loaded(controller, main, "http://tv.example.com/news.html").contains("setInterval"));
			assertTrue(loaded(controller, main, listed).contains("setInterval"));
		} finally {
			server.stop();
		}
	}

	/** The server's list replaces the stored one: an address it no longer lists stops matching. */
	@Test
	public void newListReplacesStoredOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ApplicationUtils.Context = context;
		new VideoUrlDbAdaper(context).insertRow("old.example.com");
		StandInServer server = TestHost.startServer();
		try {
			VideoUrlManager manager = restart(context);
			assertFalse(manager.checkUrl("http://old.example.com/"));
			assertTrue(manager.checkUrl("http://video.example.com/"));
		} finally {
			server.stop();
		}
		// the next start reads the same list from the database
		VideoUrlManager next = restart(context);
		assertFalse(next.checkUrl("http://old.example.com/"));
		assertTrue(next.checkUrl("http://video.example.com/"));
		next.destroy();
	}

	/** Ends the running manager and starts a new one as a new start does, and waits for its list. */
	private static VideoUrlManager restart(Context context) throws Exception {
		VideoUrlManager.getInstance().destroy();
		VideoUrlManager manager = VideoUrlManager.createInstance(context);
		TestHost.joinThread(manager, "mNetThread", 20000);
		return manager;
	}

	/**
	 * Opens the address in the tab as a VIEW intent, plays the web engine's part (page finished), and returns
	 * what the tab loaded last.
	 */
	private static String loaded(ActivityController<MainController> controller, MainController main, String url) {
		TestHost.open(controller, url);
		TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class,
				view -> view.getVisibility() == View.VISIBLE);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return shadowOf(web).getLastLoadedUrl();
	}
}
