package com.mellario.browser.navigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The list page (bundled listpage.html, page version 1) loads the server's newer page. */
@RunWith(RobolectricTestRunner.class)
public class NavListPageUpdateTest {

	@Test
	public void listPageLoadsServersNewerPage() throws Exception {
		StandInServer server = StandInServer.create(new File("stubs/server/data"));
		server.start();
		try {
			MainController activity = Robolectric.buildActivity(MainController.class).create().start().resume()
					.visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			NavListPage page = find(activity.getWindow().getDecorView());
			// "Radio stations" is only in the server's list page
			long end = System.currentTimeMillis() + 30000;
			String shown = "";
			while (!shown.contains("Radio stations") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				String url = shadowOf(page).getLastLoadedUrl();
				if (url != null && url.startsWith("file:///") && !url.startsWith("file:///android_asset/")) {
					shown = new String(Files.readAllBytes(Paths.get(url.substring(7))), StandardCharsets.UTF_8);
				}
			}
			assertTrue("the list page shows the server's page", shown.contains("Radio stations"));
		} finally {
			server.stop();
		}
	}

	private static NavListPage find(View view) {
		if (view instanceof NavListPage) {
			return (NavListPage) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				NavListPage found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
