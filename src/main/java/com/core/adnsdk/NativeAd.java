package com.core.adnsdk;

import android.view.View;

/**
 * Holds one ad object together with its view type, the view it is bound to, a validity flag and
 * the time it was last viewed. The constructor rejects a null AdObject, and every new ad starts as
 * not valid. isOutOfDate stays false until onViewed has been called. After that it turns true once
 * more than 2000 ms have passed since the latest onViewed.
 */
class NativeAd {
    private static final long OUT_OF_DATE_MS = 2000;

    private AdViewType mAdViewType;
    private AdObject mAdObject;
    private boolean mIsValid;
    /**
     * -1 means never viewed, which isOutOfDate treats as never out of date.
     */
    private long mLastViewTime = -1;
    private View mView;

    public NativeAd(AdObject adObject, AdViewType viewType) {
        if (adObject == null) {
            throw new IllegalStateException("AdObject can not be null");
        }

        mAdObject = adObject;
        mAdViewType = viewType;
        mIsValid = false;
    }

    public AdViewType getViewType() {
        return mAdViewType;
    }

    public AdObject getAdObject() {
        return mAdObject;
    }

    public void onViewed() {
        mLastViewTime = System.currentTimeMillis();
    }

    public boolean isOutOfDate() {
        if (mLastViewTime < 0) {
            return false;
        } else {
            // If viewed at t=1000, the check is false at t=3000 (difference 2000, not above 2000)
            // and true at t=3001.
            return (System.currentTimeMillis() - mLastViewTime) > OUT_OF_DATE_MS;
        }
    }

    public void setNativeAdView(View view) {
        mView = view;
    }

    public View getNativeAdView() {
        return mView;
    }

    public void setValid(boolean value) {
        mIsValid = value;
    }

    public boolean isValid() {
        return mIsValid;
    }
}
