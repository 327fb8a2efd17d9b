package com.mellario.browser.sessionid;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.mellario.browser.TestHost;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.statistics.Uploads;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionInvalidTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * A 491 (the server no longer knows the id) drops the id and keeps the rows; the next upload fetches a new
	 * id and sends them all under it.
	 */
	@Test
	public void reply491DropsIdAndNextRequestGetsNewOne() throws Exception {
		// The uploads move the clock a minute at a time: ids live a day, so only the server's forgetting ends one.
		File data = TestHost.copyData(mFolder.newFolder());
		Files.write(new File(data, "session.json").toPath(), "{\"expire\": 86400}".getBytes(StandardCharsets.UTF_8));
		StandInServer server = TestHost.startServer(data);
		try {
			// only the managers that the uploads use: other startup requests could drop the id on their own 491
			TestHost.createManagers(RuntimeEnvironment.getApplication());
			String first = SessionIdManager.getInstance().getSessionId();
			assertEquals(Arrays.asList(first), SessionServices.issued());
			SessionServices.endSessions();

			StatisticsManager.getInstance().addStatistic(9, 3, "http://a.example/", 1);
			Uploads.until(() -> SessionServices.statisticsCodes().contains("491"));
			// the send ends, dropping the id, before the next event comes: a thread that is quitting drops
			// what is posted to it (StatisticsManager checks its alive flag outside the lock)
			TestHost.joinThread(StatisticsManager.getInstance(), "mDatabaseThread", 10000);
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
