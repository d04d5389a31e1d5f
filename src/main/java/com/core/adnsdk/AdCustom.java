/*
 * Shows ads for one place inside a view built by an AdRenderer. The constructor registers the
 * place with CentralManager, keeps the returned place id for every later call, installs a listener
 * and builds the view. loadAd asks the manager for an ad; onAdReady starts loading that ad's
 * resources, and MyAdObjectLoadListener.onFinished renders it, passes its interaction views to the
 * manager, adds the view to the parent once and releases the previously shown ad. onAdWatched can
 * start the next load; the Activity's onResume, onPause and onDestroy must be forwarded here, and
 * after onDestroy the object cannot be used.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdCustom {
    private static final String TAG = "AdCustom";

    /**
     * Used when no type is given; the constructor's switch also maps any unlisted type to
     * AdInfoType.CARD_VIDEO.
     */
    private static final AdViewType DEFAULT_TYPE = AdViewType.CARD_VIDEO;

    private CentralManager mCentralManager;
    private Activity mActivity;
    private AdRenderer mAdRenderer;

    /**
     * mPrefetchAdObject is the ad whose resources are loading and not yet rendered, null when none
     * is pending; mAdObject is the ad currently rendered.
     */
    private AdObject mPrefetchAdObject;
    private AdObject mAdObject;
    private AdInfoType mAdInfoType;
    private ViewGroup mViewParent;
    private ViewGroup mView;

    /**
     * True once mView has been added to mViewParent, so onFinished adds it only once and
     * setAdRenderer knows to remove it.
     */
    private boolean mAddViewToParent;
    private AdListener mListener;
    private boolean mReloadAd;
    /**
     * Set by onResume and cleared by onPause; it starts false, so onAdWatched starts no load
     * before the first onResume.
     */
    private boolean mIsInResumed;
    private final String mPlaceId;

    public AdCustom(@NonNull Activity activity, @NonNull String placeName) {
        this(activity, placeName, DEFAULT_TYPE, null, null);
    }

    public AdCustom(@NonNull Activity activity, @NonNull String placeName, @Nullable ViewGroup parent) {
        this(activity, placeName, DEFAULT_TYPE, null, parent);
    }

    public AdCustom(@NonNull Activity activity, @NonNull String placeName, @NonNull AdViewType adViewType) {
        this(activity, placeName, adViewType, null, null);
    }

    public AdCustom(@NonNull Activity activity, @NonNull String placeName, @NonNull AdViewType adViewType, @Nullable ViewGroup parent) {
        this(activity, placeName, adViewType, null, parent);
    }

    public AdCustom(@NonNull Activity activity, @NonNull String placeName, @Nullable AdRenderer renderer, @Nullable ViewGroup parent) {
        this(activity, placeName, DEFAULT_TYPE, renderer, parent);
    }

    public AdCustom(@NonNull Activity activity, @NonNull String placeName, @NonNull AdViewType adViewType, @Nullable AdRenderer renderer, @Nullable ViewGroup parent) {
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
        // The place id returned here keys setListener, setTestMode and every later manager call
        // from this object.
        mPlaceId = mCentralManager.init(activity, placeName, mAdInfoType);
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        // A null renderer means a default chosen by type: banner types get
        // DefaultBannerAdRenderer, card types DefaultCardAdRenderer.
        AdRenderer adRenderer = (renderer == null) ? getDefaultRenderer(mAdInfoType) : renderer;
        // Runs before mViewParent is assigned below, so the view built by the constructor is
        // created with a null parent argument.
        setAdRenderer(adRenderer);

        mViewParent = parent;

        setTestMode(false);
        // Defaults to true, so every watched ad reports a change even when the listener returns
        // false.
        mReloadAd = true;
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

    private AdRenderer getDefaultRenderer(AdInfoType adInfoType) {
        if (adInfoType == AdInfoType.BANNER || adInfoType == AdInfoType.BANNER_VIDEO) {
            return new DefaultBannerAdRenderer();
        } else {
            return new DefaultCardAdRenderer();
        }
    }

    /**
     * Releases the previous renderer and builds a fresh view. If an ad has already been shown, the
     * old view leaves the parent, and the next ad shown adds the new view.
     */
    public void setAdRenderer(@NonNull AdRenderer renderer) {
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }

        mAdRenderer = renderer;
        mAdRenderer.init(mActivity);

        if (mAddViewToParent && mViewParent != null) {
            mViewParent.removeView(mView);
        }
        mAddViewToParent = false;
        // The renderer's view must be a ViewGroup or this cast throws ClassCastException.
        mView = (ViewGroup) mAdRenderer.createAdView(mActivity, mViewParent, new AdBaseSpec());
    }

    public void setReloadAd(boolean reloadAd) {
        mReloadAd = reloadAd;
    }

    public boolean isReloadAd() {
        return mReloadAd;
    }

    public void loadAd() {
        mCentralManager.loadAd(mPlaceId);
    }

    public void onResume() {
        mIsInResumed = true;
        // Passes the current ad, which is null until the first ad has rendered.
        mCentralManager.resumeImpression(mAdObject);
    }

    public void onPause() {
        mIsInResumed = false;
        mCentralManager.pauseImpression(mAdObject);
    }

    /**
     * Tear-down order: any pending load is cancelled, the shown ad is cleaned from the view and
     * released, then the place's resources. mCentralManager is nulled, so any later call to
     * loadAd, setTestMode or the lifecycle methods throws NullPointerException.
     */
    public void onDestroy() {
        if (mPrefetchAdObject != null) {
            mPrefetchAdObject.cancelLoadResources(mActivity);
        }

        mAdRenderer.cleanAdView(mView, mAdObject);
        mAdRenderer.release();
        mCentralManager.release(mAdObject);
        mCentralManager.releaseResources(mPlaceId);
        mCentralManager = null;
        mListener = null;
        mAdObject = null;
        mActivity = null;

        if (mViewParent != null) {
            mViewParent.removeView(mView);
        }

        mAddViewToParent = false;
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
            // While this is set, onAdWatched starts no further load until this ad finishes
            // rendering. An earlier ad still loading is cancelled, so its load cannot render over
            // this one.
            if (mPrefetchAdObject != null) {
                mPrefetchAdObject.cancelLoadResources(mActivity);
            }
            mPrefetchAdObject = adObject;

            adObject.cancelLoadResources(mActivity);
            // The listener captures the renderer and view in use now, so a later setAdRenderer
            // does not redirect this ad's rendering.
            MyAdObjectLoadListener adObjectLoadListener = new MyAdObjectLoadListener(mAdRenderer, mView, adObject);
            adObject.loadResources(mActivity, adObjectLoadListener);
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
            // needChange is the listener's answer, forced to true when mReloadAd is set. A load
            // starts only if resumed, the manager has an ad and nothing is pending; e.g. mReloadAd
            // true, listener false, resumed, hasAd true, no prefetch: the next ad loads, the
            // current view is unregistered and true is returned, while the same case while paused
            // returns true but loads nothing.
            boolean needChange = false;
            if (mListener != null) {
                needChange = mListener.onAdWatched();
            }
            if (mReloadAd) {
                needChange = true;
            }
            if (needChange && mIsInResumed && mCentralManager.hasAd(mPlaceId) && mPrefetchAdObject == null) {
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

    private class MyAdObjectLoadListener implements AdObject.LoadListener {
        private final WeakReference<View> mHolderReference;
        private final AdRenderer mAdRenderer;
        private final AdObject mAdObject;

        MyAdObjectLoadListener(AdRenderer renderer, View holder, AdObject adObject) {
            mAdRenderer = renderer;
            mHolderReference = new WeakReference<>(holder);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            // The view is held weakly; if it has been collected, the loaded resources are dropped
            // and nothing changes.
            final View view = mHolderReference.get();

            if (view == null || mAdObject == null) {
                return;
            }

            // Release the previously displayed ad before showing the new one
            cleanUpDirtyAdObject(AdCustom.this.mAdObject);

            if (mListener != null) {
                mListener.onAdLoaded(mAdObject);
            }

            // The renderer fills interactView with the views to register; they are registered only
            // when the view's tag is a BaseViewHolder, and a non-null tag of another type makes
            // the cast throw.
            ArrayList<View> interactView = new ArrayList<>();
            mAdRenderer.renderAdView(view, mAdObject, interactView, maps);
            BaseViewHolder holder = (BaseViewHolder) view.getTag();
            if (holder != null) {
                CentralManager.getInstance().registerViewForInterAction(mAdObject, (ViewGroup) holder.layoutView, interactView);
            }
            if (!mAddViewToParent) {
                if (mViewParent != null) {
                    mViewParent.addView(mView);
                }
                mAddViewToParent = true;
            }
            // Clearing the pending ad lets onAdWatched start loads again, and this ad becomes the
            // one later cleaned, paused and released.
            mPrefetchAdObject = null;
            AdCustom.this.mAdObject = mAdObject;
        }
    }

    /**
     * With no ad shown yet, adObject is null and nothing is cleaned or released.
     */
    private void cleanUpDirtyAdObject(AdObject adObject) {
        if (adObject != null) {
            mAdRenderer.cleanAdView(mView, adObject);
            mCentralManager.release(adObject);
        }
    }
}
