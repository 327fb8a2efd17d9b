package com.mellario.browser.tab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A loaded web page gets the ad bar of page3.xml; the server's newer page3 names ad block 4, whose ad
 * (adverts.json) the bar then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageAdvertTest {

	@Test
	public void loadedPageShowsAdOfServersNewerAdBlock() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page.html"));
			MainController activity = TestHost.startMain(intent).get();
			TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
			// the web engine reports the page loaded
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			TestHost.until(() -> adShown(web), 30000);
			assertTrue("the page's ad bar shows block 4's ad", adShown(web));
		} finally {
			server.stop();
		}
	}

	/** Whether the page's ad bar (its first button) shows block 4's ad. */
	private static boolean adShown(TabWebView web) {
		Button ad = TestHost.find(web, Button.class);
		return ad != null && "Weekend sale: 30% off".contentEquals(ad.getText());
	}
}
