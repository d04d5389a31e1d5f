package com.core.adnsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * The HTTP client to send HTTP requests to ADN server.
 * It allows binding headers, request parameters, etc. to retrieve ad data.
 */
class RequestClient {
    private static final String TAG = "RequestClient";
    /**
     * Shared by all calls. Ports 80 and 443 are used for HTTP and HTTPS.
     */
    private static final AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    private static final AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    /**
     * The method to send a POST request to ADN server.
     * @param ctx The application context object.
     * @param url The target request url.
     * @param request The essential request settings binded with the request.
     */
    public static void post(Context ctx, String url, JSONObject request, AsyncHttpResponseHandler responseHandler) {
        // An exception thrown before the request reaches the client is swallowed, and
        // responseHandler then receives no callback.
        try {
            Uri uri = Uri.parse(url).buildUpon().build();
            // The JSON request is sent as a UTF-8 string body.
            StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            AsyncHttpClient asyncHttpClient = getClient();
            // These settings are applied to the shared client on each call, so they also affect
            // other requests that use it.
            asyncHttpClient.setConnectTimeout(10000);
            asyncHttpClient.setMaxRetriesAndTimeout(3, 3000);
            asyncHttpClient.post(ctx, uri.toString(), entity, "application/json", responseHandler);
        } catch (Exception e) { }
    }

    /**
     * The method to send a GET request to ADN server.
     * @param ctx The application context object.
     * @param url The target request url.
     */
    public static void get(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
        try {
            AsyncHttpClient asyncHttpClient = getClient();
            // The user agent stays set on the shared client, so later post calls made with it send
            // this value too.
            asyncHttpClient.setUserAgent("ApplauseADN");
            asyncHttpClient.setConnectTimeout(10000);
            asyncHttpClient.setMaxRetriesAndTimeout(3, 3000);
            asyncHttpClient.get(ctx, url, responseHandler);
        } catch (Exception e) { }
    }

    public static void get(Context ctx, String url, String userAgent, AsyncHttpResponseHandler responseHandler) {
        try {
            AsyncHttpClient asyncHttpClient = getClient();
            asyncHttpClient.setUserAgent(userAgent);
            asyncHttpClient.setConnectTimeout(10000);
            asyncHttpClient.setMaxRetriesAndTimeout(3, 3000);
            asyncHttpClient.get(ctx, url, responseHandler);
        } catch (Exception e) { }
    }

    // Threads without a Looper cannot receive async callbacks, so they use the synchronous client.
    private static AsyncHttpClient getClient() {
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }
}
