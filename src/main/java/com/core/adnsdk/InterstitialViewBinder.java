package com.core.adnsdk;

/**
 * Immutable set of view ids used to inflate and bind an interstitial layout. Only layoutId is
 * required; any id that is not set stays 0.
 */
public class InterstitialViewBinder {
    public final int layoutId;

    public final int loadingId;

    public final int titleId;

    public final int subTitleId;

    public final int descriptionId;

    public final int videoPlayerId;

    public final int mainImageId;

    public final int iconImageId;

    public final int callToActionId;

    public final int countDownId;

    /**
     * Copies the builder's values, so later changes to the builder do not affect this instance.
     */
    private InterstitialViewBinder(final Builder builder) {
        layoutId = builder.layoutId;

        loadingId = builder.loadingId;

        titleId = builder.titleId;
        subTitleId = builder.subTitleId;
        descriptionId = builder.descriptionId;
        videoPlayerId = builder.videoPlayerId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        countDownId = builder.countDownId;
    }

    /**
     * Builder class for {@link InterstitialViewBinder}.
     */
    public static final class Builder {
        /**
         * The only id that is mandatory, which is why it is final and taken in the constructor.
         */
        private final int layoutId;

        private int loadingId;

        private int titleId;
        private int subTitleId;
        private int descriptionId;
        private int videoPlayerId;
        private int mainImageId;
        private int iconImageId;
        private int callToActionId;
        private int countDownId;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Sets the loading view id.
         * @param id the loading view id
         */
        public final Builder loadingId(final int id) {
            loadingId = id;
            return this;
        }

        /**
         * Sets the title {@link View} id.
         * @param id the title view id
         */
        public final Builder titleId(final int id) {
            titleId = id;
            return this;
        }

        /**
         * Sets the sub title the {@link View} id.
         * @param id the sub title view id
         */
        public final Builder subTitleId(final int id) {
            subTitleId = id;
            return this;
        }

        /**
         * Sets the description {@link View} id.
         * @param id the description text view id
         */
        public final Builder descriptionId(final int id) {
            descriptionId = id;
            return this;
        }

        /**
         * Sets the video player {@link View} id.
         * @param id the video player view id
         */
        public final Builder videoPlayerId(final int id) {
            videoPlayerId = id;
            return this;
        }

        /**
         * Sets the icon image view id.
         * @param id the icon image view id
         */
        public final Builder iconImageId(final int id) {
            iconImageId = id;
            return this;
        }

        /**
         * Sets the main image view id.
         * @param id the main image view id
         */
        public final Builder mainImageId(final int id) {
            mainImageId = id;
            return this;
        }

        /**
         * Sets the call to action view id.
         * @param id the call to action view id
         */
        public final Builder callToActionId(final int id) {
            callToActionId = id;
            return this;
        }

        /**
         * Sets the count down view id.
         * @param id the count down view id
         */
        public final Builder countDownId(final int id) {
            countDownId = id;
            return this;
        }

        /**
         * Build the instance of {@link InterstitialViewBinder}.
         * @return the instance of {@link InterstitialViewBinder}
         */
        public InterstitialViewBinder build() {
            // Each call returns a new binder from the current values, so one builder can produce
            // several binders.
            return new InterstitialViewBinder(this);
        }
    }
}
