/*
 * Gives every AdListener callback an empty body so subclasses override only the events they need.
 */
package com.core.adnsdk;

public abstract class AdListenerAdapter implements AdListener {
    @Override
    public void onAdLoaded(AdObject ad) {}

    @Override
    public void onError(ErrorMessage err) {}

    @Override
    public void onAdClicked() {}

    @Override
    public void onAdFinished() {}

    @Override
    public void onAdReleased() {}

    /**
     * Returning false means no ad change is requested, so watching an ad never triggers a reload.
     */
    @Override
    public boolean onAdWatched() {return false;}

    @Override
    public void onAdImpressed() {}
}
