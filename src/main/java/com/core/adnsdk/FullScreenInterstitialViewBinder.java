/*
 * Immutable set of a layout resource id and the ids of the video player, call-to-action and
 * countdown views inside it, read by FullScreenInterstitialViewHolder.createFromBinder. Builder
 * gathers them through chained setters. Unlike the expand-screen binder, it has no expand layout
 * id.
 */
package com.core.adnsdk;

class FullScreenInterstitialViewBinder {
    public final int layoutId;
    public final int videoPlayerId;
    public final int callToActionId;
    public final int countDownId;

    private FullScreenInterstitialViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.videoPlayerId = builder.videoPlayerId;
        this.callToActionId = builder.callToActionId;
        this.countDownId = builder.countDownId;
    }

    /**
     * Only layoutId is required; child ids that are never set stay 0.
     */
    public static final class Builder {
        private int layoutId;
        private int videoPlayerId;
        private int callToActionId;
        private int countDownId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final FullScreenInterstitialViewBinder.Builder videoPlayerId(int id) {
            this.videoPlayerId = id;
            return this;
        }

        public final FullScreenInterstitialViewBinder.Builder callToActionId(int id) {
            this.callToActionId = id;
            return this;
        }

        public final FullScreenInterstitialViewBinder.Builder countDownId(int id) {
            this.countDownId = id;
            return this;
        }

        /**
         * Copies the current values, so the builder can be changed and reused without affecting
         * binders already built.
         */
        public FullScreenInterstitialViewBinder build() {
            return new FullScreenInterstitialViewBinder(this);
        }
    }
}
