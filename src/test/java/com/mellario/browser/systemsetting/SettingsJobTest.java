package com.mellario.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.skin.SkinContentItem;
import com.mellario.browser.skin.SkinListActivity;
import com.mellario.browser.skin.SkinManager;
import com.mellario.standin.StandInServer;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings, home page, brightness and skins, reached from the main menu's setting page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	private StandInServer mServer;

	/** Clicks the item of the menu's setting page; the activity it starts, built and shown. */
	private static <T extends Activity> T startFromMenu(MainController main, int position, Class<T> type) {
		main.findViewById(R.id.setting_button).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = TestHost.find(popup.getContentView(), GridView.class, g -> g.getAdapter().getCount() == 6);
		grid.performItemClick(null, position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, started).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void settingsHomePageBrightnessAndSkinTakeEffect() throws Exception {
		mServer = TestHost.startServer();
		MainController main = TestHost.startMain(null).get();

		// system settings: the privacy section's "clear on exit" row (display 5 rows, then header, 3rd item)
		SystemSettingActivity settings = startFromMenu(main, 0, SystemSettingActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.system_setting_listview);
		assertFalse(ConfigManager.getBrowserExitClear(false));
		list.performItemClick(null, 5 + 3, 5 + 3);
		assertTrue("the row toggles its preference", ConfigManager.getBrowserExitClear(false));

		// home page: a custom address is stored, and shown again as custom next time
		HomepagePreferenceActivity home = Robolectric.setupActivity(HomepagePreferenceActivity.class);
		((Spinner) home.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner)).setSelection(2);
		ShadowLooper.idleMainLooper();
		((EditText) home.findViewById(R.id.BaseSpinnerCustomPreferenceEditText)).setText("http://home.example/");
		home.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		assertEquals("http://home.example/", ConfigManager.getGeneralHomePage("about:start"));
		HomepagePreferenceActivity again = Robolectric.setupActivity(HomepagePreferenceActivity.class);
		assertEquals(2, ((Spinner) again.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner)).getSelectedItemPosition());

		// brightness: the dialog's level is kept and the browser window takes it
		AdjustBrightnessDialog brightness = startFromMenu(main, 4, AdjustBrightnessDialog.class);
		SeekBar seek = (SeekBar) brightness.findViewById(R.id.modenight_seekbar);
		seek.setProgress(100);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 100, true);
		brightness.findViewById(R.id.modenight_ok).performClick();
		assertTrue(brightness.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, AdjustBrightnessDialog.class), Activity.RESULT_CANCELED, null);
		assertEquals(100 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001f);

		// skins: the stand-in's list (skins.json) joins the built-in three; choosing one of its skins downloads
		// its wallpaper, which the browser then wears. The list comes once the grid shows the three.
		CountDownLatch gridShown = new CountDownLatch(1);
		TestHost.holdReplies(mServer, "/wallpaper", gridShown);
		SkinListActivity skins = startFromMenu(main, 1, SkinListActivity.class);
		GridView grid = (GridView) skins.findViewById(R.id.skin_manager_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		gridShown.countDown();
		JsonObject served = mServer.readJson("skins.json").getAsJsonArray("skins").get(0).getAsJsonObject();
		long end = System.currentTimeMillis() + 10000;
		while (SkinManager.getInstance().getSkinContents().size() == 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// the list came on the download thread; until the UI thread hands it to the grid, the grid's cells still draw
		for (int i = 0; i < grid.getCount(); i++) {
			grid.getAdapter().getView(i, null, grid);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(3 + 2, grid.getAdapter().getCount());
		assertEquals(served.get("name").getAsString(), ((SkinContentItem) grid.getAdapter().getItem(3)).getName());
		grid.performItemClick(null, 3, 3);
		View frame = (View) main.findViewById(R.id.top_title_bar).getParent();
		assertTrue("the browser frame wears the downloaded wallpaper",
				TestHost.until(() -> TestHost.centrePixel(frame.getBackground()) == 0xFFBBDEFB, 10000));
		assertEquals(served.get("id").getAsInt() + 3, ConfigManager.getSkinCurrentId(0));
	}
}
