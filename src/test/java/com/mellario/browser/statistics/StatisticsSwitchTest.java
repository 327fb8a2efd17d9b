package com.mellario.browser.statistics;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.SystemManager;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsSwitchTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The server data with another statistics switch. */
	private File data(String staswitch, String staspace) throws Exception {
		File to = TestHost.copyData(folder.getRoot());
		Files.write(new File(to, "staswitch.json").toPath(),
				("{\"staswitch\":\"" + staswitch + "\",\"staspace\":\"" + staspace + "\"}").getBytes("UTF-8"));
		return to;
	}

	/**
	 * The switch server turns event 9 (address bar URL) off and keeps page views (6), counted per 2: event 9 is
	 * neither stored nor uploaded, and the stored switch and space still hold after a restart.
	 */
	@Test
	public void switchedOffEventsAreNotUploadedAcrossARestart() throws Exception {
		StandInServer server = TestHost.startServer(data("000000100000", "2"));
		try {
			TestHost.startManagers();
			Uploads.until(() -> "2".equals(ConfigManager.getString("staspace", null)));
			StatisticsManager.getInstance().addStatistic(9, 3, "http://off.example/", 1);

			SystemManager.getInstance().destroyStep0();
			SystemManager.getInstance().destroyStep1();
			TestHost.startManagers();
			StatisticsManager statistics = StatisticsManager.getInstance();
			statistics.addStatistic(9, 3, "http://off.example/", 1);
			statistics.addStatistic(6, 0, "http://page.example/", 1);
			statistics.addStatistic(6, 0, "http://page.example/", 1);

			Uploads.until(() -> !SessionServices.received().isEmpty());
			assertEquals(1, SessionServices.received().size());
			JsonObject pageViews = SessionServices.received().get(0);
			assertEquals(6, pageViews.get("eventType").getAsInt());
			assertEquals(2, pageViews.get("sourceCount").getAsInt());
			// the sent rows leave the database once the reply is handled
			Uploads.until(() -> Uploads.rows().isEmpty());
		} finally {
			server.stop();
		}
	}
}
