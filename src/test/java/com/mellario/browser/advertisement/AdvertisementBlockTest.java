package com.mellario.browser.advertisement;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The home grid's ad blocks ask the ad server and show what adverts.json holds for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementBlockTest {

	@Test
	public void gridAdBlocksShowServersTextAndImageAds() throws Exception {
		StandInServer server = StandInServer.create(new File("stubs/server/data"));
		server.start();
		try {
			MainController activity = Robolectric.buildActivity(MainController.class).create().start().resume()
					.visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			View top = activity.findViewById(R.id.nav_grid_top_adv_block);
			View bottom = activity.findViewById(R.id.nav_grid_bottom_adv_block);
			// block 1 (top): text ads; block 2 (bottom): image ads, /files/ad_banner_*.png
			long end = System.currentTimeMillis() + 30000;
			boolean text = false;
			int pixel = 0;
			while (!(text && (pixel == 0xFF1F6FB2 || pixel == 0xFFD35400)) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				text = hasButton(top, "Spring fares from 99");
				pixel = imagePixel(bottom);
			}
			assertTrue("text ad of block 1 shown", text);
			assertTrue("image ad of block 2: " + Integer.toHexString(pixel), pixel == 0xFF1F6FB2 || pixel == 0xFFD35400);
		} finally {
			server.stop();
		}
	}

	private static boolean hasButton(View view, String text) {
		if (view instanceof Button) {
			return text.contentEquals(((Button) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasButton(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The centre pixel of the first image shown under view, 0 if none. */
	private static int imagePixel(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				int pixel = imagePixel(((ViewGroup) view).getChildAt(i));
				if (pixel != 0) {
					return pixel;
				}
			}
		}
		return 0;
	}
}
