/*
 * Drives address entry end to end under Robolectric. A click on the title bar text must start
 * InputActivity for a result. typeAndGo builds that activity from the started intent, types,
 * presses go and hands the result intent back to MainController, whose tab then loads the address
 * or search URL. The tests read typed history back through InputContentProviderProxy and the input
 * list. They also call shouldOverrideUrlLoading directly to check which link schemes leave the
 * browser as intents. Each test starts its own MainController through TestHost.startMain.
 */
package com.mellario.browser.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.utils.UrlUtils;
import com.mellario.browser.main.MainController;
import com.mellario.browser.tab.TabWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The title bar opens InputActivity; its address or search loads in the tab; outgoing links. */
@RunWith(RobolectricTestRunner.class)
public class InputJobTest {

	/** Clicks the title bar text; the InputActivity it starts, built from the started intent. */
	private static InputActivity openInput(MainController main, ShadowActivity.IntentForResult[] started) {
		// The click must reach the title bar text's click listener, and the next assertions
		// require that it start an activity for a result; a plain startActivity would leave
		// getNextStartedActivityForResult empty and fail here.
		main.findViewById(R.id.top_title_bar_text_view).performClick();
		// started is a one-element array so the caller gets this IntentForResult back alongside
		// the returned activity; typeAndGo needs its intent later to route the result to the right
		// request.
		started[0] = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("title bar click starts an activity", started[0]);
		assertEquals(InputActivity.class.getName(), started[0].intent.getComponent().getClassName());
		// Robolectric does not start the target itself, so the activity is built from the very
		// intent MainController started; setup() runs it through create, start and resume, so its
		// views exist on return.
		return Robolectric.buildActivity(InputActivity.class, started[0].intent).setup().get();
	}

	/** Types the text in InputActivity, presses go and feeds its result back to MainController. */
	private static void typeAndGo(MainController main, String text) {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		InputActivity input = openInput(main, started);
		((EditText) input.findViewById(R.id.input_edittext)).setText(text);
		// The go button must both finish InputActivity and set RESULT_OK, or the two assertions
		// after it fail.
		input.findViewById(R.id.input_imagebutton).performClick();
		assertTrue("go closes the input screen", input.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		// receiveResult matches the delivery to the pending request by the originally started
		// intent, so MainController's onActivityResult gets the request code it used; the result
		// intent carries what was typed.
		shadowOf(main).receiveResult(started[0].intent, shadowOf(input).getResultCode(),
				shadowOf(input).getResultIntent());
		// Idling the main looper runs whatever MainController posted while handling the result, so
		// the tab's load has happened before tabUrl reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String tabUrl(MainController main) {
		// TestHost.find returns a TabWebView found under the decor view; getLastLoadedUrl is the
		// shadow's record of the last loadUrl call, not a real network load.
		TabWebView web = TestHost.find(main.getWindow().getDecorView(), TabWebView.class);
		assertNotNull("a tab shows a web page", web);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void typedAddressLoadsInTabAndJoinsTypedHistory() {
		MainController main = TestHost.startMain(null).get();
		// The text has no scheme, which makes the next assertion check that one is added.
		typeAndGo(main, "www.example.org/typed.html");
		assertEquals("http://www.example.org/typed.html", tabUrl(main));

		boolean stored = false;
		// The cursor is closed by try-with-resources; the saved url is compared with the text as
		// typed, without the scheme that was added for loading.
		try (Cursor c = InputContentProviderProxy.getStockInput(main.getContentResolver())) {
			while (c.moveToNext()) {
				// The |= keeps stored true once any row matches, so the order of rows and any
				// duplicates do not affect the result.
				stored |= "www.example.org/typed.html".equals(c.getString(c.getColumnIndex("url")));
			}
		}
		assertTrue("typed address saved as typed history", stored);

		// The next input screen lists it.
		InputActivity again = openInput(main, new ShadowActivity.IntentForResult[1]);
		((EditText) again.findViewById(R.id.input_edittext)).setText("typed");
		// The list is read right after the text "typed" is set, so the assertion below checks what
		// the list offers for that text.
		ListView list = (ListView) again.findViewById(R.id.inputlist);
		boolean listed = false;
		// With header views the ListView's adapter counts them among its positions, so the loop
		// starts after them to read only the suggestion rows.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			// Passing null as the convertView inflates a fresh row for each position, so rows are
			// read even when the list has not been laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			listed |= "www.example.org/typed.html".equals(
					((TextView) row.findViewById(R.id.BookmarkRow_Url)).getText().toString());
		}
		assertTrue("typed history offered in the input list", listed);
	}

