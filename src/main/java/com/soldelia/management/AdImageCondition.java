/*
 * Holds one image request (a URL plus the width and height to decode it at) and pools these
 * objects so callers can reuse them instead of allocating new ones. Get an instance with
 * obtainAdImageCondition and hand it back with recycleAdImageCondition once it is no longer read.
 */
package com.soldelia.management;

import android.support.v4.util.Pools;

/**
 * 장착된 이미지 정보를 가진 클래스
 *
 */
public class AdImageCondition {

	private String mUrl;
	private int mReqWidth;
	private int mReqHeight;

	/**
	 * Keeps at most 10 idle instances. When the pool is full, release returns false and the extra
	 * instance is simply dropped.
	 */
	private static final Pools.SynchronizedPool<AdImageCondition> sAdImageConditionPool =
            new Pools.SynchronizedPool<AdImageCondition>(10);

    public static AdImageCondition obtainAdImageCondition(String url, int reqWidth, int reqHeight) {
        // A pooled instance still holds its previous values, so init must overwrite every field
        // before it is returned.
        AdImageCondition instance = sAdImageConditionPool.acquire();
        if (instance != null) {
        	instance.init(url, reqWidth, reqHeight);
            return instance;
        }
        return new AdImageCondition(url, reqWidth, reqHeight);
    }

    /**
     * A null argument is ignored. The support pool throws IllegalStateException if the same
     * instance is released while it is already in the pool.
     */
    public static void recycleAdImageCondition(AdImageCondition condition) {
        if (condition == null) {
            return;
        }
        sAdImageConditionPool.release(condition);
    }

	/**
	 * 생성자
	 *
	 * @param url 이미지 경로.
	 * @param reqWidth 요청 너비.
	 * @param reqHeight 요청 높이.
	 */
    public AdImageCondition(String url, int reqWidth, int reqHeight) {
    	init(url, reqWidth, reqHeight);
	}

    public void init(String url, int reqWidth, int reqHeight) {
    	mUrl = url;
    	mReqWidth = reqWidth;
    	mReqHeight = reqHeight;
    }

    public String getUrl() {
    	return mUrl;
    }

    public int getReqWidth() {
    	return mReqWidth;
    }

    public int getReqHeight() {
    	return mReqHeight;
    }

}
