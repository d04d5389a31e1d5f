/*
 * Handles impression and click tracking for URLs that contain the keyword in any letter case. Each
 * call rewrites the URL through getMZUrl, which fills query parameters already in the URL with
 * device values from SDKController, encodes every value again and rebuilds the URL. The rewritten
 * URL goes to MZMonitor, which is first asked to retry its cached requests. If MZMonitor throws,
 * the original, unmodified URL is fetched with RequestClient instead. Both tracking methods return
 * false only when accept rejects the URL.
 */
package com.core.adnsdk;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;
import com.miaozhen.mzmonitor.MZMonitor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;

class MiaoZhenTracking extends Tracking {

    private static final String TAG = "MiaoZhenTracking";
    private static final String URL_KEYWORD = "miaozhen";

    @Override
    public boolean accept(String url) {
        if (url == null) {
            return false;
        }

        // The URL is lower-cased and then searched for the substring, so "MiaoZhen" and "MIAOZHEN"
        // both match.
        return url.toLowerCase().contains(URL_KEYWORD);
    }

    @Override
    public boolean doImpression(final Context context, String url) {
        if (!accept(url)) {
            return false;
        }

        // getMZUrl returns null when the base URL or the queries cannot be derived. That null is
        // still passed on to MZMonitor; the raw fallback sends the original URL.
        final String request = getMZUrl(url);
        try {
            VLog.d(TAG, "MiaoZhen: impression url = " + request);

            // Earlier requests that MZMonitor has cached are retried before this one is tracked.
            MZMonitor.retryCachedRequests(context);
            MZMonitor.adTrack(context, request);
        } catch (Exception e) {
            VLog.e(TAG, "MiaoZhen: unhandled exception happened");
            // use raw impression request instead
            RequestClient.get(context, url, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int status, Header[] headers, String content, Throwable err) {
                    VLog.d(TAG, "MiaoZhen: failure: " + content);
                }

                @Override
                public void onSuccess(int status, Header[] headers, String content) {
                    VLog.d(TAG, "MiaoZhen: success: " + content);
                }
            });
        }

        // Returns true even if the fallback request later fails, because that result only arrives
        // in the handler.
        return true;
    }

    @Override
    public boolean doClick(final Context context, String url) {
        if (!accept(url)) {
            return false;
        }

        // Derived the same way as in doImpression; only the log text and the fallback comment
        // differ.
        final String request = getMZUrl(url);
        try {
            VLog.d(TAG, "MiaoZhen: click url = " + request);

            MZMonitor.retryCachedRequests(context);
            MZMonitor.adTrack(context, request);
        } catch (Exception e) {
            VLog.e(TAG, "MiaoZhen: unhandled exception happened");
            // use raw click request instead
            RequestClient.get(context, url, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int status, Header[] headers, String content, Throwable err) {
                    VLog.d(TAG, "MiaoZhen: failure: " + content);
                }

                @Override
                public void onSuccess(int status, Header[] headers, String content) {
                    VLog.d(TAG, "MiaoZhen: success: " + content);
                }
            });
        }

        return true;
    }

    /**
     * Only keys that are already in the URL are overwritten, and none are added. For example,
     * "...?mo=1&x=a%20b" comes back with mo=0, and x is decoded and encoded again as "a+b".
     */
    private String getMZUrl(String mzUrl) {
        if (mzUrl == null) {
            return null;
        } else {
            String baseUrl = getBaseUrl(mzUrl);
            if (baseUrl == null) {
                return null;
            }

            Map<String, String> queries = getUrlQueries(mzUrl);
            if (queries == null) {
                return null;
            }

            if (queries.containsKey("mo")) {
                // mo is always forced to "0", whatever value it had.
                queries.put("mo", "0");
            }

            if (queries.containsKey("ns")) {
                queries.put("ns", SDKController.getInstance().getDeviceInfo().getIPAddress());
            }

            if (queries.containsKey("m1")) {
                // m1 gets the MD5 of the Android ID, while m1a below gets the plain ID.
                queries.put("m1", Utils.getMd5(SDKController.getInstance().getDeviceInfo().getAndroidId()));
            }

            if (queries.containsKey("m1a")) {
                queries.put("m1a", SDKController.getInstance().getDeviceInfo().getAndroidId());
            }

            if (queries.containsKey("m2")) {
                queries.put("m2", SDKController.getInstance().getDeviceInfo().getIMEI());
            }

            // The MAC is read once and used for both hashes. If it is null, m6 and m6a keep the
            // values they had in the URL.
            String macAddr = SDKController.getInstance().getDeviceInfo().getWifiMac();
            String rawMacAddr = getRawMacAddress(macAddr);

            if (queries.containsKey("m6") && macAddr != null) {
                queries.put("m6", Utils.getMd5(macAddr));
            }

            // m6a hashes the MAC without colons, so it differs from m6, which hashes the colon
            // form.
            if (queries.containsKey("m6a") && rawMacAddr != null) {
                queries.put("m6a", Utils.getMd5(rawMacAddr));
            }

            if (queries.containsKey("nn")) {
                queries.put("nn", SDKController.getInstance().getUserId());
            }

            try {
                // getUrlQueries decoded the values, so each is percent-encoded again. If
                // UnsupportedEncodingException is thrown, the values stay decoded.
                for (Map.Entry<String, String> query : queries.entrySet()) {
                    // Null values, such as a device field that returned null, are skipped rather
                    // than passed to URLEncoder.
                    if (query.getValue() != null) {
                        query.setValue(URLEncoder.encode(query.getValue(), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                VLog.e(TAG, "getMZUrl: error = " + Utils.getExceptionCallStack(e));
            }

            return getResultUrl(baseUrl, queries);
        }
    }

    /**
     * Removes the colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A string without colons
     * comes back unchanged.
     */
    private String getRawMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }

        String[] data = macAddress.split(":");
        return TextUtils.join("", data);
    }
}
