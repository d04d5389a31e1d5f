/*
 * Sends HTTP GET and POST requests through one of two shared clients, picked by whether the
 * calling thread has a Looper, and ignores errors raised while starting them.
 */
package com.core.adnsdk;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

class TrackedTask {
	private static final String TAG = "TrackedTask";

	/**
	 * Both clients are shared static instances built with HTTP port 80 and HTTPS port 443.
	 */
	private static final AsyncHttpClient asyncClient = new AsyncHttpClient(false,
			80, 443);
	private static final AsyncHttpClient syncClient = new SyncHttpClient(false, 80,
			443);

	public static void get(String url, AsyncHttpResponseHandler rsh) {
		try {
			// Every call resets the shared settings: a 3000 ms connect timeout and up to 3 retries
			// with a 1000 ms timeout.
			getClient().setConnectTimeout(3000);
			getClient().setMaxRetriesAndTimeout(3, 1000);
			// Exceptions thrown while starting the request are swallowed, so results reach the
			// caller only through rsh.
			getClient().get(url, rsh);
		} catch (Exception e) {
		}
	}

	public static void post(String url, AsyncHttpResponseHandler rsh) {
		try {
			getClient().setConnectTimeout(3000);
			getClient().setMaxRetriesAndTimeout(3, 1000);
			getClient().post(url, rsh);
		} catch (Exception e) {
		}
	}

	// Threads without a looper cannot receive async callbacks, so use the sync client
	private static AsyncHttpClient getClient() {
		if (Looper.myLooper() == null)
			return syncClient;
		return asyncClient;
	}
}
