package com.mellario.browser.apnurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
		StandInServer server = startServer(new File("stubs/server/data"));
		try {
			ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class,
					new Intent(Intent.ACTION_MAIN));
			MainController main = controller.create().start().resume().visible().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// apnurls.json lists "music.cmcc.example"
			String listed = "http://music.cmcc.example/top/index.html";
			assertTrue(waitFor(() -> ApnUrlManager.getInstance().checkUrl(listed)));

			open(controller, "http://www.example.com/");
			TabWebView web = findTabWebView(main.getWindow().getDecorView());
			assertEquals("http://www.example.com/", shadowOf(web).getLastLoadedUrl());
			assertNull(ShadowDialog.getLatestDialog());

			open(controller, listed);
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
		StandInServer server = startServer(data);
		try {
			// a new start: the running manager ends, a new one loads the stored list and asks the server
			ApnUrlManager.getInstance().destroy();
			ApnUrlManager manager = ApnUrlManager.createInstance(context);
			java.lang.reflect.Field thread = ApnUrlManager.class.getDeclaredField("mNetThread");
			thread.setAccessible(true);
			((Thread) thread.get(manager)).join(20000);
			assertTrue(manager.checkUrl("http://stored.example.com/a"));
			assertFalse(manager.checkUrl("http://music.cmcc.example/"));
		} finally {
			ApnUrlManager.getInstance().destroy();
			server.stop();
		}
	}

	/** Opens the address as a VIEW intent to the running browser. */
	private static void open(ActivityController<MainController> controller, String url) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static TabWebView findTabWebView(View view) {
		if (view instanceof TabWebView && view.getVisibility() == View.VISIBLE) {
			return (TabWebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabWebView found = findTabWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}
	/** The stand-in server on the data; other test runs may hold its port for a while. */
	private static StandInServer startServer(File data) throws Exception {
		for (int i = 0;; i++) {
			try {
				StandInServer server = StandInServer.create(data);
				server.start();
				return server;
			} catch (java.net.BindException e) {
				if (i == 90) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}
}
