package com.core.adnsdk;

/**
 * Callbacks for an ad being loaded or removed; NativeAdAdapter refreshes its list on both.
 */
interface NativeAdListener {
    void onAdLoaded();
    void onAdRemoved();
}
