/*
 * Posts signed Kinesis requests over HTTP through one of two shared static clients. The client is
 * picked on each call by whether the calling thread has a Looper. post copies the caller's headers
 * onto that client and sets its timeouts and retries. It then sends the entity to the endpoint
 * with the amz-json content type and reports to the given handler. Headers set this way remain on
 * the shared client for later calls.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.Map;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

public class AnalyticKinesisClient {
    private static final String TAG = "AnalyticKinesisClient";
    // The Java system property adn.kinesis can name another endpoint.
    private static final String URL = System.getProperty("adn.kinesis", "https://kinesis.ap-northeast-1.amazonaws.com");
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    /**
     * SyncHttpClient runs the request and the handler's callbacks on the calling thread, so post
     * returns only after the response is handled.
     */
    private static AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void post(Context ctx, InputStreamEntity entity,
            Map<String, String> headers,
            AsyncHttpResponseHandler responseHandler) {
        addHeaders(headers);
        getClient().setConnectTimeout(3000);
        // Three retries with 1000 ms between attempts, after a 3000 ms connect timeout.
        getClient().setMaxRetriesAndTimeout(3, 1000);
		entity.setContentType(new BasicHeader("Content-Type", "application/x-amz-json-1.1"));
        getClient().post(ctx, URL, entity, "application/x-amz-json-1.1", responseHandler);

    }

    private static void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            getClient().addHeader(entry.getKey(), entry.getValue());
        }
    }

    /** Threads without a Looper cannot run the async client, so they use the sync one. */
    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncClient;
        }
        return asyncClient;
    }
}
