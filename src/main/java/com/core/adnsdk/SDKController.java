/*
 * Process-wide singleton holding device info, the API key or client credentials, and per-placement
 * test-mode flags. getInstance(Context) creates it lazily with double-checked locking on a
 * volatile field; getInstance() only returns it and throws until the first has run. In client
 * mode, set by setClientMode, the user id and key come from the client credentials. Otherwise they
 * come from the package name and setUserKey. The test flags are static, so they survive release.
 */
package com.core.adnsdk;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class SDKController {

    private final static String TAG = "SDKController";
    /**
     * volatile makes other threads see a fully built instance after the locked check.
     */
    private static volatile SDKController mSDKController = null;
    private static final ConcurrentHashMap<String, Boolean> mTestModeMap
            = new ConcurrentHashMap<String, Boolean>();
    private SDKDeviceInfo mDeviceInfo = null;
    private String mApiKey;
    private boolean mIsClientMode;
    private String mClientId;
    private String mClientKey;

    /**
     * The context is only used on first construction; later calls ignore it.
     */
    public static SDKController getInstance(Context context) {
        if (mSDKController == null) {
            synchronized (SDKController.class) {
                if (mSDKController == null) {
                    mSDKController = new SDKController(context);
                }
            }
        }
        return mSDKController;
    }

    /**
     * Throws IllegalStateException before first creation and again after release.
     */
    public static SDKController getInstance() {
        if (mSDKController == null) {
            throw new IllegalStateException("SDKController was not initialized");
        }
        return mSDKController;
    }

    SDKController(Context context) {
        mDeviceInfo = new SDKDeviceInfo(context);
        VLog.i(TAG, "SDKController constructed!");
    }

    public String getUserId() {
        return mIsClientMode ? mClientId : mDeviceInfo.getPackageName();
    }

    public void setUserKey(String userKey) {
        mApiKey = userKey;
    }

    public String getUserKey() {
        return mIsClientMode ? mClientKey : mApiKey;
    }

    /**
     * Drops the singleton: the next getInstance(Context) builds a new one with fresh device info,
     * no key and client mode off.
     */
    public void release() {
        mSDKController = null;
    }

    public String getSdkVersion() {
        // Reports the build's VERSION_CODE as a string.
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public String getSdkBuild() {
        return "0.0";
    }

    public String getSdkName() {
        return "ADNSDK";
    }

    public SDKDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public boolean isTestMode(String placementId) {
        // A placement with no entry counts as not in test mode.
        if (mTestModeMap.get(placementId) == null) {
            return false;
        }
        return mTestModeMap.get(placementId).booleanValue();
    }

    public void setTestMode(String placementId, boolean enable) {
        // ConcurrentHashMap rejects null keys, so placementId must not be null here or in the
        // other test-mode methods.
        mTestModeMap.put(placementId, enable);
    }

    public void clearTestMode(String placementId) {
        mTestModeMap.remove(placementId);
    }

    /**
     * Package-private; no method here turns client mode off again short of release.
     */
    void setClientMode(String clientId, String clientKey) {
        mIsClientMode = true;
        mClientId = clientId;
        mClientKey = clientKey;
    }
}
