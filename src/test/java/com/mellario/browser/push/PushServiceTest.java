package com.mellario.browser.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Message;
import android.preference.PreferenceManager;

import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push news: CONNECTIVITY_CHANGE → PushReceiver → PushService asks /push → notification → MainController. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final String URL = "http://news.example.com/today.html";

	private StandInServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void pushNewsOpensInCurrentTab() throws Exception {
		ShadowNotificationManager notifications = runPush(TestHost.DATA);
		TestHost.until(() -> notifications.size() != 0, 15000);
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("mellario.intent.action.PUSH", open.getAction());
		assertEquals(URL, open.getDataString());
		// The notification's intent names no class: the manifest must route it to MainController.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
		assertNotNull("PUSH intent resolves", target);
		assertEquals(MainController.class.getName(), target.activityInfo.name);

		MainController activity = TestHost.startMain(open).get();
		TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
		assertNotNull("a tab shows a web page", web);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
	}

	/** A reply whose news items are malformed (here: the first lacks its url) posts nothing. */
	@Test
	public void malformedItemsPostNothing() throws Exception {
		File data = Files.createTempDirectory("push").toFile();
		String good = "{\"id\":\"7\",\"pushtype\":\"0\",\"title\":\"t\",\"content\":\"c\",\"url\":\"" + URL
				+ "\",\"pushtime\":\"1\"}";
		Files.write(new File(data, "push.json").toPath(), ("{\"autoPush\":0,\"pushInterval\":7200000,"
				+ "\"disablePushInterval\":86400000,\"displayType\":0,\"data\":[{\"id\":\"6\",\"pushtype\":\"0\","
				+ "\"title\":\"t\",\"content\":\"c\",\"pushtime\":\"1\"}," + good + "]}").getBytes(StandardCharsets.UTF_8));
		ShadowNotificationManager notifications = runPush(data);
		// The reply's settings are stored before its items are parsed: wait for them, then a little more.
		Context context = RuntimeEnvironment.getApplication();
		TestHost.until(() -> PushUtils.getAlarmInterval(context) == 7200000L, 15000);
		assertEquals("reply handled", 7200000L, PushUtils.getAlarmInterval(context));
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(0, notifications.size());
	}

	/** An item already shown (recorded in push.db) is not shown again, even after it was dismissed. */
	@Test
	public void shownItemIsNotShownAgain() {
		PushService service = Robolectric.buildIntentService(PushService.class).create().get();
		TestHost.createManagers(service);
		PushHandler handler = new PushHandler(service);
		PushItem item = new PushItem();
		item.setId("1002");
		item.setType("0");
		item.setTitle("t");
		item.setDescription("c");
		item.setUrl(URL);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

		handler.handleMessage(Message.obtain(handler, 1, item));
		assertEquals(1, notifications.size());
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		handler.handleMessage(Message.obtain(handler, 1, item));
		assertEquals(0, notifications.size());
	}

	/** A run that comes within seconds of a notification asks nothing, but still schedules the next run. */
	@Test
	public void runRightAfterNotificationSchedulesNextRun() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("last_notification_time", System.currentTimeMillis()).commit();
		Robolectric.buildIntentService(PushService.class, new Intent(context, PushService.class)).create().handleIntent();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull("next run scheduled", shadowOf(alarms).getNextScheduledAlarm());
	}

	/** Starts the stand-in server on data, broadcasts CONNECTIVITY_CHANGE and runs the service the receiver starts. */
	private ShadowNotificationManager runPush(File data) throws Exception {
		mServer = TestHost.startServer(data);
		Application app = RuntimeEnvironment.getApplication();
		PushReceiver.flagConnected = false; // as in a new process: statics outlive a test's application
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver starts the push service", started);
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(PushService.class, started).create().handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
