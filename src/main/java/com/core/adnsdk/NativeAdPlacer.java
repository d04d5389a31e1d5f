/*
 * Inserts native ads from one CentralManager placement into a ListView at evenly spaced adjusted
 * positions, then renders, recycles and replaces them. Ads announced by onAdReady wait in mAdPool;
 * getAdViewType(position) moves the oldest one into mPlacedAdMap when that position is an empty ad
 * slot, and getAdView draws it through the AdRenderer registered for its view type, so an adapter
 * must call getAdViewType for a position before getAdView. getAdjustedCount and
 * getOriginalPosition convert between list rows and content rows. A watched ad can be replaced: a
 * pooled ad is preloaded, parked in mPrefetchAdDoneMap and swapped in on the next getAdView for
 * that row. The list's scroll and recycler hooks are taken over here and forwarded to listeners
 * given through this class's setters.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

class NativeAdPlacer implements AbsListView.OnScrollListener {

    private static final String TAG = "NativeAdPlacer";
    public static final int CONTENT_VIEW_TYPE = 0;
    /**
     * Adjusted position of the first ad slot. With the defaults, slots fall at 3, 8, 13 and so on,
     * because the default step of 5 is used as is, while setRepeatFrequency adds one to its
     * argument.
     */
    private static final int DEFAULT_START_POSITION = 3;
    private static final int DEFAULT_REPEAT_FREQUENCY = 5;
    private static final int DEFAULT_MAX_BUFFER = 5;
    private static final int DEFAULT_MIN_BUFFER = 0;
    private Activity mActivity;
    private ListView mListView;
    private CentralManager mCentralManager;
    private AdPoolListener mAdPoolListener = null;
    private NativeAdListener mNativeAdListener = null;
    /**
     * Passed to CentralManager.init as the buffer size for this placement.
     */
    private final int mMaxBufferSize = DEFAULT_MAX_BUFFER;
    private final int mMinBufferSize = DEFAULT_MIN_BUFFER;
    private int mAdStartIndex = DEFAULT_START_POSITION;
    /**
     * Step between ad slots in adjusted positions, counting the ad row itself, so a step of 6
     * leaves five content rows between ads.
     */
    private int mAdRepeatFrequency = DEFAULT_REPEAT_FREQUENCY;
    private final String mPlaceId;
    /**
     * Ads reported ready but not yet placed or preloaded as replacements, handed out oldest first.
     */
    private final Queue<NativeAd> mAdPool = new LinkedList<>();
    private final HashMap<AdViewType, AdRenderer> mAdRenderMap = new HashMap<>();
    /**
     * Adjusted list position to the ad shown there; a TreeMap so getOriginalPosition can count the
     * ads above a position with subMap.
     */
    private final TreeMap<Integer, NativeAd> mPlacedAdMap = new TreeMap<>();
    /**
     * Reverse of mPlacedAdMap, used to report adjusted positions in listener callbacks; an ad
     * missing from it is reported at -1.
     */
    private final HashMap<AdObject, Integer> mAdPositionMap = new HashMap<>();
    /**
     * Replacement ads whose resources are still loading, keyed by the position of the ad they will
     * replace, at most one per position.
     */
    private final HashMap<Integer, NativeAd> mPrefetchAdMap = new HashMap<>();
    /**
     * Replacement ads that finished loading and wait for the next getAdView at their position to
     * be swapped in.
     */
    private final HashMap<Integer, NativeAd> mPrefetchAdDoneMap = new HashMap<>();
    private final AdInfoType mAdInfoType;
    private Handler mHandler = null;
    private static final int DELAYED_IMPRESSION_DURATION = 200;
    /**
     * Pending interaction registrations per ad; an entry exists only between a finished render and
     * its delayed runnable, which lets cleanup decide between cancelling the runnable and
     * unregistering the view.
     */
    private final HashMap<AdObject, Runnable> mDelayedImpressionMap = new HashMap<>();
    private int mOriginalCount = 0;
    /**
     * Set by onResume and cleared by onPause; replacement preloads in onAdWatched only start while
     * it is true.
     */
    private boolean mIsInResumed;


    public NativeAdPlacer(@NonNull Activity activity, @NonNull ListView listView, @NonNull String name) {
        this(activity, listView, name, AdViewType.CARD_VIDEO);
    }

    public NativeAdPlacer(@NonNull Activity activity, @NonNull ListView listView, @NonNull String name, @NonNull AdViewType type) {
        this(activity, listView, name, type, null);
    }

    /**
     * Order matters here: renderers are registered before any ad can arrive, the placement id from
     * init must exist before the listener and loadAd use it, and the list hooks are installed
     * last, replacing any scroll or recycler listener already set on the list.
     */
    public NativeAdPlacer(@NonNull Activity activity, @NonNull ListView listView, @NonNull String name, @NonNull AdViewType type, @Nullable AdRenderer render) {
        mActivity = activity;
        mListView = listView;
        mHandler = new Handler(Looper.getMainLooper());
        switch (type) {
            case BANNER:
                mAdInfoType = AdInfoType.BANNER;
                break;
            case BANNER_VIDEO:
                mAdInfoType = AdInfoType.BANNER_VIDEO;
                break;
            case CARD:
                mAdInfoType = AdInfoType.CARD;
                break;
            case CARD_VIDEO:
                mAdInfoType = AdInfoType.CARD_VIDEO;
                break;
            default:
                mAdInfoType = AdInfoType.CARD_VIDEO;
                break;
        }
        // Renderers for both video view types are registered first. createNativeAd gives each ad
        // the placer's own view type. If a renderer is then set for the same type, the default one
        // is released.
        setupDefaultRenderer();
        if (render == null) {
            render = getDefaultRenderer(mAdInfoType);
        }
        // For BANNER or CARD this adds a third renderer, so getAdViewTypeCount returns 3; for the
        // two video types it replaces a default and the count stays 2.
        setAdRenderer(render, getAdViewType(mAdInfoType));

        mCentralManager = CentralManager.getInstance(activity);
        // The returned id keys every later CentralManager call made by this placer.
        mPlaceId = mCentralManager.init(activity, name, mAdInfoType, mMaxBufferSize);
        VLog.d(TAG, "adInfoType = " + mAdInfoType + ", placeId = " + mPlaceId);

        mCentralManager.setListener(mPlaceId, new CentralManager.CentralManagerListener() {

                    @Override
                    public void onAdReady(AdObject adObject) {
                        VLog.d(TAG, "onAdReady");
                        // A ready ad is only queued here; it reaches the list when a later
                        // getAdViewType hits an empty ad slot, and updateAdPlacer meanwhile
                        // notifies mNativeAdListener.
                        NativeAd nativeAd = createNativeAd(adObject);
                        mAdPool.add(nativeAd);
                        updateAdPlacer();
                    }

                    @Override
                    public void onAdError(AdObject adObject, ErrorMessage errorMessage) {
                        VLog.d(TAG, "onAdError: " + errorMessage);
                        // Positions come from mAdPositionMap, so events for ads that were never
                        // placed are reported at -1.
                        if (mAdPoolListener != null) {
                            mAdPoolListener.onError(getAdPosition(adObject), errorMessage);
                        }
                    }

                    @Override
                    public void onAdClicked(AdObject adObject) {
                        VLog.d(TAG, "onAdClicked");
                        if (mAdPoolListener != null) {
                            mAdPoolListener.onAdClicked(getAdPosition(adObject));
                        }
                    }

                    @Override
                    public void onAdFinished(AdObject adObject) {
                        VLog.d(TAG, "onAdFinished");
                        if (mAdPoolListener != null) {
                            mAdPoolListener.onAdFinished(getAdPosition(adObject));
                        }
                    }

                    @Override
                    public void onAdReleased(AdObject adObject) {
                        VLog.d(TAG, "onAdReleased");
                        if (mAdPoolListener != null) {
                            mAdPoolListener.onAdReleased(getAdPosition(adObject));
                        }
                    }

                    @Override
                    public boolean onAdWatched(AdObject adObject) {
                        VLog.d(TAG, "onAdWatched");
                        boolean bHandled = false;
                        if (mAdPoolListener != null) {
                            bHandled = mAdPoolListener.onAdWatched(getAdPosition(adObject));
                        }
                        // When the app handles the watched event while resumed, a pooled ad is
                        // preloaded to replace this one: the current ad's impression is paused,
                        // the new ad's resources load under MyAdObjectPreLoadListener, and the
                        // actual swap happens later in getAdView. Nothing starts if the pool is
                        // empty or a replacement for this position is already loading.
                        if (bHandled && mIsInResumed) {
                            int pos = getAdPosition(adObject);
                            if (hasAdInPool() && mPrefetchAdMap.get(pos) == null) {
                                mCentralManager.pauseImpression(adObject);
                                NativeAd prefetchNativeAd = mAdPool.poll();
                                mPrefetchAdMap.put(pos, prefetchNativeAd);
                                // Any earlier load on the pooled ad is cancelled before the
                                // preload starts.
                                prefetchNativeAd.getAdObject().cancelLoadResources(mActivity);
                                MyAdObjectPreLoadListener adObjectPreLoadListener = new MyAdObjectPreLoadListener(pos, prefetchNativeAd);
                                prefetchNativeAd.getAdObject().loadResources(mActivity, adObjectPreLoadListener);
                            }
                        }
                        return bHandled;
                    }

                    @Override
                    public void onAdImpressed(AdObject adObject) {
                        if (mAdPoolListener != null) {
                            mAdPoolListener.onAdImpressed(getAdPosition(adObject));
                        }
                    }

                    @Override
                    public void onVideoPause(AdObject adObject) {
                        VLog.d(TAG, "onVideoPause");
                    }

                    @Override
                    public void onVideoStart(AdObject adObject) {
                        VLog.d(TAG, "onVideoStart");
                    }

                    @Override
                    public void onVideoFinish(AdObject adObject) {
                        VLog.d(TAG, "onVideoFinish");
                    }
                });

        // Requests the first ad; further ads are requested whenever getAdFromPool runs and
        // whenever a replacement preload finishes.
        mCentralManager.loadAd(mPlaceId);
        mListView.setRecyclerListener(mRecyclerListener);
        mListView.setOnScrollListener(this);

        setTestMode(false);
    }

    /**
     * Maps the placement type to the view type of the same name; createNativeAd uses it, so every
     * ad from this placer shares one view type.
     */
    private AdViewType getAdViewType(@NonNull AdInfoType type) {
        AdViewType adViewType;
        switch (type) {
            case BANNER:
                adViewType = AdViewType.BANNER;
                break;
            case BANNER_VIDEO:
                adViewType = AdViewType.BANNER_VIDEO;
                break;
            case CARD:
                adViewType = AdViewType.CARD;
                break;
            case CARD_VIDEO:
                adViewType = AdViewType.CARD_VIDEO;
                break;
            default:
                adViewType = AdViewType.CARD_VIDEO;
        }
        return adViewType;
    }

    AdInfoType getAdInfoType(){
        return mAdInfoType;
    }
    public void setTestMode(boolean isTest) {
        mCentralManager.setTestMode(mPlaceId, isTest);
    }

    public void setAdListener(@Nullable AdPoolListener listener) {
        mAdPoolListener = listener;
    }

    public void setNativeAdListener(@Nullable NativeAdListener listener) {
        mNativeAdListener = listener;
    }

    /**
     * Banner types get the banner renderer and both card types the card renderer.
     */
    private AdRenderer getDefaultRenderer(@NonNull AdInfoType adInfoType) {
        if (adInfoType == AdInfoType.BANNER || adInfoType == AdInfoType.BANNER_VIDEO) {
            return new DefaultBannerAdRenderer();
        } else {
            return new DefaultCardAdRenderer();
        }
    }

    private void setupDefaultRenderer() {
        setAdRenderer(getDefaultRenderer(AdInfoType.BANNER_VIDEO), AdViewType.BANNER_VIDEO);
        setAdRenderer(getDefaultRenderer(AdInfoType.CARD_VIDEO), AdViewType.CARD_VIDEO);
    }

    /**
     * Any renderer already registered for the view type is released before the new one is stored
     * and initialised with the activity. Ads already shown with that type are later cleaned by the
     * new renderer, since cleanUpNativeAdView looks the renderer up at cleanup time.
     */
    public void setAdRenderer(@NonNull AdRenderer adRenderer, @NonNull AdViewType viewType) {
        if (mAdRenderMap.get(viewType) != null) {
            mAdRenderMap.get(viewType).release();
        }
        mAdRenderMap.put(viewType, adRenderer);
        adRenderer.init(mActivity);
    }

    /**
     * Negative values throw and leave the current start index unchanged.
     */
    public void setStartPosition(int adStartPos) {

        if (adStartPos < 0) {
            throw new IllegalStateException("Failed to set starting position: value was negative. The default value "
                    + mAdStartIndex + " was used instead");
        }
        mAdStartIndex = adStartPos;
    }


    /**
     * The argument counts content rows between ads, so one is added to get the slot step: with
     * start 3 and frequency 5 the step is 6 and ads land at 3, 9, 15. Negative values throw and
     * leave the step unchanged.
     */
    public void setRepeatFrequency(int frequency) {
        if (frequency < 0) {
            throw new IllegalStateException("Failed to set frequency: value was negative. The default value "
                    + mAdRepeatFrequency + " was used instead");
        }

        mAdRepeatFrequency = (frequency == 0) ? -1 : frequency + 1;
    }

    public void setRecyclerListener(@Nullable final AbsListView.RecyclerListener listener) {
        mDispatchRecyclerListener = listener;
    }

    private AbsListView.RecyclerListener mDispatchRecyclerListener;

    /**
     * Forwards to the app's listener first, then releases the ad that last used the recycled view.
     */
    private final AbsListView.RecyclerListener mRecyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            if (mDispatchRecyclerListener != null) {
                mDispatchRecyclerListener.onMovedToScrapHeap(view);
            }

            // Frees the ad that last used this recycled view. The holder position is the adjusted
            // position it was bound to; an ad since bound to another view is left there.
            if (isViewSupported(view)) {
                final BaseViewHolder holder = (BaseViewHolder) view.getTag();
                int boundPosition = holder.getPosition();
                final NativeAd nativeAd = mPlacedAdMap.get(boundPosition);
                if (nativeAd != null && nativeAd.getNativeAdView() == view) {
                    cleanUpNativeAdView(nativeAd);
                }
            }
        }
    };

    public void setOnScrollListener(
            @Nullable final AbsListView.OnScrollListener listener) {
        mDispatchOnScrollListener = listener;
    }

    private AbsListView.OnScrollListener mDispatchOnScrollListener;

    public void setItemCount(int itemCount) {
        mOriginalCount = itemCount;
    }

    /**
     * Called when an ad is queued, when one is placed, and when a replacement finishes preloading.
     */
    private void updateAdPlacer() {
        VLog.d(TAG, "updateAdPlacer");
        if (mNativeAdListener != null) {
            mNativeAdListener.onAdLoaded();
        }
    }

    /**
     * Content count plus the ads placed so far. Slots are filled only as getAdViewType reaches
     * them, so this grows while scrolling instead of reserving every future slot; an empty content
     * list yields 0 even when ads are placed.
     */
    public int getAdjustedCount(int originalCount) {
        if (originalCount == 0) {
            return 0;
        }
        return originalCount + mPlacedAdMap.size();
    }

    /**
     * Counts placed ads strictly above adjustedPosition and subtracts them. With ads at 3 and 9,
     * position 10 has two ads above it and maps to content item 8, and position 5 maps to 4.
     * Positions before the start index return unchanged. Passing an ad position itself returns the
     * index of the content item after it, e.g. 3 gives 3.
     */
    public int getOriginalPosition(int adjustedPosition) {
        if (mPlacedAdMap.isEmpty() || adjustedPosition < mAdStartIndex) {
            return adjustedPosition;
        }
        SortedMap<Integer, NativeAd> headMap = mPlacedAdMap.subMap(0, adjustedPosition);
        return adjustedPosition - headMap.size();
    }

    /**
     * Returns null for content rows and for ad slots not yet filled.
     */
    public Object getAdItem(int position) {
        return mPlacedAdMap.get(position);
    }

    private int getAdPosition(AdObject adObject) {
        Integer position = mAdPositionMap.get(adObject);
        if (position == null) {
            return -1;
        }
        return position;
    }

    /**
     * Every ad gets the placer's own view type, so only one of the registered renderers ever draws
     * ads.
     */
    private NativeAd createNativeAd(AdObject adObject) {
        if (adObject == null) {
            throw new IllegalStateException("AdObject can not be null");
        }

        AdViewType adViewType;


        adViewType = getAdViewType(mAdInfoType);
        return new NativeAd(adObject, adViewType);
    }

    /**
     * getAdView relies on this: a view passing the check is reused as an ad view and its tag is
     * cast to BaseViewHolder.
     */
    private boolean isViewSupported(View rootView) {
        return (rootView != null && rootView.getTag() != null && isTagSupported(rootView.getTag()));
    }

    /**
     * The convertView is first detached from the ad it last showed, then a finished replacement
     * for this position is swapped in, and finally the placed ad is rendered into the reused ad
     * view or a new one. Returns null for positions that are not ad slots, for slots the pool has
     * not filled, and for view types without a renderer.
     */
    public View getAdView(int position, View convertView, ViewGroup parent) {
        if (isViewSupported(convertView)) {
            BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
            int boundPosition = holder.getPosition();
            final NativeAd nativeAd = mPlacedAdMap.get(boundPosition);
            if (nativeAd != null && nativeAd.getNativeAdView() == convertView) {
                cleanUpNativeAdView(nativeAd);
            }
        }
        if (!isAdSlot(position)) {
            return null;
        }

        // The finished replacement takes over the slot: the old ad is detached from its view and
        // released to CentralManager, and the new ad is mapped to this position and reported
        // through onAdLoaded.
        if (mPrefetchAdDoneMap.get(position) != null) {
            NativeAd prefetchNativeAd = mPrefetchAdDoneMap.get(position);
            mPrefetchAdDoneMap.remove(position);

            NativeAd dirtyNativeAd = mPlacedAdMap.get(position);
            cleanUpNativeAdView(dirtyNativeAd);
            if (dirtyNativeAd != null) {
                mCentralManager.release(dirtyNativeAd.getAdObject());
            }

            mPlacedAdMap.put(position, prefetchNativeAd);
            mAdPositionMap.put(prefetchNativeAd.getAdObject(), position);
            if (mAdPoolListener != null) {
                mAdPoolListener.onAdLoaded(getAdPosition(prefetchNativeAd.getAdObject()), prefetchNativeAd.getAdObject());
            }
        }

        final NativeAd nativeAd = mPlacedAdMap.get(position);

        if (nativeAd == null) {
            return null;
        }


        VLog.d(TAG, "getAdView: nativeAd is not null");
        final AdRenderer render = this.mAdRenderMap.get(nativeAd.getViewType());
        if (render == null) {
            VLog.w(TAG, "getAdView: Non supported view type = " + nativeAd.getViewType());
            return null;
        }
        // A convertView that is not an ad view, such as a recycled content row, is not used; the
        // renderer builds a fresh ad view instead.
        if (!isViewSupported(convertView)) {
            convertView = render.createAdView(mActivity, parent, new AdBaseSpec());
        }

        final BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        // The holder records the adjusted position so recycling can later find the ad bound to
        // this view in mPlacedAdMap.
        holder.setPosition(position);
        renderAdView(nativeAd, convertView, render);
        return convertView;
    }

    public boolean isTagSupported(@NonNull final Object tag) {
        return (tag instanceof BaseViewHolder);
    }

    /**
     * Marks the ad as bound, links it to the view and starts loading its resources; drawing and
     * interaction registration continue in MyAdObjectLoadListener. When loadResources returns
     * false the renderer shows its loading state on the view.
     */
    private void renderAdView(NativeAd nativeAd, View adView, AdRenderer render) {
        final AdObject adObject = nativeAd.getAdObject();
        nativeAd.setValid(true);
        nativeAd.onViewed();
        nativeAd.setNativeAdView(adView);

        // Cancels any load still running from an earlier bind of this ad before starting the one
        // tied to adView.
        adObject.cancelLoadResources(mActivity);
        MyAdObjectLoadListener adObjectLoadListener = new MyAdObjectLoadListener(render, adView, adObject);
        boolean bDisplayed = adObject.loadResources(mActivity, adObjectLoadListener);
        if (!bDisplayed) {
            render.loadingAdView(adView, adObject);
        }
    }

    /**
     * Fills an empty ad slot from the pool as a side effect. Ad rows get the 1-based index of
     * their view type in the renderer map's iteration order; content rows and unfilled slots get
     * CONTENT_VIEW_TYPE.
     */
    public int getAdViewType(int position) {
        prefetchAd(position);

        NativeAd nativeAd = mPlacedAdMap.get(position);
        if (nativeAd == null) {
            return CONTENT_VIEW_TYPE;
        }

        int i = 0;
        for (Object type : mAdRenderMap.keySet()) {
            i++;
            if (nativeAd.getViewType() == type) {
                return i;
            }
        }

        return CONTENT_VIEW_TYPE;
    }

    /**
     * Number of registered renderers: two or three as set up in the constructor, plus any added
     * with setAdRenderer.
     */
    public int getAdViewTypeCount() {
        return mAdRenderMap.size();
    }

    /**
     * With start 3 and step 6, position 9 gives (9 - 3) % 6 == 0 and is a slot, while 10 gives 1
     * and is not.
     */
    public boolean isAdSlot(int position) {
        if (position < mAdStartIndex) {
            return false;
        }
        return (position - mAdStartIndex) % mAdRepeatFrequency == 0;
    }

    private void prefetchAd(int position) {
        if (isAdSlot(position) && mPlacedAdMap.get(position) == null) {
            getAdFromPool(position);
        }
    }

    private boolean hasAdInPool() {
        return !mAdPool.isEmpty();
    }

    /**
     * Places the oldest pooled ad at the position, records it in both maps and notifies both
     * listeners, returning whether an ad was placed. A new ad is requested from CentralManager
     * either way, so reaching an empty slot with an empty pool still triggers a fetch.
     */
    private boolean getAdFromPool(int position) {
        boolean hasAd = false;
        if (!mAdPool.isEmpty()) {
            VLog.i(TAG, "getAdFromPool at : " + position);
            NativeAd nativeAd = mAdPool.poll();
            mPlacedAdMap.put(position, nativeAd);
            mAdPositionMap.put(nativeAd.getAdObject(), position);
            updateAdPlacer();
            if (mAdPoolListener != null) {
                mAdPoolListener.onAdLoaded(getAdPosition(nativeAd.getAdObject()), nativeAd.getAdObject());
            }
            hasAd = true;
        }

        mCentralManager.loadAd(mPlaceId);
        return hasAd;
    }

    /**
     * The valid flag makes repeated calls return early, since getAdView, the recycler listener and
     * reset can all reach the same ad. If the delayed registration has not run yet it is only
     * cancelled, because nothing was registered with CentralManager; otherwise the view is
     * unregistered.
     */
    private void cleanUpNativeAdView(NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        if (!nativeAd.isValid()) {
            return;
        }
        nativeAd.setValid(false);
        AdObject adObject = nativeAd.getAdObject();

        if (mDelayedImpressionMap.get(adObject) != null) {
            mHandler.removeCallbacks(mDelayedImpressionMap.get(adObject));
            mDelayedImpressionMap.remove(adObject);
        } else {
            mCentralManager.unregisterView(adObject);
        }

        VLog.w(TAG, "cleanUpNativeAdView: gc = " + nativeAd.getViewType());
        AdRenderer render = mAdRenderMap.get(nativeAd.getViewType());
        if (render == null) {
            VLog.w(TAG, "cleanUpNativeAdView: Non supported view type = " + nativeAd.getViewType());
            nativeAd.setNativeAdView(null);
            return;
        }

        View adView = nativeAd.getNativeAdView();
        if (adView == null) {
            return;
        }
        render.cleanAdView(adView, adObject);
        nativeAd.setNativeAdView(null);
        adObject.cancelLoadResources(mActivity);
    }

    /**
     * The view is held weakly so a pending load does not keep a discarded row alive; when it has
     * been collected, the finished load is ignored.
     */
    private class MyAdObjectLoadListener implements AdObject.LoadListener {

        private final AdRenderer mAdRenderer;
        private final WeakReference<View> mHolderReference;
        private final AdObject mAdObject;

        MyAdObjectLoadListener(@NonNull final AdRenderer renderer, @NonNull final View view, final AdObject adObject) {
            mAdRenderer = renderer;
            mHolderReference = new WeakReference<>(view);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            final View view = mHolderReference.get();
            if (view == null || mAdObject == null) {
                return;
            }

            // The renderer receives this list along with the drawn view; it is registered with
            // CentralManager as the interaction views after DELAYED_IMPRESSION_DURATION (200 ms)
            // on the main looper, and the stored runnable lets cleanUpNativeAdView cancel it if
            // the view is recycled first.
            final ArrayList<View> interactView = new ArrayList<>();
            mAdRenderer.renderAdView(view, mAdObject, interactView, maps);
            final BaseViewHolder holder = (BaseViewHolder) view.getTag();
            if (holder != null) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mDelayedImpressionMap.remove(mAdObject);
                        CentralManager.getInstance().registerViewForInterAction(mAdObject, (ViewGroup) holder.layoutView, interactView);
                    }
                };
                mDelayedImpressionMap.put(mAdObject, runnable);
                mHandler.postDelayed(runnable, DELAYED_IMPRESSION_DURATION);
            }
        }
    }

    /**
     * The ad only moves to mPrefetchAdDoneMap if its position is still pending, so a preload
     * finishing after reset is ignored; then another ad is requested and mNativeAdListener is
     * notified so a later getAdView can perform the swap.
     */
    private class MyAdObjectPreLoadListener implements AdObject.LoadListener {

        private NativeAd mNativeAd = null;
        private final int mPosition;

        MyAdObjectPreLoadListener(int position, NativeAd nativeAd) {
            mPosition = position;
            mNativeAd = nativeAd;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            if (mPrefetchAdMap.get(mPosition) != null) {
                mPrefetchAdMap.remove(mPosition);
                mPrefetchAdDoneMap.put(mPosition, mNativeAd);
                mCentralManager.loadAd(mPlaceId);
                updateAdPlacer();
            }
        }
    }

    public boolean isEmpty() {
        return mPlacedAdMap.isEmpty();
    }

    /**
     * Resumes impressions for each placed ad and re-enables replacement preloads in onAdWatched.
     */
    public void onResume() {
        mIsInResumed = true;
        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            mCentralManager.resumeImpression(entry.getValue().getAdObject());
        }
    }

    /**
     * Pauses impressions for each placed ad and stops replacement preloads from starting in
     * onAdWatched.
     */
    public void onPause() {
        mIsInResumed = false;
        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            mCentralManager.pauseImpression(entry.getValue().getAdObject());
        }
    }

    /**
     * reset runs first, while mCentralManager and mActivity are still set, because releasing ads
     * needs both. The placer cannot be used afterwards, since its manager, activity and handler
     * are null.
     */
    public void onDestroy() {
        reset();

        mListView.setRecyclerListener(null);
        mListView.setOnScrollListener(null);
        mAdPoolListener = null;
        mNativeAdListener = null;
        mListView = null;

        for (AdViewType key : mAdRenderMap.keySet()) {
            AdRenderer render = mAdRenderMap.get(key);
            render.release();
        }

        mCentralManager.releaseResources(mPlaceId);
        mCentralManager = null;

        mActivity = null;
        // Drops any delayed registrations still queued along with other pending callbacks.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        System.gc();
    }

    /**
     * Releases every placed, preloading and preloaded ad and empties the position maps, so slots
     * refill from the pool on the next getAdViewType. Ads still queued in mAdPool are kept.
     */
    public void reset() {
        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            cleanUpNativeAdView(nativeAd);
            if (nativeAd != null) {
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        mPlacedAdMap.clear();
        mAdPositionMap.clear();

        for (Map.Entry<Integer, NativeAd> entry : mPrefetchAdMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            if (nativeAd != null) {
                nativeAd.getAdObject().cancelLoadResources(mActivity);
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        mPrefetchAdMap.clear();

        for (Map.Entry<Integer, NativeAd> entry : mPrefetchAdDoneMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            if (nativeAd != null) {
                nativeAd.getAdObject().cancelLoadResources(mActivity);
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        mPrefetchAdDoneMap.clear();

        mDelayedImpressionMap.clear();
    }

    /**
     * Forwards to the app first, then pauses impressions for the whole placement while the user
     * drags or the list flings, and resumes them once scrolling stops.
     */
    @Override
    public void onScrollStateChanged(final AbsListView listView, final int scrollState) {
        if (mDispatchOnScrollListener != null) {
            mDispatchOnScrollListener.onScrollStateChanged(listView, scrollState);
        }

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mCentralManager.pauseImpression(mPlaceId);
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mCentralManager.pauseImpression(mPlaceId);
        } else {
            mCentralManager.resumeImpression(mPlaceId);
        }
    }

    /**
     * Returns the on-screen child for a visible position; for any other position the adapter
     * builds a new view with no convertView.
     */
    public View getViewByPosition(AbsListView listView, int position) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void onScroll(final AbsListView listView, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        if (mDispatchOnScrollListener != null) {
            mDispatchOnScrollListener.onScroll(listView, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }

        if (visibleItemCount == 0) {
            return;
        }

        // Inclusive last visible position, e.g. first 4 with 3 visible gives 6.
        final int lastVisibleItem = firstVisibleItem + (visibleItemCount - 1);

        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            final View cur = getViewByPosition(listView, i);

            if (!isViewSupported(cur)) {
                continue;
            }
        }
    }
}
