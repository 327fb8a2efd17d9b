package com.mellario.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.mellario.browser.advertisement.AdvertisementManager;
import com.mellario.browser.download.DownloadMgr;
import com.mellario.browser.utils.DeviceInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {

	/**
	 * Step 0 (what the push receiver gets) starts the device info but no screen-side manager;
	 * step 1 starts downloads and ads with the configured browser id; the destroy steps end them.
	 */
	@Test
	public void stepsStartTheirManagersInOrder() {
		Context context = RuntimeEnvironment.getApplication();
		SystemManager.createInstance(context);
		SystemManager manager = SystemManager.getInstance();
		SystemManager.createInstance(context);
		assertSame(manager, SystemManager.getInstance());

		manager.initStep0();
		assertNotNull(DeviceInfoUtil.getInstance());
		assertNull(DownloadMgr.getInstance());
		assertNull(AdvertisementManager.getInstance());

		manager.initStep1();
		assertNotNull(DownloadMgr.getInstance());
		// browserid from assets/xml/appinfo.xml
		assertEquals(1, AdvertisementManager.getInstance().getBrowserId());

		manager.destroyStep0();
		assertNull(DownloadMgr.getInstance());
		manager.destroyStep1();
		assertNull(AdvertisementManager.getInstance());
	}
}
