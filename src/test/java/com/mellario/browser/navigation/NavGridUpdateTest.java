package com.mellario.browser.navigation;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The home grid (bundled page1.xml version 1) takes the server's newer page and fetches its new icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavGridUpdateTest {

	@Test
	public void gridShowsIconOfServersNewerPage() throws Exception {
		StandInServer server = TestHost.startServer();
		try {
			MainController activity = TestHost.startMain(null).get();
			ViewGroup grid = (ViewGroup) activity.findViewById(R.id.navgridview);
			// "Maps" is only in the server's page; its icon is /files/navicon_maps.png (#2E8B57)
			TestHost.until(() -> iconPixel(grid, "Maps") == 0xFF2E8B57, 30000);
			int pixel = iconPixel(grid, "Maps");
			assertTrue("icon of the new grid item: " + Integer.toHexString(pixel), pixel == 0xFF2E8B57);
		} finally {
			server.stop();
		}
	}

	/** The centre pixel of the icon of the grid item with that title, laid out 480 wide; 0 if none is shown. */
	private static int iconPixel(ViewGroup grid, String title) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		grid.layout(0, 0, 480, grid.getMeasuredHeight());
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			TextView text = (TextView) item.findViewById(R.id.navgridtext);
			GridIcon icon = (GridIcon) item.findViewById(R.id.navgridicon);
			if (title.contentEquals(text.getText()) && icon.getDrawable() instanceof BitmapDrawable) {
				return TestHost.centrePixel(icon.getDrawable());
			}
		}
		return 0;
	}
}
