/*
 * The two interstitial kinds: plain, and with video.
 */
package com.core.adnsdk;

public enum AdInterstitialType {
    INTERSTITIAL,
    INTERSTITIAL_VIDEO
}
