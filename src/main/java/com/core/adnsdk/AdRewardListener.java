package com.core.adnsdk;

/**
 * 激励交互事件监听器.
 */
public interface AdRewardListener {

    /**
     * Ad加载完成的回调方法.
     */
    void onAdLoaded(AdObject adObject);

    /**
     * 无广告的回调方法.
     */
    void onError(ErrorMessage err);

    /**
     * Ad被点击的回调方法.
     */
    void onAdClicked();

    /**
     * Ad结束的回调方法.
     */
    void onAdFinished();

    /**
     * Ad被释放的回调方法.
     */
    void onAdReleased();

    /**
     * Ad被观看结束的回调方法.
     */
    boolean onAdWatched();

    /**
     * Ad被展示的回调方法.
     */
    void onAdImpressed();

    /**
     * Ad奖励回调
     * @param  rewardItem String:奖励品类名。
     *         rewardAmount double:奖励数量
     */
    void onAdRewarded(String rewardItem, double rewardAmount);

    /**
     * Ad重新播放的回调方法.
     */
    void onAdReplayed();

    /**
     * Ad结束播放并关闭的回调方法.
     */
    void onAdClosed();
}
