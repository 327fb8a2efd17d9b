/*
 * Runs RemoteService against a local JDK HttpServer on a loopback port. setUp starts the server
 * before each test. Its handler records the request method and UTF-8 body into fields, then sends
 * a fixed JSON reply with the status held in mStatus. Tests check those fields and the returned
 * text, and tearDown stops the server.
 */
package com.mellario.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	/** A request body like the callers' (tag, optype, ...). */
	static class Request {
		private String tag = "SDFQ34RKL";
		/**
		 * The non-ASCII characters check that the request body is encoded and read as UTF-8.
		 */
		private String optype = "hotword热词";
		private int pageversion = 7;
	}

	private HttpServer mServer;
	private String mBody;
	private String mMethod;
	/**
	 * The handler reads this on every request, so setting it before invoking turns the reply into
	 * an error.
	 */
	private int mStatus = 200;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and url() reads the chosen port back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/srv", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				mMethod = ex.getRequestMethod();
				mBody = read(ex.getRequestBody());
				byte[] reply = "{\"tag\":\"SDFQ34RKL\",\"code\":\"200\",\"word\":\"é\"}".getBytes("UTF-8");
				// The length is the byte count, not the char count: 'é' takes two UTF-8 bytes, so
				// a char count would cut the body short.
				ex.sendResponseHeaders(mStatus, reply.length);
				OutputStream os = ex.getResponseBody();
				os.write(reply);
				os.close();
			}
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/srv";
	}

	@Test
	public void postsRequestFieldsAsJsonAndReturnsReplyText() throws Exception {
		String reply = RemoteService.getInstant(url()).invoke(new Request(), String.class, mContext);

		assertEquals("POST", mMethod);
		JSONObject sent = new JSONObject(mBody);
		assertEquals("SDFQ34RKL", sent.getString("tag"));
		assertEquals("hotword热词", sent.getString("optype"));
		assertEquals(7, sent.getInt("pageversion"));
		assertEquals("{\"tag\":\"SDFQ34RKL\",\"code\":\"200\",\"word\":\"é\"}", reply);
	}

	@Test
	public void errorStatusUnreachableServerOrNoUrlThrow() throws Exception {
		// The order matters: the 500 and null-URL cases run while the server is up, and only the
		// last case stops it to get an unreachable address.
		mStatus = 500;
		assertThrows(url());
		assertThrows(null);
		String deadUrl = url();
		mServer.stop(0);
		assertThrows(deadUrl);
	}

	private void assertThrows(String url) {
		try {
			RemoteService.getInstant(url).invoke(new Request(), String.class, mContext);
			// fail throws an AssertionError, which the RemoteServiceException catch does not take,
			// so a call that returns normally fails the test.
			fail("expected RemoteServiceException for " + url);
		} catch (RemoteServiceException expected) {
		}
	}

	private static String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// Decoding as UTF-8 lets the Chinese characters of optype match in the JSON assertions.
		return out.toString("UTF-8");
	}
}
