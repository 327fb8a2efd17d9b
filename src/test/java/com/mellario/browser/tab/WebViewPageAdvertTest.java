package com.mellario.browser.tab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.standin.NavigationServices;
import com.mellario.standin.StandInServer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A loaded web page gets the ad bar of the bundled page3.xml (block 3); the server's newer page3 names ad
 * block 4, whose ad (adverts.json) the bar then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageAdvertTest {

	@Test
	public void loadedPageShowsAdOfServersNewerAdBlock() throws Exception {
		StandInServer server = StandInServer.create(TestHost.DATA);
		// The newer page3 comes once block 3's ad is shown: block 3's ad request is then done, and the update
		// clears the web page ad's request time that it set.
		CountDownLatch blockThreeShown = new CountDownLatch(1);
		server.add("/grid", request -> {
			if ("3".equals(request.get("id").getAsString())) {
				try {
					blockThreeShown.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			return NavigationServices.grid(server, request);
		});
		server.start();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page.html"));
			MainController activity = TestHost.startMain(intent).get();
			TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
			// the web engine reports the page loaded
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			assertTrue("the page's ad bar shows block 3's ad",
					TestHost.until(() -> adShown(web, "Read later with one tap"), 30000));
			blockThreeShown.countDown();
			assertTrue("the page's ad bar shows block 4's ad",
					TestHost.until(() -> adShown(web, "Weekend sale: 30% off"), 30000));
		} finally {
			server.stop();
		}
	}

	/** Whether the page's ad bar (its first button) shows the ad. */
	private static boolean adShown(TabWebView web, String text) {
		Button ad = TestHost.find(web, Button.class);
		return ad != null && text.contentEquals(ad.getText());
	}
}
