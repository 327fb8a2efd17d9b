package com.mellario.browser.statistics;

import static org.junit.Assert.assertEquals;

import com.mellario.browser.TestHost;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReplyTest {

	/** Rows stay in the database after an empty reply and a code 500; the next accepted upload sends them all. */
	@Test
	public void unsentRowsStayUntilAnUploadIsAccepted() throws Exception {
		StandInServer server = StandInServer.create(TestHost.DATA);
		AtomicInteger failed = new AtomicInteger();
		// The counter picks the reply: call 1 gets an empty body, every later call a 500 that
		// echoes the request's tag.
		server.add("/statistics", request -> failed.incrementAndGet() == 1 ? ""
				: "{\"tag\":" + request.get("tag") + ",\"code\":\"500\"}");
		server.start();
		try {
			TestHost.startManagers();
			StatisticsManager statistics = StatisticsManager.getInstance();
			statistics.addStatistic(9, 3, "http://a.example/", 1);
			Uploads.until(() -> failed.get() == 1);
			// the send ends before the next event comes
			TestHost.joinThread(StatisticsManager.getInstance(), "mNetworkThread", 10000);
			assertEquals(1, Uploads.rows().size());
			statistics.addStatistic(9, 3, "http://b.example/", 1);
			Uploads.until(() -> failed.get() == 2);
			// As after the first failure, the row count is read only once the network thread has
			// finished with the 500 reply.
			TestHost.joinThread(StatisticsManager.getInstance(), "mNetworkThread", 10000);
			assertEquals(2, Uploads.rows().size());

			// From here the session services answer the uploads, so the next one carries all three
			// rows.
			SessionServices.register(server);
			statistics.addStatistic(9, 3, "http://c.example/", 1);
			Uploads.until(() -> SessionServices.received().size() == 3);
			// Sent rows are deleted only after the accepted reply is handled, so this waits beyond
			// the server's receipt.
			Uploads.until(() -> Uploads.rows().isEmpty());
		} finally {
			server.stop();
		}
	}
}
