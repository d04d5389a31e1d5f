package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * AdView defines the container and all the necessary state to show advertisements.
 * To show advertisements with adn smart sdk, AdView MUST be instantiated
 * and use layout to put the AdView within the application.
 */
public class AdView extends RelativeLayout {
    private static final String TAG = "AdView";

    private static final AdViewType DEFAULT_TYPE = AdViewType.BANNER_VIDEO;

    /** Rotation delay time for video ad (in ms). */
    private static final int VIDEO_ROTATION_DELAY = 5000;

    private String mPlaceId;
    private AdListener mListener;
    private AdRenderer mAdRenderer;
    private AdInfoType mAdInfoType;
    private Activity mActivity;
    private AdObject mPrefetchAdObject;
    private AdObject mAdObject;
    private ViewGroup mViewParent;
    private ViewGroup mView;
    private CentralManager mCentralManager;

    /** Main-thread handler used to post rotation callbacks. */
    private Handler mHandler;

    /** Time interval (in ms) to rotate to the next banner. */
    private int mRotateTime;

    /** Flag indicating whether to use periodic rotation or not. */
    private boolean mPeriodRotate = false;

    /** The state of viewport visibility (visible or not). */
    private boolean mIsInvisible;

    private boolean mIsDestroyed;

    /** The state of Activity's onResume and onPause. */
    private boolean mIsInResumed;

    /** The flag indicating ad object needs refreshing after rewarded. */
    private boolean mReloadAd;

    /** Time unit for rotation of multi-ads placement. */
    private TimeUnit mRotateTimeUnit = TimeUnit.DEFAULT;

    private boolean mIsRotateFormat = true;

    private boolean mIsDetached;

    /**
     * The state of view has been add into layout or not.
     * It will be used to determine calling AdView.addView() or not.
     */
    private boolean mAddViewToParent;

    /**
     * Create an AdView.
     * The default ad type is BANNER_VIDEO with a default placement name.
     * @param activity {@link Activity} passes in to identify the context.
     */
    public AdView(@NonNull Activity activity) {
        this(activity, "placement(default AdView)");
    }

    /**
     * Create an AdView.
     * The default ad type is BANNER_VIDEO.
     * @param activity {@link Activity} passes in to identify the context.
     * @param placementName Placement name on ADN server.
     */
    public AdView(@NonNull Activity activity, @NonNull String placementName) {
        super(activity);
        init(activity, placementName, DEFAULT_TYPE, null, null);

    }

    /**
     * Create an AdView and add it to a parent view.
     * @param activity {@link Activity} passes in to identify the context.
     * @param placementName Placement name on ADN server.
     * @param parentView The view into which AdView will be added.
     */
    public AdView(@NonNull Activity activity, @NonNull String placementName, @Nullable ViewGroup parentView) {
        super(activity);
        init(activity, placementName, DEFAULT_TYPE, null, parentView);
    }

    /**
     * Create an AdView for given ad type.
     * The given AdViewType defines the layout in the returned AdView.
     * To use AdRenderer as AdView container, call another constructor.
     * @param activity
     * @param placementName
     * @param adViewType
     */
    public AdView(@NonNull Activity activity, @NonNull String placementName, @NonNull AdViewType adViewType) {
        super(activity);
        init(activity, placementName, adViewType, null, null);
    }

    /**
     * Create an AdView for given ad type.
     * AdView is added to parent view.
     * @see #AdView(Activity, String)
     * @see #AdView(Activity, String, AdViewType)
     */
    public AdView(@NonNull Activity activity, @NonNull String placementName, @NonNull AdViewType adViewType,
                  @Nullable ViewGroup parentView) {
        super(activity);
        init(activity, placementName, adViewType, null, parentView);
    }

    public AdView(@NonNull Activity activity, @NonNull String placementName, @Nullable AdRenderer adRenderer,
                           @Nullable ViewGroup parentView) {
        super(activity);
        init(activity, placementName, DEFAULT_TYPE, adRenderer, parentView);
    }

