/*
 * Declares the same ad lifecycle callbacks as AdListener, each also receiving an int index from
 * the caller.
 */
package com.core.adnsdk;

public interface AdPoolListener {
    void onAdLoaded(int index, AdObject ad);

    void onError(int index, ErrorMessage err);

    void onAdClicked(int index);

    void onAdFinished(int index);

    void onAdReleased(int index);

    boolean onAdWatched(int index);

    void onAdImpressed(int index);
}
