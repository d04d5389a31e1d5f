/*
 * Embeds an interstitial placement as an ordinary RelativeLayout instead of a separate screen. The
 * constructor registers the placement with CentralManager and attaches MyCentralManagerListener;
 * loadAd asks CentralManager for an ad, and onAdReady swaps the previous child view for a new
 * layout built by ViewCreator with the chosen AdRenderer. onResume and onPause forward to
 * impression tracking, and onDestroy releases the ad, placement and renderer. onDestroy nulls
 * mCentralManager, so it must be the last call: a later loadAd or setTestMode would throw
 * NullPointerException.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.RelativeLayout;

public class AdInterstitialView extends RelativeLayout {
    private static final String TAG = "InterstitialView";

    private static final AdInterstitialType DEFAULT_TYPE = AdInterstitialType.INTERSTITIAL_VIDEO;
    /**
     * Any AdInterstitialType other than INTERSTITIAL ends up as INTERSTITIAL_VIDEO, via the
     * explicit case or the default branch.
     */
    private final AdInfoType mAdInfoType;

    private Activity mActivity;
    /**
     * Id returned by CentralManager.init; it keys every later CentralManager call for this view
     * (listener, test mode, loadAd, releaseResources).
     */
    private final String mPlaceId;
    private AdRenderer mAdRenderer;
    /**
     * The ad currently rendered; null before the first onAdReady and after loadAd, onAdReleased or
     * onDestroy.
     */
    private AdObject mAdObject = null;
    private CentralManager mCentralManager;
    private AdListener mListener = null;

    /**
     * Blocks duplicate loadAd calls. onAdReady does not clear it, so after a successful load
     * loadAd is ignored until onAdReleased, a non-NOTREADY error or onDestroy.
     */
    private boolean mIsLoading;

    public AdInterstitialView(Activity activity) {
        this(activity, "placement(default InterstitialView)", DEFAULT_TYPE);
    }

    public AdInterstitialView(@NonNull Activity activity, @NonNull String placeName, @NonNull AdInterstitialType adInterstitialType) {
        this(activity, placeName, adInterstitialType, null);
    }

    public AdInterstitialView(@NonNull Activity activity, @NonNull String placeName, @Nullable AdRenderer renderer) {
        this(activity, placeName, DEFAULT_TYPE, renderer);
    }

    public AdInterstitialView(@NonNull Activity activity, @NonNull String placeName, @NonNull AdInterstitialType adInterstitialType, @Nullable AdRenderer renderer) {
        // The view's context is the activity, which onAdReady later passes to ViewCreator through
        // getContext().
        super(activity);

        mActivity = activity;
        mCentralManager = CentralManager.getInstance(mActivity.getApplicationContext());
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
        // Registers the placement and yields the id that all other calls on it use.
        mPlaceId = mCentralManager.init(mActivity, placeName, mAdInfoType, 1);
        // Set before any loadAd so that every CentralManager callback for this placement reaches
        // this view.
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        // A null renderer falls back to DefaultInterstitialAdRenderer whatever the interstitial
        // type is.
        AdRenderer adRenderer = (renderer == null ? getDefaultRenderer(mAdInfoType) : renderer);
        // mAdRenderer is still null here, so setAdRenderer releases nothing on this first call.
        setAdRenderer(adRenderer);

        setTestMode(false);
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    /**
     * Register a listener with AdInterstitialView.
     * @param l AdListener
     */
    public void setAdListener(@Nullable AdListener l) {
        mListener = l;
    }

    private AdRenderer getDefaultRenderer(AdInfoType adInfoType) {
        return new DefaultInterstitialAdRenderer();
    }

    /**
     * The replaced renderer is released at once, so callers must not keep using it.
     */
    public void setAdRenderer(@NonNull AdRenderer renderer) {
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        mAdRenderer = renderer;
    }

    /**
     * Start to load ad.It will trigger Ad request.
     */
    public void loadAd() {
        if (mIsLoading) {
            return;
        }

        // Only the reference is dropped; the old child view stays on screen until the next
        // onAdReady cleans it.
        mAdObject = null;
        mCentralManager.loadAd(mPlaceId);
        mIsLoading = true;
    }

    public void onResume() {
        // mAdObject may be null here if no ad has arrived yet or a load is in progress.
        CentralManager.getInstance().resumeImpression(mAdObject);
    }

    public void onPause() {
        CentralManager.getInstance().pauseImpression(mAdObject);
    }

    public void onDestroy() {
        // Child 0 is the layout built in onAdReady; it is cleaned while the renderer is still
        // alive, before the renderer is released below.
        if (mAdRenderer != null && this.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(this.getChildAt(0), mAdObject);
        }
        mCentralManager.release(mAdObject);
        mCentralManager.releaseResources(mPlaceId);
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        mAdObject = null;
        mCentralManager = null;
        mListener = null;
        mActivity = null;
        mIsLoading = false;
    }

    // ================================ Internal methods ===========================================
    private class MyCentralManagerListener implements CentralManager.CentralManagerListener {
        @Override
        public void onAdReady(AdObject ad) {
            // Runs before mAdObject is overwritten, so the old view is cleaned with the ad it was
            // rendered for.
            if (mAdRenderer != null && getChildAt(0) != null) {
                mAdRenderer.cleanAdView(getChildAt(0), mAdObject);
            }

            mAdObject = ad;
            // Builds the new ad layout into this view, sized to the current screen width and
            // height reported by the device info.
            ViewCreator.getInterstitialLayoutByRenderer(getContext(), AdInterstitialView.this, mAdObject,
                    null,
                    SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                    SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight(),
                    null, 0, null, mAdRenderer);
            if (mListener != null) {
                mListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdError(AdObject ad, ErrorMessage err) {
            // NOTREADY leaves mIsLoading set, so loadAd stays blocked; any other error lets the
            // caller retry.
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

        @Override
        public void onAdReleased(AdObject ad) {
            // Clearing the flag lets the next loadAd go through.
            mIsLoading = false;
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

        @Override
        public boolean onAdWatched(AdObject ad) {
            boolean needChange = false;
            if (mListener != null) {
                needChange = mListener.onAdWatched();
            }

            // Returning true from the listener requests a fresh ad directly from CentralManager,
            // bypassing the mIsLoading guard, and unregisters the current ad's view; the new ad
            // then arrives through onAdReady, which replaces the child. With no listener
            // needChange stays false and nothing reloads.
            if (needChange) {
                mCentralManager.loadAd(mPlaceId);
                mCentralManager.unregisterView(mAdObject);
            }
            return needChange;
        }
    }
}
