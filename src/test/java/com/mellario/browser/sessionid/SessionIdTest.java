package com.mellario.browser.sessionid;

import static org.junit.Assert.assertEquals;

import com.mellario.browser.TestHost;
import com.mellario.browser.statistics.Uploads;
import com.mellario.standin.SessionServices;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionIdTest {

	/** The start asks the session server for an id once (sessionget); later requests reuse it while valid. */
	@Test
	public void startGetsSessionIdAndReusesIt() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			TestHost.startManagers();
			// Each step moves the main looper's clock 61 s, so delayed startup work runs without
			// real waiting.
			Uploads.until(() -> !SessionServices.issued().isEmpty());
			assertEquals(SessionServices.issued().get(0), SessionIdManager.getInstance().getSessionId());
			// Checked after the id is read, so a second fetch would show up here.
			assertEquals(1, SessionServices.issued().size());
		} finally {
			server.stop();
		}
	}
}
