package com.mellario.browser.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {

	private static JsonObject received(int eventType) {
		for (JsonObject record : SessionServices.received()) {
			if (record.get("eventType").getAsInt() == eventType) {
				return record;
			}
		}
		return null;
	}

	/**
	 * The start's resume report (event 0: page count, last pause time, active seconds) goes into the statistics
	 * database and is uploaded under the session id; the sent row leaves the database.
	 */
	@Test
	public void resumeReportIsUploadedAndLeavesDatabase() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			Robolectric.buildActivity(MainController.class).setup();
			Uploads.until(() -> received(0) != null);
			JsonObject report = received(0);
			// first run: nothing stored by an earlier pause
			assertEquals("0", report.get("sourceData").getAsString());
			assertEquals(SessionServices.issued().get(0), report.get("sessionid").getAsString());
			assertTrue(new StatisticsDatabase(RuntimeEnvironment.getApplication()).getEventRecordsWithType(0).isEmpty());
		} finally {
			server.stop();
		}
	}
}
