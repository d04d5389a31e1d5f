/*
 * Wraps an inflated card ad layout and caches its text, image, video and countdown views. The
 * views are looked up by the ids in a CardViewBinder through createFromBinder, which returns null
 * if any view has the wrong type.
 */
package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CardViewHolder extends BaseViewHolder {

    private final static String TAG = "CardViewHolder";

    public ImageView loadingImageView;
    public TextView titleTextView;
    public TextView subTitleTextView;
    public TextView descriptionTextView;
    public ImageView mainImageView;
    public TextView callToActionTextView;
    public ImageView iconImageView;
    public VideoPlayer videoPlayer;
    public TextView countDownTextView;

    private CardViewHolder(View layoutView) {
        super(layoutView);
    }

    public static CardViewHolder createFromBinder(View view, CardViewBinder binder) {

        CardViewHolder viewHolder = new CardViewHolder(view);

        try {
            // Only the loading view is checked before assignment; it stays null when absent.
            if (view.findViewById(binder.loadingId) != null) {
                viewHolder.loadingImageView = (ImageView) view.findViewById(binder.loadingId);
            }

            // An id not found in the layout leaves its field null, so callers must null-check each
            // view.
            viewHolder.mainImageView = (ImageView) view.findViewById(binder.mainImageId);
            viewHolder.iconImageView = (ImageView) view.findViewById(binder.iconImageId);
            viewHolder.titleTextView = (TextView) view.findViewById(binder.titleId);
            viewHolder.subTitleTextView = (TextView) view.findViewById(binder.subTitleId);
            viewHolder.descriptionTextView = (TextView) view.findViewById(binder.descriptionId);
            viewHolder.callToActionTextView = (TextView) view.findViewById(binder.callToActionId);
            viewHolder.videoPlayer = (VideoPlayer) view.findViewById(binder.videoPlayerId);
            viewHolder.countDownTextView = (TextView) view.findViewById(binder.countDownId);

        } catch (ClassCastException exception) {
            // One mis-typed view discards the whole holder rather than leaving it partly filled.
            VLog.e(TAG, "Can not cast view from view binder");
            return null;
        }

        return viewHolder;
    }
}
