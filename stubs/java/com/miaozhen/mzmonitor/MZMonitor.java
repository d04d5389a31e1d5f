package com.miaozhen.mzmonitor;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for MZMonitor of the MiaoZhen ad-measurement SDK, which no registry here serves.
 * Written from the SDK's MiaoZhenTracking: adTrack requests a tracker URL in the background, and
 * the requests that failed are kept in memory until retryCachedRequests sends them again.
 */
public class MZMonitor {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final List<String> sFailedUrls = new ArrayList<String>();

    /**
     * The caller percent-encodes the whole URL, scheme included, so it is decoded first.
     */
    public static void adTrack(Context context, String url) throws UnsupportedEncodingException {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        if (!url.contains("://")) {
            url = URLDecoder.decode(url, "UTF-8");
        }
        request(url);
    }

    public static void retryCachedRequests(Context context) {
        List<String> urls;
        synchronized (sFailedUrls) {
            urls = new ArrayList<String>(sFailedUrls);
            sFailedUrls.clear();
        }
        for (String url : urls) {
            request(url);
        }
    }

    private static void request(final String url) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    // The decoded query values may hold characters a request line can't carry,
                    // such as spaces: URI quotes them.
                    URL raw = new URL(url);
                    URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(),
                            raw.getPath(), raw.getQuery(), raw.getRef());
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    isSuccess = connection.getResponseCode() < 400;
                    connection.disconnect();
                } catch (Exception e) {
                    isSuccess = false;
                }
                if (!isSuccess) {
                    synchronized (sFailedUrls) {
                        sFailedUrls.add(url);
                    }
                }
            }
        });
    }
}
