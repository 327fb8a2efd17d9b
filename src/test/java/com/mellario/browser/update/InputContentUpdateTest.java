/*
 * Tests how hot words and recommended links reach the input screen. The first test appends one
 * entry to each of hotwords.json and recommend.json in a copy of the data and starts
 * MainController against a local server on that copy. It waits until InputContentProviderProxy
 * returns as many rows of each kind as the files list, then builds InputActivity from the intent
 * the title bar started and collects the texts of its list views. The second test feeds bad and
 * good replies straight to HotWordRequest and RecommendedUrlRequest through receiveResponse and
 * reads the stored rows back by their "tittle" column. Helpers edit the JSON files, count and read
 * cursors, and walk view trees.
 */
package com.mellario.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellario.browser.R;
import com.mellario.browser.TestHost;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.input.InputActivity;
import com.mellario.browser.input.InputContentProviderProxy;
import com.mellario.browser.main.MainController;
import com.mellario.browser.sessionid.SessionIdManager;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Hot words and recommended links: fetched at the start, stored by kind, listed on the input screen. */
@RunWith(RobolectricTestRunner.class)
public class InputContentUpdateTest {

	/**
	 * Holds this test's copy of the data, so the added entries stay out of TestHost's data.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private StandInServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** A hot word and a link put in the server's data show on the input screen opened from the title bar. */
	@Test
	@Config(qualifiers = "w400dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inputScreenShowsServersHotWordsAndLinks() throws Exception {
		File data = TestHost.copyData(mTemp.newFolder("data"));
		// The list's whole length after the append, so the wait below needs every entry stored,
		// not only the new one.
		int words = addEntry(data, "hotwords.json", "hotWords", "hotWord", "Snow today", "url",
				"http://www.example.com/snow");
		int links = addEntry(data, "recommend.json", "links", "linkName", "Example Radio", "linkUrl",
				"http://radio.example.com/");
		mServer = TestHost.startServer(data);

		MainController main = TestHost.startMain(new Intent(Intent.ACTION_MAIN)).get();
		// Polled until both kinds hold exactly as many rows as their files list, or 10 seconds
		// pass; count closes each cursor it reads.
		assertTrue("both lists stored", TestHost.until(() -> count(InputContentProviderProxy.getInputHead(
				main.getContentResolver())) == words && count(InputContentProviderProxy.getRecommendUrl(
				main.getContentResolver())) == links, 10000));

		main.findViewById(R.id.top_title_bar_text_view).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The title bar only records the started intent, so the test builds InputActivity from it
		// itself.
		InputActivity input = Robolectric.buildActivity(InputActivity.class, open).setup().get();
		ListView list = (ListView) input.findViewById(R.id.inputlist);
		assertTrue(texts(list).contains("Snow today"));
		assertTrue(texts(list).contains("Example Radio"));
		// A link shows its address as well as its name.
		assertTrue(texts(list).contains("http://radio.example.com/"));

		// every row that holds hot words shows, the row they wrap to included
		View head = list.getAdapter().getView(0, null, list);
		int rows = 0;
		for (int id : new int[] { R.id.input_listhead_row1, R.id.input_listhead_row2, R.id.input_listhead_row3 }) {
			ViewGroup row = (ViewGroup) head.findViewById(id);
			// Only rows that received words are counted, and each must be VISIBLE.
			if (row.getChildCount() > 0) {
				rows++;
				assertEquals(View.VISIBLE, row.getVisibility());
			}
		}
		// At the w400dp width set on this test the words must need more than one row.
		assertTrue("the hot words wrap", rows > 1);
	}

	/**
	 * A reply that is not a list of entries (empty, an error object, not JSON) keeps the stored kind; a list
	 * replaces that kind only, leaving the typed history and the other kind.
	 */
	@Test
	public void badReplyKeepsRowsAndListReplacesOnlyItsKind() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// One typed address plus one row each of the other two kinds; the checks below read the
		// row added with 3 back from getInputHead and the one added with 2 from getRecommendUrl.
		InputContentProviderProxy.addUrl(resolver, "typed", "http://typed.example.com/");
		InputContentProviderProxy.addHotWOrReUrl(resolver, "old word", "http://old.example.com/", 3);
		InputContentProviderProxy.addHotWOrReUrl(resolver, "old link", "http://oldlink.example.com/", 2);
		// Set by hand, as this test starts no activity.
		ApplicationUtils.Context = RuntimeEnvironment.getApplication();
		HotWordRequest hot = new HotWordRequest(RuntimeEnvironment.getApplication());
		RecommendedUrlRequest links = new RecommendedUrlRequest(RuntimeEnvironment.getApplication());

		// Three replies that are not lists: empty, an object with code 500, and text that is not
		// JSON; each goes to both requests.
		for (String bad : new String[] { "", "{\"tag\":\"SDFQ34RKL\",\"code\":500}", "<html>" }) {
			hot.receiveResponse(bad);
			links.receiveResponse(bad);
		}
		// The "[old word]" form proves exactly one row of that kind is left.
		assertEquals("[old word]", titles(InputContentProviderProxy.getInputHead(resolver)).toString());
		assertEquals("[old link]", titles(InputContentProviderProxy.getRecommendUrl(resolver)).toString());

		// A one-entry list with the hotWord and url keys.
		hot.receiveResponse("[{\"hotWord\":\"new word\",\"url\":\"http://new.example.com/\"}]");
		assertEquals("[new word]", titles(InputContentProviderProxy.getInputHead(resolver)).toString());
		assertEquals("[old link]", titles(InputContentProviderProxy.getRecommendUrl(resolver)).toString());
		// The typed history, read through getStockInput, keeps its single row.
		assertEquals("[typed]", titles(InputContentProviderProxy.getStockInput(resolver)).toString());
		// Ends the process-wide managers after the test.
		ConfigManager.destroy();
		SessionIdManager.destroy();
	}

	/** Adds an entry to the data file's list; returns the list's new length. */
	private static int addEntry(File data, String file, String key, String k1, String v1, String k2, String v2)
			throws Exception {
		// Parses the whole file, appends the entry to the array under key, and writes the file
		// back as compact JSON; a list of 5 entries becomes 6 and 6 is returned.
		File path = new File(data, file);
		JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(path.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject entry = new JsonObject();
		entry.addProperty(k1, v1);
		entry.addProperty(k2, v2);
		JsonArray array = json.getAsJsonArray(key);
		array.add(entry);
		Files.write(path.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		return array.size();
	}

	private static int count(Cursor cursor) {
		try {
			// The finally block closes the cursor even if getCount throws.
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	private static List<String> titles(Cursor cursor) {
		List<String> titles = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Reads the "tittle" column of each row in cursor order.
			titles.add(cursor.getString(cursor.getColumnIndex("tittle")));
		}
		cursor.close();
		return titles;
	}

	/** The texts of the list's header buttons and rows. */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh view per position, as no view is given to reuse.
			collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Buttons are TextViews, so header buttons and row texts are both collected, depth first.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
