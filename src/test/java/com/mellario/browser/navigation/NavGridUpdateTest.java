package com.mellario.browser.navigation;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** The home grid (bundled page1.xml version 1) takes the server's newer page and fetches its new icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavGridUpdateTest {

	@Test
	public void gridShowsIconOfServersNewerPage() throws Exception {
		StandInServer server = StandInServer.create(new File("stubs/server/data"));
		server.start();
		try {
			MainController activity = Robolectric.buildActivity(MainController.class).create().start().resume()
					.visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			ViewGroup grid = (ViewGroup) activity.findViewById(R.id.navgridview);
			// "Maps" is only in the server's page; its icon is /files/navicon_maps.png (#2E8B57)
			long end = System.currentTimeMillis() + 30000;
			int pixel = 0;
			while (pixel != 0xFF2E8B57 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
				grid.layout(0, 0, 480, grid.getMeasuredHeight());
				pixel = iconPixel(grid, "Maps");
			}
			assertTrue("icon of the new grid item: " + Integer.toHexString(pixel), pixel == 0xFF2E8B57);
		} finally {
			server.stop();
		}
	}

	/** The centre pixel of the icon of the grid item with that title, 0 if none is shown. */
	private static int iconPixel(ViewGroup grid, String title) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			TextView text = (TextView) item.findViewById(R.id.navgridtext);
			GridIcon icon = (GridIcon) item.findViewById(R.id.navgridicon);
			if (title.contentEquals(text.getText()) && icon.getDrawable() instanceof BitmapDrawable) {
				android.graphics.Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
				return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			}
		}
		return 0;
	}
}
