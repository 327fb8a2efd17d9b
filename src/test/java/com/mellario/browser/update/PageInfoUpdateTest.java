package com.mellario.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.MainController;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.UrlUtils;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Page info: at the start the browser takes the server's home page and search engine and downloads the
 * splash logos, which the next start shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageInfoUpdateTest {

	private StandInServer mServer;
	private JsonObject mPageInfo;

	@Before
	public void serve() throws Exception {
		mPageInfo = JsonParser.parseString(new String(Files.readAllBytes(new File(TestHost.DATA, "pageinfo.json")
				.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		mServer = TestHost.startServer();
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * The first start stores the page info and the logos; the next splash shows the limited-time logo inside
	 * its window (pageinfo.json's window holds now), the regular one outside it.
	 */
	@Test
	public void startTakesPageInfoAndNextSplashShowsDownloadedLogo() throws Exception {
		MainController first = TestHost.startMain(new Intent(Intent.ACTION_MAIN)).get();
		File logos = new File(first.getFilesDir(), "maopaobrw/logo");
		assertTrue(TestHost.until(() -> new File(logos, "logo").isFile() && new File(logos, "limitlogo").isFile()
				&& ConfigManager.getLong(Constants.LIMITLOGOENDTIME, 0) != 0, 10000));
		assertEquals(mPageInfo.get("searchengine").getAsString() + "snow", UrlUtils.getSearchUrl(first, "snow"));
		assertEquals(mPageInfo.get("homeweburl").getAsString(), ConfigManager.getHomeWebUrl());

		assertEquals(Color.rgb(0xE5, 0x39, 0x35), splashColour());
		ConfigManager.putLong(Constants.LIMITLOGOENDTIME, System.currentTimeMillis() - 1000);
		assertEquals(Color.rgb(0x1E, 0x88, 0xE5), splashColour());
	}

	/**
	 * Replies with code 500 or another tag change nothing; a logo whose address is the stored one is not
	 * fetched again after a restart, the limited-time logo included.
	 */
	@Test
	public void rejectedRepliesChangeNothingAndKnownLogosAreNotFetchedAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ApplicationUtils.Context = context;
		restart(context);
		OtherUrlsUpdateRequest request = new OtherUrlsUpdateRequest(context);
		String engine = ConfigManager.getString(Constants.APPINFO_SEARCHENGINE, null);
		request.receiveResponse("{\"tag\":\"SDFQ34RKL\",\"code\":500,\"searchengine\":\"http://bad.example/?q=\"}");
		request.receiveResponse("{\"tag\":\"OTHER\",\"code\":200,\"searchengine\":\"http://bad.example/?q=\"}");
		assertEquals(engine, ConfigManager.getString(Constants.APPINFO_SEARCHENGINE, null));

		JsonObject reply = new JsonObject();
		reply.addProperty("tag", "SDFQ34RKL");
		reply.addProperty("code", 200);
		reply.addProperty("logourl", "http://127.0.0.1:" + StandInServer.PORT + "/files/splash_logo.png");
		reply.addProperty("limitwelcomeurl", "http://127.0.0.1:" + StandInServer.PORT + "/files/splash_limitlogo.png");
		reply.addProperty("limitlogostarttime", 0L);
		reply.addProperty("limitlogoendtime", Long.MAX_VALUE);
		request.receiveResponse(reply.toString());
		File logos = new File(context.getFilesDir(), "maopaobrw/logo");
		assertTrue(new File(logos, "logo").delete() & new File(logos, "limitlogo").delete());
		restart(context);
		request.receiveResponse(reply.toString());
		assertFalse(new File(logos, "logo").exists());
		assertFalse(new File(logos, "limitlogo").exists());
		ConfigManager.destroy();
	}

	/** A logo whose download failed (not on the server yet) is fetched by the same reply after a restart. */
	@Test
	public void logoThatFailedToDownloadIsFetchedAgain() throws Exception {
		mServer.stop();
		File data = TestHost.copyData(Files.createTempDirectory("pageinfo").toFile());
		mServer = TestHost.startServer(data);
		Context context = RuntimeEnvironment.getApplication();
		ApplicationUtils.Context = context;
		restart(context);
		OtherUrlsUpdateRequest request = new OtherUrlsUpdateRequest(context);
		JsonObject reply = new JsonObject();
		reply.addProperty("tag", "SDFQ34RKL");
		reply.addProperty("code", 200);
		reply.addProperty("logourl", "http://127.0.0.1:" + StandInServer.PORT + "/files/new_logo.png");
		request.receiveResponse(reply.toString());
		File logo = new File(context.getFilesDir(), "maopaobrw/logo/logo");
		assertFalse(logo.exists());

		Files.copy(new File(data, "files/splash_logo.png").toPath(), new File(data, "files/new_logo.png").toPath());
		restart(context);
		request.receiveResponse(reply.toString());
		assertTrue(logo.isFile());
		ConfigManager.destroy();
	}

	/** The configuration as a new start reads it (the stored addresses included). */
	private static void restart(Context context) {
		ConfigManager.destroy();
		ConfigManager.createInstance(context);
	}

	/** The colour at the middle of a new start's splash logo (the splash is not run past). */
	private static int splashColour() {
		MainController splash = Robolectric.buildActivity(MainController.class, new Intent(Intent.ACTION_MAIN))
				.create().start().resume().visible().get();
		return TestHost.centrePixel((BitmapDrawable) splash.findViewById(R.id.logo).getBackground());
	}
}
