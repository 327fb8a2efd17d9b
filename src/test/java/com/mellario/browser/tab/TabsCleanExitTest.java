package com.mellario.browser.tab;

import static org.junit.Assert.assertNull;

import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A clean exit leaves no tab for a later crash recovery. A class of its own, so that the process-wide
 * managers that the exit ends were made on this test's application (each test class runs in a new JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class TabsCleanExitTest {

	@Test
	public void cleanExitClearsEverySavedTab() {
		ActivityController<MainController> main = TestHost.startMain(null);
		TabsJobTest.openAThenCloseSecondOfThree(main.get());
		main.pause().stop().destroy();
		for (int slot = 0; slot < 3; slot++) {
			assertNull("slot " + slot, ConfigManager.getTabUrl(slot, null));
		}
	}
}
