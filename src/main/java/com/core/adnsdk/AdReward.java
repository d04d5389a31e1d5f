/*
 * Drives one reward ad placement through CentralManager. The constructor maps the reward type to
 * an info type and registers the placement, getting back a place id that keys every later call. It
 * then attaches an internal listener and picks a renderer. loadAd asks the manager for an ad, and
 * onAdReady stores it, which makes isLoaded true. showAd hands the renderer, listener and ad to
 * the manager and starts RewardActivity with only an id. onAdReleased resets the flags so the ad
 * can be loaded again. Expected order: construct, setAdListener, loadAd, wait for onAdLoaded,
 * showAd, then onDestroy.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 激励广告类.
 */
public class AdReward {
    private static final String TAG = AdReward.class.getSimpleName();
    private static final AdRewardType DEFAULT_TYPE = AdRewardType.REWARD_VIDEO;

    private final String mPlaceId;
    private final AdInfoType mAdInfoType;
    private Context mContext;
    private AdRenderer mAdRenderer;
    private CentralManager mCentralManager;
    private AdRewardListener mAdRewardListener = null;
    private AdObject mAdObject = null;
    /**
     * Set by loadAd and cleared only by onAdReleased or by an error other than NOTREADY. Together
     * with a non-null mAdObject it means the ad is loaded.
     */
    private boolean mIsLoading; // loading or loaded
    /**
     * Set once RewardActivity is started. It blocks a second showAd and decides who frees
     * resources in onDestroy.
     */
    private boolean mIsShowed;
    /**
     * Set only while onDestroy runs and cleared at its end, so it blocks only nested calls.
     */
    private boolean mIsDestroying;

    public AdReward(@NonNull Context context, @NonNull String placeName) {
        this(context, placeName, DEFAULT_TYPE, null);
    }

    public AdReward(@NonNull Context context, @NonNull String placeName, @NonNull AdRewardType adRewardType) {
        this(context, placeName, adRewardType, null);
    }

    public AdReward(@NonNull Context context, @NonNull String placeName, @Nullable AdRenderer renderer) {
        this(context, placeName, DEFAULT_TYPE, renderer);
    }

    public AdReward(@NonNull Context context, @NonNull String placeName, @NonNull AdRewardType adRewardType, @Nullable AdRenderer renderer) {
        mContext = context;

        mCentralManager = CentralManager.getInstance(mContext.getApplicationContext());
        // REWARD maps to REWARD; REWARD_VIDEO and any other value map to REWARD_VIDEO.
        switch(adRewardType) {
            case REWARD:
                mAdInfoType = AdInfoType.REWARD;
                break;
            case REWARD_VIDEO:
                mAdInfoType = AdInfoType.REWARD_VIDEO;
                break;
            default:
                mAdInfoType = AdInfoType.REWARD_VIDEO;
                break;
        }
        // The returned id keys setListener and every later manager call here, so it must be
        // assigned first.
        mPlaceId = mCentralManager.init(mContext, placeName, mAdInfoType, 1);
        mCentralManager.setListener(mPlaceId, new MyCentralManagerListener());

        // A null renderer falls back to DefaultRewardAdRenderer whatever the info type.
        AdRenderer adRenderer = (renderer == null) ? getDefaultRenderer(mAdInfoType) : renderer;
        setAdRenderer(adRenderer);
        // Each new instance starts with test mode off; call setTestMode(true) afterwards to change
        // that.
        setTestMode(false);
    }

    AdInfoType getAdInfoType() {
        return mAdInfoType;
    }

    public void setTestMode(boolean isTestMode) {
        mCentralManager.setTestMode(mPlaceId, isTestMode);
    }

    /**
     * 设置一广告监听器
     */
    public void setAdListener(@Nullable AdRewardListener l) {
        mAdRewardListener = l;
    }

    private AdRenderer getDefaultRenderer(AdInfoType adInfoType) {
        return new DefaultRewardAdRenderer();
    }

