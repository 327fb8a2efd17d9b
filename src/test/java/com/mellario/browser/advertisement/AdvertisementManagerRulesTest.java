package com.mellario.browser.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.standin.NavigationServices;
import com.mellario.standin.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad server's replies: bad ones keep a block's ads and expire; the expire of a web page's ad block
 * (position 6) holds its requests back until the page's ad data is updated.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementManagerRulesTest {

	private final List<JsonObject> mRequests = new CopyOnWriteArrayList<JsonObject>();
	private volatile String mBadReply;

	@Test
	public void replyRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestHost.startManagers();
		StandInServer server = StandInServer.create(TestHost.DATA);
		server.add("/advert", request -> {
			mRequests.add(request);
			return mBadReply != null ? mBadReply : NavigationServices.advert(server, request);
		});
		server.start();
		AdvertisementLoadurlListener listener = new AdvertisementLoadurlListener() {
			public void LoadUrl(int type, int postion, String url, int mode) {
			}

			public void NeverShowAd(boolean neverShow) {
			}
		};
		AdvertisementBlock grid = null;
		AdvertisementBlock web = null;
		try {
			AdvertisementManager manager = AdvertisementManager.getInstance();
			// the block's own first request (after 5 s) stores block 1's three text ads and their expire
			grid = new AdvertisementBlock(context, listener, 1, 1, false, false);
			assertTrue(TestHost.until(() -> textAds(manager, 1, 1) != null, 20000));
			assertEquals(3, textAds(manager, 1, 1).size());
			assertEquals(1800000L, manager.MgrAdGetExpireTimeUpdateByPosition(1));

			// a 500, an empty, a malformed reply and one with another tag change neither ads nor expire
			String[] bad = { "{\"tag\":\"SDFQ34R\",\"code\":500,\"type\":1,\"expire\":5,\"advs\":[]}", "", "{\"tag\":",
					"{\"tag\":\"X\",\"code\":200,\"type\":1,\"expire\":5,\"advs\":[]}" };
			for (String reply : bad) {
				mBadReply = reply;
				int sent = mRequests.size();
				manager.sendAdvertisementMessageToServer(grid, null, 1, 1);
				assertTrue(TestHost.until(() -> mRequests.size() == sent + 1, 10000));
				Thread.sleep(500);
				List<AdvertisementTextRecord> ads = textAds(manager, 1, 1);
				assertEquals(3, ads.size());
				assertEquals("Spring fares from 99", ads.get(0).getContent());
				assertEquals(1800000L, manager.MgrAdGetExpireTimeUpdateByPosition(1));
			}
			assertEquals(1, mRequests.get(0).get("advblockid").getAsInt());

			// a web page's block asks once, then not again within its expire, until the page data is updated
			mBadReply = null;
			web = new AdvertisementBlock(context, listener, 3, 6, true, true);
			int sent = mRequests.size();
			manager.sendAdvertisementMessageToServer(web, null, 3, 6);
			assertTrue(TestHost.until(() -> manager.MgrAdGetExpireTimeUpdateByPosition(6) == 600000L, 10000));
			manager.sendAdvertisementMessageToServer(web, null, 3, 6);
			Thread.sleep(500);
			assertEquals(sent + 1, mRequests.size());
			manager.setWebViewUpdateTime(0L);
			manager.sendAdvertisementMessageToServer(web, null, 3, 6);
			assertTrue(TestHost.until(() -> mRequests.size() == sent + 2, 10000));
		} finally {
			if (grid != null) {
				grid.destory();
			}
			if (web != null) {
				web.destory();
			}
			server.stop();
		}
	}

	/** The text ads stored for a block and position, through the manager's database thread; null if none. */
	@SuppressWarnings("unchecked")
	private static List<AdvertisementTextRecord> textAds(AdvertisementManager manager, int blockid, int position) {
		final Object[] reply = new Object[1];
		manager.MgrGetDatabaseRecord(null, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.arg1 == 2 ? msg.obj : "none";
			}
		}, blockid, position);
		TestHost.until(() -> reply[0] != null, 5000);
		return reply[0] instanceof List ? (List<AdvertisementTextRecord>) reply[0] : null;
	}
}
