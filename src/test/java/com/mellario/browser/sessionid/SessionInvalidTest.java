package com.mellario.browser.sessionid;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.statistics.Uploads;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionInvalidTest {

	/**
	 * A 491 (the server no longer knows the id) drops the id and keeps the rows; the next upload fetches a new
	 * id and sends them all under it.
	 */
	@Test
	public void reply491DropsIdAndNextRequestGetsNewOne() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			TestHost.startManagers();
			Uploads.until(() -> SessionServices.issued().size() == 1);
			SessionServices.endSessions();

			StatisticsManager.getInstance().addStatistic(9, 3, "http://a.example/", 1);
			Uploads.until(() -> SessionServices.statisticsCodes().contains("491"));
			// the send ends, dropping the id, before the next event comes
			TestHost.joinThread(StatisticsManager.getInstance(), "mNetworkThread", 10000);
			assertEquals(1, Uploads.rows().size());

			StatisticsManager.getInstance().addStatistic(9, 3, "http://b.example/", 1);
			Uploads.until(() -> SessionServices.received().size() == 2);
			assertEquals(2, SessionServices.issued().size());
			Set<String> urls = new HashSet<String>();
			for (JsonObject record : SessionServices.received()) {
				assertEquals(SessionServices.issued().get(1), record.get("sessionid").getAsString());
				urls.add(record.get("sourceData").getAsString());
			}
			assertEquals(new HashSet<String>(Arrays.asList("http://a.example/", "http://b.example/")), urls);
			Uploads.until(() -> Uploads.rows().isEmpty());
		} finally {
			server.stop();
		}
	}
}
