/*
 * Holds the child view ids of a card ad layout, which are filled in through a fluent Builder. The
 * caller passes the layout id to the Builder constructor, sets the other ids with chained setters,
 * then calls build() to copy every value into the final fields.
 * RecyclerCardViewHolder.createFromBinder later reads these ids to find each child view. Any id
 * whose setter is never called stays 0.
 */
package com.core.adnsdk;

/**
 * This class helps developers easily render the view in Recycler View, without writing their
 * own rendering class. It forms the bridge from the custom view ids to the fields of the view holder,
 * which will be binded with the ad content during the rendering process.
 */
public class RecyclerCardViewBinder {
    public final int layoutId;
    /**
     * createFromBinder assigns the loading image only when findViewById for this id returns a
     * view; the other ids are looked up without that check.
     */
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
     * The constructor is private, so only Builder.build() creates instances. The values are copied
     * once, so later setter calls on the same Builder do not change a binder that was already
     * built.
     */
    private RecyclerCardViewBinder(final Builder builder) {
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

    /**
     * This static class initiate binder class
     */
    public static final class Builder {
        /**
         * Only layoutId is required, through the constructor; the other fields keep Java's default
         * of 0 unless set.
         */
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

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Each setter returns this so calls can chain, as in new
         * Builder(layout).titleId(t).build(); calling the same setter twice keeps the last value.
         */
        public final Builder loadingId(final int loadingId) {
            this.loadingId = loadingId;
            return this;
        }

        public final Builder titleId(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder subTitleId(final int subTitleId) {
            this.subTitleId = subTitleId;
            return this;
        }

        public final Builder descriptionId(final int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public final Builder videoPlayerId(final int videoPlayerId) {
            this.videoPlayerId = videoPlayerId;
            return this;
        }

        public final Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder mainImageId(final int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder callToActionId(final int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder countDownId(final int countDownId) {
            this.countDownId = countDownId;
            return this;
        }

        /**
         * Each call returns a new binder holding the Builder's values at that moment.
         */
        public RecyclerCardViewBinder build() {
            return new RecyclerCardViewBinder(this);
        }
    }
}
