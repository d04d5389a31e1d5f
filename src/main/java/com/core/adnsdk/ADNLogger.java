/*
 * Keeps one shared instance and two GuruLogger builders, one for fundamental logs and one for
 * collect logs, each configured in init from stored string pairs passed through Utils.restoreKey.
 * The create and rebuild methods work only between init and release; otherwise they throw
 * IllegalStateException. The builders are static, so every caller of getInstance sees the same
 * pair. getTrackingUrl is static and does not need init; it builds a query string from
 * SDKController values plus the same restored input source id and encryption key the fundamental
 * builder uses.
 */
package com.core.adnsdk;

import android.content.Context;
import android.net.Uri;

import com.vm5.GuruLogger.GuruLogger;

import java.util.Locale;

class ADNLogger {
    // Fundamental log settings
    private static final String[] ENCRYPTION_KEYS = {"VayjVhVNn1BMi+8=", "JcPPN2cB/jIT8oA="};
    private static final String[] FUNDAMENTAL_LOG_FOLDER = {"hlZxOMU6v/6enTGje+8=", "xxI/Z/cUj6H48l3HHp0="};
    private static final String[] FUNDAMENTAL_INPUT_SOURCE_ID = {"4LtARzg1gi2/oei0aHnhdqGnVYXTOe8=", "s/8LGHZQ9lrQ04PrCReFBM7OMdrhF9s="};
    private static final String[] FUNDAMENTAL_STREAM_NAME = {"n40SEMpLfU1ObsvXIgL568dWZ/rG", "2PhgZecYKR8LL4b5Y2a3jrMhCIit"};
    private static final String[] FUNDAMENTAL_KINESIS_ACCESS_ID = {"4uLLsnECxmtfPBDxDlXy9HZYaAQ=", "o6mC8ztQhCAFa0S1QWO6ujoQP1U="};
    private static final String[] FUNDAMENTAL_KINESIS_ACCESS_KEYS = {"oX7RzYTrAcu5x54sCSnq1TfrsQkQupKD/q+pTCtvbaews3GYTzcL8P==",
            "1DNHxjIzZr7P7Fw5HXw1geTtpeJzoHaXxOfZSvLr7qfLhSB1cs57kw=="};

    // Collect log settings
    private static final String[] COLLECT_LOG_FOLDER = {"m6guiVvR8UJjnF7zSNvEQKVHqEuk5A==", "2uxg1mn/wR0A8zKfLbiwH8MoxC/Blg=="};
    private static final String[] COLLECT_INPUT_SOURCE_ID = {"++z5D1XCmmUWqqELoBpB8nrH8e6y+no=", "qKiyUBat9glzydVUwXQlgBWulbGA1Es="};
    private static final String[] COLLECT_STREAM_NAME = {"FeCyrNv6c9vU4lFPzh6SIPC0hw==", "UpXA2fapJ4mRoxxhj27ibJnH8w=="};
    private static final String[] COLLECT_KINESIS_ACCESS_ID = {"3x1FaZFDFEOePdFCfRnyYb9bQI4=", "nlYMKNgZRwLSa+UFSla2N/sXBc8="};
    private static final String[] COLLECT_KINESIS_ACCESS_KEYS = {"yLwvTr/gAvdloKe8TjgpMH3xjImx2dGwaHqI1C5sZfcK0h/cuaKBbG==",
            "uu5ecIOVaOZW2HDDCjPGV9ymId8VsQ4z1Ax+m13QI4juujmjHdhdBA=="};

    private static final String TRACKING_URL = "http://tracking.example:5566/vast2";

    /**
     * Created when the class loads, so getInstance builds a new one only after release has set
     * this to null.
     */
    private static volatile ADNLogger mInstance = new ADNLogger();
    /**
     * Static and volatile: null means init has not run or release was called, and a write in one
     * thread is seen by the null checks in others.
     */
    private static volatile GuruLogger.Builder mFundamentalLoggerBuilder = null;
    private static volatile GuruLogger.Builder mCollectLoggerBuilder = null;

    /**
     * Double-checked locking on the class monitor; the second check inside the lock stops two
     * threads that both saw null from each creating an instance.
     */
    public static ADNLogger getInstance() {
        if (mInstance == null) {
            synchronized (ADNLogger.class) {
                if (mInstance == null) {
                    mInstance = new ADNLogger();
                }
            }
        }
        return mInstance;
    }

    private ADNLogger() {
    }

