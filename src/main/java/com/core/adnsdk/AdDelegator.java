/*
 * Registers an ad place with CentralManager as AdCustom does but builds no view: onAdReady stores
 * the ad and passes it straight to the listener's onAdLoaded, leaving rendering to the caller. The
 * stored ad is what onResume, onPause, onDestroy and a reload act on. onAdWatched starts the next
 * load only when the listener asks for it and the manager has an ad. After onDestroy the manager
 * reference is null and the object cannot be used.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AdDelegator {
    private static final String TAG = "AdDelegator";

    private static final AdViewType DEFAULT_TYPE = AdViewType.CARD_VIDEO;

    private CentralManager mCentralManager;
    private Activity mActivity;

    private AdObject mAdObject;
    private AdInfoType mAdInfoType;
    private AdListener mListener;

    private final String mPlaceId;

    public AdDelegator(@NonNull Activity activity, @NonNull String placeName) {
        this(activity, placeName, DEFAULT_TYPE);
    }

    /**
     * Any type not listed in the switch falls back to AdInfoType.CARD_VIDEO; the place id from
     * init then keys every manager call.
     */
    public AdDelegator(@NonNull Activity activity, @NonNull String placeName, @NonNull AdViewType adViewType) {
        mActivity = activity;
        mCentralManager = CentralManager.getInstance(activity);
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
            default:
                mAdInfoType = AdInfoType.CARD_VIDEO;
                break;
        }
        mPlaceId = mCentralManager.init(activity, placeName, mAdInfoType);
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        setTestMode(false);
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    public void setAdListener(@Nullable AdListener l) {
        mListener = l;
    }

    public void loadAd() {
        mCentralManager.loadAd(mPlaceId);
    }

    public void onResume() {
        // Null until the first onAdReady, so early lifecycle calls pass null to the manager.
        mCentralManager.resumeImpression(mAdObject);
    }

    public void onPause() {
        mCentralManager.pauseImpression(mAdObject);
    }

    /**
     * mCentralManager is nulled here, so a later loadAd, setTestMode or lifecycle call throws
     * NullPointerException; mListener is nulled too, so callbacks arriving afterwards do nothing.
     */
    public void onDestroy() {
        mCentralManager.release(mAdObject);
        mCentralManager.releaseResources(mPlaceId);
        mCentralManager = null;
        mListener = null;
        mAdObject = null;
        mActivity = null;
    }

    private class MyCentralManagerListener implements CentralManager.CentralManagerListener {
        @Override
        public void onAdError(AdObject adObject, ErrorMessage error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }

        @Override
        public void onAdReady(AdObject adObject) {
            // Each ready ad replaces the stored one; the listener then gets it at once, with no
            // resource loading here.
            mAdObject = adObject;
            if (mListener != null) {
                mListener.onAdLoaded(adObject);
            }
        }

        @Override
        public void onAdClicked(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdClicked();
            }
        }

        @Override
        public void onAdFinished(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdFinished();
            }
        }

        @Override
        public void onAdReleased(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdReleased();
            }
        }

        @Override
        public boolean onAdWatched(AdObject adObject) {
            // Stays false with no listener; unlike AdCustom there is no reload flag, resumed check
            // or pending-load check, so the listener alone decides. E.g. listener true and hasAd
            // true loads the next ad, then unregisters the current one's view.
            boolean needChange = false;
            if (mListener != null) {
                needChange = mListener.onAdWatched();
            }

            if (needChange && mCentralManager.hasAd(mPlaceId)) {
                mCentralManager.loadAd(mPlaceId);
                mCentralManager.unregisterView(mAdObject);
            }

            return needChange;
        }

        @Override
        public void onAdImpressed(AdObject adObject) {
            if (mListener != null) {
                mListener.onAdImpressed();
            }
        }

        @Override
        public void onVideoPause(AdObject ad) {
            VLog.i(TAG, "onVideoPause(" + ad + ")");
        }

        @Override
        public void onVideoStart(AdObject ad) {
            VLog.i(TAG, "onVideoStart(" + ad + ")");
        }

        @Override
        public void onVideoFinish(AdObject ad) {
            VLog.i(TAG, "onVideoFinish(" + ad + ")");
        }
    }
}
