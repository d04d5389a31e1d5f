package com.core.adnsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * AdInterstitial is used to display ad as interstitial ad-type.
 */
public class AdInterstitial {
    private static final String TAG = "AdInterstitial";

    private static final AdInterstitialType DEFAULT_TYPE = AdInterstitialType.INTERSTITIAL_VIDEO;
    private static final String FRAGMENT_TAG = "interstitial_dialog";
    private Context mContext;
    private final String mPlaceId;
    private final AdInfoType mAdInfoType;

    private AdRenderer mAdRenderer;
    private int mDelayedMilliSecond;
    private AdObject mAdObject = null;
    private CentralManager mCentralManager;
    private AdListener mListener = null;
    private String mExitNoticeString;

    private boolean mIsLoading;
    private boolean mIsShowed;
    private boolean mIsDestroying;
    private boolean mIsReload;
    private boolean mIsInAppLaunch;  // to indicate if launch ad-landing page in the application
    private InterstitialFragment mInterstitialFragment;

    /**
     * Create an interstitial ad with default type and layouts.
     *
     * @param context Context
     * @param placeName Placement name
     */
    public AdInterstitial(@NonNull Context context, @NonNull String placeName) {
        this(context, placeName, DEFAULT_TYPE, null);
    }

    /**
     * Create an interstitial ad with specific type.
     *
     * @param context Context
     * @param placeName Placement name
     * @param adInterstitialType AdInterstitialType
     */
    public AdInterstitial(@NonNull Context context, @NonNull String placeName, @NonNull AdInterstitialType adInterstitialType) {
        this(context, placeName, adInterstitialType, null);
    }

    /**
     * Create an interstitial ad with customized render.
     *
     * @param context Context
     * @param placeName Placement name
     * @param renderer AdRenderer
     */
    public AdInterstitial(@NonNull Context context, @NonNull String placeName, @Nullable AdRenderer renderer) {
        this(context, placeName, DEFAULT_TYPE, renderer);
    }

