package com.mellario.browser.advertisement;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The home grid's ad blocks ask the ad server and show what adverts.json holds for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementBlockTest {

	@Test
	public void gridAdBlocksShowServersTextAndImageAds() throws Exception {
		StandInServer server = TestHost.startServer();
		// The server is stopped in the finally block, so it stops even when an assertion or the
		// screen start throws.
		try {
			MainController activity = TestHost.startMain(null).get();
			View top = activity.findViewById(R.id.nav_grid_top_adv_block);
			View bottom = activity.findViewById(R.id.nav_grid_bottom_adv_block);
			// block 1 (top): text ads; block 2 (bottom): image ads, /files/ad_banner_*.png
			TestHost.until(() -> hasButton(top, "Spring fares from 99") && isBanner(imagePixel(bottom)), 30000);
			// The result of the wait above is ignored; each part is asserted again here so a
			// timeout reports which block failed.
			assertTrue("text ad of block 1 shown", hasButton(top, "Spring fares from 99"));
			// Worked number: #C0392B has red 192 and green 57, a difference of 135, well over the
			// 60 that redPixels needs. More than 20 such pixels means the words were drawn in that
			// colour.
			assertTrue("its words drawn in its colour, #C0392B", redPixels(
					TestHost.find(top, Button.class, button -> "Spring fares from 99".contentEquals(button.getText()))) > 20);
			int pixel = imagePixel(bottom);
			assertTrue("image ad of block 2: " + Integer.toHexString(pixel), isBanner(pixel));
		} finally {
			server.stop();
		}
	}

	private static boolean isBanner(int pixel) {
		// The match is exact, alpha byte included, and either of the two banners may be the one
		// shown.
		return pixel == 0xFF1F6FB2 || pixel == 0xFFD35400;
	}

	private static boolean hasButton(View view, String text) {
		return TestHost.find(view, Button.class, button -> text.contentEquals(button.getText())) != null;
	}

	/** How many pixels of the view, drawn as laid out, are clearly red. */
	private static int redPixels(View view) {
		// The bitmap has the view's laid-out size, so the view must already have a width and
		// height above zero for createBitmap to succeed.
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		int red = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				int pixel = picture.getPixel(x, y);
				// A pixel counts as red when red minus green exceeds 60: 0xFFC0392B gives 135 and
				// counts, while white or grey gives 0 and does not.
				red += Color.red(pixel) - Color.green(pixel) > 60 ? 1 : 0;
			}
		}
		return red;
	}

	/** The centre pixel of the first image shown under view, 0 if none. */
	private static int imagePixel(View view) {
		// Only images whose drawable is a bitmap with a non-zero centre pass, so an empty or
		// non-bitmap image is skipped in favour of a later one.
		ImageView image = TestHost.find(view, ImageView.class, found -> TestHost.centrePixel(found.getDrawable()) != 0);
		return image == null ? 0 : TestHost.centrePixel(image.getDrawable());
	}
}
