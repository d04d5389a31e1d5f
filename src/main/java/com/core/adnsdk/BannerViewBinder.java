/*
 * Holds view resource ids for a banner layout, built through a fluent Builder in which only the
 * layout id is required. Ids that are never set stay 0, the Java int default.
 * BannerViewHolder.createFromBinder reads these ids to look up views in an inflated layout.
 */
package com.core.adnsdk;

public class BannerViewBinder {

    public final int layoutId;
    public final int loadingId;
    public final int mainImageId;
    public final int videoPlayerId;

    /**
     * The builder's values are copied when build() runs, so later builder calls do not change a
     * binder already built.
     */
    private BannerViewBinder(Builder builder) {

        this.layoutId = builder.layoutId;
        this.loadingId = builder.loadingId;
        this.mainImageId = builder.mainImageId;
        this.videoPlayerId = builder.videoPlayerId;
    }

    public static final class Builder {
        private final int layoutId;

        private int loadingId;
        private int mainImageId;
        private int videoPlayerId;

        /**
         * The layout id is fixed here and cannot be changed later; the other ids are optional
         * chained setters.
         */
        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder loadingId(int loadingId) {
            this.loadingId = loadingId;
            return this;
        }

        public final Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder videoPlayerId(int videoPlayerId) {
            this.videoPlayerId = videoPlayerId;
            return this;
        }

        public BannerViewBinder build() {
            return new BannerViewBinder(this);
        }
    }
}
