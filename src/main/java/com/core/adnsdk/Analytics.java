/*
 * Builds the device and profile identity that goes with analytics events and hands it to a logger
 * that subclasses supply. setupAll first records each device identifier as a profile token, or
 * marks it null when it is empty. It then builds a device JSON object and stores it under "device"
 * in the logger's root JSON. In test mode that object is a copy of the normal one with app and
 * app_key replaced by test configuration values. sendEvent re-stores the device object when
 * mShouldDeviceUpdate is set and then forwards the event.
 */
package com.core.adnsdk;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.vm5.GuruLogger.GuruLogger;
import com.vm5.utilities.VM5Log;

import org.json.JSONException;
import org.json.JSONObject;

// Base class for Smart SDK Analytics.

abstract class Analytics implements Parcelable {
    private static final String TAG = "Analytics";

    /**
     * Nothing here assigns the logger, so a subclass must set it before setupAll, sendEvent or any
     * token method runs, or the call throws NullPointerException.
     */
    protected GuruLogger mGuruLogger;
    protected JSONObject mDeviceField;
    /**
     * When true, the next sendEvent writes mDeviceField into the root JSON again before sending.
     */
    protected boolean mShouldDeviceUpdate;
    protected boolean mIsTestMode;

    protected void setupAll(boolean testMode) {
        setupProfileTokens();
        updateDeviceMode(testMode);
    }

    protected boolean getTestMode() {
        return mIsTestMode;
    }

    /**
     * Rebuilds the device field from scratch on each call, so switching modes replaces the stored
     * object rather than patching it. The flag is cleared because the object was just stored.
     */
    protected void updateDeviceMode(boolean testMode) {
        mIsTestMode = testMode;

        if(mIsTestMode) {
            mDeviceField = getTestDeviceField();
        } else {
            mDeviceField = getNormalDeviceField();
        }

        mGuruLogger.putIntoRootJSON("device", mDeviceField);
        mShouldDeviceUpdate = false;
    }

    /**
     * Callback for the asynchronous advertising-id lookup started in setupProfileTokens. Once the
     * lookup finishes it reads the id again and records it through setGoogleAdId, which still
     * marks the token null if the id is empty.
     */
    private class MyGAIdTaskListener implements SDKDeviceInfo.GAIdTaskListener {
        @Override
        public void onFinished() {
            SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();
            String googleAdID = deviceInfo.getAdvertisingId();

            // To setup google ad id, it may run in background thread
            setGoogleAdId(googleAdID);
        }
    }

    private void setupProfileTokens() {
        SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();

        String uniqueID = deviceInfo.getUniqueId();
        String googleAdID = deviceInfo.getAdvertisingId();
        // When the id is not cached yet, the lookup is started but setup carries on with null.
        // android_gaid is therefore first set null and later replaced by the callback.
        if (googleAdID == null) {
            deviceInfo.getAdvertisingIdAsync(new MyGAIdTaskListener());
        }
        String androidID = deviceInfo.getAndroidId();
        String deviceID = deviceInfo.getIMEI();
        String subscribeID = deviceInfo.getIMSI();
        String macAddress = deviceInfo.getWifiMac();

        // Every identifier follows the same rule: a null or empty value clears its fixed key with
        // setProfileTokenNull, and any other value is stored under that key.
        if (TextUtils.isEmpty(uniqueID)) {
            mGuruLogger.setProfileTokenNull("android_unique_id");
        } else {
            mGuruLogger.setProfileToken("android_unique_id", uniqueID);
        }

        if (TextUtils.isEmpty(googleAdID)) {
            mGuruLogger.setProfileTokenNull("android_gaid");
        } else {
            mGuruLogger.setProfileToken("android_gaid", googleAdID);
        }

        if (TextUtils.isEmpty(androidID)) {
            mGuruLogger.setProfileTokenNull("android_id");
        } else {
            mGuruLogger.setProfileToken("android_id", androidID);
        }

        if (TextUtils.isEmpty(deviceID)) {
            mGuruLogger.setProfileTokenNull("android_device_id");
        } else {
            mGuruLogger.setProfileToken("android_device_id", deviceID);
        }

        if (TextUtils.isEmpty(subscribeID)) {
            mGuruLogger.setProfileTokenNull("android_subscribe_id");
        } else {
            mGuruLogger.setProfileToken("android_subscribe_id", subscribeID);
        }

        if (TextUtils.isEmpty(macAddress)) {
            mGuruLogger.setProfileTokenNull("android_mac");
        } else {
            mGuruLogger.setProfileToken("android_mac", macAddress);
        }
    }

