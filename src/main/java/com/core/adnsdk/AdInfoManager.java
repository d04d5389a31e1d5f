/*
 * Keeps one pool of prefetched ads per placement ID in a process-wide singleton and serves ad
 * requests from those pools. A caller registers a placement with init, and fetchAdInfo then takes
 * up to N ads from its queue and hands them to the listener. If the queue is empty, the ads are
 * requested from the server directly. Whenever a queue falls to half its max size or below after
 * delivering ads, it is topped up with a preload. Server results arrive through callbacks, so the
 * table and queues use concurrent collections, and a volatile per-queue cancel flag lets
 * release(placeId) silence callbacks that arrive later. A failed fetch leads to one reconnect and
 * retry before the listener hears of the failure.
 */
package com.core.adnsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implement ad info storage, provide interface for polling, preloading ads.
 */
class AdInfoManager {

    private static final String TAG = "AdInfoManager";

    private Context mContext;

    private AdInfoManagerListener mListener;

    /**
     * Maps placement ID to its ad pool; entries are added by init and removed by release(placeId).
     */
    private final ConcurrentHashMap<String, AdInfoQueue> mAdTable;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AdInfoManager mAdInfoManager = null;

    /**
     * The context from the first call is the one kept; contexts passed in later calls are ignored
     * until release() clears the instance.
     */
    public static AdInfoManager getInstance(Context context) {
        if (mAdInfoManager == null) {
            synchronized (AdInfoManager.class) {
                if (mAdInfoManager == null) {
                    mAdInfoManager = new AdInfoManager(context);
                }
            }
        }
        return mAdInfoManager;
    }

    private AdInfoManager(Context context) {

        mContext    = context;
        mListener   = null;
        mAdTable = new ConcurrentHashMap<>();

        mAdInfoManager = this;
        VLog.i(TAG, "AdInfoManager constructed!");
    }

    /**
     * Drops every pool and the singleton, so the next getInstance builds a fresh manager; unlike
     * release(placeId), it does not cancel queues or flush server connections.
     */
    public void release() {

        mAdTable.clear();
        mListener   = null;
        mContext    = null;

        mAdInfoManager = null;
    }

