/*
 * Defines the contract for one ad backend: connecting, fetching ads for a placement, sending or
 * building tracking for events, and managing a connection cache. Async calls return a boolean and
 * report their outcome through the matching handler's onSuccess or onFailure with a message.
 * getTag gives the key AdServerManager stores each backend under.
 */
package com.core.adnsdk;

import android.content.Context;

import java.util.List;

abstract class AdServer {
    interface ConnectHandler {
        void onSuccess();
        void onFailure(String errMsg);
    }

    interface FetchAdHandler {
        void onSuccess(List<AdInfoObject> adInfoList);
        void onFailure(String errMsg);
    }

    interface TrackHandler {
        void onSuccess();
        void onFailure(String errMsg);
    }

    /**
     * The context is not stored here; subclasses keep their own.
     */
    AdServer(Context context) {

    }

    public abstract void release();

    public abstract String getTag();

    public abstract boolean connect(String placeId, String caps, ConnectHandler connectHandler);

    public abstract boolean fetchAd(String placeId, String placeName, AdInfoType adInfoType, int amount, FetchAdHandler fetchAdHandler);

    public abstract boolean track(String placeId, String placeName, AdObject adObject, TrackingEvent event, TrackHandler handler);

    public abstract boolean checkAppList();

    public abstract String getTrackingUrl(String placeId, String placeName, AdObject adObject, TrackingEvent event);

    // flush connection cache
    public abstract void flushConnectionCache();

    // clear connection cache
    public abstract void clearConnectionCache();
}