    private JSONObject getNormalDeviceField() {
        JSONObject jsonObject = new JSONObject();

        try {
            SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();
            jsonObject.put("sdk", SDKController.getInstance().getSdkName());
            jsonObject.put("sdk_v", SDKController.getInstance().getSdkVersion());
            jsonObject.put("sdk_b", SDKController.getInstance().getSdkBuild());
            // Null or empty strings are written as JSONObject.NULL, so the key is present with a
            // null value instead of being dropped.
            jsonObject.put("app", TextUtils.isEmpty(SDKController.getInstance().getUserId()) ? JSONObject.NULL : SDKController.getInstance().getUserId());
            jsonObject.put("app_v", TextUtils.isEmpty(deviceInfo.getVersionCode()) ? JSONObject.NULL : deviceInfo.getVersionCode());
            jsonObject.put("app_n", TextUtils.isEmpty(deviceInfo.getVersionName()) ? JSONObject.NULL : deviceInfo.getVersionName());
            jsonObject.put("os", deviceInfo.getOSName());
            jsonObject.put("os_v", TextUtils.isEmpty(deviceInfo.getOSVersion()) ? JSONObject.NULL : deviceInfo.getOSVersion());
            jsonObject.put("os_sn", TextUtils.isEmpty(deviceInfo.getSerial()) ? JSONObject.NULL : deviceInfo.getSerial());

            // Width and height are taken as the shorter and longer screen sides, so the report
            // does not depend on orientation. For example, 1920 by 1080 in landscape is sent as sw
            // 1080 and sh 1920.
            int sWidth = Math.min(deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());
            int sHeight = Math.max(deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());

            jsonObject.put("sw", sWidth);
            jsonObject.put("sh", sHeight);

            jsonObject.put("sd", deviceInfo.getScreenDensity());
            jsonObject.put("ori", TextUtils.isEmpty(deviceInfo.getOrientationText()) ? JSONObject.NULL : deviceInfo.getOrientationText());
            jsonObject.put("loc", getLocationJSON());
            jsonObject.put("net", TextUtils.isEmpty(deviceInfo.getConnectionTypeName()) ? JSONObject.NULL : deviceInfo.getConnectionTypeName());
            jsonObject.put("roaming", deviceInfo.isNetworkRoaming());
            jsonObject.put("dnt", TextUtils.isEmpty(deviceInfo.getDnt()) ? JSONObject.NULL : deviceInfo.getDnt());
            jsonObject.put("term", TextUtils.isEmpty(deviceInfo.getDeviceName()) ? JSONObject.NULL : deviceInfo.getDeviceName());
            jsonObject.put("language", TextUtils.isEmpty(deviceInfo.getLanguage()) ? JSONObject.NULL : deviceInfo.getLanguage());
            jsonObject.put("carr", TextUtils.isEmpty(deviceInfo.getCarrier()) ? JSONObject.NULL : deviceInfo.getCarrier());
            jsonObject.put("mcc", TextUtils.isEmpty(deviceInfo.getCarrierMCC()) ? JSONObject.NULL : deviceInfo.getCarrierMCC());
            jsonObject.put("mnc", TextUtils.isEmpty(deviceInfo.getCarrierMNC()) ? JSONObject.NULL : deviceInfo.getCarrierMNC());
            jsonObject.put("app_key", TextUtils.isEmpty(SDKController.getInstance().getUserKey()) ? JSONObject.NULL : SDKController.getInstance().getUserKey());

        } catch(Exception e){
            // A failure partway through is only logged, and the partly filled object is returned
            // without the keys after the failing put.
            VLog.e(TAG, "getNormalDeviceField: error = " + Utils.getExceptionCallStack(e));
        }

        return jsonObject;
    }

    /**
     * Copies the normal field through toString and re-parsing, so the overrides do not touch the
     * normal object. The result is null if the copy throws, and only partly overridden if a later
     * put throws.
     */
    private JSONObject getTestDeviceField() {
        JSONObject jsonObject = null;
        JSONObject tempJSON = getNormalDeviceField();

        try {
            jsonObject = new JSONObject(tempJSON.toString());
            jsonObject.put("app", TextUtils.isEmpty(ADNTestConfig.getAppId()) ? JSONObject.NULL : ADNTestConfig.getAppId());
            jsonObject.put("app_key", TextUtils.isEmpty(ADNTestConfig.getApiKey()) ? JSONObject.NULL : ADNTestConfig.getApiKey());

        } catch(Exception e){
            VLog.e(TAG, "getTestDeviceField: error = " + Utils.getExceptionCallStack(e));
        }

        return jsonObject;

    }

    /**
     * Takes lng from the pair's first value and lat from its second. An empty object is returned
     * when no location is known or a put fails, so "loc" is never absent.
     */
    private JSONObject getLocationJSON(){
        JSONObject jsonObject = new JSONObject();
        Pair<Double, Double> location = SDKController.getInstance().getDeviceInfo().getLocation();
        if(location != null) {
            try {
                jsonObject.put("lng", location.first);
                jsonObject.put("lat", location.second);
            } catch (Exception ex) {

            }
        }

        return jsonObject;
    }

    /**
     * Pushes the stored device field back only when flagged, then delegates the event to the
     * logger.
     */
    protected void sendEvent(String action, String label, JSONObject ext){
        if(mShouldDeviceUpdate) {
            mGuruLogger.putIntoRootJSON("device", mDeviceField);
            mShouldDeviceUpdate = false;
        }

        mGuruLogger.sendEvent(action, label, ext);
    }

    public String getSessionToken(){
        return mGuruLogger.getSessionToken();
    }

    /**
     * Applies the same rule as setupProfileTokens: null or empty clears android_gaid. It may be
     * reached from the asynchronous callback on a background thread.
     */
    public void setGoogleAdId(String googleAdId) {
        if(googleAdId == null || googleAdId.length() == 0) {
            mGuruLogger.setProfileTokenNull("android_gaid");
        } else {
            mGuruLogger.setProfileToken("android_gaid", googleAdId);
        }
    }

    public void addCoupleToken(String propertyID, String value) {
        mGuruLogger.setCoupleToken(propertyID, value);
    }

    /**
     * Null or empty strings become JSONObject.NULL. A JSONException is swallowed and its stack
     * trace is printed only when error logging is enabled.
     */
    protected void updateValueInJSON(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, (value == null || value.length() == 0) ? JSONObject.NULL : value);
        } catch (JSONException e) {
            if (VM5Log.isErrorLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only null maps to JSONObject.NULL, so a value of zero is kept as 0.
     */
    protected void updateValueInJSON(JSONObject jsonObject, String key, Integer value) {
        try {
            jsonObject.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            if (VM5Log.isErrorLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

}
