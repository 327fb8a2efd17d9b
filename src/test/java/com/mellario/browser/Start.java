package com.mellario.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the stand-in server, then does the Android host's part for main.MainController in
 * Robolectric -- create, start,
 * resume, the main looper run past the splash -- with -Durl=... sent as a VIEW intent, whose page the web engine
 * then reports loaded; then prints what the screen shows and writes a picture of the window to target/screen.png. Not part of the test suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.EngineWebView.class)
public class Start {
	/** The web engine runs a javascript: URL inside the page: it is no navigation, so the page's URL stays. */
	@Implements(WebView.class)
	public static class EngineWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			if (!url.startsWith("javascript:")) {
				super.loadUrl(url);
			}
		}
	}

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.create(new File("stubs/server/data"));
		server.start();
		String url = System.getProperty("url", "");
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName("com.mellario.browser", MainController.class.getName());
		MainController activity = Robolectric.buildActivity(MainController.class, intent)
				.create().start().resume().visible().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		View root = activity.getWindow().getDecorView();
		if (!url.isEmpty()) {
			finishLoad(root);
		}
		TextView title = (TextView) root.findViewById(R.id.top_title_bar_text_view);
		System.out.println("title bar: " + (title == null ? "(none: splash)" : title.getText()));
		print((ViewGroup) root.findViewById(R.id.content));

		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
		server.stop();
	}

	/** Plays the web engine's part: the tab's WebView reports its page started, loaded and finished. */
	private static void finishLoad(View view) {
		if (view instanceof TabWebView) {
			TabWebView web = (TabWebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null) {
				shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
				shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
				shadowOf(web).getWebViewClient().onPageFinished(web, url);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishLoad(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Prints the visible pages of the main screen's content area and the current tab's page. */
	private static void print(ViewGroup content) {
		if (content == null) {
			return;
		}
		for (int i = 0; i < content.getChildCount(); i++) {
			View page = content.getChildAt(i);
			if (page.getVisibility() == View.VISIBLE) {
				System.out.println("visible page: " + page.getClass().getSimpleName());
				printWebViews(page);
			}
		}
	}

	private static void printWebViews(View view) {
		if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
			WebView web = (WebView) view;
			System.out.println("  web page: " + web.getUrl() + "  title: " + web.getTitle());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printWebViews(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
