/*
 * Implements AdServer with three JSON POSTs. connect creates a session and caches its answer for
 * the placement in SDKSessionPrefs. fetchAd reads the cached sessionId and turns each object in
 * "ads" into a GMobiAdInfoObject. track never posts itself: it stores the body and the URL in
 * GMobiTrackingItemDAO and wakes RetryThread. That thread starts in the constructor, waits while
 * the store is empty, sleeps for a backoff interval, then posts up to ten stored items and deletes
 * each one the server acknowledges.
 */
package com.core.adnsdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the ad server, at the address ApplauseAdServer.SERVER_URL (Java system property
 * adn.server). Every call sends and answers JSON; an answer with "error" {code, message} fails.
 *
 * POST /gmobi/sessions
 *      body:   the device JSON (ApplauseAdServer.getNormalDeviceJSON(), getTestDeviceJSON() in
 *              test mode) plus "caps"
 *      answer: {"sessionId", "file_url"}, file_url holding "{id}" where a resource name goes;
 *              cached per mode in SDKSessionPrefs "GMobi"
 * POST /gmobi/sessions/{sessionId}/commands/fetchAds
 *      body:   {"placement", "adCount", "placeType", "rfs", "width", "height"}
 *      answer: {"ads": [ads as GMobiAdInfoObject reads them]}
 * POST /gmobi/sessions/{sessionId}/commands/track
 *      body:   {"event", "time", "placement", "campaignId", "audienceGroupId", "creativeId"}
 *      answer: {"acknowledged": true}; stored tracks are sent again until acknowledged
 * GET  /gmobi/sessions/{sessionId}/commands/track?event=...&time=...&placement=...&campaignId=...
 *      &audienceGroupId=...&creativeId=...  (getTrackingUrl, for the video player's VAST trackers)
 */
class GMobiAdServer extends AdServer {
    private static final String TAG = "GMobiAdServer";

    /**
     * Built once when the class loads, so the adn.server property must already be set by then.
     */
    private static final String CONNECT_URL = ApplauseAdServer.SERVER_URL + "/gmobi/sessions";
    /**
     * The session id fills %s; for example, sid "s1" gives CONNECT_URL + "/s1/commands/fetchAds".
     */
    private static final String FETCH_URL = CONNECT_URL + "/%s/commands/fetchAds";
    private static final String TRACK_URL = CONNECT_URL + "/%s/commands/track";

    private static final String SESSION_ID = "sessionId";
    private static final String SESSION_CAPS = "caps";

    private static final String FETCH_ADS_PLACEMENT = "placement";
    private static final String FETCH_ADS_AD_COUNT = "adCount";
    private static final String FETCH_ADS_PLACE_TYPE = "placeType";
    private static final String FETCH_ADS_RFS = "rfs";
    private static final String FETCH_ADS_WIDTH = "width";
    private static final String FETCH_ADS_HEIGHT = "height";

    private static final String TRACKING_EVENT = "event";
    private static final String TRACKING_TIME = "time";
    private static final String TRACKING_PLACEMENT = "placement";
    private static final String TRACKING_CAMPAIGN_ID = "campaignId";
    private static final String TRACKING_AUDIENCE_GROUP_ID = "audienceGroupId";
    private static final String TRACKING_CREATIVE_ID = "creativeId";

    private Context mContext;
    private SDKSessionPrefs mSDKSessionPrefs;
    private GMobiTrackingItemDAO mTrackingItemDAO;
    private RetryThread mRetryService;

    GMobiAdServer(Context context) {
        super(context);
        mContext = context;
        // The session cache is kept under "GMobi", the same string that getTag returns.
        mSDKSessionPrefs = new SDKSessionPrefs(mContext, "GMobi");
        mTrackingItemDAO = new GMobiTrackingItemDAO(context);
        // The thread starts at construction, so each server object has one retry thread, which
        // runs until release.
        mRetryService = new RetryThread(mTrackingItemDAO);
        mRetryService.start();
    }

    @Override
    public void release() {
        // The store is closed before the thread is cancelled, so a check the thread makes in
        // between reads a count of 0 and does not query the store; nulling this field leaves the
        // thread's own reference to the store in place.
        mTrackingItemDAO.close();
        mTrackingItemDAO = null;

        mRetryService.cancel();
        mRetryService = null;

        mContext = null;
    }

    @Override
    public String getTag() {
        return "GMobi";
    }

    // to connect to the server (sessionId, file_url)
    @Override
    public boolean connect(final String placeId, String caps, final ConnectHandler responseHandler) {
        // Test mode picks which device JSON is sent, and placeId is the key the answer is cached
        // under.
        boolean isTestMode = SDKController.getInstance().isTestMode(placeId);
        JSONObject request = isTestMode ? ApplauseAdServer.getTestDeviceJSON() : ApplauseAdServer.getNormalDeviceJSON();
        try {
            // If caps can't be added, the request is sent without it.
            request.put(SESSION_CAPS, caps);
        } catch (Exception ignored) {
        }

        // This returns true at once and the result comes through responseHandler; an error body
        // and both failure callbacks all end in onFailure(null).
        RequestClient.post(mContext, CONNECT_URL, request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (hasError("Connect", response)) {
                    responseHandler.onFailure(null);
                } else {
                    // Only an answer without "error" is cached; fetchAd later reads sessionId from
                    // this cache.
                    mSDKSessionPrefs.updateCache(placeId, response);
                    responseHandler.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                VLog.e(TAG, "Connect failure, code: " + statusCode + ", msg: " + response);
                responseHandler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                VLog.e(TAG, "Connect failure, code: " + statusCode + ", msg: " + responseString);
                responseHandler.onFailure(null);
            }
        });
        return true;
    }

    // to get the placement's ads
    @Override
    public boolean fetchAd(final String placeId, final String placeName, final AdInfoType adInfoType,
                           int amount, final FetchAdHandler responseHandler) {
        mSDKSessionPrefs.checkExpired(placeId);

        // With no session id cached for placeId nothing is sent, and false tells the caller that
        // no request is in flight, so connect has to succeed first.
        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        if (TextUtils.isEmpty(sid)) {
            return false;
        }

        JSONObject request = new JSONObject();
        try {
            request.put(FETCH_ADS_PLACEMENT, placeName);
            request.put(FETCH_ADS_AD_COUNT, amount);
            // The place type, rfs and image size in dps all come from the AdInfoType.
            request.put(FETCH_ADS_PLACE_TYPE, adInfoType.placeType);
            request.put(FETCH_ADS_RFS, adInfoType.rfs);
            request.put(FETCH_ADS_WIDTH, adInfoType.imageWidthDps);
            request.put(FETCH_ADS_HEIGHT, adInfoType.imageHeightDps);
        } catch (Exception ignored) {
        }

        RequestClient.post(mContext, String.format(FETCH_URL, sid), request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (hasError("FetchAd", response)) {
                    responseHandler.onFailure(null);
                    return;
                }
                List<AdInfoObject> adInfoObjects = new ArrayList<>();
                // A missing "ads" array and entries that aren't objects are skipped, so success
                // can carry an empty list; each ad also gets the session prefs.
                JSONArray ads = response.optJSONArray("ads");
                if (ads != null) {
                    for (int i = 0; i < ads.length(); i++) {
                        JSONObject ad = ads.optJSONObject(i);
                        if (ad != null) {
                            adInfoObjects.add(new GMobiAdInfoObject(placeId, placeName, adInfoType, ad,
                                    mSDKSessionPrefs));
                        }
                    }
                }
                responseHandler.onSuccess(adInfoObjects);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                VLog.e(TAG, "FetchAd failure, code: " + statusCode + ", msg: " + response);
                responseHandler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                VLog.e(TAG, "FetchAd failure, code: " + statusCode + ", msg: " + responseString);
                responseHandler.onFailure(null);
            }
        });
        return true;
    }

    // stores the tracking log; the retry thread sends it
    @Override
    public boolean track(String placeId, String placeName, AdObject adObject, TrackingEvent track,
                         TrackHandler responseHandler) {
        // The body is built now, so "time" is when the event happened, not when the retry thread
        // finally sends it.
        JSONObject request = new JSONObject();
        try {
            request.put(TRACKING_EVENT, track.event_name);
            request.put(TRACKING_TIME, System.currentTimeMillis());
            request.put(TRACKING_PLACEMENT, placeName);
            request.put(TRACKING_CAMPAIGN_ID, adObject.getCampaignId());
            request.put(TRACKING_AUDIENCE_GROUP_ID, adObject.getGroupId());
            request.put(TRACKING_CREATIVE_ID, adObject.getCreativeId());
        } catch (Exception ignored) {
        }

        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        // The URL is formatted now with the current session id, so a later retry posts to the
        // session the event belonged to.
        mTrackingItemDAO.insert(new GMobiTrackingItem(sid, SDKController.getInstance().isTestMode(placeId),
                request.toString(), String.format(TRACK_URL, sid)));
        // The retry thread counts rows under its own lock before it waits, so this new row is not
        // missed.
        mRetryService.wake();

        // Make tracking asynchronous, always return success
        responseHandler.onSuccess();
        return true;
    }

    @Override
    public boolean checkAppList() {
        return true;
    }

    // the track call as a GET URL with its fields in the query
    @Override
    public String getTrackingUrl(String placeId, String placeName, AdObject adObject, TrackingEvent track) {
        // appendQueryParameter encodes each value; for example, sid "s1" with event "start" and
        // placement "p" gives
        // …/sessions/s1/commands/track?event=start&time=<ms>&placement=p&campaignId=…&audienceGroupId=…&creativeId=….
        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        return Uri.parse(String.format(TRACK_URL, sid)).buildUpon()
                .appendQueryParameter(TRACKING_EVENT, track.event_name)
                .appendQueryParameter(TRACKING_TIME, String.valueOf(System.currentTimeMillis()))
                .appendQueryParameter(TRACKING_PLACEMENT, placeName)
                .appendQueryParameter(TRACKING_CAMPAIGN_ID, adObject.getCampaignId())
                .appendQueryParameter(TRACKING_AUDIENCE_GROUP_ID, adObject.getGroupId())
                .appendQueryParameter(TRACKING_CREATIVE_ID, adObject.getCreativeId())
                .build().toString();
    }

    @Override
    public void flushConnectionCache() {
        mSDKSessionPrefs.flush();
    }

    @Override
    public void clearConnectionCache() {
        mSDKSessionPrefs.clearCache();
    }

    private static boolean hasError(String call, JSONObject response) {
        // optJSONObject gives null when "error" is missing or isn't an object, and such answers
        // count as success.
        JSONObject error = response.optJSONObject("error");
        if (error == null) {
            return false;
        }
        // Missing fields are logged as code 0 and an empty message.
        VLog.e(TAG, call + " error code = " + error.optInt("code") + ", error message = " + error.optString("message"));
        return true;
    }

    private class RetryThread extends CancellableThread {
        /**
         * At most this many rows go out per pass; the rest wait for the next pass.
         */
        private static final int MAX_RESEND_LOG_COUNT = 10;

        /**
         * The pause in milliseconds after an unexpected exception, so a failure that repeats does
         * not spin the loop.
         */
        private final int HIBERNATE_TIME = 3000;
        private final RetryInterval mRetryInterval;

        private GMobiTrackingItemDAO mTrackingItemDAO;
        /**
         * The number of failed passes in a row, which picks the next backoff interval; a fully
         * acknowledged pass resets it to 0.
         */
        private int mRetryCount;

        /**
         * Written by the response callbacks and read once the loop in sendTracking has finished.
         */
        private int mSendTrackingFailedCount;

        public RetryThread(GMobiTrackingItemDAO trackingItemDAO) {
            mRetryInterval = new RetryInterval();
            mTrackingItemDAO = trackingItemDAO;
        }

        @Override
        public void run() {
            while (!isCancelled()) {
                try {
                    // counted under the lock, so a wake() after a new insert is not missed
                    synchronized (this) {
                        if (getLogCacheCount() == 0) {
                            // wait has no timeout, so with an empty store the thread stays here
                            // until it is woken or interrupted.
                            wait();
                            continue;
                        }
                    }
                    // The interval is in seconds; even with mRetryCount at 0 a pass first waits
                    // getNextInterval(0) seconds, so a new row is never sent at once.
                    sleep(mRetryInterval.getNextInterval(mRetryCount) * 1000);
                    // Checked again, so a cancel that comes during the sleep sends nothing more.
                    if (isCancelled()) {
                        break;
                    }

                    // A pass succeeds only when every item in it was acknowledged; for example, 3
                    // of 10 unacknowledged gives false, raises mRetryCount, and leaves those 3
                    // rows to be picked again.
                    if (sendTracking(mTrackingItemDAO.getByLimit(MAX_RESEND_LOG_COUNT))) {
                        mRetryCount = 0;
                    } else {
                        mRetryCount++;
                    }
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    VLog.e(TAG, "RetryService: error = " + Utils.getExceptionCallStack(e));
                    // hibernate resend thread after an error
                    try {
                        sleep(HIBERNATE_TIME);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        private int getLogCacheCount() {
            // A null or closed store reads as empty, which makes the thread wait instead of
            // querying it.
            if (mTrackingItemDAO == null || !mTrackingItemDAO.isOpen())
                return 0;

            return mTrackingItemDAO.getCount();
        }

        // Runs on this thread, which has no looper, so RequestClient answers before returning.
        private boolean sendTracking(List<GMobiTrackingItem> trackings) {
            // Reset for each pass, so only this pass's items count.
            mSendTrackingFailedCount = 0;
            for (final GMobiTrackingItem tracking : trackings) {
                JSONObject log;
                try {
                    log = new JSONObject(tracking.getLog());
                } catch (JSONException e) {
                    // an unreadable row can never be sent
                    mTrackingItemDAO.delete(tracking.getId());
                    continue;
                }
                VLog.i(TAG, "Resend log cache: " + tracking.getUrl() + " " + log);
                RequestClient.post(mContext, tracking.getUrl(), log, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Only "acknowledged": true deletes the row; any other successful answer
                        // keeps it and counts as a failure.
                        if (response.optBoolean("acknowledged", false)) {
                            mTrackingItemDAO.delete(tracking.getId());
                        } else {
                            mSendTrackingFailedCount++;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
                            errorResponse) {
                        mSendTrackingFailedCount++;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                            throwable) {
                        mSendTrackingFailedCount++;
                    }
                });
            }

            // Rows dropped for bad JSON don't count here as failures.
            return mSendTrackingFailedCount == 0;
        }
    }
}
