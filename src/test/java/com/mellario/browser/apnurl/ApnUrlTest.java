package com.mellario.browser.apnurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The APN URL list: fetched at the start; a listed address opened in a tab shows the CMCC alert on a
 * China Mobile phone (zh-CN, a CMCC SIM) instead of loading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc460-mnc02-zh-rCN")
public class ApnUrlTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void listedUrlOpenedInTabShowsCmccAlert() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460020123456789");
		StandInServer server = TestHost.startServer();
		try {
			ActivityController<MainController> controller = TestHost.startMain(new Intent(Intent.ACTION_MAIN));
			MainController main = controller.get();
			// apnurls.json lists "music.cmcc.example"
			String listed = "http://music.cmcc.example/top/index.html";
			assertTrue(TestHost.until(() -> ApnUrlManager.getInstance().checkUrl(listed), 10000));

			TestHost.open(controller, "http://www.example.com/");
			TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class,
					view -> view.getVisibility() == View.VISIBLE);
			assertEquals("http://www.example.com/", shadowOf(web).getLastLoadedUrl());
			assertNull(ShadowDialog.getLatestDialog());

			TestHost.open(controller, listed);
			AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(alert.isShowing());
			assertEquals("提示", shadowOf(alert).getTitle().toString());
			assertEquals("http://www.example.com/", shadowOf(web).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}

	/** A reply the server marks as failed (code 500: no list in its data) keeps the stored list. */
	@Test
	public void failedReplyKeepsStoredList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		com.mellario.browser.utils.ApplicationUtils.Context = context;
		new ApnUrlDatabase(context).insertRow("stored.example.com");
		File data = mTemp.newFolder("data");
		Files.write(new File(data, "apnurls.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		StandInServer server = TestHost.startServer(data);
		try {
			// a new start: the running manager ends, a new one loads the stored list and asks the server
			ApnUrlManager.getInstance().destroy();
			ApnUrlManager manager = ApnUrlManager.createInstance(context);
			TestHost.joinThread(manager, "mNetThread", 20000);
			assertTrue(manager.checkUrl("http://stored.example.com/a"));
			assertFalse(manager.checkUrl("http://music.cmcc.example/"));
		} finally {
			ApnUrlManager.getInstance().destroy();
			server.stop();
		}
	}
}
