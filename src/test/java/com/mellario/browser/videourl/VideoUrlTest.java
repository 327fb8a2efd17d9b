package com.mellario.browser.videourl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The video URL list: fetched at the start; a page from a listed site keeps checking for video once it has
 * loaded (other pages check once).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUrlTest {

	@Test
	public void listedVideoPageKeepsCheckingForVideo() throws Exception {
		StandInServer server = startServer(new File("stubs/server/data"));
		try {
			ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class,
					new Intent(Intent.ACTION_MAIN));
			MainController main = controller.create().start().resume().visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// videourls.json lists "tv.example.com/live"
			String listed = "http://tv.example.com/live/channel1.html";
			assertTrue(waitFor(() -> VideoUrlManager.getInstance().checkUrl(listed)));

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
		StandInServer server = startServer(new File("stubs/server/data"));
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
		java.lang.reflect.Field thread = VideoUrlManager.class.getDeclaredField("mNetThread");
		thread.setAccessible(true);
		((Thread) thread.get(manager)).join(20000);
		return manager;
	}

	/**
	 * Opens the address in the tab as a VIEW intent, plays the web engine's part (page finished), and returns
	 * what the tab loaded last.
	 */
	private static String loaded(ActivityController<MainController> controller, MainController main, String url) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		TabWebView web = findTabWebView(main.getWindow().getDecorView());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static TabWebView findTabWebView(View view) {
		if (view instanceof TabWebView && view.getVisibility() == View.VISIBLE) {
			return (TabWebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabWebView found = findTabWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** The stand-in server on the data; other test runs may hold its port for a while. */
	private static StandInServer startServer(File data) throws Exception {
		for (int i = 0;; i++) {
			try {
				StandInServer server = StandInServer.create(data);
				server.start();
				return server;
			} catch (java.net.BindException e) {
				if (i == 90) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}
}
