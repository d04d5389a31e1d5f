/*
 * Builds and sends analytics events for one placement, keeping an "ad" JSON block of campaign,
 * group, creative, place, type and form values inside the logger's root JSON. Setters and the
 * updateAdInfo overloads only edit mAdField and raise mShouldAdUpdate. The next sendEvent copies
 * the block into the logger once, re-reads the test mode for mPlaceId, and then hands off to the
 * superclass. State events use the category "state" and track events use "track", with an optional
 * extra JSON carrying a reason, count or progress. Parceling writes the place id, the session
 * token and the ad block, and reads them back in that same order.
 */
package com.core.adnsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class only contains fundamental analytic constants
 * and methods to post fundamental analytic to Guru server.
 */
class FundamentalAnalytics extends Analytics {
    private static final String TAG = "FundamentalAnalytics";

    /**
     * Keys of the "ad" block; setupAdField creates every one of them and the setters below
     * overwrite them one at a time.
     */
    private static final String CMP_ID = "cmp_id";
    private static final String ADGROUP_ID = "adgroup_id";
    private static final String CTV_ID = "ctv_id";
    private static final String PLACE_ID = "place_id";
    private static final String PLACE_NAME = "place_name";
    private static final String AD_ID = "ad_id";
    private static final String AD_TYPE = "ad_type";
    private static final String AD_FORM = "ad_form";

    /**
     * Used on every send to ask SDKController for the current test mode; stays null when the
     * private constructor is used.
     */
    private String mPlaceId;
    /**
     * Starts with all eight keys set to JSON null, so the block always carries the full key set
     * even before any ad is known.
     */
    private JSONObject mAdField;
    /**
     * Dirty flag: true when mAdField has changed since it was last handed to the logger.
     */
    private boolean mShouldAdUpdate;

    /**
     * With no place id, mPlaceId stays null and the test mode starts as false.
     */
    private FundamentalAnalytics() {
        mGuruLogger = ADNLogger.getInstance().createFundamentalLogger();
        setupAll(false);
    }

    public FundamentalAnalytics(String placeId) {
        mPlaceId = placeId;
        // The logger must exist before setupAll, because setupAdField writes the ad block into it.
        mGuruLogger = ADNLogger.getInstance().createFundamentalLogger();
        setupAll(SDKController.getInstance().isTestMode(placeId));
    }

    @Override
    protected void setupAll(boolean testMode) {
        // The superclass setup runs first, and the ad block is then attached to the logger created
        // above.
        super.setupAll(testMode);
        setupAdField();
    }

    private void setupAdField() {
        mAdField = new JSONObject();
        try {
            // Explicit JSON nulls keep each key present in the payload rather than leaving it
            // absent.
            mAdField.put(CMP_ID, JSONObject.NULL);
            mAdField.put(ADGROUP_ID, JSONObject.NULL);
            mAdField.put(CTV_ID, JSONObject.NULL);
            mAdField.put(PLACE_ID, JSONObject.NULL);
            mAdField.put(PLACE_NAME, JSONObject.NULL);
            mAdField.put(AD_ID, JSONObject.NULL);
            mAdField.put(AD_TYPE, JSONObject.NULL);
            mAdField.put(AD_FORM, JSONObject.NULL);
        }
        catch(Exception e) {
            VLog.e(TAG, "setupAdField: error = " + Utils.getExceptionCallStack(e));
        }
        // The fresh block is handed over at once, so nothing is pending and the flag starts false.
        mGuruLogger.putIntoRootJSON("ad", mAdField);
        mShouldAdUpdate = false;
    }

    public void sendStateEvent(Event event) {
        sendEvent("state", event.getName());
    }

    public void sendStateEvent(Event event, String reason) {
        JSONObject extra = new JSONObject();
        try {
            // A null or empty reason is sent as "none". For example, sendStateEvent(LOAD_AD_FAIL,
            // "") sends the extra {"reason":"none"}.
            if(TextUtils.isEmpty(reason)) {
                reason = "none";
            }
            extra.put("reason", reason);
        }
        catch(JSONException e) {
        }
        sendStateEvent(event, extra);
    }

