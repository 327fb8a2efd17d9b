package com.mellario.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.standin.NavigationServices;
import com.mellario.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NavListPage's update: bad replies keep the page, the interval holds requests back, the page version is sent. */
@RunWith(RobolectricTestRunner.class)
public class NavListPageRulesTest {

	private final List<JsonObject> mRequests = new CopyOnWriteArrayList<JsonObject>();
	private volatile String mBadReply;

	@Test
	public void updateRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestHost.createManagers(context);
		StandInServer server = StandInServer.create(TestHost.DATA);
		server.add("/listpage", request -> {
			mRequests.add(request);
			return mBadReply != null ? mBadReply : NavigationServices.listPage(server, request);
		});
		server.start();
		try {
			String time = NavListPage.LISTPAGE_LAST_UPDATE_TIME;
			// a 500, an empty and a malformed reply, and a page whose meta lacks its id, keep the bundled page
			String[] bad = { "{\"tag\":\"SDFQ34RKL\",\"code\":\"500\"}", "", "{\"tag\":",
					"{\"tag\":\"SDFQ34RKL\",\"code\":\"200\",\"data\":\"<html><head><meta pageversion=\\\"9\\\" pagecontent=\\\"1\\\"></head></html>\"}" };
			for (String reply : bad) {
				mBadReply = reply;
				int sent = mRequests.size();
				new NavListPage(context);
				assertTrue(TestHost.until(() -> mRequests.size() == sent + 1, 10000));
				Thread.sleep(500);
				assertNull(ConfigManager.getNavigationCachePathName(null));
				assertEquals(-1L, ConfigManager.getLong(time, -1L));
			}
			assertEquals("1", mRequests.get(0).get("pageversion").getAsString());

			// the server's newer page is saved, becomes the list page's file, and the time is kept
			mBadReply = null;
			new NavListPage(context);
			// the time is stored right after the page's file name
			assertTrue(TestHost.until(() -> ConfigManager.getLong(time, -1L) > 0, 10000));
			String saved = ConfigManager.getNavigationCachePathName(null);
			assertTrue(new String(Files.readAllBytes(Paths.get(saved)), StandardCharsets.UTF_8).contains("Radio stations"));
			long updated = ConfigManager.getLong(time, -1L);
			assertTrue(updated > 0);

			// within the interval no request goes out; past it one does, with page version 2, and nothing changes
			int sent = mRequests.size();
			new NavListPage(context);
			Thread.sleep(500);
			assertEquals(sent, mRequests.size());
			long past = System.currentTimeMillis() - ConfigManager.getMetaDataInt("update_interval") - 1;
			ConfigManager.putLong(time, past);
			new NavListPage(context);
			assertTrue(TestHost.until(() -> mRequests.size() == sent + 1, 10000));
			assertEquals("2", mRequests.get(sent).get("pageversion").getAsString());
			Thread.sleep(500);
			assertEquals(saved, ConfigManager.getNavigationCachePathName(null));
			assertEquals(past, ConfigManager.getLong(time, -1L));
		} finally {
			server.stop();
		}
	}
}
