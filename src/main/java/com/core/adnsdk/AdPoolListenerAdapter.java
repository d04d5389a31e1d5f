/*
 * Empty default bodies for every AdPoolListener callback, so subclasses override only the events
 * they handle.
 */
package com.core.adnsdk;

public abstract class AdPoolListenerAdapter implements AdPoolListener {
    @Override
    public void onAdLoaded(int index, AdObject ad) {}

    @Override
    public void onError(int index, ErrorMessage err) {}

    @Override
    public void onAdClicked(int index) {}

    @Override
    public void onAdFinished(int index) {}

    @Override
    public void onAdReleased(int index) {}

    /**
     * False means no ad change is requested for the given index.
     */
    @Override
    public boolean onAdWatched(int index) {return false;}

    @Override
    public void onAdImpressed(int index) {}
}
