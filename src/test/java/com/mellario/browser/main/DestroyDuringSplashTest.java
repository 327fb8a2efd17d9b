package com.mellario.browser.main;

import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.mellario.browser.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The browser is destroyed while its logo shows: it ends cleanly and builds no main screen afterwards. Its own
 * class, because the destroy ends process-wide managers, which only this JVM's first screen may do.
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyDuringSplashTest {

	@Test
	public void destroyDuringSplashEndsWithoutMainScreen() {
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class,
				new Intent(Intent.ACTION_MAIN));
		MainController activity = controller.create().start().resume().visible().get();
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull("no main screen after the logo's time", activity.findViewById(R.id.top_title_bar));
	}
}
