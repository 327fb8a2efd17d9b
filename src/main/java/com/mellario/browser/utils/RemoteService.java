package com.mellario.browser.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Client of the browser's servers. invoke() posts the request object as JSON (its fields as
 * Gson writes them: tag, optype, ...) to the server URL and returns the reply body, which the
 * callers parse as JSON carrying at least tag and code.
 */
public class RemoteService {

	private static final int TIMEOUT = 30000;

	private String mUrl;

	private RemoteService(String url) {
		mUrl = url;
	}

	public static RemoteService getInstant(String url) {
		return new RemoteService(url);
	}

	/**
	 * Blocking; call it off the UI thread. On a WAP APN (APNManager type 1) the request goes
	 * through the system proxy, like the browser's other connections.
	 */
	public String invoke(Object request, Class<String> cls, Context context)
			throws RemoteServiceException {
		if (mUrl == null || mUrl.length() == 0) {
			throw new RemoteServiceException("no server url");
		}
		HttpURLConnection conn = null;
		try {
			byte[] body = new Gson().toJson(request).getBytes("UTF-8");
			URL url = new URL(mUrl);
			if (context != null && APNManager.checkApnType(context) == 1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				throw new RemoteServiceException("HTTP " + status + " from " + mUrl);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			is.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			throw new RemoteServiceException("request to " + mUrl + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
