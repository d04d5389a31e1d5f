/*
 * Sends ad SDK requests to a REST ad server: it opens a session, fetches ads for a placement and
 * queues tracking events for later delivery. connect posts a device and app profile built by
 * getNormalDeviceJSON or getTestDeviceJSON and stores the reply in SDKSessionPrefs under the place
 * id. fetchAd and track read the session id back from that cache, so connect must have succeeded
 * for a place first. track only turns the event into a GET URL and stores it through
 * ApplauseTrackingItemDAO. The background RetryThread replays stored URLs in small batches and
 * deletes each one once the server acknowledges it. All HTTP calls share two static clients, and
 * getClient picks one based on whether the calling thread has a Looper.
 */
package com.core.adnsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one session cache, one tracking-item store and one retry thread per instance; all three are
 * created in the constructor and torn down in release.
 */
class ApplauseAdServer extends AdServer {
    private static final String TAG = "ApplauseAdServer";

    private Context mContext;
    /**
     * Holds the connect reply per place id; fetchAd, track and getTrackingUrl read SESSION_ID from
     * it and ApplauseAdInfoObject receives it too.
     */
    private SDKSessionPrefs mSDKSessionPrefs;
    /**
     * Persistent queue of tracking URLs; track inserts into it and RetryThread reads and deletes
     * from it through its own reference.
     */
    private ApplauseTrackingItemDAO mTrackingItemDAO;
    /**
     * Started in the constructor, so the queue is drained for as long as this server lives.
     */
    private RetryThread mRetryService;

    /**
     * set <b>false</b> or <b>true</b>, for depend on your plan.
     */
    private static final boolean FLAG_DEBUG = false;

    /**
     * Passed with IV_AES to HidingUtil.encryptAES when a failed connect or fetch request body is
     * written to the log.
     */
    private static final String KEY_AES = "KEY_PLACEHOLDER_KEY_PLACEHOLDER_";
    private static final String IV_AES = "IV_PLACEHOLDER__";

    // expiry duration of the cached session (14 minutes)
    private static final long PREFS_CONFIG_EXPIRE_DURATION = (1000 * 60 * 14);

    /**
     * Key of the session id inside the cached connect response; it is the value substituted into
     * the %s of the fetch and track URLs.
     */
    public static final String SESSION_ID = "sessionId";

    /**
     * Keys of the session JSON built by getNormalDeviceJSON; the nesting is time, os, osVersion,
     * device (with ids, geoLocation, screen, network, installedApps), media and sdk.
     */
    private static final String SESSION_TIME = "time";
    private static final String SESSION_TIME_UNIX_MILLIS = "unixMillis";
    private static final String SESSION_TIME_ZONE = "timezone";
    private static final String SESSION_OS = "os";
    private static final String SESSION_OS_VERSION = "osVersion";
    private static final String SESSION_DEVICE = "device";
    private static final String SESSION_DEVICE_VENDOR = "vendor";
    private static final String SESSION_DEVICE_DEVICE_TYPE = "deviceType";
    private static final String SESSION_DEVICE_CARRIER_CODE = "carrierCode";
    private static final String SESSION_DEVICE_IDS = "ids";
    private static final String SESSION_DEVICE_IDS_ANDROID_GOOGLE_ADVERTISING_ID = "androidGoogleAdvertisingId";
    private static final String SESSION_DEVICE_IDS_ANDROID_ID = "androidId";
    private static final String SESSION_DEVICE_IDS_ANDROID_IMEI_ID = "androidImeiId";
    private static final String SESSION_DEVICE_IDS_ANDROID_IMSI_ID = "androidImsiId";
    private static final String SESSION_DEVICE_IDS_ANDROID_WIFI_MAC_ID = "androidWifiMacId";
    private static final String SESSION_DEVICE_IDS_IOS_VENDOR_ID = "iosVendorId";
    private static final String SESSION_DEVICE_IDS_IOS_ADVERTISING_ID = "iosAdvertisingId";
    private static final String SESSION_DEVICE_GEO_LOCATION = "geoLocation";
    private static final String SESSION_DEVICE_GEO_LOCATION_LON = "lon";
    private static final String SESSION_DEVICE_GEO_LOCATION_LAT = "lat";
    private static final String SESSION_DEVICE_SCREEN = "screen";
    private static final String SESSION_DEVICE_SCREEN_DENSITY = "density";
    private static final String SESSION_DEVICE_SCREEN_HEIGHT = "height";
    private static final String SESSION_DEVICE_SCREEN_WIDTH = "width";
    private static final String SESSION_DEVICE_NETWORK = "network";
    private static final String SESSION_DEVICE_NETWORK_NET_TYPE = "netType";
    private static final String SESSION_DEVICE_NETWORK_IP_ADDR = "ipAddr";
    private static final String SESSION_DEVICE_NETWORK_IS_ROAMING = "isRoaming";
    private static final String SESSION_DEVICE_DISPLAY_LANGUAGE = "displayLanguage";
    private static final String SESSION_DEVICE_INSTALLED_APPS = "installedApps";
    private static final String SESSION_DEVICE_INSTALLED_APPS_APP_PKG_NAME = "appPkgName";
    private static final String SESSION_DEVICE_INSTALLED_APPS_APP_APK_VERSION = "appApkVersion";
    private static final String SESSION_MEDIA = "media";
    private static final String SESSION_MEDIA_APP_ID = "appId";
    private static final String SESSION_MEDIA_APP_KEY = "appKey";
    private static final String SESSION_MEDIA_APP_NAME = "appName";
    private static final String SESSION_MEDIA_APP_VERSION = "appVersion";
    private static final String SESSION_MEDIA_CATEGORIES = "categories";
    private static final String SESSION_SDK = "sdk";
    private static final String SESSION_SDK_NAME = "name";
    private static final String SESSION_SDK_BUILD = "build";
    private static final String SESSION_SDK_VERSION = "version";

