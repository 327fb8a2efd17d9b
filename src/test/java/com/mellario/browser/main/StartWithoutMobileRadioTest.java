package com.mellario.browser.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start on a tablet with Wi-Fi and no mobile radio (no mobile network info). A class of its own, so
 * that the start makes the network listener on this test's application (each test class runs in a new JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutMobileRadioTest {

	@Test
	public void startsWithoutMobileRadio() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MainController activity = TestHost.startMain(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_title_bar).getVisibility());
		assertFalse(NetworkManager.isMobileAvailable());
	}
}
