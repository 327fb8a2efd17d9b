/*
 * Starts the main screen through TestHost and calls the tab's WebChromeClient and WebViewClient
 * callbacks directly, as a page would trigger them. Most callbacks open a dialog. clickButton
 * presses a button on the newest AlertDialog and then idles the main looper, so posted work ends
 * before the assertions. The lambdas record results in small arrays or lists, because they can
 * only write into effectively final holders.
 */
package com.mellario.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.main.MainController;
import com.mellario.browser.navigation.NavWebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tab's page features -- JS bridges, JS alert and confirm, HTTP auth, form resubmission, location prompts. */
@RunWith(RobolectricTestRunner.class)
public class PageFeaturesJobTest {

	@Test
	public void tabHasBridgesAndAnswersJsDialogsAndHttpAuth() {
		// A VIEW intent for a page makes the main screen open a tab, so a TabWebView exists to
		// find.
		MainController activity = TestHost.startMain(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page.html"))).get();
		TabWebView web = TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
		// getJavascriptInterface returns null for a name that was never registered on the tab's
		// web view.
		for (String bridge : new String[] { "mpt", "mopo", "hardwareAccelerateObject", "mopontv" }) {
			assertNotNull("bridge " + bridge, shadowOf(web).getJavascriptInterface(bridge));
		}

		// alert: OK confirms the page's JsResult
		boolean[] confirmed = new boolean[2];
		// The receiver runs when the result is completed. Index 0 records the alert's answer,
		// index 1 the confirm's.
		JsResult alertResult = new JsResult(r -> confirmed[0] = r.getResult());
		// True means the client shows its own dialog and the page waits for the JsResult.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "hello", alertResult));
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue("alert OK confirms", confirmed[0]);

		// confirm: OK confirms too
		JsResult confirmResult = new JsResult(r -> confirmed[1] = r.getResult());
		shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "sure?", confirmResult);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue("confirm OK confirms", confirmed[1]);

		// HTTP auth: the alert asks for the name and password and proceeds with them
		String[] proceeded = new String[2];
		// proceed records the name and password the dialog passes on. False from
		// useHttpAuthUsernamePassword marks stored credentials as unsuitable.
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				return false;
			}

			@Override
			public void proceed(String username, String password) {
				proceeded[0] = username;
				proceeded[1] = password;
			}
		};
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "www.example.com", "area");
		// The auth dialog is the newest AlertDialog, so it is picked up right after the callback.
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(auth.isShowing());
		((EditText) auth.findViewById(R.id.username_edit)).setText("ann");
		((EditText) auth.findViewById(R.id.password_edit)).setText("secret");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ann", proceeded[0]);
		assertEquals("secret", proceeded[1]);
	}

	/** A window that the home web page opens becomes a new tab, whose web view takes its content. */
	@Test
	public void homeWebPageWindowOpensInNewTab() {
		MainController activity = TestHost.startMain(null).get();
		NavWebPage home = TestHost.find(activity.getWindow().getDecorView(), NavWebPage.class);
		ViewPager pager = TestHost.find(activity.getWindow().getDecorView(), ViewPager.class);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();

		// WebViewTransport is an inner class of WebView, so it is built on the home view. The
		// handler of the new window puts its web view into it.
		WebView.WebViewTransport transport = home.new WebViewTransport();
		Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// Not a dialog, started by a user gesture. True means the client takes the new window.
		assertTrue(shadowOf(home).getWebChromeClient().onCreateWindow(home, false, true, opened));
		ShadowLooper.idleMainLooper();
		// A counter of 2 shows that the window became a second tab beside the one the start
		// opened.
		assertEquals("2", ((TextView) activity.findViewById(R.id.page_number)).getText().toString());
		assertTrue("the new tab's web view", transport.getWebView() instanceof TabWebView);
	}

	/** The tab on screen asks before it sends a form again; OK sends it. */
	@Test
	public void visibleTabAsksBeforeResubmittingForm() {
		TabWebView web = startTab();
		List<Integer> sent = new ArrayList<>();
		// Records each message's what: 1 is the do-not-resend message, 2 the resend message.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> sent.add(msg.what));
		shadowOf(web).getWebViewClient().onFormResubmission(web, handler.obtainMessage(1), handler.obtainMessage(2));
		// Idling first shows that neither message goes out before the dialog is answered.
		ShadowLooper.idleMainLooper();
		assertTrue("nothing sent before the answer", sent.isEmpty());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// OK sends only the resend message. The do-not-resend message stays unsent.
		assertEquals(Arrays.asList(2), sent);
	}

	/** The back key answers a page's confirm as cancel and its location request as deny. */
	@Test
	public void backKeyAnswersConfirmAndLocationPrompts() {
		TabWebView web = startTab();
		// The receiver ignores the result. The shadow's wasCancelled tells how the confirm ended.
		JsResult confirm = new JsResult(r -> { });
		shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "sure?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue("back cancels the confirm", shadowOf(confirm).wasCancelled());

		boolean[] declined = new boolean[1];
		// declined becomes true only if the callback is invoked with allow false. It stays false
		// if no answer is given.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.com/",
				(origin, allow, retain) -> declined[0] = !allow);
		// getLatestDialog finds the location prompt, whatever dialog class shows it.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue("back denies the location", declined[0]);
	}

	/**
	 * Same start as the first test, for the tests that need only the tab's web view.
	 */
	private static TabWebView startTab() {
		MainController activity = TestHost.startMain(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page.html"))).get();
		return TestHost.find(activity.getWindow().getDecorView(), TabWebView.class);
	}

	private static void clickButton(int which) {
		// Acts on the newest AlertDialog only, so each call must follow the callback that showed
		// that dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("dialog shows", dialog.isShowing());
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}
}
