package com.core.adnsdk;

/**
 * This class helps developers easily render the view in Recycler View, without writing their
 * own rendering class. It forms the bridge from the custom view ids to the fields of the view holder,
 * which will be binded with the ad content during the rendering process.
 */
public class RecyclerBannerViewBinder {
    /**
     * Resource ids read by RecyclerBannerViewHolder.createFromBinder. All are final, so a binder
     * cannot change once built.
     */
    public final int layoutId;
    public final int loadingId;
    public final int mainImageId;
    public final int videoPlayerId;

    /**
     * Copies the builder's ids. Any id whose setter was never called stays 0.
     */
    private RecyclerBannerViewBinder(final RecyclerBannerViewBinder.Builder builder) {
        layoutId = builder.layoutId;
        loadingId = builder.loadingId;
        mainImageId = builder.mainImageId;
        videoPlayerId = builder.videoPlayerId;
    }

    /**
     * This static class initiate binder class
     */
    public static final class Builder {
        private final int layoutId;
        private int loadingId;
        private int mainImageId;
        private int videoPlayerId;

        /**
         * Only the layout id is required. The loading, main image and video player ids are
         * optional setters that can be chained in any order.
         */
        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder loadingId(final int loadingId) {
            this.loadingId = loadingId;
            return this;
        }

        public final Builder mainImageId(final int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder videoPlayerId(final int videoPlayerId) {
            this.videoPlayerId = videoPlayerId;
            return this;
        }

        public RecyclerBannerViewBinder build() {
            return new RecyclerBannerViewBinder(this);
        }
    }
}