    /**
     * Body keys of the fetchAds POST filled in by fetchAd.
     */
    private static final String FETCH_ADS_AD_COUNT = "adCount";
    private static final String FETCH_ADS_CAMPAIGN_TYPE = "campaignType";
    private static final String FETCH_ADS_CREATIVE_TYPE = "creativeType";
    private static final String FETCH_ADS_PLACEMENT = "placement";

    /**
     * Keys of the tracking JSON built in track; getTrackingLog and getTrackingUrl reuse the leaf
     * names as query parameter names.
     */
    private static final String TRACKING_EVENT = "event";
    private static final String TRACKING_TIME = "time";
    private static final String TRACKING_TIME_UNIX_MILLIS = "unixMillis";
    private static final String TRACKING_TIME_TIME_ZONE = "timezone";
    private static final String TRACKING_AD_INFO = "adInfo";
    private static final String TRACKING_AD_INFO_PLACEMENT = "placement";
    private static final String TRACKING_AD_INFO_IDS = "ids";
    private static final String TRACKING_AD_INFO_IDS_CAMPAIGN_ID = "campaignId";
    private static final String TRACKING_AD_INFO_IDS_AUDIENCE_GROUP_ID = "audienceGroupId";
    private static final String TRACKING_AD_INFO_IDS_CREATIVE_ID = "creativeId";

    // ad server address (scheme://host:port), set by the Java system property adn.server
    static final String SERVER_URL = System.getProperty("adn.server", "https://192.168.1.161:9600");

    // API domain
    private static final String PRODUCTION_CONNECT_URL = SERVER_URL + "/sessions";
    /**
     * Test mode picks the BETA_ variant of each URL; as written, each BETA_ and PRODUCTION_ pair
     * holds the same string.
     */
    private static final String BETA_CONNECT_URL = SERVER_URL + "/sessions";

    // API domain
    private static final String PRODUCTION_FETCH_URL = SERVER_URL + "/sessions/%s/commands/fetchAds";
    /**
     * The %s is replaced with the session id by getTargetUrl, for example sid "abc" gives
     * SERVER_URL + "/sessions/abc/commands/fetchAds".
     */
    private static final String BETA_FETCH_URL = SERVER_URL + "/sessions/%s/commands/fetchAds";

    // API domain
    private static final String PRODUCTION_TRACK_URL = SERVER_URL + "/sessions/%s/commands/track";
    /**
     * Used both for the tracking POST path and, through getBaseUrl, as the base of every queued
     * tracking GET URL.
     */
    private static final String BETA_TRACK_URL = SERVER_URL + "/sessions/%s/commands/track";

    /**
     * The session cache entries expire after PREFS_CONFIG_EXPIRE_DURATION, 1000 * 60 * 14 = 840000
     * ms.
     */
    ApplauseAdServer(Context context) {
        super(context);
        mContext = context;
        // Cache entries live under the "Applause" name, the same string getTag returns.
        mSDKSessionPrefs = new SDKSessionPrefs(mContext, "Applause", PREFS_CONFIG_EXPIRE_DURATION);
        mTrackingItemDAO = new ApplauseTrackingItemDAO(context);
        mRetryService = new RetryThread(mTrackingItemDAO);
        // The thread starts at once; with an empty queue it parks in wait until woken by track.
        mRetryService.start();
    }

    /**
     * Closes the queue and cancels the retry thread; the fields are set to null, so track and
     * release must not be called on this instance afterwards.
     */
    @Override
    public void release() {
        // RetryThread keeps its own DAO reference and checks isOpen before each use, which is what
        // stops it from touching the store once it is closed here.
        mTrackingItemDAO.close();
        mTrackingItemDAO = null;

        mRetryService.cancel();
        mRetryService = null;

        mContext = null;
    }

    @Override
    public String getTag() {
        return "Applause";
    }

