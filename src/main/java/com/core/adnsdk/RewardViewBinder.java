/*
 * Immutable set of resource ids telling RewardViewHolder where each ad element sits inside the
 * layout named by layoutId. The Builder requires only the layout id; every other id stays 0 unless
 * its setter is called. Each setter returns the builder for chaining, and build copies the values
 * into the final public fields.
 */
package com.core.adnsdk;

public class RewardViewBinder {
    public final int layoutId;
    public final int loadingId;

    public final int titleId;
    public final int subTitleId;
    public final int descriptionId;
    public final int videoPlayerId;
    public final int iconImageId;
    public final int mainImageId;
    public final int callToActionId;
    public final int countDownId;

    /**
     * Private, so instances only come from Builder.build.
     */
    private RewardViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        loadingId = builder.loadingId;
        titleId = builder.titleId;
        subTitleId = builder.subTitleId;
        descriptionId = builder.descriptionId;
        videoPlayerId = builder.videoPlayerId;
        iconImageId = builder.iconImageId;
        mainImageId = builder.mainImageId;
        callToActionId = builder.callToActionId;
        countDownId = builder.countDownId;
    }

    public static final class Builder {
        private final int layoutId;

        private int loadingId;
        private int titleId;
        private int subTitleId;
        private int descriptionId;
        private int videoPlayerId;
        private int iconImageId;
        private int mainImageId;
        private int callToActionId;
        private int countDownId;

        /**
         * The layout id is the one required value, so it is fixed here and has no setter.
         */
        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder loadingId(int loadingId) {
            this.loadingId = loadingId;
            return this;
        }

        public final Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder subTitleId(int subTitleId) {
            this.subTitleId = subTitleId;
            return this;
        }

        public final Builder descriptionId(int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public final Builder videoPlayerId(int videoPlayerId) {
            this.videoPlayerId = videoPlayerId;
            return this;
        }

        public final Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder countDownId(int countDownId) {
            this.countDownId = countDownId;
            return this;
        }

        /**
         * Each call makes a new binder from the builder's current values; later setter calls do
         * not change binders already built.
         */
        public RewardViewBinder build() {
            return new RewardViewBinder(this);
        }
    }
}
