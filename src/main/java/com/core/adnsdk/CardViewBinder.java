/*
 * Holds the view resource ids for a card-style ad layout: title, subtitle, description, icon, main
 * image, call-to-action, video player, countdown and loading view. It is built through a fluent
 * Builder that requires only the layout id. Any id left unset stays 0, the Java int default.
 * CardViewHolder.createFromBinder uses these ids to find and cast the views.
 */
package com.core.adnsdk;

public class CardViewBinder {

    public final int layoutId;
    public final int loadingId;
    public final int titleId;
    public final int mainImageId;
    public final int iconImageId;
    public final int subTitleId;
    public final int descriptionId;
    public final int callToActionId;
    public final int videoPlayerId;
    public final int countDownId;

    /**
     * Copies every builder value at build time, so the binder is a snapshot and later builder
     * calls do not affect it.
     */
    private CardViewBinder(Builder builder) {

        this.layoutId = builder.layoutId;
        this.loadingId = builder.loadingId;
        this.titleId = builder.titleId;
        this.subTitleId = builder.subTitleId;
        this.descriptionId = builder.descriptionId;
        this.videoPlayerId = builder.videoPlayerId;
        this.iconImageId = builder.iconImageId;
        this.mainImageId = builder.mainImageId;
        this.callToActionId = builder.callToActionId;
        this.countDownId = builder.countDownId;
    }

    /**
     * Each setter stores one id and returns the same builder for chaining; setting an id twice
     * keeps the last value.
     */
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
         * Can be called repeatedly, and each call makes an independent binder holding the
         * builder's current values.
         */
        public CardViewBinder build() {
            return new CardViewBinder(this);
        }
    }
}