    public void sendStateEvent(Event event, int count) {
        JSONObject extra = new JSONObject();
        try {
            // For example, a count of 3 sends the extra {"count":3} under the "state" category.
            extra.put("count", count);
        }
        catch(JSONException e) {
        }
        sendStateEvent(event, extra);
    }

    private void sendStateEvent(Event event, JSONObject extra) {
        sendEvent("state", event.getName(), extra);
    }

    public void sendTrackEvent(Event event) {
        sendEvent("track", event.getName());
    }

    public void sendTrackEvent(Event event, int time) {
        JSONObject extra = new JSONObject();
        try {
            // The int goes in unchanged under the key "progress", with the event's name as the
            // action.
            extra.put("progress", time);
        }
        catch(Exception e) {
        }
        sendTrackEvent(event, extra);
    }

    private void sendTrackEvent(Event event, JSONObject extra) {
        sendEvent("track", event.getName(), extra);
    }

    private void sendEvent(String category, String action) {
        // Events without extra data pass a null label through to the overriding sendEvent.
        sendEvent(category, action, null);
    }

    @Override
    protected void sendEvent(String category, String action, JSONObject label) {
        // Test mode is re-read on every send, and the device mode is updated only when it differs
        // from the mode currently held.
        if(getTestMode() != SDKController.getInstance().isTestMode(mPlaceId)) {
            updateDeviceMode(SDKController.getInstance().isTestMode(mPlaceId));
        }

        // Any number of setter calls between two sends cost one putIntoRootJSON, done just before
        // the event goes out.
        if(mShouldAdUpdate) {
            mGuruLogger.putIntoRootJSON("ad", mAdField);
            mShouldAdUpdate = false;
        }

        super.sendEvent(category, action, label);
    }

    /**
     * Only the place id, place name and form are changed; campaign, group, creative and type keep
     * whatever values they held before.
     */
    public void updateAdInfo(String placeId, String placeName, String placeFormData) {
        setPlaceId(placeId);
        setPlaceName(placeName);
        setAdForm(placeFormData);
    }

    public void updateAdInfo(String placeId, String placeName, String placeFormData, AdInfoObject adInfoObj) {
        String campaignId = adInfoObj.getCampaignId();
        String adgroupId = adInfoObj.getGroupId();
        String creativeId = adInfoObj.getCreativeId();
        // getAdTrigger() is dereferenced directly, so adInfoObj must carry a trigger.
        String adActionType = adInfoObj.getAdTrigger().getActionType();

        setCampaignId(campaignId);
        setAdGroupId(adgroupId);
        setCreativeId(creativeId);
        setPlaceId(placeId);
        setPlaceName(placeName);
        setAdType(adActionType);
        setAdForm(placeFormData);
    }

    public void updateAdInfo(AdObject adObject) {
        setCampaignId(adObject.getCampaignId());
        setAdGroupId(adObject.getGroupId());
        setCreativeId(adObject.getCreativeId());
        setPlaceId(adObject.getPlaceId());
        setPlaceName(adObject.getPlaceName());
        setAdType(adObject.getAdTrigger().getActionType());
        // The form value comes from the ad's session place type rather than from a caller
        // argument.
        setAdForm(adObject.getSession().getPlaceType());
    }

    public void setCampaignId(String campaignId) {
        // Each setter edits only the local block; the logger sees the change on the next
        // sendEvent.
        updateValueInJSON(mAdField, CMP_ID, campaignId);
        mShouldAdUpdate = true;
    }

    public void setAdGroupId(String adgroupId) {
        updateValueInJSON(mAdField, ADGROUP_ID, adgroupId);
        mShouldAdUpdate = true;
    }

    public void setCreativeId(String creativeId) {
        updateValueInJSON(mAdField, CTV_ID, creativeId);
        mShouldAdUpdate = true;
    }

    public void setPlaceId(String placeId) {
        updateValueInJSON(mAdField, PLACE_ID, placeId);
        mShouldAdUpdate = true;
    }

