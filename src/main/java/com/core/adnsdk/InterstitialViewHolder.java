package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds direct references to the views of one inflated interstitial layout. Any field may be null
 * when the layout lacks that view.
 */
public class InterstitialViewHolder extends BaseViewHolder {

    private static final String TAG = "InterstitialViewHolder";

    /* INSTANCE MEMBER */
    public ImageView loadingImageView;

    public TextView titleTextView;
    public TextView subTitleTextView;
    public TextView descriptionTextView;
    public VideoPlayer videoPlayer;
    public ImageView iconImageView;
    public ImageView mainImageView;
    public TextView callToActionTextView;
    public TextView countDownTextView;

    private InterstitialViewHolder(final View view) {
        super(view);
    }

    /**
     * Sets the parameter that created by {@link InterstitialViewBinder} to
     * {@link InterstitialViewHolder} and the return value stores in this
     * {@link InterstitialViewHolder}.
     * @param view the inflated layout view
     * @param interstitialBinder The Builder class for {@link InterstitialViewHolder}.
     * @return the instance of {@link InterstitialViewHolder}
     */
    static InterstitialViewHolder createFromBinder(final View view, final InterstitialViewBinder interstitialBinder) {
        // findViewById returns null when no view matches, so unset ids leave their fields null.
        // The renderer checks each field before use.
        final InterstitialViewHolder interstitialViewHolder = new InterstitialViewHolder(view);
        try {
            if (view.findViewById(interstitialBinder.loadingId) != null) {
                interstitialViewHolder.loadingImageView = (ImageView) view.findViewById(interstitialBinder.loadingId);
            }

            interstitialViewHolder.mainImageView = (ImageView) view.findViewById(interstitialBinder.mainImageId);
            interstitialViewHolder.iconImageView = (ImageView) view.findViewById(interstitialBinder.iconImageId);
            interstitialViewHolder.titleTextView = (TextView) view.findViewById(interstitialBinder.titleId);
            interstitialViewHolder.subTitleTextView = (TextView) view.findViewById(interstitialBinder.subTitleId);
            interstitialViewHolder.descriptionTextView = (TextView) view.findViewById(interstitialBinder.descriptionId);
            interstitialViewHolder.callToActionTextView  = (TextView) view.findViewById(interstitialBinder.callToActionId);

            interstitialViewHolder.videoPlayer  = (VideoPlayer)view.findViewById(interstitialBinder.videoPlayerId);

            interstitialViewHolder.countDownTextView = (TextView) view.findViewById(interstitialBinder.countDownId);

        } catch (final ClassCastException exception) {
            VLog.e(TAG, "Can not cast view from view binder");
            return null;
        }

        return interstitialViewHolder;
    }

}