    public void setAdRenderer(@NonNull AdRenderer renderer) {
        // The old renderer is released before it is replaced.
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        mAdRenderer = renderer;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (mIsDestroying)
            return;
        mIsDestroying = true;

        // Once shown, RewardActivity holds the renderer and ad through the manager, so the
        // placement goes to addZombie instead of being freed here.
        if (!mIsShowed) {
            // if not showed, then it is responsible for destroying
            mCentralManager.release(mAdObject);
            mCentralManager.releaseResources(mPlaceId);
            mAdRenderer.release();
        }
        else {
            mCentralManager.addZombie(mPlaceId);
        }

        // With mCentralManager and mContext cleared, this instance cannot load or show again.
        mAdObject = null;
        mCentralManager = null;
        mAdRewardListener = null;
        mContext = null;

        mIsDestroying = false;
        mIsShowed = false;
        mIsLoading = false;
    }

    /**
     * Ad加载.
     */
    public void loadAd() {

        // Repeated calls while loading or holding a loaded ad are ignored until an error or a
        // release clears the flag.
        if (mIsLoading)
            return;

        // Clearing the old ad keeps isLoaded false until onAdReady delivers a new one.
        mAdObject = null;
        mCentralManager.loadAd(mPlaceId);
        mIsLoading = true;
    }

    /**
     * Ad加载是否完成.
     */
    public boolean isLoaded() {
        return mIsLoading && (mAdObject != null);
    }

    /**
     * 显示广告.
     */
    public void showAd() {

        if (mIsShowed)
            return;

        // Without a ready ad nothing happens and mIsShowed stays false.
        if (mAdObject != null) {
            Intent intent = new Intent(mContext, RewardActivity.class);
            // The intent carries only an int id, so renderer, listener and ad object reach the
            // activity through the manager.
            CentralManager.getInstance().registerAdRenderer(mPlaceId, mAdRenderer);
            CentralManager.getInstance().registerAdRewardListener(mPlaceId, mAdRewardListener);
            int adObjectId = CentralManager.getInstance().registerAdObject(mAdObject);
            intent.putExtra("adObjectId", adObjectId);
            intent.putExtra("prevOrientation", SDKController.getInstance().getDeviceInfo().getOrientation());
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            mIsShowed = true;
        }
    }

    private class MyCentralManagerListener implements CentralManager.CentralManagerListener{
        // 收到Error信息.
        @Override
        public void onAdError(AdObject adObject, ErrorMessage message) {
            // NOTREADY keeps mIsLoading set, so loadAd stays blocked. Any other error allows a
            // retry.
            if (message != ErrorMessage.NOTREADY) {
                mIsLoading = false;
            }

            if (mAdRewardListener != null) {
                mAdRewardListener.onError(message);
            }
        }

        @Override
        public void onAdReady(AdObject adObject) {
            mAdObject = adObject;
            // Reward ads are unmuted whatever the ad object arrived with.
            mAdObject.setMuted(false);

            if (mAdRewardListener != null) {
                mAdRewardListener.onAdLoaded(adObject);
            }
        }

        @Override
        public void onAdClicked(AdObject adObject) {
            if (mAdRewardListener != null)
                mAdRewardListener.onAdClicked();
        }

        @Override
        public void onAdFinished(AdObject adObject) {
            if (mAdRewardListener != null) {
                mAdRewardListener.onAdFinished();
            }
        }

        @Override
        public void onAdReleased(AdObject adObject) {
            // Resets all state so loadAd and showAd can run again.
            mIsLoading = false;
            mIsShowed = false;
            mAdObject = null;

            if (mAdRewardListener != null)
                mAdRewardListener.onAdReleased();
        }

        @Override
        public boolean onAdWatched(AdObject adObject) {
            // Answers false when no listener is set; otherwise the listener's answer goes back to
            // the manager.
            boolean needChange = false;
            if (mAdRewardListener != null) {
                needChange = mAdRewardListener.onAdWatched();
            }
            return needChange;
        }

        @Override
        public void onAdImpressed(AdObject adObject) {
            if (mAdRewardListener != null) {
                mAdRewardListener.onAdImpressed();
            }
        }

        /**
         * Video progress callbacks are ignored here.
         */
        @Override
        public void onVideoStart(AdObject adObject) {

        }

        @Override
        public void onVideoPause(AdObject adObject) {

        }

        @Override
        public void onVideoFinish(AdObject adObject) {

        }
    }
}