    /**
     * Only the first call per placeId creates a queue; a repeat call keeps the existing queue and
     * ignores the new name, type and size.
     */
    public void init(String placeId, String placeName, AdInfoType adInfoType, int maxPoolSize) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) {
            adInfoQueue = new AdInfoQueue(placeId, placeName, adInfoType, maxPoolSize);
            mAdTable.put(placeId, adInfoQueue);
        }

        VLog.d(TAG, "AdInfoManager init ad type:" + adInfoType.name() + ", table size:" + mAdTable.size());
    }

    /**
     * Returns false only for a placeId that init never registered; true means a request was
     * started, and the ads arrive through the listener, either at once from the pool or later from
     * the server.
     */
    public boolean fetchAdInfo(String placeId, int adCount) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) return false;

        adInfoQueue.poll(adCount);
        return true;
    }

    public String getPlacement(String placeId) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) return "";

        return adInfoQueue.getPlacement();
    }

    public AdServer getAdServer(String placeId) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) return null;

        return adInfoQueue.getAdServer();
    }

    /**
     * True only when the pool currently holds at least one ad, not merely when the placement is
     * registered.
     */
    public boolean hasAdInfo(String placeId) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) return false;

        if (adInfoQueue.size() == 0) return false;
        else return true;
    }

    public void preload(String placeId) {

        AdInfoQueue adInfoQueue = mAdTable.get(placeId);
        if (adInfoQueue == null) return;

        adInfoQueue.preload();
    }

    /**
     * Flushes the server connection cache and marks the queue cancelled before removing it, so
     * fetches already in flight drop their results instead of filling a queue nobody reads.
     */
    public void release(String placeId) {

        if (mAdTable.get(placeId) != null) {
            mAdTable.get(placeId).getAdServer().flushConnectionCache();
            mAdTable.get(placeId).cancel();
            mAdTable.remove(placeId);
        }
    }

    public void setListener(AdInfoManagerListener listener) {

        mListener = listener;
    }

    /**
     * onAdInfoLoaded can receive an empty list when a direct fetch comes back with no usable ads.
     */
    interface AdInfoManagerListener {
        void onAdInfoLoaded(String placeId, String placeName, List<AdInfoObject> adInfoObjects);
        void onAdInfoFailed(String placeId, String placeName);
    }

    class AdInfoQueue {

        private final Queue<AdInfoObject> mAdQueue;

        private final String mPlaceId;
        private final String mPlaceName;
        private final AdInfoType mAdInfoType;
        private String      mCaps;
        private String      mPlaceType;
        private String      mPlaceTypeFullName;
        private final int   mPoolMaxSize;
        /**
         * Half the max pool size, using integer division (max 5 gives 2); a pool at or below this
         * size after a delivery is refilled.
         */
        private final int   mRefillLine;

        /**
         * Set by cancel and checked first in every server and reconnect callback, so nothing is
         * queued or reported after release.
         */
        private volatile boolean mIsCancelled;

        private AdServer mAdServer;

        public AdInfoQueue(String placeId, String placeName, AdInfoType adInfoType, int poolSize) {

            mPlaceId        = placeId;
            mPlaceName      = placeName;
            mPoolMaxSize    = poolSize;
            mRefillLine     = mPoolMaxSize / 2;
            mAdQueue        = new ConcurrentLinkedQueue<>();
            mAdInfoType     = adInfoType;
            parseAdInfoType(adInfoType);

            // Each queue looks up its server by this fixed name; every fetch and reconnect for the
            // placement goes through it.
            mAdServer = CentralManager.getInstance().getAdServerByName("GMobi");
        }

        private void parseAdInfoType(AdInfoType adInfoType) {

            mCaps               = adInfoType.caps;
            mPlaceType          = adInfoType.placeType;
            mPlaceTypeFullName  = AdInfoType.getPlaceTypeFullName(mPlaceType);
        }

        public int size() {
            return mAdQueue.size();
        }

        public String getPlacement() {
            return mPlaceName;
        }

        public String getType() {
            return mPlaceTypeFullName;
        }

        public AdServer getAdServer() { return mAdServer; }

        public void cancel() { mIsCancelled = true; }

        public void poll(final int count) {

            VLog.i(TAG, "Start reload ads. pool size:" + count
                    + " size:" + mAdQueue.size() + " refill:" + mRefillLine);

            int reqCount = count;
            List<AdInfoObject> ads = new ArrayList<>();
            while (reqCount != 0 && mAdQueue.size() > 0) {

                AdInfoObject adInfoObject = mAdQueue.poll();
                ads.add(adInfoObject);

                Session session = adInfoObject.getSession();
                if (session != null) {

                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD);
                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_IN_CACHE);
                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD_SUCCESS);
                }

                --reqCount;
            }

            if (ads.size() != 0) {

                if (mListener != null) {

                    mListener.onAdInfoLoaded(mPlaceId, mPlaceName, ads);
                }

                // The refill happens only after a delivery from the pool; the empty-pool path
                // refills inside the fetch callback instead.
                if (mAdQueue.size() <= mRefillLine) {

                    reload(mPoolMaxSize - mAdQueue.size(), true, true);
                }
            }
            else {

                // Empty pool: fetch count ads directly for the caller, with isPreload false so
                // that the listener gets them.
                reload(count, false, true);
            }
        }

        public void preload() {

            // Requests only the shortfall; a full pool asks for 0, but fetchAd is still called.
            reload(mPoolMaxSize - mAdQueue.size(), true, true);
        }

        /**
         * @param count         Request count
         * @param isPreload     Whether store in pool
         * @param isFirstLoad   Whether first attempt reconnect server
         */
        private void reload(final int count, final boolean isPreload, final boolean isFirstLoad) {

            // fetchAd is always asked for mPoolMaxSize ads. count only decides how many results go
            // to the listener and is logged with LOAD_AD. A false return means the request could
            // not be issued and is handled after this call.
            boolean ret = mAdServer.fetchAd(mPlaceId, mPlaceName, mAdInfoType, mPoolMaxSize, new AdServer.FetchAdHandler() {
                @Override
                public void onSuccess(List<AdInfoObject> adObjects) {

                    if (mIsCancelled) return;

                    VLog.i(TAG, "request count = " + count
                            + ", " + "response count = " + adObjects.size()
                            + ", isPreload = " + isPreload
                            + ", max pool size = " + mPoolMaxSize);

                    List<AdInfoObject> adObjectList = new ArrayList<>();
                    List<AdInfoObject> preloadAdObjectList = new ArrayList<>();

                    // A preload hands nothing to the listener, so the returned ads go into the pool,
                    // up to its max size.
                    int requestCount = isPreload ? 0 : count;

                    // The first ad handed to the caller is logged as a network load carrying the
                    // requested count; the rest are logged as loads from cache.
                    boolean isFirst = true;
                    if (adObjects != null) {

                        for (int i = 0; i < adObjects.size(); i++) {
                            AdInfoObject adInfoObject = adObjects.get(i);
                            if (adInfoObject == null) continue;

                            Session session = adInfoObject.getSession();

                            // Ads go to the caller until requestCount runs out, and the rest join
                            // the pool only while it is below max, so extras are dropped. For
                            // example, with a count of 2, 5 ads returned and a pool holding 3 of a
                            // max of 4: 2 go to the caller, 1 is pooled and 2 are discarded.
                            if (requestCount != 0) {

                                if (isFirst) {

                                    isFirst = false;

                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD);
                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD, count);
                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD_SUCCESS);
                                }
                                else {

                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD);
                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_IN_CACHE);
                                    session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD_SUCCESS);
                                }

                                adObjectList.add(adInfoObject);

                                requestCount--;
                            } else if (mAdQueue.size() < mPoolMaxSize) {

                                preloadAdObjectList.add(adInfoObject);
                                mAdQueue.add(adInfoObject);
                            }
                        }
                    }

                    /** no ad */
                    if (adObjects.size() == 0) {

                        // A response with no ads has no ad session to log on, so a fresh session
                        // for this placement records the failure.
                        Session session = new Session(mPlaceId, mPlaceTypeFullName);

                        session.updateAdInfo(mPlaceId, mPlaceName, mPlaceTypeFullName);
                        session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD);
                        session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD, count);
                        session.getLoadAnalytics().sendStateEvent(FundamentalAnalytics.Event.LOAD_AD_FAIL, "no ad");
                    }

                    // On a direct fetch the listener is called even when no ads were kept, with an
                    // empty list.
                    if (mListener != null && !isPreload) {

                        mListener.onAdInfoLoaded(mPlaceId, mPlaceName, adObjectList);
                    }

                    // The refill it may start is a preload, which skips this branch, so a refill
                    // never triggers another refill.
                    if (!isPreload) {

                        if (mAdQueue.size() <= mRefillLine) {

                            reload(mPoolMaxSize - mAdQueue.size(), true, true);
                        }
                    }
                }

                @Override
                public void onFailure(String errorMsg) {

                    if (mIsCancelled) return;

                    // Only the first attempt reconnects; the retry passes isFirstLoad false, so a
                    // second failure goes straight to the listener, which limits it to one retry.
                    if (isFirstLoad) {

                        mAdServer.connect(mPlaceId, mCaps, new AdServer.ConnectHandler() {
                            @Override
                            public void onSuccess() {

                                if (mIsCancelled) return;

                                reload(count, isPreload, false);

                                VLog.i(TAG, "Reconnect server success.");
                            }

                            @Override
                            public void onFailure(String errorMsg) {

                                if (mIsCancelled) return;

                                // Preload failures are never reported; only direct fetches notify
                                // the listener.
                                if (mListener != null && !isPreload) {
                                    mListener.onAdInfoFailed(mPlaceId, mPlaceName);
                                }
                            }
                        });
                    }
                    else {

                        if (mListener != null && !isPreload) {
                            mListener.onAdInfoFailed(mPlaceId, mPlaceName);
                        }
                    }
                }
            });

            // A request that could not be issued gets the same reconnect-once-then-fail treatment
            // as a failed response.
            if (ret == false) {
                if (isFirstLoad) {
                    mAdServer.connect(mPlaceId, mCaps, new AdServer.ConnectHandler() {
                        @Override
                        public void onSuccess() {

                            if (mIsCancelled) return;

                            reload(count, isPreload, false);

                            VLog.i(TAG, "Reconnect server success.");
                        }

                        @Override
                        public void onFailure(String errorMsg) {

                            if (mIsCancelled) return;

                            if (mListener != null && !isPreload) {
                                mListener.onAdInfoFailed(mPlaceId, mPlaceName);
                            }
                        }
                    });
                } else {
                    if (mListener != null && !isPreload) {
                        mListener.onAdInfoFailed(mPlaceId, mPlaceName);
                    }
                }
            }
        }
    }
}
