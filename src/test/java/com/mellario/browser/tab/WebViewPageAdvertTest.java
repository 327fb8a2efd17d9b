package com.mellario.browser.tab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A loaded web page gets the ad bar of page3.xml; the server's newer page3 names ad block 4, whose ad
 * (adverts.json) the bar then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageAdvertTest {

	@Test
	public void loadedPageShowsAdOfServersNewerAdBlock() throws Exception {
		StandInServer server = StandInServer.create(new File("stubs/server/data"));
		server.start();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page.html"));
			MainController activity = Robolectric.buildActivity(MainController.class, intent).create().start()
					.resume().visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			TabWebView web = find(activity.getWindow().getDecorView(), TabWebView.class);
			// the web engine reports the page loaded
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			long end = System.currentTimeMillis() + 30000;
			boolean shown = false;
			while (!shown && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				Button ad = find(web, Button.class);
				shown = ad != null && "Weekend sale: 30% off".contentEquals(ad.getText());
			}
			assertTrue("the page's ad bar shows block 4's ad", shown);
		} finally {
			server.stop();
		}
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