    // to connect to the server (sid)
    @Override
    public boolean connect(final String placeId, final String caps, final ConnectHandler responseHandler) {
        // Test mode is decided per place id and selects both the BETA_ URL and the test device
        // JSON.
        final boolean isTestMode = SDKController.getInstance().isTestMode(placeId);

        // Test mode swaps in the app id and key from ADNTestConfig; everything else in the profile
        // is the same as the normal one.
        JSONObject request = isTestMode ? getTestDeviceJSON() : getNormalDeviceJSON();
        // The request goes out on the static client chosen by getClient, so on a Looper thread
        // this returns before any of the callbacks below run.
        connect(mContext, isTestMode, request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An HTTP success can still carry an error object; it is treated as a failed
                // connect and nothing is cached.
                if (response.has("error")) {
                    try {
                        JSONObject errorObj = response.getJSONObject("error");
                        int errorCode = errorObj.getInt("code");
                        String errorMsg = errorObj.getString("message");
                        VLog.e(TAG, "error code = " + errorCode + ", error message = " + errorMsg);
                    } catch (Exception ignored) {
                    } finally {
                        // Kept in finally so the caller is told of the failure even when the error
                        // object lacks code or message and the parse throws.
                        responseHandler.onFailure(null);
                    }
                } else {
                    // Caches the whole reply for this place id; fetchAd later reads SESSION_ID
                    // from it, so a reply without that key leaves fetchAd returning false.
                    mSDKSessionPrefs.updateCache(placeId, response);
                    responseHandler.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // Logging is wrapped in try so that a failing toString or encryption can never
                    // keep onFailure from reaching the caller.
                    VLog.e(TAG, "Connect failure, code:" + statusCode);
                    if (response != null)
                        VLog.e(TAG, "Connect failure, msg:" + response.toString(1));
                    if (throwable != null)
                        VLog.e(TAG, "Connect failure, throwable: " + throwable.getMessage());
                    // The request JSON is passed through HidingUtil.encryptAES before being
                    // written to the log.
                    String text = request.toString();
                    text = HidingUtil.encryptAES(IV_AES, KEY_AES, text);
                    VLog.e(TAG, "Connect request: " + text);
                } catch (Exception ignored) {}
                // TODO: retry here if network error
                responseHandler.onFailure(null);
            }

            // Called instead of the JSONObject overload when the response body is not JSON; it is
            // handled the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    VLog.e(TAG, "Connect failure, code:" + statusCode);
                    if (responseString != null)
                        VLog.e(TAG, "Connect failure, msg:" + responseString);
                    if (throwable != null)
                        VLog.e(TAG, "Connect failure, throwable: " + throwable.getMessage());
                    String text = request.toString();
                    text = HidingUtil.encryptAES(IV_AES, KEY_AES, text);
                    VLog.e(TAG, "Connect request: " + text);
                } catch (Exception ignored) {}
                // TODO: retry here if network error
                responseHandler.onFailure(null);
            }
        });
        // Always true: the outcome of the request reaches the caller only through responseHandler.
        return true;
    }

    // to get the advertisement (Campaign / AudienceGroup/ Creative)
    @Override
    public boolean fetchAd(final String placeId, final String placeName, AdInfoType adInfoType,
                                 int amount, final FetchAdHandler responseHandler) {

        // check whether session expired.
        mSDKSessionPrefs.checkExpired(placeId);

        // The sid comes from the reply cached by connect for the same place id.
        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        // Without a session for this place no request is sent and the caller gets false, with no
        // callback on responseHandler.
        if (TextUtils.isEmpty(sid)) {
            return false;
        }

        // A put failure is swallowed, so the body may be missing fields but is still posted.
        JSONObject request = new JSONObject();
        try {
            request.put(FETCH_ADS_AD_COUNT, amount);
            request.put(FETCH_ADS_CAMPAIGN_TYPE, adInfoType.campaignType);
            request.put(FETCH_ADS_CREATIVE_TYPE, adInfoType.creativeType);
            request.put(FETCH_ADS_PLACEMENT, placeName);
        } catch (Exception ignore) {
        }

        // The fetch URL is the session path with the sid filled in; the sid also travels in the
        // post arguments.
        fetch(mContext, sid, SDKController.getInstance().isTestMode(placeId), request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("error")) {
                    try {
                        JSONObject errorObj = response.getJSONObject("error");
                        int errorCode = errorObj.getInt("code");
                        String errorMsg = errorObj.getString("message");
                        VLog.e(TAG, "error code = " + errorCode + ", error message = " + errorMsg);
                    } catch (Exception ignored) {
                    } finally {
                        responseHandler.onFailure(null);
                    }
                } else {
                    // A reply without an "ads" array gives an empty list, which is still delivered
                    // through onSuccess and not as a failure.
                    JSONArray ads = response.optJSONArray("ads");
                    List<AdInfoObject> adInfoObjects = new ArrayList<>();
                    if (ads != null) {
                        for (int i = 0; i < ads.length(); i++) {
                            // Entries that are not JSON objects are skipped; for example an array
                            // of [object, null, object] yields two ad objects.
                            JSONObject ad = ads.optJSONObject(i);
                            if (ad != null) {
                                // Each ad object gets the session cache so it can reach session
                                // data later.
                                AdInfoObject adInfoObject = new ApplauseAdInfoObject(placeId, placeName, adInfoType, ad,
                                        mSDKSessionPrefs);
                                adInfoObjects.add(adInfoObject);
                            }
                        }
                    }
                    responseHandler.onSuccess(adInfoObjects);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    VLog.e(TAG, "FetchAd failure, code: " + statusCode);
                    if (response != null)
                        VLog.e(TAG, "FetchAd failure, msg: " + response.toString(1));
                    if (throwable != null)
                        VLog.e(TAG, "FetchAd failure, throwable: " + throwable.getMessage());
                    String text = request.toString();
                    text = HidingUtil.encryptAES(IV_AES, KEY_AES, text);
                    VLog.e(TAG, "FetchAd request: " + text);
                } catch (Exception ignored) {}
                // TODO: retry here if network error
                responseHandler.onFailure(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    VLog.e(TAG, "FetchAd failure, code: " + statusCode);
                    if (responseString != null)
                        VLog.e(TAG, "FetchAd failure, msg: " + responseString);
                    if (throwable != null)
                        VLog.e(TAG, "FetchAd failure, throwable: " + throwable.getMessage());
                    String text = request.toString();
                    text = HidingUtil.encryptAES(IV_AES, KEY_AES, text);
                    VLog.e(TAG, "FetchAd request: " + text);
                } catch (Exception ignored) {}

                // TODO: retry here if network error
                responseHandler.onFailure(null);
            }
        });

        // True means only that a request was started; ads or failure arrive through
        // responseHandler.
        return true;
    }

    // to register user's tracking event log to server
    @Override
    public boolean track(String placeId, String placeName, final AdObject adObject,
                               TrackingEvent track, TrackHandler responseHandler) {
        // The event is first built as nested JSON and then flattened into a GET URL by
        // getTrackingLog, which is what gets stored and replayed.
        JSONObject request = new JSONObject();
        try {
            JSONObject time = new JSONObject();
            JSONObject adInfo = new JSONObject();
            JSONObject ids = new JSONObject();

            request.put(TRACKING_EVENT, track.event_name);
            time.put(TRACKING_TIME_UNIX_MILLIS, System.currentTimeMillis());
            // The device time zone is stored as an int after a cast from long.
            time.put(TRACKING_TIME_TIME_ZONE, (int) SDKController.getInstance().getDeviceInfo().getTimeZoneLong());
            request.put(TRACKING_TIME, time);

            adInfo.put(TRACKING_AD_INFO_PLACEMENT, placeName);

            ids.put(TRACKING_AD_INFO_IDS_CAMPAIGN_ID, adObject.getCampaignId());
            ids.put(TRACKING_AD_INFO_IDS_AUDIENCE_GROUP_ID, adObject.getGroupId());
            ids.put(TRACKING_AD_INFO_IDS_CREATIVE_ID, adObject.getCreativeId());
            adInfo.put(TRACKING_AD_INFO_IDS, ids);

            request.put(TRACKING_AD_INFO, adInfo);
        } catch (Exception ignore) {
        }

        // No emptiness check here: a missing session id is formatted by String.format into the
        // path as the text "null".
        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        // Test mode here is looked up by the ad object's own place id, not by the placeId
        // argument.
        String url = getTrackingLog(sid, SDKController.getInstance().isTestMode(adObject.getPlaceId()), request);
        ApplauseTrackingItem trackingItem = new ApplauseTrackingItem(url);
        // The URL is persisted before the retry thread is woken, so it survives until an
        // acknowledged send deletes it.
        mTrackingItemDAO.insert(trackingItem);
        // Wakes RetryThread out of its empty-queue wait so the new item is sent without waiting
        // for another event.
        mRetryService.wake();

        // Make tracking asynchronous, always return success
        responseHandler.onSuccess();
        // The caller always sees success; delivery failures are handled only by the retry queue.
        return true;
    }

    @Override
    public boolean checkAppList() {
        // Always reports true; no app list work is done here.
        return true;
    }

    // builds the encoded tracking URL for the given event
    @Override
    public String getTrackingUrl(String placeId, String placeName, AdObject adObject, TrackingEvent track) {
        // Builds the same query layout as getTrackingLog but straight from the live values, with a
        // fresh timestamp taken at call time.
        String sid = mSDKSessionPrefs.getString(placeId, SESSION_ID);
        boolean isTestMode = SDKController.getInstance().isTestMode(placeId);
        String url = getBaseUrl(sid, isTestMode);
        // Parsing and rebuilding through Uri leaves the base URL as a string with the query
        // appended by hand below.
        Uri builtUri = Uri.parse(url).buildUpon().build();

        // The event name is inserted unencoded, while placement and the three ids go through
        // Uri.encode.
        String appendUrl = String.format("?%s=%s", TRACKING_EVENT, track.event_name);
        appendUrl += String.format("&%s=%d", TRACKING_TIME_UNIX_MILLIS, System.currentTimeMillis());
        // The time zone is written as an int, matching the value stored by track.
        appendUrl += String.format("&%s=%d", TRACKING_TIME_TIME_ZONE,
                (int)SDKController.getInstance().getDeviceInfo().getTimeZoneLong());
        appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_PLACEMENT, Uri.encode(placeName));
        appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_CAMPAIGN_ID, Uri.encode(adObject.getCampaignId()));
        appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_AUDIENCE_GROUP_ID, Uri.encode(adObject.getGroupId()));
        appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_CREATIVE_ID, Uri.encode(adObject.getCreativeId()));

        // For example the result looks like base +
        // "?event=E&unixMillis=T&timezone=Z&placement=P&campaignId=C&audienceGroupId=G&creativeId=R".
        url = builtUri.toString() + appendUrl;

        return url;
    }

    /**
     * Turns the JSON built by track into the URL stored in the queue; the parameter order matches
     * getTrackingUrl.
     */
    private String getTrackingLog(String sid, boolean isTestMode, JSONObject request) {
        String url = getBaseUrl(sid, isTestMode);
        Uri builtUri = Uri.parse(url).buildUpon().build();

        // optString yields an empty string when the event is missing, so the URL always starts
        // with "?event=".
        String appendUrl = String.format("?%s=%s", TRACKING_EVENT, request.optString(TRACKING_EVENT));
        JSONObject time = request.optJSONObject(TRACKING_TIME);
        // If track failed before adding the time object, both time parameters are left out instead
        // of being sent as zero.
        if (time != null) {
            appendUrl += String.format("&%s=%d", TRACKING_TIME_UNIX_MILLIS, time.optLong(TRACKING_TIME_UNIX_MILLIS));
            appendUrl += String.format("&%s=%d", TRACKING_TIME_TIME_ZONE, time.optInt(TRACKING_TIME_TIME_ZONE));
        }
        JSONObject adInfo = request.optJSONObject(TRACKING_AD_INFO);
        if (adInfo != null) {
            // Missing string fields become empty values through optString; they are still
            // URL-encoded with Uri.encode.
            appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_PLACEMENT, Uri.encode(adInfo.optString(TRACKING_AD_INFO_PLACEMENT)));
            JSONObject ids = adInfo.optJSONObject(TRACKING_AD_INFO_IDS);
            if (ids != null) {
                appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_CAMPAIGN_ID, Uri.encode(ids.optString(TRACKING_AD_INFO_IDS_CAMPAIGN_ID)));
                appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_AUDIENCE_GROUP_ID, Uri.encode(ids.optString(TRACKING_AD_INFO_IDS_AUDIENCE_GROUP_ID)));
                appendUrl += String.format("&%s=%s", TRACKING_AD_INFO_IDS_CREATIVE_ID, Uri.encode(ids.optString(TRACKING_AD_INFO_IDS_CREATIVE_ID)));
            }
        }


        url = builtUri.toString() + appendUrl;

        return url;
    }

    @Override
    public void flushConnectionCache() {
        // Delegates to the session cache; what flushing does is decided by SDKSessionPrefs.
        mSDKSessionPrefs.flush();
    }

    @Override
    public void clearConnectionCache() {
        // Dropping the cache means the next fetchAd for any place returns false until connect runs
        // again.
        mSDKSessionPrefs.clearCache();
    }

    /**
     * Empty strings are sent as JSON null, except the IMSI, which is sent as an empty string.
     */
    static JSONObject getNormalDeviceJSON() {
        JSONObject normalDevice = new JSONObject();
        SDKDeviceInfo info = SDKController.getInstance().getDeviceInfo();
        // One try covers the whole build, so an exception keeps only the parts put before it;
        // device is added last, so any earlier failure drops it entirely.
        try {
            JSONObject time = new JSONObject();
            time.put(SESSION_TIME_UNIX_MILLIS, System.currentTimeMillis());
            // Time zone is cast from long to int, as in the tracking requests.
            time.put(SESSION_TIME_ZONE, (int) info.getTimeZoneLong());
            normalDevice.put(SESSION_TIME, time);
            normalDevice.put(SESSION_OS, info.getOSName());
            normalDevice.put(SESSION_OS_VERSION, info.getOSVersion());
            JSONObject device = new JSONObject();
            device.put(SESSION_DEVICE_VENDOR, TextUtils.isEmpty(info.getDeviceManufacturer()) ? JSONObject.NULL
                    : info.getDeviceManufacturer());
            device.put(SESSION_DEVICE_DEVICE_TYPE, info.getDeviceType());
            device.put(SESSION_DEVICE_CARRIER_CODE, TextUtils.isEmpty(info.getCarrier()) ? JSONObject.NULL : info
                    .getCarrier());
            JSONObject ids = new JSONObject();
            ids.put(SESSION_DEVICE_IDS_ANDROID_GOOGLE_ADVERTISING_ID, TextUtils.isEmpty(info.getAdvertisingId()) ?
                    JSONObject.NULL : info.getAdvertisingId());
            ids.put(SESSION_DEVICE_IDS_ANDROID_ID, TextUtils.isEmpty(info.getAndroidId()) ? JSONObject.NULL : info
                    .getAndroidId());
            ids.put(SESSION_DEVICE_IDS_ANDROID_IMEI_ID, TextUtils.isEmpty(info.getIMEI()) ? JSONObject.NULL
                    : info.getIMEI());
            ids.put(SESSION_DEVICE_IDS_ANDROID_IMSI_ID, TextUtils.isEmpty(info.getIMSI()) ? ""
                    : info.getIMSI());
            ids.put(SESSION_DEVICE_IDS_ANDROID_WIFI_MAC_ID, TextUtils.isEmpty(info.getWifiMac()) ? JSONObject.NULL
                    : info.getWifiMac());
            // The iOS id fields are always sent as null from this code.
            ids.put(SESSION_DEVICE_IDS_IOS_VENDOR_ID, JSONObject.NULL);
            ids.put(SESSION_DEVICE_IDS_IOS_ADVERTISING_ID, JSONObject.NULL);
            device.put(SESSION_DEVICE_IDS, ids);
            JSONObject location = getLocationJSON();
            // geoLocation is sent as JSON null when the device reports no location.
            device.put(SESSION_DEVICE_GEO_LOCATION, location == null ? JSONObject.NULL : location);
            JSONObject screen = new JSONObject();
            screen.put(SESSION_DEVICE_SCREEN_DENSITY, info.getScreenDensity());
            screen.put(SESSION_DEVICE_SCREEN_HEIGHT, info.getCurrentScreenHeight());
            screen.put(SESSION_DEVICE_SCREEN_WIDTH, info.getCurrentScreenWidth());
            device.put(SESSION_DEVICE_SCREEN, screen);
            JSONObject network = new JSONObject();
            network.put(SESSION_DEVICE_NETWORK_NET_TYPE, TextUtils.isEmpty(info.getConnectionTypeName()) ?
                    JSONObject.NULL : info.getConnectionTypeName());
            network.put(SESSION_DEVICE_NETWORK_IP_ADDR, TextUtils.isEmpty(info.getIPAddress()) ?
                    JSONObject.NULL : info.getIPAddress());
            network.put(SESSION_DEVICE_NETWORK_IS_ROAMING, info.isNetworkRoaming());
            device.put(SESSION_DEVICE_NETWORK, network);
            device.put(SESSION_DEVICE_DISPLAY_LANGUAGE, TextUtils.isEmpty(info.getLanguage()) ?
                    JSONObject.NULL : info.getLanguage());
            // installedApps is always sent as an empty array.
            JSONArray installedApps = new JSONArray();
            device.put(SESSION_DEVICE_INSTALLED_APPS, installedApps);

            JSONObject media = new JSONObject();
            media.put(SESSION_MEDIA_APP_ID, TextUtils.isEmpty(SDKController.getInstance().getUserId()) ?
                    JSONObject.NULL : SDKController.getInstance().getUserId());
            media.put(SESSION_MEDIA_APP_KEY, TextUtils.isEmpty(SDKController.getInstance().getUserKey()) ?
                    JSONObject.NULL : SDKController.getInstance().getUserKey());
            media.put(SESSION_MEDIA_APP_NAME, TextUtils.isEmpty(info.getAppName()) ?
                    JSONObject.NULL : info.getAppName());
            media.put(SESSION_MEDIA_APP_VERSION, TextUtils.isEmpty(info.getVersionName()) ?
                    JSONObject.NULL : info.getVersionName());
            // categories is always the single-element array ["unknown"].
            JSONArray categories = new JSONArray();
            categories.put("unknown");
            media.put(SESSION_MEDIA_CATEGORIES, categories);
            normalDevice.put(SESSION_MEDIA, media);

            JSONObject sdk = new JSONObject();
            sdk.put(SESSION_SDK_NAME, SDKController.getInstance().getSdkName());
            sdk.put(SESSION_SDK_BUILD, SDKController.getInstance().getSdkBuild());
            sdk.put(SESSION_SDK_VERSION, SDKController.getInstance().getSdkVersion());
            normalDevice.put(SESSION_SDK, sdk);
            normalDevice.put(SESSION_DEVICE, device);
        } catch (Exception e) {
            VLog.e(TAG, "getNormalDeviceJSON: error = " + Utils.getExceptionCallStack(e));
        }
        return normalDevice;
    }

    /**
     * Returns null if re-parsing the normal profile fails; otherwise a copy with the test app id
     * and key in place of the media credentials.
     */
    static JSONObject getTestDeviceJSON() {
        JSONObject testDevice = null;
        JSONObject normalDevice = getNormalDeviceJSON();
        try {
            // Round-tripping through toString gives a separate object, so edits to media do not
            // touch normalDevice.
            testDevice = new JSONObject(normalDevice.toString());
            JSONObject media = testDevice.optJSONObject(SESSION_MEDIA);
            if (media != null) {
                // Empty test credentials are sent as JSON null, following the rule used for the
                // normal profile.
                media.put(SESSION_MEDIA_APP_ID, TextUtils.isEmpty(ADNTestConfig.getAppId()) ?
                        JSONObject.NULL : ADNTestConfig.getAppId());
                media.put(SESSION_MEDIA_APP_KEY, TextUtils.isEmpty(ADNTestConfig.getApiKey()) ?
                        JSONObject.NULL : ADNTestConfig.getApiKey());
            }
        } catch (Exception e) {
            VLog.e(TAG, "getTestDeviceJSON: error = " + Utils.getExceptionCallStack(e));
        }

        return testDevice;
    }

    // for Location
    private static JSONObject getLocationJSON() {
        // Pair.first is written as longitude and Pair.second as latitude.
        Pair<Double, Double> location = SDKController.getInstance().getDeviceInfo().getLocation();
        // The null return makes the caller write JSON null for geoLocation.
        if (location == null)
            return null;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SESSION_DEVICE_GEO_LOCATION_LON, location.first);
            jsonObject.put(SESSION_DEVICE_GEO_LOCATION_LAT, location.second);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /*
     *
     * RESTFul Interface
     */
    private static final AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    /**
     * Both clients are shared by every instance and thread; the timeout and retry settings applied
     * in post and get change them for all callers.
     */
    private static final AsyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    /**
     * Always based on the track URL, whatever the event; it is the base for both queued and
     * directly built tracking URLs.
     */
    private static String getBaseUrl(String sid, boolean isTestMode) {
        String url = isTestMode ? BETA_TRACK_URL : PRODUCTION_TRACK_URL;
        return getTargetUrl(url, sid);
    }

    private static void connect(Context ctx, boolean isTestMode, JSONObject request, AsyncHttpResponseHandler
            responseHandler) {
        String url = isTestMode ? BETA_CONNECT_URL : PRODUCTION_CONNECT_URL;
        // Connect posts to the bare sessions path with an empty sid, since no session exists yet.
        post(ctx, url, "", request, responseHandler);
    }

    /**
     * Substitutes the sid only when the template contains %s; for example
     * "/sessions/%s/commands/track" with sid "x1" becomes "/sessions/x1/commands/track", and a
     * template without %s is returned unchanged.
     */
    private static String getTargetUrl(String url, String sid) {
        String targetUrl = url;
        int index = url.indexOf("%s");
        if (index >= 0) {
            targetUrl = String.format(url, sid);
        }
        return targetUrl;
    }

    private static void fetch(Context ctx, String sid, boolean isTestMode, JSONObject request, AsyncHttpResponseHandler
            responseHandler) {
        String url = isTestMode ? BETA_FETCH_URL : PRODUCTION_FETCH_URL;
        post(ctx, getTargetUrl(url, sid), sid, request, responseHandler);
    }

    private static void track(Context ctx, String sid, boolean isTestMode, JSONObject request, AsyncHttpResponseHandler
            responseHandler) {
        String url = isTestMode ? BETA_TRACK_URL : PRODUCTION_TRACK_URL;
        post(ctx, getTargetUrl(url, sid), sid, request, responseHandler);
    }

    /**
     * Posts the request as a UTF-8 JSON body; any exception while building or sending is
     * swallowed, and the caller then gets no callback.
     */
    private static void post(Context ctx, String url, String sid, JSONObject request, AsyncHttpResponseHandler
            responseHandler) {
        try {
            Uri builtUri = Uri.parse(url).buildUpon().build();
            StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            AsyncHttpClient client = getClient();
            // Connect timeout is 10000 ms; a failed request is retried up to 3 times with 3000 ms
            // between tries.
            client.setConnectTimeout(10000);
            client.setMaxRetriesAndTimeout(3, 3000);
            client.post(ctx, builtUri.toString(), entity, "application/json", responseHandler);
        } catch (Exception ignored) {
        }
    }

    /**
     * Used only by RetryThread to replay queued tracking URLs; settings and exception handling
     * match post.
     */
    private static void get(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
        try {
            AsyncHttpClient client = getClient();
            client.setConnectTimeout(10000);
            client.setMaxRetriesAndTimeout(3, 3000);
            client.get(ctx, url, responseHandler);
        } catch (Exception ignored) {
        }
    }

    // threads without a looper (e.g. the retry thread) need the synchronous client
    private static AsyncHttpClient getClient() {
        // A thread with no Looper gets the blocking client, whose callbacks run before the request
        // call returns; a Looper thread gets the async client.
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }

    /**
     * Drains the tracking queue: it waits while the queue is empty, sleeps a growing interval
     * between rounds otherwise, and sends up to five items per round.
     */
    private class RetryThread extends CancellableThread {
        /**
         * Upper bound on items per round; resendLogCache(5) asks for fewer, so rounds send at most
         * 5.
         */
        private static final int MAX_RESEND_LOG_COUNT = 10;

        /**
         * Pause in ms added after any round that threw, so a repeating error does not spin the
         * loop.
         */
        private final int HIBERNATE_TIME = 3000;
        private final RetryInterval mRetryInterval;

        private ApplauseTrackingItemDAO mTrackingItemDAO;
        /**
         * Consecutive failed rounds; it feeds RetryInterval and is reset to 0 after a fully
         * successful round.
         */
        private int mRetryCount;

        /**
         * Kept as a field because the anonymous handlers in sendTracking cannot change a local
         * variable.
         */
        private int mSendTrackingFailedCount;

        public RetryThread(ApplauseTrackingItemDAO trackingItemDAO) {
            mRetryInterval = new RetryInterval();
            mTrackingItemDAO = trackingItemDAO;
        }

        @Override
        public void run() {
            // Each pass either waits, when the queue is empty, or sleeps and then resends.
            while (!isCancelled()) {
                boolean hasError = false;
                int count = 0;

                try {
                    count = getLogCacheCount();
                    // The interval comes from RetryInterval in seconds and is multiplied by 1000
                    // below; for example 5 becomes 5000 ms.
                    int waitTime = mRetryInterval.getNextInterval(mRetryCount);
                    if (count == 0) {
                        synchronized (this) {
                            // Blocks until this thread is notified or interrupted; the queue count
                            // is read again on the next pass.
                            wait();
                        }
                    } else {
                        sleep(waitTime * 1000);
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt skips this round's resend, even when items are waiting, and
                    // restarts the loop, which rechecks cancellation.
                    continue;
                } catch (Exception e) {
                    VLog.e(TAG, "RetryService: error = " + Utils.getExceptionCallStack(e));
                    hasError = true;
                }

                // count is still 0 if reading it threw, so a failed count never leads to a resend.
                if (count > 0) {
                    try {
                        resendLogCache(5);
                    } catch (Exception e) {
                        VLog.e(TAG, "RetryService: error = " + Utils.getExceptionCallStack(e));
                        hasError = true;
                    }
                }

                // hibernate resend thread after an error
                if (hasError) {
                    // Interrupting this sleep is ignored; the loop simply goes on to its next
                    // pass.
                    try {
                        sleep(HIBERNATE_TIME);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        /**
         * Reports 0 once the store is gone or closed, so a released server's thread waits instead
         * of touching the store.
         */
        private int getLogCacheCount() {
            if (mTrackingItemDAO == null || !mTrackingItemDAO.isOpen())
                return 0;

            return mTrackingItemDAO.getCount();
        }

        private void resendLogCache(int num) {
            if (mTrackingItemDAO == null || !mTrackingItemDAO.isOpen()) {
                return;
            }

            // The count is read again because items may have been deleted since the loop read it.
            int count = mTrackingItemDAO.getCount();
            if (count == 0 || num < 0) {
                return;
            }

            // Limit MAX_RESEND_LOG_COUNT item for one time
            int resendLimit = Math.min(MAX_RESEND_LOG_COUNT, num);

            // The batch size is min(10, num), so the loop's call with 5 fetches up to 5 items.
            List<ApplauseTrackingItem> trackings = mTrackingItemDAO.getByLimit(resendLimit);
            // Any failed item in the batch counts the whole round as failed and lengthens the next
            // wait.
            if (!sendTracking(trackings)) {
                mRetryCount++;
            } else {
                mRetryCount = 0;
            }
        }

        private boolean sendTracking(List<ApplauseTrackingItem> trackings) {
            // An empty batch counts as success, which also resets mRetryCount.
            if (trackings == null || trackings.size() == 0) {
                return true;
            }

            // Reset for each batch; the anonymous handlers below add to it.
            mSendTrackingFailedCount = 0;
            final int size = trackings.size();
            for (int i = 0; i < size; i++) {
                final ApplauseTrackingItem tracking = trackings.get(i);
                // Null entries are skipped and do not count as failures.
                if (tracking == null) {
                    continue;
                }
                // Each queued item is the full GET URL built by getTrackingLog and is replayed as
                // is.
                VLog.i(TAG, "Resend log cache: " + tracking);
                // Send the tracking log one by one
                get(mContext, tracking.getLog(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The item is deleted only on an explicit acknowledged true; any other
                        // reply leaves it queued for the next round.
                        boolean acknowledged = response.optBoolean("acknowledged", false);
                        if (!acknowledged) {
                            mSendTrackingFailedCount++;
                            // TODO: retry here if network is not acknowledged
                        } else {
                            // Deletes by the stored item id, so only the item just sent leaves the
                            // queue.
                            mTrackingItemDAO.delete(tracking.getId());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
                            errorResponse) {
                        // A failed send leaves the item in the store, so it is picked up again in
                        // a later round.
                        mSendTrackingFailedCount++;
                        // TODO: retry here if network error
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                            throwable) {
                        mSendTrackingFailedCount++;
                        // TODO: retry here if network error
                    }
                });
            }


            // With the blocking client the handlers have already run by the time each get returns,
            // so this count covers every item in the batch.
            return mSendTrackingFailedCount == 0;
        }
    }
}
