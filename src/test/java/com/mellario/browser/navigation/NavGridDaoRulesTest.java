/*
 * Tests NavGridDao's background update of the navigation page against a local HTTP server. The
 * server's /grid handler records each JSON request and returns either mBadReply or the normal grid
 * reply. The last-update time stored under DEFAULT_PAGE_FILE_PATH in ConfigManager decides whether
 * getNavPageData sends a request: the test sets it to -1 to force one, and current() sets it to
 * now so that a call only returns the page in use. The listener records (old, new) page pairs, so
 * an empty mUpdates means no reply replaced the page. The three sections run in order, each
 * relying on the page and cache state left by the one before.
 */
package com.mellario.browser.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.standin.NavigationServices;
import com.mellario.standin.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NavGridDao's update: bad replies keep the page, the interval holds requests back, the version is sent. */
@RunWith(RobolectricTestRunner.class)
public class NavGridDaoRulesTest {

	/**
	 * Requests and updates are added from the server handler and the listener while the test polls
	 * them, hence thread-safe lists and a volatile reply.
	 */
	private final List<JsonObject> mRequests = new CopyOnWriteArrayList<JsonObject>();
	private volatile String mBadReply;
	private final List<NavPageData[]> mUpdates = new CopyOnWriteArrayList<NavPageData[]>();

	@Test
	public void updateRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestHost.createManagers(context);
		StandInServer server = StandInServer.create(TestHost.DATA);
		server.add("/grid", request -> {
			mRequests.add(request);
			return mBadReply != null ? mBadReply : NavigationServices.grid(server, request);
		});
		server.start();
		try {
			NavGridDao dao = NavGridDao.getInstance(context);
			String key = NavGridDao.DEFAULT_PAGE_FILE_PATH;
			// Each update callback is stored as a pair: index 0 is the page replaced, index 1 the
			// new page.
			NavGridDao.NavPageDataLoaderListener listener = (oldPage, newPage) -> mUpdates.add(new NavPageData[] { oldPage, newPage });
			NavPageData bundled = current(dao, listener);
			// Before any reply the page in use is the bundled one, version 1.
			assertEquals(1, bundled.getVersion());

			// a 500, an empty, a malformed JSON reply and a broken page leave the bundled page (version 1)
			String[] bad = { "{\"tag\":\"SDFQ34R\",\"code\":\"500\"}", "", "{\"tag\":\"SDFQ34R\",",
					"{\"tag\":\"SDFQ34R\",\"code\":\"0\",\"data\":\"<page id=\\\"1\\\" version=\\\"9\\\"><card\"}" };
			for (String reply : bad) {
				mBadReply = reply;
				// A last-update time of -1 makes the next getNavPageData call due for an update.
				ConfigManager.putLong(key, -1L);
				int sent = mRequests.size();
				// The call returns the page in use at once and the request goes out afterwards, so
				// the bundled object itself comes back before the bad reply is seen.
				assertSame(bundled, dao.getNavPageData(listener));
				// Waits up to ten seconds for exactly one more request; until returning false
				// fails the test.
				assertTrue(TestHost.until(() -> mRequests.size() == sent + 1, 10000));
				// The request count shows only that the request arrived, so the sleep gives the
				// reply time to be handled before the page is checked again.
				Thread.sleep(500);
				assertSame(bundled, current(dao, listener));
				// The cache file name still equals the key, meaning no page from a reply was
				// cached.
				assertEquals(key, NavCacheMgr.getInstance(context).getCacheFileName(key));
			}
			assertEquals(0, mUpdates.size());
			// The first request carried version 1, the bundled page's version.
			assertEquals(1, mRequests.get(0).get("version").getAsInt());

			// the server's page (version 2) replaces the bundled one, is cached, and the time is kept
			mBadReply = null;
			ConfigManager.putLong(key, -1L);
			// With mBadReply cleared, the handler returns the normal grid reply.
			dao.getNavPageData(listener);
			assertTrue(TestHost.until(() -> mUpdates.size() == 1, 10000));
			assertSame(bundled, mUpdates.get(0)[0]);
			assertEquals(2, mUpdates.get(0)[1].getVersion());
			// After a good reply the cache file name differs from the key, so the new page was
			// stored.
			assertNotEquals(key, NavCacheMgr.getInstance(context).getCacheFileName(key));
			// A successful update stores a positive time in place of the -1 set above.
			assertTrue(ConfigManager.getLong(key, -1L) > 0);

			// within the interval no request goes out; past it one does, with version 2, and nothing newer comes
			int sent = mRequests.size();
			// The time stored by the successful update is recent, so this call sends no request.
			dao.getNavPageData(listener);
			Thread.sleep(500);
			assertEquals(sent, mRequests.size());
			// Setting the time one millisecond further back than update_interval makes the next
			// call due: with an interval of 1000 ms and now at 50000, the stored time is 48999,
			// and 50000 − 48999 = 1001 is past the interval.
			ConfigManager.putLong(key, System.currentTimeMillis() - ConfigManager.getMetaDataInt("update_interval") - 1);
			dao.getNavPageData(listener);
			assertTrue(TestHost.until(() -> mRequests.size() == sent + 1, 10000));
			// The new request sits at the old size as its index, and it carries version 2, the
			// cached page's version.
			assertEquals(2, mRequests.get(sent).get("version").getAsInt());
			Thread.sleep(500);
			// The server has nothing newer than version 2, so no second update callback arrives.
			assertEquals(1, mUpdates.size());
			assertEquals(2, current(dao, listener).getVersion());
		} finally {
			server.stop();
		}
	}

	/** The page in use, without starting an update. */
	private static NavPageData current(NavGridDao dao, NavGridDao.NavPageDataLoaderListener listener) {
		// Storing now as the last update time keeps this call within the interval, so it only
		// returns the page.
		ConfigManager.putLong(NavGridDao.DEFAULT_PAGE_FILE_PATH, System.currentTimeMillis());
		return dao.getNavPageData(listener);
	}
}
