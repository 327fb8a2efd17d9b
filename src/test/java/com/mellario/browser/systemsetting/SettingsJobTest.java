package com.mellario.browser.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.skin.SkinListActivity;
import com.mellario.browser.skin.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 9: settings, home page, brightness and skins, reached from the main menu's setting page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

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

	@Test
	public void settingsHomePageBrightnessAndSkinTakeEffect() {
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

		// skins: the built-in three are listed; choosing one applies it to the browser
		SkinListActivity skins = startFromMenu(main, 1, SkinListActivity.class);
		GridView grid = (GridView) skins.findViewById(R.id.skin_manager_gridview);
		assertTrue(grid.getAdapter().getCount() >= 3);
		grid.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(SkinManager.getInstance().getSkinId(), ConfigManager.getSkinCurrentId(0));
		assertTrue(ConfigManager.getSkinCurrentId(0) != 0);
		assertTrue("the browser frame wears the skin",
				((View) main.findViewById(R.id.top_title_bar).getParent()).getBackground() instanceof BitmapDrawable);
	}
}
