package com.core.adnsdk;

/**
 * Placement callbacks. AdInterstitial and AdInterstitialView forward central manager events here
 * and pass the ad object only on load.
 */
public interface AdListener {
    /**
     * Called when an ad has been loaded.
     * @param ad loaded ad
     */
    void onAdLoaded(AdObject ad);

    /**
     * Called when an error is reported for the placement.
     * @param err error
     */
    void onError(ErrorMessage err);

    /**
     * Called when the ad is clicked.
     */
    void onAdClicked();

    /**
     * Called when the ad is finished.
     */
    void onAdFinished();

    /**
     * Called when the ad is released.
     */
    void onAdReleased();

    /**
     * Called when the ad has been watched.
     *
     * @return true: need to change ad, false: nothing to do
     */
    boolean onAdWatched();

    /**
     * Called when the ad is impressed.
     */
    void onAdImpressed();
}
