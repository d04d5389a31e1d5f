/*
 * Holds the requested pixel sizes for three ad resources: image, icon and cover. Each size is a
 * mutable Spec width and height pair, and init seeds all three from base sizes scaled by a fixed
 * factor of 2. Setters ignore null, so once construction finishes the getters never return null.
 * Getters hand back the stored Spec objects, so changing one through setReqWidth or setReqHeight
 * changes this spec as well.
 */
package com.core.adnsdk;

/**
 * 存放资源规格的对象.
 */
public class AdResourceSpec {
    private static final String TAG = AdResourceSpec.class.getSimpleName();

    public static final String ADRES_TAG_IMAGE = "main";
    public static final String ADRES_TAG_ICON = "icon";
    public static final String ADRES_TAG_VIDEO = "video";
    private Spec mImageSpec;
    private Spec mIconSpec;
    private Spec mCoverSpec;

    AdResourceSpec() {
        this(1.0f);
    }

    AdResourceSpec(float dpRatio) {
        init();
    }

    private void init() {
        // the ratio passed to the constructor is not used; a fixed ratio applies
        float dpRatio = 2;
        // With the factor of 2, the image becomes 640 by 100, the icon 80 by 80 and the cover 800
        // by 600. Each product is already whole, so the int cast drops nothing.
        mImageSpec = new Spec((int)(320 * dpRatio), (int)(50 * dpRatio));
        mIconSpec = new Spec((int)(40 * dpRatio), (int)(40 * dpRatio));
        mCoverSpec = new Spec((int)(400 * dpRatio), (int)(300 * dpRatio));
    }

    /**
     * 设置image规格
     */
    public void setImageSpec(Spec spec) {
        // A null argument leaves the current spec in place, which is first the default from init.
        if (spec == null)
            return;
        mImageSpec = spec;
    }

    /**
     * 设置icon规格
     */
    public void setIconSpec(Spec spec) {
        if (spec == null)
            return;
        mIconSpec = spec;
    }

    /**
     * 设置cover规格
     */
    public void setCoverSpec(Spec spec) {
        if (spec == null)
            return;
        mCoverSpec = spec;
    }

    /**
     * Returns the stored object itself, so edits made by the caller affect this spec.
     */
    public final Spec getImageSpec() {
        return mImageSpec;
    }

    public final Spec getIconSpec() {
        return mIconSpec;
    }

    public final Spec getCoverSpec() {
        return mCoverSpec;
    }

    public static class Spec {
        private int mReqWidth;
        private int mReqHeight;

        public Spec(int reqWidth, int reqHeight) {
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }

        /**
         * 设置宽规格
         */
        public void setReqWidth(int reqWidth) {
            mReqWidth = reqWidth;
        }

        /**
         * 设置高规格
         */
        public void setReqHeight(int reqHeight) {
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

        @Override
        public String toString() {
            // A 640 by 100 spec prints as "(640, 100)".
            return String.format("(%d, %d)", mReqWidth, mReqHeight);
        }
    }

    @Override
    public String toString() {
        return "image: " + mImageSpec + ", icon: " + mIconSpec + ", cover: " + mCoverSpec;
    }

}