    public void setPlaceName(String placeName) {
        updateValueInJSON(mAdField, PLACE_NAME, placeName);
        mShouldAdUpdate = true;
    }

    public void setAdType(String adType) {
        updateValueInJSON(mAdField, AD_TYPE, adType);
        mShouldAdUpdate = true;
    }

    public void setAdForm(String adFormData) {
        updateValueInJSON(mAdField, AD_FORM, adFormData);
        mShouldAdUpdate = true;
    }

    /**
     * Each constant maps to the lowercase string returned by getName().
     */
    public enum TrackingEvent {
        IMPRESSION("impression"),
        VIEW("view"),
        WATCH0("watch0"),
        WATCH25("watch25"),
        WATCH50("watch50"),
        WATCH75("watch75"),
        WATCH100("watch100"),
        CLICK("click");

        private final String mName;

        TrackingEvent(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * getName() supplies the action string for sendEvent. Most names match the constant, but WATCH
     * is sent as "video_watch".
     */
    public enum Event {
        LOAD("load"),
        LOAD_BAD_REQUEST("load_bad_request"),
        LOAD_IN_CACHE("load_in_cache"),
        LOAD_AD("load_ad"),
        LOAD_AD_FAIL("load_ad_fail"),
        LOAD_AD_SUCCESS("load_ad_success"),
        LOAD_RES("load_res"),
        LOAD_RES_FAIL("load_res_fail"),
        LOAD_RES_NO_WIFI_FAIL("load_res_no_wifi_fail"),
        LOAD_RES_SUCCESS("load_res_success"),
        LOAD_SUCCESS("load_success"),
        REGISTER("register"),
        REGISTER_FAIL("register_fail"),
        REGISTER_SUCCESS("register_success"),
        CTA("cta"),
        CTA_INVALID("cta_invalid"),
        CTA_SHOW_PROGRESS("cta_show_progress"),
        CTA_EXECUTE("cta_execute"),
        CTA_EXECUTE_FAIL("cta_execute_fail"),
        CTA_FINISH("cta_finish"),
        UNREGISTER("unregister"),
        UNREGISTER_FAIL("unregister_fail"),
        UNREGISTER_SUCCESS("unregister_success"),
        IMPRESSION("impression"),
        CLICK("click"),
        WATCH("video_watch"),
        VIEW("view"),
        TRIAL("trial"),
        CONVERT("convert");

        private final String mName;

        Event(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /***********************************************************************************************
     * Parcelable
     **********************************************************************************************/

    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * The write order (place id, session token, ad JSON text) must match the read order in the
     * Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlaceId);
        dest.writeString(getSessionToken());
        // The ad block travels as its JSON string and is parsed back on the other side.
        dest.writeString(mAdField.toString());
    }

    /**
     * Fields are read back in exactly the order writeToParcel wrote them.
     */
    public FundamentalAnalytics(Parcel in) {
        mPlaceId = in.readString();

        String sessionToken = in.readString();
        // The logger is rebuilt from the parceled session token, so events sent after restore
        // carry the same session.
        mGuruLogger = ADNLogger.getInstance().rebuildFundamentalLogger(sessionToken);
        // setupAll resets mAdField to the all-null block; the parceled copy then replaces it
        // below.
        setupAll(SDKController.getInstance().isTestMode(mPlaceId));

        String adField = in.readString();
        try {
            mAdField = new JSONObject(adField);
            // The flag is raised because the logger currently holds the null block from setupAll.
            // If parsing fails, that null block stays in place.
            mShouldAdUpdate = true;
        }
        catch (JSONException e) {
            VLog.e(TAG, "FundamentalAnalytics: error = " + Utils.getExceptionCallStack(e));
        }
    }

    /**
     * Every object created from a parcel goes through the Parcel constructor above.
     */
    public static final Parcelable.Creator<FundamentalAnalytics> CREATOR = new Parcelable.Creator<FundamentalAnalytics>() {
        public FundamentalAnalytics createFromParcel(Parcel in) {
            return new FundamentalAnalytics(in);
        }

        public FundamentalAnalytics[] newArray(int size) {
            return new FundamentalAnalytics[size];
        }
    };
}
