/*
 * Wraps another RecyclerView adapter and splices ad rows into its list at computed slot positions.
 * Ads arrive from CentralManager through the listener set in the constructor and wait in a queue.
 * getItemViewType checks each slot and, on the main thread, moves a queued ad into the placed-ad
 * map and announces the insertion. From then on, counts, ids, view types and positions are
 * translated between the combined list and the wrapped adapter. Binding an ad row loads its
 * resources and registers the view for interaction after a short delay, and a watched ad can be
 * swapped for a freshly preloaded one on the next bind; the host drives pausing, resuming and
 * release through onResume, onPause, reset and onDestroy.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Positions seen by RecyclerView count both content rows and placed ads; the wrapped adapter only
 * ever receives positions translated by getOriginalPosition.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RecyclerAdapter";
    private static final AdViewType DEFAULT_TYPE = AdViewType.CARD_VIDEO;
    /**
     * Ad view types are negative, so 0 here stands for any row that is not an ad row;
     * getItemViewType also returns it for an ad whose view type has no renderer.
     */
    private static final int CONTENT_VIEW_TYPE = 0;
    private static final int DEFAULT_START_POSITION = 3;
    /**
     * Used as-is as the slot spacing until setFrequency replaces it with repeat + 1, so by default
     * ads go at 3, 8, 13.
     */
    private static final int DEFAULT_REPEAT_FREQUENCY = 5;
    private static final int DEFAULT_MAX_BUFFER = 5;
    private static final int DEFAULT_MIN_BUFFER = 0;
    // System
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private CentralManager mCentralManager;
    private AdPoolListener mAdPoolListener = null;
    /**
     * Passed to CentralManager.init as the buffer size for this placement.
     */
    private final int mMaxBufferSize = DEFAULT_MAX_BUFFER;
    @SuppressWarnings("FieldCanBeLocal")
    private final int mMinBufferSize = DEFAULT_MIN_BUFFER;  //reserve
    private int mAdStartIndex = DEFAULT_START_POSITION;
    private int mAdRepeatFrequency = DEFAULT_REPEAT_FREQUENCY;
    private final String mPlaceId;
    // Data
    private final Queue<NativeAd> mAdPool = new LinkedList<>();
    /**
     * One renderer per ad view type; the iteration order of its keys also defines the negative
     * item view type numbers.
     */
    private final HashMap<AdViewType, RecyclerAdRenderer> mAdRenderMap = new HashMap<>();
    /**
     * Combined-list position to the ad shown there; a TreeMap so getOriginalPosition can count the
     * ads before a position with subMap.
     */
    private final TreeMap<Integer, NativeAd> mPlacedAdMap = new TreeMap<>();
    /**
     * Reverse of mPlacedAdMap, used to report positions to AdPoolListener; an ad missing from it
     * reports -1.
     */
    private final HashMap<AdObject, Integer> mAdPositionMap = new HashMap<>();
    // Prefetch pool: ads loading and ads loaded for replacing a watched ad
    private final HashMap<Integer, NativeAd> mPrefetchAdMap = new HashMap<>();
    /**
     * An ad moves here from mPrefetchAdMap when its resources finish loading, and onBindViewHolder
     * swaps it into mPlacedAdMap for that position.
     */
    private final HashMap<Integer, NativeAd> mPrefetchAdDoneMap = new HashMap<>();
    /**
     * Derived once from the constructor's AdViewType; it decides the renderer, the view type of
     * every created NativeAd and the CentralManager placement type.
     */
    private final AdInfoType mAdInfoType;

    /**
     * Bound to the main looper; runs slot placement and delayed view registration, and is cleared
     * in onDestroy.
     */
    private Handler mHandler;
    // Delayed impression key:adObject value:delayedRunnable
    private static final int DELAYED_IMPRESSION_DURATION = 200;
    /**
     * An entry exists only between rendering and the delayed registration, so cleanUpNativeAdView
     * uses its presence to tell whether the view was ever registered.
     */
    private final HashMap<AdObject, Runnable> mDelayedImpressionMap = new HashMap<>();

    private RecyclerView.Adapter mOriginalAdapter;
    /**
     * Set by onResume and cleared by onPause; watched-ad replacement only starts while it is true,
     * so nothing is swapped before the first onResume.
     */
    private boolean mIsInResumed;

    /**
     * Uses CARD_VIDEO as the ad view type and its default renderer.
     */
    public RecyclerAdapter(
            @NonNull Activity activity,
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.Adapter originalAdapter,
            @NonNull String placeName)
    {
        this(activity, recyclerView, originalAdapter, placeName, DEFAULT_TYPE);
    }

    public RecyclerAdapter(
            @NonNull Activity activity,
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.Adapter originalAdapter,
            @NonNull String placeName,
            @NonNull AdViewType adViewType)
    {
        this(activity, recyclerView, originalAdapter, placeName, adViewType, null);
    }

    public RecyclerAdapter(
            @NonNull final Activity activity,
            @NonNull final RecyclerView recyclerView,
            @NonNull final RecyclerView.Adapter originalAdapter,
            @NonNull final String placeName,
            @NonNull final AdViewType adViewType,
            @Nullable final RecyclerAdRenderer renderer)
    {
        mActivity = activity;
        // Handler posts run on the main thread whichever thread builds the adapter.
        mHandler = new Handler(Looper.getMainLooper());
        mOriginalAdapter = originalAdapter;
        mRecyclerView = recyclerView;

        // Maps the view type one to one onto the ad info type; any other value falls back to
        // CARD_VIDEO.
        switch (adViewType) {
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
                // set default value
                mAdInfoType = AdInfoType.CARD_VIDEO;
                break;
        }

        // Init ad renderer
        setupDefaultRenderer();
        // A caller's renderer wins over the default; setAdRenderer releases whatever
        // setupDefaultRenderer put under the same key, so CARD_VIDEO replaces the default card
        // renderer while BANNER adds a third entry.
        RecyclerAdRenderer adRenderer = (renderer == null) ? getDefaultRenderer(mAdInfoType) : renderer;
        setAdRenderer(adRenderer, getAdViewType(mAdInfoType));

        // Init ad manager
        mCentralManager = CentralManager.getInstance(activity);
        // The returned place id keys every later CentralManager call made by this adapter.
        mPlaceId = mCentralManager.init(activity, placeName, mAdInfoType, mMaxBufferSize); //default 5
        VLog.d(TAG, "adInfoType = " + mAdInfoType + ", placeId = " + mPlaceId);

        // Set listener
        mCentralManager.setListener(mPlaceId, new CentralManager.CentralManagerListener() {
            @Override
            public void onAdReady(AdObject adObject) {
                VLog.d(TAG, "onAdReady");

                // Need to create NativeAd first
                NativeAd nativeAd = createNativeAd(adObject);

                // The ad only joins the queue here; it gets a slot the next time getItemViewType
                // runs for an empty ad slot.
                mAdPool.add(nativeAd);

                // A full data-set change makes RecyclerView ask for view types again, and that is
                // what drives prefetchAd to place the queued ad.
                notifyDataSetChanged();
            }

            @Override
            public void onAdError(AdObject adObject, ErrorMessage error) {
                VLog.d(TAG, "onAdError: " + error);

                if (mAdPoolListener != null) {
                    // getAdPosition yields -1 for an ad not yet placed in a slot.
                    mAdPoolListener.onError(getAdPosition(adObject), error);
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

                boolean needChange = false;

                if (mAdPoolListener != null) {
                    needChange = mAdPoolListener.onAdWatched(getAdPosition(adObject));
                }

                // The listener decides whether to swap; the swap itself only proceeds while the
                // adapter is resumed.
                if (needChange && mIsInResumed) {
                    final int position = getAdPosition(adObject);
                    // Skips when the queue is empty or a replacement for this slot is already
                    // loading, so one slot never preloads twice at once.
                    if (hasAdInPool() && mPrefetchAdMap.get(position) == null) {
                        // pause current ad resource
                        mCentralManager.pauseImpression(adObject);

                        // prepare new ad resource
                        NativeAd nativeAd = mAdPool.poll();
                        // Keyed by slot so MyAdObjectPreLoadListener can hand the finished ad to
                        // onBindViewHolder for the same position.
                        mPrefetchAdMap.put(position, nativeAd);

                        // cancel load resource
                        nativeAd.getAdObject().cancelLoadResources(mActivity);

                        // prepare resource
                        MyAdObjectPreLoadListener adObjectPreLoadListener = new MyAdObjectPreLoadListener(position, nativeAd);
                        // The preload listener only moves the ad along; rendering waits for the
                        // rebind that its notifyItemChanged triggers.
                        nativeAd.getAdObject().loadResources(mActivity, adObjectPreLoadListener);
                    }
                }

                // Returns the listener's answer even when no replacement could be started.
                return needChange;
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

        // Pre-load ad
        mCentralManager.loadAd(mPlaceId);

        // The scroll listener pauses and resumes playback for the whole placement as the list
        // moves.
        recyclerView.addOnScrollListener(mScrollListener);

        // Test mode starts switched off for this placement.
        setTestMode(false);
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    public void setAdListener(@Nullable AdPoolListener listener) {
        mAdPoolListener = listener;
    }

    /**
     * Both banner kinds share the banner renderer; every other type gets the card renderer.
     */
    private RecyclerAdRenderer getDefaultRenderer(@NonNull AdInfoType adInfoType) {
        RecyclerAdRenderer adRenderer;

        if (adInfoType == AdInfoType.BANNER || adInfoType == AdInfoType.BANNER_VIDEO) {
            // Create default banner ad renderer
            adRenderer = new RecyclerDefaultBannerAdRenderer();
        } else {
            // Create default card(video) ad renderer
            adRenderer = new RecyclerDefaultCardAdRenderer();
        }

        return adRenderer;
    }

    /**
     * Installs renderers under BANNER_VIDEO and CARD_VIDEO, so those two keys always exist and
     * take part in the view type numbering.
     */
    private void setupDefaultRenderer() {
        // Create default banner ad renderer
        setAdRenderer(getDefaultRenderer(AdInfoType.BANNER_VIDEO), AdViewType.BANNER_VIDEO);
        // Create default card ad renderer
        setAdRenderer(getDefaultRenderer(AdInfoType.CARD_VIDEO), AdViewType.CARD_VIDEO);
    }

    /**
     * Replacing a key releases the old renderer before init runs on the new one; adding a new key
     * after rows are shown can change the key order that getItemViewType numbers by.
     */
    public void setAdRenderer(@NonNull RecyclerAdRenderer adRenderer, @NonNull AdViewType viewType) {
        if (mAdRenderMap.get(viewType) != null) {
            mAdRenderMap.get(viewType).release();
        }
        mAdRenderMap.put(viewType, adRenderer);
        adRenderer.init(mActivity);
    }

    /**
     * Mirrors the constructor's switch in the other direction, with CARD_VIDEO as fallback.
     */
    private AdViewType getAdViewType(@NonNull AdInfoType adInfoType) {
        AdViewType adViewType;
        switch (adInfoType) {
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
                break;
        }
        return adViewType;
    }

    /**
     * -1 marks an ad with no slot, including one still queued or being preloaded.
     */
    private int getAdPosition(AdObject adObject) {
        Integer position = mAdPositionMap.get(adObject);
        if (position == null) {
            return -1;
        }
        return position;
    }

    /**
     * Throws rather than queueing an ad with no AdObject.
     */
    private NativeAd createNativeAd(AdObject adObject) {
        if (adObject == null) {
            throw new IllegalStateException("AdObject can not be null");
        }

        AdViewType adViewType;

        // Each ad takes the adapter's own view type, the key its renderer is stored under.
        adViewType = getAdViewType(mAdInfoType);

        return new NativeAd(adObject, adViewType);
    }

    /**
     * Start is stored before repeat is checked, so a negative start throws with nothing changed,
     * but a negative repeat throws after the new start is already kept.
     */
    public void setFrequency(int start, int repeat) {
        setStartPosition(start);
        setRepeatFrequency(repeat);
    }

    private void setStartPosition(int adStartPos) {
        if (adStartPos < 0) {
            throw new IllegalStateException("Failed to set starting position: value was negative. The default value " + mAdStartIndex + " was used instead");
        }
        mAdStartIndex = adStartPos;
    }

    private void setRepeatFrequency(int frequency) {
        if (frequency < 0) {
            throw new IllegalStateException("Failed to set frequency: value was negative. The default value " + mAdRepeatFrequency + " was used instead");
        }
        // repeat counts the content rows between ads, so the slot spacing is repeat + 1:
        // setFrequency(3, 5) gives slots 3, 9, 15 with five content rows in each gap.
        mAdRepeatFrequency = (frequency == 0) ? -1 : frequency + 1; //add number which calculate
    }

    public boolean isAdSlot(int position) {
        if (position < mAdStartIndex) {
            return false;
        }
        // Slots are counted in combined positions, ads included; with start 3 and spacing 6,
        // position 9 gives (9 - 3) % 6 == 0 and is a slot, while 7 is not.
        return (position - mAdStartIndex) % mAdRepeatFrequency == 0;
    }

    @Override
    public long getItemId(int position) {
        Object ad = mPlacedAdMap.get(position);

        if (ad != null) {
            // Return ad's identityHashCode so that it's not the same as any of its neighbors.
            // Negative values are used in order to avoid any overlap with the positive itemIds of the wrapped adapter.
            return -System.identityHashCode(ad);
        } else {
            // Content rows keep the wrapped adapter's ids at their translated position.
            return mOriginalAdapter.getItemId(getOriginalPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Runs on every view type query, so asking about an empty slot is what schedules an ad
        // there; the placement itself lands later on the handler.
        prefetchAd(position);

        NativeAd nativeAd = mPlacedAdMap.get(position);

        if (nativeAd == null) {
            // Content rows keep the wrapped adapter's own view types.
            return mOriginalAdapter.getItemViewType(getOriginalPosition(position));
        }

        int index = 0;
        // Ad view types are negated 1-based positions in this HashMap's key order, so they stay
        // apart from the wrapped adapter's types, 0 and up. getViewType must walk the same map
        // unchanged to decode them. Adding a renderer key later can reorder the iteration and
        // change the numbers already handed out.
        for (AdViewType viewType : mAdRenderMap.keySet()) { //index from 1
            index++;
            if (nativeAd.getViewType() == viewType) {
                // For example, if iteration yields CARD_VIDEO second, its rows report -2.
                return -index;
            }
        }

        // Not supported view type
        return CONTENT_VIEW_TYPE;
    }

    /**
     * Inverse of the numbering in getItemViewType, so -2 walks to the second key; returns null for
     * 0, for any positive type and for numbers past the key count.
     */
    private AdViewType getViewType(int itemViewType) {
        if (itemViewType == CONTENT_VIEW_TYPE) {
            return null;
        }
        int index = 0;
        for (AdViewType viewType : mAdRenderMap.keySet()) {
            index++;
            if (index == -itemViewType) {
                return viewType;
            }
        }
        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Ad rows are recognised by a RecyclerBaseViewHolder stored as the view's tag, not by view
        // type.
        if (isViewSupported(holder.itemView)) {
            int oriPosition = ((RecyclerBaseViewHolder) holder).getOriPosition();
            // Looks the ad up by the slot the holder recorded in onBindViewHolder, then clears
            // that record.
            cleanUpNativeAdView(mPlacedAdMap.get(oriPosition));
            ((RecyclerBaseViewHolder) holder).setOriPosition(RecyclerView.NO_POSITION);
        } else {
            mOriginalAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any type that names no ad renderer is one of the wrapped adapter's own.
        switch (getViewType(viewType) == null ? CONTENT_VIEW_TYPE : viewType) {
            case CONTENT_VIEW_TYPE:
                // Content holders are created by the wrapped adapter with its own view type passed
                // through unchanged.
                viewHolder = mOriginalAdapter.onCreateViewHolder(parent, viewType);
                break;

            default:
                RecyclerAdRenderer adRenderer = mAdRenderMap.get(getViewType(viewType));
                // A fresh AdBaseSpec is created for each ad view.
                View adView = adRenderer.createAdView(mActivity, parent, new AdBaseSpec());
                // The renderer stores the view holder as the view's tag
                viewHolder = (RecyclerView.ViewHolder) adView.getTag();
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VLog.d(TAG, "onBindViewHolder: position = " + position);
        // Same split as onCreateViewHolder: a holder type with no renderer goes to the wrapped
        // adapter with a translated position.
        switch (getViewType(holder.getItemViewType()) == null ? CONTENT_VIEW_TYPE : holder.getItemViewType()) {
            case CONTENT_VIEW_TYPE:
                mOriginalAdapter.onBindViewHolder(holder, getOriginalPosition(position));
                break;

            default:
                RecyclerBaseViewHolder nativeHolder = (RecyclerBaseViewHolder) holder;

                // Clean up dirty native AdView first
                cleanUpNativeAdView(mPlacedAdMap.get(position));

                // Check preloaded ad resource.
                if (mPrefetchAdDoneMap.get(position) != null) {
                    // Replace the old native ad object.
                    NativeAd prefetchNativeAd = mPrefetchAdDoneMap.get(position);
                    // Removed before the swap so the finished ad is used only once.
                    mPrefetchAdDoneMap.remove(position);

                    // release dirty NativeAd
                    NativeAd dirtyNativeAd = mPlacedAdMap.get(position);
                    if (dirtyNativeAd != null) {
                        // The outgoing ad is released to CentralManager after its view was cleaned
                        // above.
                        mCentralManager.release(dirtyNativeAd.getAdObject());
                    }

                    // Put new natives ad object into data pool for display
                    mPlacedAdMap.put(position, prefetchNativeAd);
                    // Keeps the reverse map in step so callbacks for the new ad report this
                    // position.
                    mAdPositionMap.put(prefetchNativeAd.getAdObject(), position);

                    if (mAdPoolListener != null) {
                        mAdPoolListener.onAdLoaded(getAdPosition(prefetchNativeAd.getAdObject()), prefetchNativeAd.getAdObject());
                    }
                }

                NativeAd nativeAd = mPlacedAdMap.get(position);
                if (nativeAd == null) {
                    // Nothing is drawn when the slot holds no ad.
                    return;
                }

                VLog.d(TAG, "getAdView: nativeAd is not null");
                RecyclerAdRenderer adRenderer = mAdRenderMap.get(nativeAd.getViewType());
                if (adRenderer == null) {
                    VLog.e(TAG, "getAdView: Non supported view type = " + nativeAd.getViewType());
                    return;
                }

                // Recorded so onViewRecycled and cleanUpNativeAdView can tie this holder back to
                // its slot.
                nativeHolder.setOriPosition(position);
                renderAdView(nativeAd, nativeHolder.itemView, adRenderer);
                break;
        }
    }

    /**
     * isValid marks an ad already attached to a view, so this returns early then; onBindViewHolder
     * always cleans the slot's ad first, which clears the flag, so each bind renders again.
     */
    private void renderAdView(NativeAd nativeAd, View adView, RecyclerAdRenderer adRenderer) {
        if (nativeAd == null || nativeAd.isValid()) {
            return;
        }

        AdObject adObject = nativeAd.getAdObject();
        nativeAd.setValid(true);
        nativeAd.onViewed();
        nativeAd.setNativeAdView(adView);

        // Cancel last resource load
        adObject.cancelLoadResources(mActivity);

        // Start load resource
        MyAdObjectLoadListener adObjectLoadListener = new MyAdObjectLoadListener(adRenderer, adView, adObject);
        // When loadResources returns false the renderer shows its loading state until
        // MyAdObjectLoadListener draws the finished view.
        boolean bDisplayed = adObject.loadResources(mActivity, adObjectLoadListener);

        // Loading resource
        if (!bDisplayed) {
            adRenderer.loadingAdView(adView, adObject);
        }
    }

    /**
     * Undoes renderAdView and does nothing for null or not-yet-rendered ads.
     */
    private void cleanUpNativeAdView(NativeAd nativeAd) {
        if (nativeAd == null || !nativeAd.isValid()) {
            return;
        }

        nativeAd.setValid(false);

        AdObject adObject = nativeAd.getAdObject();

        // Remove delayed impression item
        if (mDelayedImpressionMap.get(adObject) != null) {
            // The pending registration never ran, so only the runnable is cancelled and there is
            // nothing to unregister.
            mHandler.removeCallbacks(mDelayedImpressionMap.get(adObject));
            mDelayedImpressionMap.remove(adObject);
        } else {
            // Unregister adView.
            mCentralManager.unregisterView(adObject);
        }

        VLog.d(TAG, "cleanUpNativeAdView: gc = " + nativeAd.getViewType());
        RecyclerAdRenderer adRenderer = mAdRenderMap.get(nativeAd.getViewType());
        if (adRenderer == null) {
            VLog.e(TAG, "cleanUpNativeAdView: Non supported view type = " + nativeAd.getViewType());
            nativeAd.setNativeAdView(null);
            return;
        }
        View adView = nativeAd.getNativeAdView();

        if (adView == null) {
            VLog.e(TAG, "view is null");
            return;
        }

        adRenderer.cleanAdView(adView, adObject);
        nativeAd.setNativeAdView(null);

        // Clears the slot record on the holder too, matching what onViewRecycled does.
        if (adView.getTag() != null) {
            ((RecyclerBaseViewHolder) adView.getTag()).setOriPosition(RecyclerView.NO_POSITION);
        }

        // Stops any load still running for this ad, whose listener would otherwise render into the
        // detached view.
        adObject.cancelLoadResources(mActivity);
    }

    private boolean isViewSupported(View view) {
        return view != null
                && view.getTag() != null
                && isTagSupported(view.getTag());
    }

    /**
     * Only RecyclerBaseViewHolder tags count as ad rows.
     */
    public boolean isTagSupported(@NonNull Object object) {
        return object instanceof RecyclerBaseViewHolder;
    }

    @Override
    public int getItemCount() {
        // Return the total length of the list
        return mOriginalAdapter.getItemCount() + mPlacedAdMap.size();
    }

    private void prefetchAd(int position) {
        if (isAdSlot(position)) {
            // No duplicate ad in the same slot
            if (mPlacedAdMap.get(position) == null) {
                // Only an empty slot asks the pool, so a slot keeps its ad until it is swapped or
                // reset.
                getAdFromPool(position);
            }
        }
    }

    private boolean hasAdInPool() {
        return !mAdPool.isEmpty();
    }

    /**
     * Returns true when the queue held an ad at call time, not whether placement happened; the
     * runnable re-checks slot and queue because repeated view type queries can post several
     * runnables for one slot, and only the first places an ad.
     */
    private boolean getAdFromPool(final int position) {
        boolean hasAd = false;
        if (!mAdPool.isEmpty()) {
            // Place the ad on the main thread, outside of the current layout pass
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlacedAdMap.get(position) == null && !mAdPool.isEmpty()) {
                        NativeAd nativeAd = mAdPool.poll();
                        mPlacedAdMap.put(position, nativeAd);
                        mAdPositionMap.put(nativeAd.getAdObject(), position);

                        // This method will trigger layout and bind view holder methods
                        notifyItemInserted(position);

                        if (mAdPoolListener != null) {
                            mAdPoolListener.onAdLoaded(getAdPosition(nativeAd.getAdObject()), nativeAd.getAdObject());
                        }
                    }
                }
            });
            hasAd = true;
        }

        // Request more ads
        mCentralManager.loadAd(mPlaceId);
        return hasAd;
    }

    // Returns the position of the original data, taking inserted ads back into account
    public int getOriginalPosition(int position) {
        if (mPlacedAdMap.isEmpty() || position < mAdStartIndex) {
            return position;
        }
        // Subtracts the ads placed before this position: with ads at 3 and 9, position 10 maps to
        // 10 - 2 = 8 and position 5 maps to 4.
        return position - mPlacedAdMap.subMap(0, position).size();
    }

    /**
     * Resumes impressions for every placed ad and allows watched-ad swaps again.
     */
    public void onResume() {
        mIsInResumed = true;

        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            mCentralManager.resumeImpression(entry.getValue().getAdObject());
        }
    }

    /**
     * Pauses impressions for every placed ad and blocks watched-ad swaps.
     */
    public void onPause() {
        mIsInResumed = false;

        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            mCentralManager.pauseImpression(entry.getValue().getAdObject());
        }
    }

    public void onDestroy() {
        // reset must run before the manager, activity and handler it uses are nulled below.
        reset();

        // Clean up list scroll listener
        mRecyclerView.removeOnScrollListener(mScrollListener);
        mAdPoolListener = null;

        // Release AdRenderer
        for (AdViewType viewType : mAdRenderMap.keySet()) {
            RecyclerAdRenderer render = mAdRenderMap.get(viewType);
            // Each renderer in the map is released, the default ones included.
            render.release();
        }

        // Clean up Ad Manager
        mCentralManager.releaseResources(mPlaceId);
        mCentralManager = null;
        mActivity = null;
        mRecyclerView = null;
        mOriginalAdapter = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        System.gc();
    }

    /**
     * Releases placed, loading and loaded replacement ads to CentralManager and forgets their
     * slots; queued ads in mAdPool are kept for later placement.
     */
    public void reset() {
        // Clean up data pool
        for (Map.Entry<Integer, NativeAd> entry : mPlacedAdMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            // Cleanup comes first so pending registrations and loads stop before the ad is
            // released.
            cleanUpNativeAdView(nativeAd);
            if (nativeAd != null) {
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        mPlacedAdMap.clear();
        mAdPositionMap.clear();
        // Cancel load resource
        for (Map.Entry<Integer, NativeAd> entry : mPrefetchAdMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            if (nativeAd != null) {
                nativeAd.getAdObject().cancelLoadResources(mActivity);
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        // Clearing this map also makes a late MyAdObjectPreLoadListener result do nothing.
        mPrefetchAdMap.clear();
        for (Map.Entry<Integer, NativeAd> entry : mPrefetchAdDoneMap.entrySet()) {
            NativeAd nativeAd = entry.getValue();
            if (nativeAd != null) {
                nativeAd.getAdObject().cancelLoadResources(mActivity);
                mCentralManager.release(nativeAd.getAdObject());
            }
        }
        mPrefetchAdDoneMap.clear();
        // Delayed registrations for placed ads were already cancelled by cleanUpNativeAdView
        // above.
        mDelayedImpressionMap.clear();
        // The ad rows are gone, so the list takes its rows again.
        notifyDataSetChanged();
    }

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Playback for the whole placement stays paused while the list moves and resumes once
            // it is idle.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // When user start to drag, pause current playing video.
                mCentralManager.pauseImpression(mPlaceId);
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // While the list settles after a fling, keep the video paused.
                mCentralManager.pauseImpression(mPlaceId);
            } else {
                // Scrolling stopped, resume current video.
                mCentralManager.resumeImpression(mPlaceId);
            }
        }
    };

    /**
     * Renders the view once the ad's resources arrive, then schedules its interaction
     * registration.
     */
    private class MyAdObjectLoadListener implements AdObject.LoadListener {

        private final RecyclerAdRenderer mAdRenderer;
        private final WeakReference<View> mHolderReference;
        private final AdObject mAdObject;

        MyAdObjectLoadListener(RecyclerAdRenderer adRenderer, View adView, AdObject adObject) {
            mAdRenderer = adRenderer;
            mHolderReference = new WeakReference<>(adView); // mark this as weak to avoid possible holder leak
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> bitmaps) {
            View nativeAdView = mHolderReference.get();

            // The view may have been collected since loading started, leaving nothing to draw
            // into.
            if (nativeAdView == null || mAdObject == null) {
                return;
            }

            // Filled by the renderer with the views that should respond to interaction.
            final ArrayList<View> interactView = new ArrayList<>();

            mAdRenderer.renderAdView(nativeAdView, mAdObject, interactView, bitmaps);

            final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) nativeAdView.getTag();

            // Without a holder tag there is no item view to register.
            if (holder == null) {
                return;
            }

            // Register the view for interaction after a short delay.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Removing the entry first marks the view as registered, so a later cleanup
                    // unregisters it instead of cancelling.
                    mDelayedImpressionMap.remove(mAdObject);
                    CentralManager.getInstance().registerViewForInterAction(mAdObject, (ViewGroup) holder.itemView, interactView);
                }
            };
            mDelayedImpressionMap.put(mAdObject, runnable);
            // Runs 200 ms after rendering unless cleanUpNativeAdView cancels it because the view
            // was cleaned first.
            mHandler.postDelayed(runnable, DELAYED_IMPRESSION_DURATION);
        }
    }

    /**
     * Receives resources for a replacement ad loaded in the background after onAdWatched.
     */
    private class MyAdObjectPreLoadListener implements AdObject.LoadListener {

        private final int mPosition;
        private NativeAd mNativeAd = null;

        MyAdObjectPreLoadListener(int position, NativeAd nativeAd) {
            mPosition = position;
            mNativeAd = nativeAd;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> bitmaps) {
            // Proceeds only if the slot still waits for this preload; reset clears the map, so
            // late results are dropped.
            if (mPrefetchAdMap.get(mPosition) != null) {
                mPrefetchAdMap.remove(mPosition);
                mPrefetchAdDoneMap.put(mPosition, mNativeAd);

                // Notify finished to update previous ad
                mCentralManager.loadAd(mPlaceId);
                // The rebind runs onBindViewHolder, which swaps in the finished ad, while loadAd
                // above refills the queue for the next replacement.
                notifyItemChanged(mPosition);
            }
        }
    }
}
