/*
 * Gives every AdRewardListener method an empty body, so callers override only the events they
 * need. onAdWatched returns false by default.
 */
package com.core.adnsdk;

public abstract class AdRewardListenerAdapter implements AdRewardListener {

    /**
     * Ad加载完成的回调方法.
     */
    public void onAdLoaded(AdObject adObject) {};

    /**
     * 无广告的回调方法.
     */
    public void onError(ErrorMessage err) {};

    /**
     * Ad被点击的回调方法.
     */
    public void onAdClicked() {};

    /**
     * Ad结束的回调方法.
     */
    public void onAdFinished() {};

    /**
     * Ad被释放的回调方法.
     */
    public void onAdReleased() {};

    /**
     * Ad被观看结束的回调方法.
     */
    public boolean onAdWatched() { return false; };

    /**
     * Ad被展示的回调方法.
     */
    public void onAdImpressed() {};

    /**
     * Ad奖励回调
     * @param  rewardItem String:奖励品类名。
     */
    public void onAdRewarded(String rewardItem,double rewardAmount) {};

    /**
     * Ad重新播放的回调方法.
     */
    public void onAdReplayed() {};

    /**
     * Closing is ignored unless a subclass overrides it.
     */
    public void onAdClosed() {};
}
