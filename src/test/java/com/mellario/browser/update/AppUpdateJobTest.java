/*
 * Checks the settings screen's update check against a local server that serves a copy of the test
 * data, whose apkupdate.json holds the release. The test first lowers that release's browserver to
 * 1, so a check finds nothing newer, then writes the file back with 2, so the next check offers
 * the update. Accepting the offer must download browser_v2.apk, post a completion notification and
 * start DownloadApkDialog. Replies and the download arrive asynchronously, so every outcome is
 * polled with TestHost.until and a timeout; the check row itself is reached through the activity's
 * private mGroup.
 */
package com.mellario.browser.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.download.DownloadApkDialog;
import com.mellario.browser.systemsetting.SystemSettingActivity;
import com.mellario.browser.utils.IOUtils;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's update check asks the update server; the same version offers nothing,
 * a newer one offers the update, whose APK is then downloaded with a notification and an install prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest {

	/**
	 * Holds this test's copy of the data, so rewriting apkupdate.json leaves TestHost's data as it
	 * was.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Stays null if the test fails before the server starts, which stopServer checks.
	 */
	private StandInServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void checkOffersOnlyNewerVersionAndDownloadsIt() throws Exception {
		File data = TestHost.copyData(mTemp.newFolder());
		File release = new File(data, "apkupdate.json");
		// The file's text as read, with version 2; kept to write it back for the second check.
		String newer = new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8);
		// the server's release is the browser's own version (appinfo.xml: 1)
		Files.write(release.toPath(), newer.replace("\"browserver\": 2", "\"browserver\": 1")
				.getBytes(StandardCharsets.UTF_8));
		mServer = TestHost.startServer(data);

		// setup runs create, start and resume, and the screen's own automatic check starts there.
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		// the start's own automatic check is answered (nothing newer) before the user's check
		assertTrue(TestHost.until(() -> ConfigManager.getLong("apkUpdateDate", -1) != -1, 10000));
		Context context = RuntimeEnvironment.getApplication();

		// The first user check meets version 1, the browser's own, so the only answer is the
		// latest-version toast.
		clickUpdateCheck(settings);
		assertTrue("same version: already latest", TestHost.until(
				() -> context.getString(R.string.update_latestVersion).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// No offer dialog may follow that answer.
		assertFalse(offerShown(context));

		// Writes the original release back, browserver 2 included.
		Files.write(release.toPath(), newer.getBytes(StandardCharsets.UTF_8));
		clickUpdateCheck(settings);
		assertTrue("newer version offered", TestHost.until(() -> offerShown(context), 10000));
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button accepts the offer and starts the download.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File apk = new File(IOUtils.getPackageUpdateFolder(), "browser_v2.apk");
		assertTrue("APK downloaded", TestHost.until(apk::isFile, 10000));
		// The downloaded file must match the server's APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(data, "files/browser_v2.apk").toPath()), Files.readAllBytes(apk.toPath()));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("download notification", TestHost.until(() -> {
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				// String.valueOf turns a null ticker into "null", so notifications without one are
				// skipped instead of throwing.
				if (context.getString(R.string.DownloadNotification_DownloadComplete).equals(String.valueOf(n.tickerText))) {
					return true;
				}
			}
			return false;
		}, 5000));
		assertTrue("install prompt", TestHost.until(() -> started(DownloadApkDialog.class), 5000));
	}

	/** The settings list's "check for update" row: the upgrade section's first item. */
	private static void clickUpdateCheck(SystemSettingActivity settings) throws Exception {
		// mGroup holds the section counts; with {2, 3, 4} the clicked position is 2 + 3 + 4 + 1 =
		// 10.
		java.lang.reflect.Field groups = SystemSettingActivity.class.getDeclaredField("mGroup");
		groups.setAccessible(true);
		int[] group = (int[]) groups.get(settings);
		ListView list = (ListView) settings.findViewById(R.id.system_setting_listview);
		int position = group[0] + group[1] + group[2] + 1;
		// The first child is passed as the row view; the position and the adapter's id for it
		// select the row.
		list.performItemClick(list.getChildAt(0), position, list.getItemIdAtPosition(position));
	}

	private static boolean offerShown(Context context) {
		android.app.Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An offer is the latest alert dialog, still showing, whose title is the new-version
		// string.
		return dialog != null && dialog.isShowing() && context.getString(R.string.update_newVersionDetect)
				.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
	}

	/**
	 * Class names of every activity started so far; getNextStartedActivity removes each intent it
	 * returns, so a name seen in one poll must stay known for the later ones.
	 */
	private final java.util.Set<String> mStarted = new java.util.HashSet<String>();

	private boolean started(Class<?> activity) {
		Intent intent;
		// Drains the whole queue of started activities on each poll.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component name no class and are skipped.
			if (intent.getComponent() != null) {
				mStarted.add(intent.getComponent().getClassName());
			}
		}
		return mStarted.contains(activity.getName());
	}
}
