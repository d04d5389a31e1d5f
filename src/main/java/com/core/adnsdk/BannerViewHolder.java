/*
 * Wraps an inflated banner layout and caches its loading image, main image and video player. The
 * views are looked up by the ids in a BannerViewBinder and created through createFromBinder.
 */
package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;

public class BannerViewHolder extends BaseViewHolder {

    private final static String TAG = "BannerViewHolder";

    public ImageView loadingImageView;
    public ImageView mainImageView;
    public VideoPlayer videoPlayer;

    private BannerViewHolder(View layoutView) {
        super(layoutView);
    }

    public static BannerViewHolder createFromBinder(View view, BannerViewBinder binder) {

        BannerViewHolder viewHolder = new BannerViewHolder(view);

        try {
            // The loading view is optional and is assigned only when found, so it stays null
            // otherwise.
            if (view.findViewById(binder.loadingId) != null) {
                viewHolder.loadingImageView = (ImageView) view.findViewById(binder.loadingId);
            }

            // A missing id leaves these fields null; a view of the wrong type throws
            // ClassCastException, and the catch below then makes the factory return null.
            viewHolder.mainImageView = (ImageView) view.findViewById(binder.mainImageId);
            viewHolder.videoPlayer = (VideoPlayer) view.findViewById(binder.videoPlayerId);

        } catch (ClassCastException exception) {
            VLog.e(TAG, "Can not cast view from view binder");
            return null;
        }

        return viewHolder;
    }
}