    /**
     * Create an interstitial ad with specific type and customized render.
     *
     * @param context Context
     * @param placeName Placement name
     * @param adInterstitialType AdInterstitialType
     * @param renderer AdRenderer
     */
    public AdInterstitial(@NonNull Context context, @NonNull String placeName, @NonNull AdInterstitialType adInterstitialType, @Nullable AdRenderer renderer) {
        // Keeps the caller's context rather than the application context, because showAd casts it
        // to Activity on the fragment path and starts the activity from it. The central manager
        // singleton gets the application context.
        mContext = context;
        mCentralManager = CentralManager.getInstance(mContext.getApplicationContext());
        // Any type other than INTERSTITIAL maps to the video type, the same as DEFAULT_TYPE.
        switch (adInterstitialType) {
            case INTERSTITIAL:
                mAdInfoType = AdInfoType.INTERSTITIAL;
                break;
            case INTERSTITIAL_VIDEO:
                mAdInfoType = AdInfoType.INTERSTITIAL_VIDEO;
                break;
            default:
                mAdInfoType = AdInfoType.INTERSTITIAL_VIDEO;
                break;
        }
        // The returned place id keys every later central manager call for this placement. The
        // listener is registered right after, so callbacks for this placement reach this instance.
        mPlaceId = mCentralManager.init(mContext, placeName, mAdInfoType, 1);
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        // A null renderer falls back to the default one. setAdRenderer releases nothing here
        // because mAdRenderer is still null.
        AdRenderer adRenderer = (renderer == null ? getDefaultRenderer(mAdInfoType) : renderer);
        setAdRenderer(adRenderer);

        // Every new instance starts outside test mode, with a 5000 ms delay before the close
        // button shows.
        setTestMode(false);
        setDelayedShowClose(5000);
        // Passed unchanged to the fragment or activity as the exit notice. It holds one %d
        // placeholder.
        mExitNoticeString = "您可以在%d秒後关闭";
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    /**
     * Switch test mode for the placement.
     *
     * @param isTestMode true to enable test mode
     */
    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    /**
     * Register a listener with AdInterstitial.
     *
     * @param l AdListener
     */
    public void setAdListener(@Nullable AdListener l) {
        mListener = l;
    }

    /**
     * The type argument is ignored, so both types get the same default renderer.
     */
    private AdRenderer getDefaultRenderer(AdInfoType adInfoType) {
        return new DefaultInterstitialAdRenderer();
    }

    /**
     * Replace the renderer, releasing the previous one.
     *
     * @param renderer AdRenderer
     */
    public void setAdRenderer(@NonNull AdRenderer renderer) {
        // The previous renderer is released before it is replaced, so callers must not keep using
        // it afterwards.
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        mAdRenderer = renderer;
    }

    /**
     * Set delay timer to show close button. Range: 0~60000.
     */
    public void setDelayedShowClose(int delayedMilliSecond) {
        // Clamped to 0..60000. For example, -100 becomes 0 and 90000 becomes 60000.
        mDelayedMilliSecond = delayedMilliSecond;
        if (mDelayedMilliSecond < 0) {
            mDelayedMilliSecond = 0;
        }
        if (mDelayedMilliSecond > 60000) {
            mDelayedMilliSecond = 60000;
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Destroy the interstitial ad. If ad-landing page is presented, it will delay to release
     * until close ad-landing page.
     */
    public void onDestroy() {
        // Guards against re-entry while a destroy is in progress.
        if (mIsDestroying) {
            return;
        }

        mIsDestroying = true;
        // Once shown, the ad lives in the fragment or activity. Release is deferred to the central
        // manager as a zombie placement until the landing page closes.
        if (!mIsShowed) {
            // destroy ad immediately
            mCentralManager.release(mAdObject);
            mCentralManager.releaseResources(mPlaceId);
            mAdRenderer.release();
        } else {
            // delay destroying ad
            mCentralManager.addZombie(mPlaceId);
        }

        // All references are dropped here. Calls that go through the central manager must not
        // follow onDestroy.
        mAdObject = null;
        mCentralManager = null;
        mListener = null;
        mContext = null;
        mIsInAppLaunch = false;
        mIsDestroying = false;
        mIsShowed = false;
        mIsReload = false;
        mIsLoading = false;
        mInterstitialFragment = null;
    }

    /**
     * Call this method to start loading ad. It will trigger Ad request.
     */
    public void loadAd() {
        // mIsLoading stays true after an ad arrives, until a non-NOTREADY error or a release. A
        // second loadAd while an ad is held is therefore ignored.
        if (mIsLoading) {
            return;
        }

        // Clearing the previous ad makes isLoaded return false until onAdReady delivers a new one.
        mAdObject = null;
        mCentralManager.loadAd(mPlaceId);
        mIsLoading = true;
    }

    /**
     * Return if interstitial ad is ready.
     *
     * @return if interstitial ad is already loaded
     */
    public boolean isLoaded() {
        // True only if a load was requested and an ad has arrived. onAdReleased clears both.
        return mIsLoading && (mAdObject != null);
    }

    /**
     * Call this method to show interstitial ad. Calling loadAd() is needed to start this method if
     * no ad cached in memory (same as isLoaded()=false).
     */
    public void showAd() {
        showAd(false);
    }

    /**
     * Call this method to show interstitial ad with specific purpose.
     *
     * @param inAppLaunch true: launch ad-landing page in application, false: launch ad-landing page
     *                    with browser/store
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showAd(boolean inAppLaunch) {
        // Only one show at a time. mIsShowed is cleared only by onAdReleased or onDestroy.
        if (mIsShowed) {
            return;
        }

        mIsInAppLaunch = inAppLaunch;
        // The fragment path needs API 11. Older devices fall back to the separate activity.
        if (!VersionUtils.hasHoneycomb() && mIsInAppLaunch) {
            VLog.e(TAG, "Cannot use inAppLaunch, because version("+ Build.VERSION.SDK_INT + ") is too old! " +
                    "Minimum requirement is 11.");
            mIsInAppLaunch = false;
        }

        // Without a loaded ad this call does nothing, and mIsShowed stays false.
        if (mAdObject != null) {
            if (mIsInAppLaunch) {
                // This path requires the stored context to be an Activity.
                FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Any fragment under the same tag is removed in the same transaction, so only one
                // interstitial dialog stays attached.
                Fragment prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
                if (prev != null) {
                    ft.remove(prev);
                }

                // The renderer and ad are registered with the central manager, and only the
                // integer id is handed to the fragment or intent.
                CentralManager.getInstance().registerAdRenderer(mPlaceId, mAdRenderer);
                int adObjectId = CentralManager.getInstance().registerAdObject(mAdObject);
                InterstitialFragment fragment = InterstitialFragment.newInstance(adObjectId,
                        mDelayedMilliSecond,
                        false,
                        SDKController.getInstance().getDeviceInfo().getOrientation(),
                        mExitNoticeString);
                ft.add(fragment, FRAGMENT_TAG);
                // Allows state loss so the commit does not throw if the activity state has already
                // been saved.
                ft.commitAllowingStateLoss();
                mInterstitialFragment = fragment;
            } else {
                Intent intent = new Intent(mContext, InterstitialActivity.class);
                CentralManager.getInstance().registerAdRenderer(mPlaceId, mAdRenderer);
                int adObjectId = CentralManager.getInstance().registerAdObject(mAdObject);
                intent.putExtra("adObjectId", adObjectId);
                intent.putExtra("delayedMilliSecond", mDelayedMilliSecond);
                intent.putExtra("portraitOnly", false);
                intent.putExtra("prevOrientation", SDKController.getInstance().getDeviceInfo().getOrientation()); // previous orientation
                intent.putExtra("exitNoticeString", mExitNoticeString);
                // NEW_TASK is required when mContext is not an Activity, for example an
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

            mIsShowed = true;
        }
    }

    // ================================ Internal methods ===========================================
    private class MyCentralManagerListener implements CentralManager.CentralManagerListener {
        /**
         * After a reload started by onAdWatched, the new ad is swapped into the screen already
         * showing instead of opening a new one. Either way the listener receives onAdLoaded.
         */
        @Override
        public void onAdReady(AdObject ad) {
            if (mIsReload) {
                mIsReload = false;
                if (mIsInAppLaunch) {
                    // If the fragment or activity is gone, only mAdObject is updated.
                    if (mInterstitialFragment != null) {
                        int adObjectId = CentralManager.getInstance().registerAdObject(ad);
                        mInterstitialFragment.reset(adObjectId);
                    }
                } else {
                    InterstitialActivity instance = InterstitialActivity.getInstance();
                    if (instance != null) {
                        int adObjectId = CentralManager.getInstance().registerAdObject(ad);
                        instance.reset(adObjectId);
                    }
                }
                mAdObject = ad;
                if (mListener != null) {
                    mListener.onAdLoaded(ad);
                }
            } else {
                mAdObject = ad;
                if (mListener != null) {
                    mListener.onAdLoaded(ad);
                }
            }
        }

        @Override
        public void onAdError(AdObject ad, ErrorMessage err) {
            // NOTREADY keeps mIsLoading set, so loadAd still issues no new request. Any other
            // error allows a retry.
            if (err != ErrorMessage.NOTREADY) {
                mIsLoading = false;
            }
            if (mListener != null) {
                mListener.onError(err);
            }
        }

        @Override
        public void onAdClicked(AdObject ad) {
            if (mListener != null) {
                mListener.onAdClicked();
            }
        }

        @Override
        public void onAdImpressed(AdObject ad) {
            if (mListener != null) {
                mListener.onAdImpressed();
            }
        }

        @Override
        public void onAdFinished(AdObject ad) {
            if (mListener != null) {
                mListener.onAdFinished();
            }
        }

        /**
         * Resets load and show state, so the next loadAd and showAd go through.
         */
        @Override
        public void onAdReleased(AdObject ad) {
            mIsLoading = false;
            mIsShowed = false;
            mAdObject = null;
            if (mListener != null) {
                mListener.onAdReleased();
            }
        }

        @Override
        public void onVideoStart(AdObject ad) {
            // ignore
        }

        @Override
        public void onVideoPause(AdObject ad) {
            // ignore
        }

        @Override
        public void onVideoFinish(AdObject ad) {
            // ignore
        }

        /**
         * A true answer from the listener requests a new ad. On the activity path the reload is
         * skipped while that activity is not resumed. The listener's answer is returned either
         * way.
         */
        @Override
        public boolean onAdWatched(AdObject ad) {
            boolean needChange = false;
            if (mListener != null) {
                needChange = mListener.onAdWatched();
            }

            if (needChange) {
                boolean needReload = true;

                if (!mIsInAppLaunch) {
                    InterstitialActivity instance = InterstitialActivity.getInstance();
                    if (instance != null && !instance.isInResume()) {
                        // Skip reloading while the interstitial activity is not resumed.
                        needReload = false;
                    }
                }

                if (needReload) {
                    mCentralManager.loadAd(mPlaceId);
                    // Makes the next onAdReady reset the screen already showing.
                    mIsReload = true;
                }
            }
            return needChange;
        }
    }
}
