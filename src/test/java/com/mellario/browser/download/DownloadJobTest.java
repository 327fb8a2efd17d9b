/*
 * Two tests that run in name order: the page download comes before pause, resume and delete. The
 * first starts the server and the main screen, starts downloads through the tab web view's
 * onDownloadStart, drives DownloadDialog, then checks the file in the download folder, its saved
 * row and the downloads list. The second drives DownloadMgr directly: it starts with no server,
 * pauses, starts the server and resumes, then deletes. After each test the server is stopped and
 * the static manager is shut down, so the next test starts from a fresh manager.
 */
package com.mellario.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ExpandableListAdapter;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.browser.utils.IOUtils;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** A page download through the dialog to the download folder and the downloads list. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadJobTest {

	private static final String URL = "http://127.0.0.1:" + StandInServer.PORT + "/files/sample.txt";

	/**
	 * Set only by the tests that start a server; the after-method checks it for null.
	 */
	private StandInServer mServer;

	@After
	public void stop() {
		if (mServer != null) {
			mServer.stop();
		}
		// the manager is static and bound to this test's application: shut it down as the program does
		if (DownloadMgr.getInstance() != null) {
			DownloadMgr.getInstance().DownloadDestroy();
		}
	}

	@Test
	public void pageDownloadEndsInFolderAndListedAsDone() throws Exception {
		mServer = TestHost.startServer();
		// the host's storage: Robolectric's StatFs reports no free space until told
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Same figures for the data directory: registerStats takes the path, then total, free and
		// available block counts.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// Opening a page with a VIEW intent gives the main screen a tab web view on which
		// downloads can be started.
		MainController main = TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/get.html"))).get();
		TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class);
		assertNotNull(web);
		// a name with a bare percent sign is offered as it is
		web.onDownloadStart(URL, "", "attachment; filename=\"50% off.txt\"", "text/plain", 0);
		// nextStarted drops every other started intent until the DownloadDialog one; the dialog's
		// name field comes from the content disposition.
		DownloadDialog percent = Robolectric.buildActivity(DownloadDialog.class, nextStarted(DownloadDialog.class)).setup().get();
		assertEquals("50% off.txt",
				((android.widget.EditText) percent.findViewById(R.id.dl_diglog_setfilename)).getText().toString());
		// Cancelled: the downloads list at the end is expected to hold exactly one finished item.
		percent.findViewById(R.id.dl_diglog_cancel).performClick();

		web.onDownloadStart(URL, "", "attachment; filename=\"sample.txt\"", "text/plain", 0);

		Intent dialogIntent = nextStarted(DownloadDialog.class);
		assertNotNull("the download dialog is started", dialogIntent);
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, dialogIntent).setup().get();
		assertEquals("sample.txt",
				((android.widget.EditText) dialog.findViewById(R.id.dl_diglog_setfilename)).getText().toString());
		dialog.findViewById(R.id.dl_diglog_ok).performClick();

		// itemFor runs the main looper first, so work posted by the OK click has reached the
		// manager's list.
		DownloadItem item = itemFor(URL);
		assertNotNull(item);
		// The status changes on a download thread, so it is polled for up to 10 s.
		assertTrue("finished", TestHost.until(() -> item.getStatus() == DownloadItem.DOWNLOAD_STATUS_FINISHED, 10000));
		File file = new File(IOUtils.getDownloadFolder(), "sample.txt");
		assertTrue(file.isFile());
		// Both files are read whole and compared as strings in the default charset.
		assertEquals(new String(Files.readAllBytes(new File(TestHost.DATA, "files/sample.txt").toPath())),
				new String(Files.readAllBytes(file.toPath())));
		// The saved row is checked separately from the in-memory status and gets its own wait.
		assertTrue("row saved as finished", TestHost.until(() -> dbStatus(item) == DownloadItem.DOWNLOAD_STATUS_FINISHED, 5000));

		DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 1 holds exactly one child, and it is the same DownloadItem object as the one found
		// in the manager.
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals(item, adapter.getChild(1, 0));
	}

	/** Pause keeps the item paused (no retry), resume fetches it, delete removes row and file. */
	@Test
	public void pauseResumeDelete() throws Exception {
		// Builds the manager directly, without the main screen; the previous test's manager was
		// shut down after it.
		DownloadMgr.createInstance(RuntimeEnvironment.getApplication(), true, false);
		DownloadMgr mgr = DownloadMgr.getInstance();
		// no server yet: the first try fails and the runnable waits to retry
		mgr.newDownloadItem(URL, "", null, "text/plain", "sample.txt", 0, 0, 0, null);
		DownloadItem item = itemFor(URL);
		assertNotNull(item);
		// the first try has made its temp file and failed at once (refused)
		assertTrue(TestHost.until(() -> new File(IOUtils.getDownloadFolder(), "sample.txt.dt").exists(), 5000));
		// Half a second after the temp file appears, the failed first try has had time to reach
		// its retry wait before the pause.
		Thread.sleep(500);
		// The paused status is set before the call returns, so it is asserted at once; the saved
		// row follows with a wait.
		mgr.stopDownloadItem(item, true, true, false);
		assertEquals(DownloadItem.DOWNLOAD_STATUS_PAUSE, item.getStatus());
		assertTrue(TestHost.until(() -> dbStatus(item) == DownloadItem.DOWNLOAD_STATUS_PAUSE, 5000));

		// The server starts only now, so the resumed request can succeed.
		mServer = TestHost.startServer();
		mgr.restartDownloadItem(item, item.getID(), true);
		// the resumed runnable waits for the paused one's retry pause (15 s) to end
		assertTrue("resumed and finished",
				TestHost.until(() -> item.getStatus() == DownloadItem.DOWNLOAD_STATUS_FINISHED, 30000));
		File file = new File(IOUtils.getDownloadFolder(), "sample.txt");
		assertTrue(file.isFile());

		// The file is gone as soon as the call returns, while the row's removal is waited for
		// below.
		mgr.deleteDownloadItem(item, item.getFileName(), false, true, false);
		assertFalse(file.exists());
		assertFalse(mgr.getDownloadList().contains(item));
		// A status of -1 from dbStatus means the row no longer exists.
		assertTrue("row deleted", TestHost.until(() -> dbStatus(item) == -1, 5000));
	}

	private static Intent nextStarted(Class<?> activity) {
		Intent intent;
		// Each call removes one intent from the queue, so intents for other activities are
		// consumed and lost; null once the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
				return intent;
			}
		}
		return null;
	}

	private static DownloadItem itemFor(String url) {
		ShadowLooper.idleMainLooper();
		for (DownloadItem item : DownloadMgr.getInstance().getDownloadList()) {
			if (url.equals(item.getUrl())) {
				return item;
			}
		}
		return null;
	}

	/** The item's saved status, -1 when it has no row. */
	private static int dbStatus(DownloadItem item) {
		// The cursor is closed in the finally block, also when reading it throws.
		Cursor cursor = DownloadMgr.getInstance().getDbAdapter().queryById(item.getID());
		try {
			// Reads the "status" column of the first row, or -1 when the query returns no row.
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status")) : -1;
		} finally {
			cursor.close();
		}
	}
}
