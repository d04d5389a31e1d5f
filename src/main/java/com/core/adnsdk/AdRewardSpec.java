/*
 * Holds a requested width and height set once in the constructor. Having no setters, they stay
 * fixed after construction.
 */
package com.core.adnsdk;

/**
 * 存放资源规格的对象.
 */
public class AdRewardSpec extends AdBaseSpec {

    private int mReqWidth;
    private int mReqHeight;

    public AdRewardSpec(int reqWidth, int reqHeight) {
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
    }

    /**
     * 获取宽规格
     */
    public int getReqWidth() {
        return mReqWidth;
    }

    /**
     * 获取高规格.
     */
    public int getReqHeight() {
        return mReqHeight;
    }
}
