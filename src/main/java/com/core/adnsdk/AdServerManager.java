/*
 * Keeps a lazily created, process-wide registry of ad backends keyed by each backend's getTag. The
 * constructor builds both backends, so they receive the Context of the first getInstance call and
 * later contexts are ignored. release shuts down each backend and empties the map, but the
 * singleton remains, so later lookups return null.
 */
package com.core.adnsdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AdServerManager {
    private static final String TAG = AdServerManager.class.getSimpleName();

    private static volatile AdServerManager mAdServerManager = null;
    private ConcurrentHashMap<String, AdServer> mAdServerMap = null;

    public static AdServerManager getInstance(Context context) {
        // Double-checked locking on a volatile field builds only one instance.
        if (mAdServerManager == null) {
            synchronized (AdServerManager.class) {
                if (mAdServerManager == null)
                    mAdServerManager = new AdServerManager(context);
            }
        }

        return mAdServerManager;
    }

    private AdServerManager(Context context) {
        mAdServerMap = new ConcurrentHashMap<>();
        AdServer gmobiAdServer = new GMobiAdServer(context);
        mAdServerMap.put(gmobiAdServer.getTag(), gmobiAdServer);
        AdServer applauseAdServer = new ApplauseAdServer(context);
        mAdServerMap.put(applauseAdServer.getTag(), applauseAdServer);
        mAdServerManager = this;
    }

    public AdServer getAdServerByName(String adServerName) {
        return mAdServerMap.get(adServerName);
    }

    /**
     * Returns the live map, so changes made through it affect lookups.
     */
    public Map<String, AdServer> getAdServers() {
        return mAdServerMap;
    }

    public void release() {
        for (String name : mAdServerMap.keySet()) {
            AdServer adServer = mAdServerMap.get(name);
            adServer.release();
        }

        mAdServerMap.clear();
    }
}