	/** The keyboard's Go key submits the typed address, as the go button does. */
	@Test
	public void keyboardGoSubmitsTypedAddress() {
		MainController main = TestHost.startMain(null).get();
		InputActivity input = openInput(main, new ShadowActivity.IntentForResult[1]);
		EditText edit = (EditText) input.findViewById(R.id.input_edittext);
		edit.setText("www.example.org/key.html");
		// onEditorAction with IME_ACTION_GO calls the EditText's editor action listener just as a
		// keyboard's Go key would, so no go-button click is involved.
		edit.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue("Go closes the input screen", input.isFinishing());
		// This test stops at the result code; the load in the tab is covered by typeAndGo in the
		// other tests.
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
	}

	@Test
	public void searchTextLoadsSearchEngineUrl() {
		MainController main = TestHost.startMain(null).get();
		typeAndGo(main, "weather");
		// the search engine in effect (appinfo.xml's, or the one page info stored), the text appended
		String url = tabUrl(main);
		// The expected URL comes from UrlUtils.getSearchUrl with the same context, so the
		// assertion holds for whichever search engine is configured.
		assertEquals(UrlUtils.getSearchUrl(main, "weather"), url);
		assertTrue(url, url.startsWith("http://") && !url.equals("http://weather"));
	}

	@Test
	public void outgoingLinksGoToExternalIntents() {
		MainController main = TestHost.startMain(null).get();
		// Clearing activities started during start-up makes each getNextStartedActivity below
		// return the intent from the single call just before it.
		shadowOf(main).clearNextStartedActivities();

		// True means the WebView does not load the URL itself; the browser starts an ACTION_VIEW
		// intent with the tel: URI instead.
		assertTrue(main.shouldOverrideUrlLoading("tel:12345"));
		Intent tel = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:12345", tel.getDataString());

		assertTrue(main.shouldOverrideUrlLoading("wtai://wp/mc;67890"));
		assertEquals("tel:67890", shadowOf(main).getNextStartedActivity().getDataString());

		assertTrue(main.shouldOverrideUrlLoading("sms:555?body=hi"));
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The sms: link is split: the part before "?" becomes the address extra and the body
		// parameter becomes sms_body, with the messaging MIME type set on the intent.
		assertEquals("555", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertEquals("vnd.android-dir/mms-sms", sms.getType());

		assertTrue(main.shouldOverrideUrlLoading("mailto:a@example.com"));
		assertEquals("mailto:a@example.com", shadowOf(main).getNextStartedActivity().getDataString());

		assertTrue(main.shouldOverrideUrlLoading("market://details?id=x"));
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=x", market.getDataString());
		// The market link is passed on unchanged as the intent's data, and the intent also carries
		// CATEGORY_BROWSABLE.
		assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));

		// False leaves the page to the WebView; the wtai link on the next line is treated the same
		// way, unlike the one above.
		assertFalse(main.shouldOverrideUrlLoading("http://www.example.com/"));
		assertFalse(main.shouldOverrideUrlLoading("wtai://wp/sd;1"));
		// Both false calls must have started nothing, so the queue of started activities is empty.
		assertEquals("web addresses start nothing", null, shadowOf(main).getNextStartedActivity());

		// a device without an app for the link: the browser keeps running
		shadowOf(main.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw when no activity resolves the intent;
		// true still coming back shows the failure is caught and the link is still kept from the
		// WebView.
		assertTrue(main.shouldOverrideUrlLoading("market://details?id=y"));
		assertTrue(main.shouldOverrideUrlLoading("mailto:b@example.com"));
	}
}
