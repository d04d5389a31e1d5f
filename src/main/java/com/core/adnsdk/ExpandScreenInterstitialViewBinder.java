/*
 * Holds the layout resource id and the ids of the child views that an expand-screen interstitial
 * layout must contain, fixed once built. Builder collects them through chained setters, and
 * build() copies them into final fields. ExpandScreenInterstitialViewHolder.createFromBinder reads
 * the four child ids to look up views.
 */
package com.core.adnsdk;

class ExpandScreenInterstitialViewBinder {
    public final int layoutId;
    public final int expandLayoutId;
    public final int videoPlayerId;
    public final int callToActionId;
    public final int countDownId;

    private ExpandScreenInterstitialViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.expandLayoutId = builder.expandLayoutId;
        this.videoPlayerId = builder.videoPlayerId;
        this.callToActionId = builder.callToActionId;
        this.countDownId = builder.countDownId;
    }

    /**
     * Only layoutId is required by the constructor. Any child id whose setter is never called
     * stays 0.
     */
    public static final class Builder {
        private int layoutId;
        private int expandLayoutId;
        private int videoPlayerId;
        private int callToActionId;
        private int countDownId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final ExpandScreenInterstitialViewBinder.Builder expandLayoutId(int id) {
            this.expandLayoutId = id;
            return this;
        }

        public final ExpandScreenInterstitialViewBinder.Builder videoPlayerId(int id) {
            this.videoPlayerId = id;
            return this;
        }

        public final ExpandScreenInterstitialViewBinder.Builder callToActionId(int id) {
            this.callToActionId = id;
            return this;
        }

        public final ExpandScreenInterstitialViewBinder.Builder countDownId(int id) {
            this.countDownId = id;
            return this;
        }

        /**
         * Each call copies the current values into a new binder, so later setter calls do not
         * change binders already built.
         */
        public ExpandScreenInterstitialViewBinder build() {
            return new ExpandScreenInterstitialViewBinder(this);
        }
    }
}
