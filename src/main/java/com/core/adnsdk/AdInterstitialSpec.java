/*
 * Holds a requested width and height in pixels-agnostic ints, fixed at construction and read back
 * through the two getters.
 */
package com.core.adnsdk;

public class AdInterstitialSpec extends AdBaseSpec {
    private int mReqWidth;
    private int mReqHeight;

    public AdInterstitialSpec(int reqWidth, int reqHeight) {
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
    }

    public int getReqWidth() {
        return mReqWidth;
    }

    public int getReqHeight() {
        return mReqHeight;
    }
}
