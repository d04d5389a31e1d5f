/*
 * Static facade over the SDK singletons: initialize passes the Context and key to
 * CentralManager.getInstance(context).init, the cache calls use the no-argument getInstance, and
 * getLatestVersion asks SDKController's device info, reporting to the given listener.
 */
package com.core.adnsdk;

import android.content.Context;

public class ADN {
    private static final String TAG = "ADN";

    public static void initialize(Context context, String key) {
        CentralManager.getInstance(context).init(key);
    }

    public static int getMemoryCacheSize() {
        return CentralManager.getInstance().getAdViewLoader().getCacheSize();
    }

    public static void clearResourceCache() {
        CentralManager.getInstance().clearResourceCache();
    }

    public static void clearConnectionCache() {
        CentralManager.getInstance().clearConnectionCache();
    }

    public static void getLatestVersion(Context context, SDKDeviceInfo.VersionListener listener) {
        SDKController.getInstance().getDeviceInfo().getLatestVersion(context, listener);
    }
}