    /**
     * Each builder is made only while its field is null, so a later init with another Context
     * keeps the builders from the first call until release clears them.
     */
    public void init(Context ctx) {

        if (mFundamentalLoggerBuilder == null) {
            synchronized (ADNLogger.class) {
                if (mFundamentalLoggerBuilder == null) {
                    // Arguments go to setupStreamAndCacher as stream name, access id, access keys
                    // and log folder, then the input source id and ENCRYPTION_KEYS go to the
                    // formatter; both builders share ENCRYPTION_KEYS.
                    mFundamentalLoggerBuilder =
                            new GuruLogger
                                    .Builder(ctx)
                                    .setupStreamAndCacher(Utils.restoreKey(FUNDAMENTAL_STREAM_NAME),
                                            Utils.restoreKey(FUNDAMENTAL_KINESIS_ACCESS_ID),
                                            Utils.restoreKey(FUNDAMENTAL_KINESIS_ACCESS_KEYS),
                                            Utils.restoreKey(FUNDAMENTAL_LOG_FOLDER))
                                    .setupGuruJSONFormatter(Utils.restoreKey(FUNDAMENTAL_INPUT_SOURCE_ID),
                                            Utils.restoreKey(ENCRYPTION_KEYS));
                }
            }
        }

        if (mCollectLoggerBuilder == null) {
            synchronized (ADNLogger.class) {
                if (mCollectLoggerBuilder == null) {
                    mCollectLoggerBuilder =
                            new GuruLogger
                                    .Builder(ctx)
                                    .setupStreamAndCacher(Utils.restoreKey(COLLECT_STREAM_NAME),
                                            Utils.restoreKey(COLLECT_KINESIS_ACCESS_ID),
                                            Utils.restoreKey(COLLECT_KINESIS_ACCESS_KEYS),
                                            Utils.restoreKey(COLLECT_LOG_FOLDER))
                                    .setupGuruJSONFormatter(Utils.restoreKey(COLLECT_INPUT_SOURCE_ID),
                                            Utils.restoreKey(ENCRYPTION_KEYS));
                }
            }
        }
    }

    /**
     * Clears the builders as well as the instance, so the next getInstance returns a new object
     * whose create and rebuild calls throw until init runs again; loggers already built are not
     * touched here.
     */
    public void release() {
        mFundamentalLoggerBuilder = null;
        mCollectLoggerBuilder = null;
        mInstance = null;
    }

    /**
     * Each call returns whatever the shared builder's build gives, from the settings fixed at
     * init.
     */
    public GuruLogger createFundamentalLogger() throws IllegalStateException {
        if (mFundamentalLoggerBuilder == null) {
            throw new IllegalStateException("Please init ADNLogger before create GuruLogger!");
        }

        return mFundamentalLoggerBuilder.build();
    }

    /**
     * Hands the session token to rebind on the same builder and returns its logger; the builder
     * must exist first, as for create.
     */
    public GuruLogger rebuildFundamentalLogger(String sessionToken) throws IllegalStateException {
        if (mFundamentalLoggerBuilder == null) {
            throw new IllegalStateException("Please init ADNLogger before create GuruLogger!");
        }

        return mFundamentalLoggerBuilder.rebind(sessionToken);
    }

    public GuruLogger createCollectLogger() throws IllegalStateException {
        if (mCollectLoggerBuilder == null) {
            throw new IllegalStateException("Please init ADNLogger before create GuruLogger!");
        }

        return mCollectLoggerBuilder.build();
    }

    public GuruLogger rebuildCollectLogger(String sessionToken) throws IllegalStateException {
        if (mCollectLoggerBuilder == null) {
            throw new IllegalStateException("Please init ADNLogger before create GuruLogger!");
        }

        return mCollectLoggerBuilder.rebind(sessionToken);
    }

    /**
     * Appends query parameters to the base URL in a fixed order. The place name is URL-encoded; the
     * other values go in as given.
     */
    public static String getTrackingUrl(String placeName,
                                        String creativeId,
                                        String groupId,
                                        String campaignId,
                                        FundamentalAnalytics.TrackingEvent event) {

        String url = TRACKING_URL;

        // Append parameters
        String appendUrl = String.format("?appKey=%s", SDKController.getInstance().getUserKey());
        // String.format with %s writes "null" for a null campaign id rather than failing.
        appendUrl = appendUrl + String.format("&cmpId=%s", campaignId);
        // Only the place name is encoded, e.g. "Main Page" becomes "Main%20Page".
        appendUrl = appendUrl + String.format("&placeName=%s", Uri.encode(placeName));
        // Six decimal places with a decimal point, e.g. a time zone of 8.0 gives 8.000000.
        appendUrl = appendUrl + String.format(Locale.US, "&tz=%.06f", SDKController.getInstance().getDeviceInfo().getTimeZone());
        appendUrl = appendUrl + String.format("&id=%s", SDKController.getInstance().getDeviceInfo().getUniqueId());
        appendUrl = appendUrl + String.format("&os=%s", SDKController.getInstance().getDeviceInfo().getOSName());

        // These two values are the same restored strings given to the fundamental builder's
        // formatter in init.
        appendUrl = appendUrl + String.format("&inputSrcId=%s", Utils.restoreKey(FUNDAMENTAL_INPUT_SOURCE_ID));
        appendUrl = appendUrl + String.format("&k=%s", Utils.restoreKey(ENCRYPTION_KEYS));

        appendUrl = appendUrl + String.format("&event=%s", event.getName());

        // The result is TRACKING_URL followed by
        // ?appKey=...&cmpId=...&placeName=...&tz=...&id=...&os=...&inputSrcId=...&k=...&event=...,
        // always in this order.
        url += appendUrl;

        return url;
    }
}
