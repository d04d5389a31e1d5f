package com.miaozhen.mzmonitor;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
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

    public static void adTrack(Context context, String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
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
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