    /**
     * Create an AdView with a given ad type and AdRenderer.
     * @param activity
     * @param placementName The name string.
     * @param adViewType Type used to determine ad display style on root view.
     * @param adRenderer The AdRenderer to create AdView.
     * @param parentView The view into which AdView will be added.
     */
    public AdView(@NonNull Activity activity, @NonNull String placementName, @NonNull AdViewType adViewType,
                           @Nullable AdRenderer adRenderer, @Nullable ViewGroup parentView) {
        super(activity);
        init(activity, placementName, adViewType, adRenderer, parentView);
    }

    /**
     * Shared by every constructor, and the order matters. The activity and CentralManager must
     * exist before the placement is created. mPlaceId must exist before the listener and test
     * mode, which are keyed on it. mViewParent is assigned after setAdRenderer, so createAdView
     * sees it as null during construction.
     */
    private void init(@NonNull Activity activity, @NonNull String placementName,
                      @NonNull AdViewType adViewType, @Nullable AdRenderer adRenderer,
                      @Nullable ViewGroup parentView) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
        mCentralManager = CentralManager.getInstance(mActivity);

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
                mAdInfoType = AdInfoType.BANNER_VIDEO;
                break;
        }

        // Banner formats start with rotation on and reloading off. Card formats start the other
        // way round. setRotation and setReloadAd can change both flags later.
        if(mAdInfoType == AdInfoType.BANNER || mAdInfoType == AdInfoType.BANNER_VIDEO){
            mIsRotateFormat = true;
            mReloadAd = false;
        }else{
            mIsRotateFormat = false;
            mReloadAd = true;
        }

        // Create placement and try to load Ad and resource.
        mPlaceId = mCentralManager.init(mActivity, placementName, mAdInfoType);

        // CentralManager callbacks are looked up by the placement id returned by init, so this
        // must follow that call.
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        // A null renderer falls back to the default for the format: banner formats get the banner
        // renderer, card formats the card renderer.
        AdRenderer renderer = (adRenderer == null) ? getDefaultRenderer(mAdInfoType) : adRenderer;
        setAdRenderer(renderer);

        mViewParent = parentView;

        // Every new AdView starts its placement with test mode off, whatever an earlier AdView on
        // the same placement set.
        setTestMode(false);
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    /**
     * Put the AdView into test mode.
     * @param isTestMode
     */
    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    /**
     * Register an {@link AdListener} to listen to the ad status change.
     * @param listener An {@link AdListener}.
     */
    public void setAdListener(@Nullable AdListener listener) {
        mListener = listener;
    }


    private AdRenderer getDefaultRenderer(AdInfoType adInfoType){
        if (adInfoType == AdInfoType.BANNER || adInfoType == AdInfoType.BANNER_VIDEO) {
            return new DefaultBannerAdRenderer();
        } else {
            return new DefaultCardAdRenderer();
        }
    }

    /**
     * Set an AdRenderer as AdView to render and display.
     * The old AdRenderer will be released.
     * AdRenderer should have a init with Activity to inflater ViewGroup during doing.
     * @param adRenderer The AdRenderer that is going to take to draw ads.
     */
    public void setAdRenderer(@NonNull AdRenderer adRenderer) {
        // The old renderer is released before it is replaced. The new one must be initialised with
        // the activity before createAdView, which builds mView.
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        mAdRenderer = adRenderer;
        mAdRenderer.init(mActivity);
        mView = (ViewGroup) mAdRenderer.createAdView(mActivity, mViewParent, new AdBaseSpec());
    }

    /**
     * Set the flag to reload AdObject rather than rotate banner in banner list.
     * Set this to true and the AdView will check hasAd() to respond according to the flag.
     * It is recommended to call this method before loadAd().
     * @param enabled The flag to reload AdMarkup rather than simply rotate.
     */
    public void setReloadAd(boolean enabled) {
        mReloadAd = enabled;
    }

    public boolean isReloadAd() {
        return mReloadAd;
    }

    /**
     * Set how frequently to decide to rotate the banner ad.
     * No effect on the card format.
     * @param time Rotation time unit.
     */
    public void setRotationTimeUnit(TimeUnit time) {
        // Read only in showNextAd for non-video ads, so a change takes effect when the next ad is
        // rendered.
        mRotateTimeUnit = time;
    }

    public void setRotation(boolean isEnabled) {
        mIsRotateFormat = isEnabled;
    }

    public boolean isRotation() {
        return mIsRotateFormat;
    }

    /**
     * Use the corresponding {@link AdInfoType} previously set to load Ad.
     * It is recommended to call this if developer wants to load the new Ad without rotation.
     */
    public void loadAd() {
        mCentralManager.loadAd(mPlaceId);
    }

    /**
     * mIsInResumed gates the immediate reload in onAdWatched. mAdObject is null until the first ad
     * has rendered, and it is passed as is.
     */
    public void onResume() {
        mIsInResumed = true;
        mCentralManager.resumeImpression(mAdObject);
    }

    public void onPause() {
        mIsInResumed = false;
        mCentralManager.pauseImpression(mAdObject);
    }

    /**
     * Call at most once: a second call dereferences the nulled mCentralManager. mIsDestroyed is
     * set first so that onDetachedFromWindow, triggered by the removeView calls below, returns
     * early instead of touching fields nulled here.
     */
    public void onDestroy() {
        mIsDestroyed = true;

        if (mPrefetchAdObject != null) {
            mPrefetchAdObject.cancelLoadResources(mActivity);
        }
        mAdRenderer.cleanAdView(mView, mAdObject);
        mAdRenderer.release();
        mCentralManager.release(mAdObject);
        mCentralManager.releaseResources(mPlaceId);
        mCentralManager = null;
        // Pending rotation is removed before mHandler is nulled. Afterwards startRotation and
        // stopRotation see a null handler and do nothing.
        mHandler.removeCallbacks(mRotationRunnable);
        mHandler = null;
        mListener = null;
        mAdObject = null;
        mActivity = null;
        if(mViewParent != null){
            mViewParent.removeView(this);
        }
        this.removeView(mView);
        mAddViewToParent = false;
    }

    /**
     * Sets the delay before the next ad. Video ads get 5000 ms, and rotation is not started here.
     * Other ads rotate after 30000 ms for SHORT, 60000 ms for DEFAULT or NORMAL, and 120000 ms for
     * LONG. Any other unit leaves mRotateTime at 0, which startRotation treats as no rotation.
     */
    private void showNextAd(AdObject adObject) {
        if (adObject.getAdTrigger().getActionType().equals("video")) {
            mRotateTime = VIDEO_ROTATION_DELAY;
            mPeriodRotate = false;
        } else {
            mPeriodRotate = true;
            switch (mRotateTimeUnit) {
                case SHORT:
                    mRotateTime = 30 * 1000;
                    break;
                case DEFAULT:
                case NORMAL:
                    mRotateTime = 60 * 1000;
                    break;
                case LONG:
                    mRotateTime = 2 * 60 * 1000;
                    break;
                default:
                    mPeriodRotate = false;
                    mRotateTime = 0;
            }
        }

        // Drops a callback still pending from the previous ad before a new one is scheduled.
        stopRotation();

        // Don't rotate for video unless ad is finished.
        if (!adObject.getAdTrigger().getActionType().equals("video")) {
            startRotation(false);
        }
    }

    /**
     * Unregisters interaction for the shown ad and requests another one, which arrives through
     * onAdReady. Exceptions are logged and kept off the main looper, and then no further rotation
     * is scheduled from here.
     */
    private final Runnable mRotationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                VLog.i(TAG, "startRotation: running");
                mCentralManager.unregisterView(mAdObject);
                loadAd();
            } catch(Exception e) {
                VLog.e(TAG, "error = " + Utils.getExceptionCallStack(e));
            }
        }
    };

    private void stopRotation() {
        if (mHandler == null) {
            return;
        }
        mHandler.removeCallbacks(mRotationRunnable);
    }

    /**
     * Posts one rotation callback. It waits 200 ms when immediate, otherwise mRotateTime. It does
     * nothing after onDestroy, when rotation is off, when mRotateTime is 0, or when the placement
     * has no ad. The next callback is posted from showNextAd once the new ad has rendered.
     */
    private void startRotation(boolean immediately) {
        if (mHandler == null) {
            return;
        }
        stopRotation();

        if (!mIsRotateFormat || mRotateTime == 0 || !mCentralManager.hasAd(mPlaceId)) {
            return;
        }

        if (mPeriodRotate) {
            long duration = immediately ? 200 : mRotateTime;
            mHandler.postDelayed(mRotationRunnable, duration);
        } else {
            if(immediately) {
                mHandler.postDelayed(mRotationRunnable, 200);
            } else {
                mHandler.postDelayed(mRotationRunnable, mRotateTime);
            }
        }
    }

    /**
     * Tolerates null: there is no previous ad before the first render, and none after a detach has
     * cleared mAdObject.
     */
    private void cleanUpDirtyAdObject(AdObject object) {
        if (object != null) {
            mAdRenderer.cleanAdView(mView, object);        // Release the dirty AdObject.
            mCentralManager.release(object);
        }
    }

    /**
     * Forwards CentralManager events to the AdListener. Video start, pause and finish are not
     * forwarded.
     */
    private class MyCentralManagerListener implements CentralManager.CentralManagerListener {
        @Override
        public void onAdError(AdObject adObject, ErrorMessage message) {
            if (mListener != null) {
                mListener.onError(message);
            }
        }

        @Override
        public void onVideoStart(AdObject adObject) {
        }

        @Override
        public void onVideoPause(AdObject adObject) {
        }

        @Override
        public void onVideoFinish(AdObject adObject) {
        }

        @Override
        public void onAdReady(AdObject adObject) {
            // Kept as the pending ad so that onAdWatched does not start another load, and so that
            // onDestroy or a detach can cancel its resource loading. An earlier ad still loading
            // is cancelled, so its load cannot render over this one.
            if (mPrefetchAdObject != null) {
                mPrefetchAdObject.cancelLoadResources(mActivity);
            }
            mPrefetchAdObject = adObject;
            if(mIsRotateFormat){
                // Rotation formats turn looping off so a video reaches its end instead of
                // replaying.
                adObject.setLooping(false);
            }
            // Cancel the prefetching AdObject.
            adObject.cancelLoadResources(mActivity);

            // Start loading resources directly. Call render later in callback.
            MyAdObjectLoadListener adObjectLoadListener =
                    new MyAdObjectLoadListener(mAdRenderer, mView, adObject);
            adObject.loadResources(mActivity, adObjectLoadListener);
        }

        @Override
        public void onAdReleased(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdReleased();
            }
        }

        /**
         * The listener is always asked first, even for non-video ads. A non-video ad then returns
         * false whatever the listener answered. A video ad moves on only if nothing is being
         * prefetched, the activity is resumed and the placement has an ad. Rotation formats wait
         * mRotateTime, which is 5000 ms for video; other formats load at once.
         */
        @Override
        public boolean onAdWatched(AdObject adObject) {
            // Don't start showing next AD until user closed current AD.
            boolean rotateNow = false;
            if (mListener != null) {
                rotateNow = mListener.onAdWatched();
            }


            // Ignore the AdObject if it is not a video ad.
            if (!adObject.getAdTrigger().getActionType().equals("video")) {
                return false;
            }

            // Force the change when reloading is enabled.
            if (mReloadAd) {
                rotateNow = true;
            }

            // Immediately start next loop.
            if ((rotateNow || mIsRotateFormat)
                    && mPrefetchAdObject == null
                    && mIsInResumed) {
                if (mCentralManager.hasAd(mPlaceId)) {
                    if (mIsRotateFormat) {
                        startRotation(false);
                    } else {
                        mCentralManager.loadAd(mPlaceId);
                        mCentralManager.unregisterView(mAdObject);
                    }
                }
            }

            return rotateNow;
        }

        @Override
        public void onAdImpressed(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdImpressed();
            }
        }

        @Override
        public void onAdFinished(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdFinished();
            }
        }

        @Override
        public void onAdClicked(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdClicked();
            }
        }
    }

    /**
     * Holds the target view weakly so a pending resource load does not keep the ad layout alive.
     * If the view has been collected, the loaded result is dropped.
     */
    private class MyAdObjectLoadListener implements AdObject.LoadListener {
        private final AdRenderer mAdRenderer;
        private final WeakReference<View> mHolderReference;
        private final AdObject mAdObject;

        MyAdObjectLoadListener(AdRenderer adRenderer, View view, AdObject adObject) {
            mAdRenderer = adRenderer;
            mHolderReference = new WeakReference<>(view);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> loadedResource) {
            View view = mHolderReference.get();
            if (view == null || mAdObject == null) {
                return;
            }

            // Release the previously shown AdObject.
            cleanUpDirtyAdObject(AdView.this.mAdObject);

            if (mListener != null) {
                mListener.onAdLoaded(mAdObject);
            }

            ArrayList<View> interactiveViews = new ArrayList<>();

            // Rendering fills interactiveViews, which the registration below needs.
            mAdRenderer.renderAdView(view, mAdObject, interactiveViews, loadedResource);

            // The view's tag must be a BaseViewHolder or null; a tag of another type fails this
            // cast.
            BaseViewHolder holder = (BaseViewHolder)view.getTag();

            if(holder != null) {
                CentralManager.getInstance().registerViewForInterAction(mAdObject,
                        (ViewGroup)holder.layoutView, interactiveViews);
            }

            // Adds the views to the layout only once. Adding a view that already has a parent
            // throws IllegalStateException.
            if(!mAddViewToParent) {
                AdView.this.addView(mView);

                if(mViewParent != null){
                    mViewParent.addView(AdView.this);
                }

                mAddViewToParent = true;
            }
            // Cleared before showNextAd so onAdWatched can start the next loop. mAdObject is set
            // first so the rotation callback unregisters this ad.
            mPrefetchAdObject = null;

            AdView.this.mAdObject = mAdObject;
            showNextAd(mAdObject);
        }
    }

    /**
     * Only a reattach after a detach loads here, because the detach released the shown ad. The
     * first attach relies on an explicit loadAd.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        VLog.i(TAG, "onAttachedToWindow");

        if(mIsDetached) {
            loadAd();
            mIsDetached = false;
        }
    }

    /**
     * Skipped after onDestroy, whose fields are already null. Otherwise it cancels the pending
     * resource load and releases the shown ad. mIsDetached makes the next attach request a fresh
     * ad.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        VLog.i(TAG, "onDetachedFromWindow");

        if(mIsDestroyed) {
            return;
        }

        mIsDetached = true;

        if(mPrefetchAdObject != null) {
            mPrefetchAdObject.cancelLoadResources(mActivity);
            mPrefetchAdObject = null;
        }
        mCentralManager.release(mAdObject);

        if (mView != null && mAdObject != null) {
            mAdRenderer.cleanAdView(mView, mAdObject);
        }

        mAdObject = null;
    }

    /**
     * Losing focus stops rotation. Regaining it reschedules after 200 ms, subject to the same
     * checks as any startRotation call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (!hasWindowFocus) {
            stopRotation();
        } else {
            startRotation(true);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        String visibilityName = "";

        switch (visibility) {
            case VISIBLE:
                visibilityName = "VISIBLE";
                VLog.i(TAG, "Start rotation(VISIBLE)! false");

                // mIsInvisible limits the 200 ms restart to a real return from hidden, so the
                // first VISIBLE does not rotate early.
                if (mIsInvisible) {
                    // Make sure the banner has been covered by others.
                    startRotation(true);
                    mIsInvisible = false;
                }
                break;
            case GONE:
            case INVISIBLE:
                visibilityName = "INVISIBLE/GONE";
                stopRotation();
                mIsInvisible = true;
                break;
            default:
                break;
        }

        VLog.i(TAG, "onWindowVisibilityChanged(" + visibilityName + ")");
    }
}
