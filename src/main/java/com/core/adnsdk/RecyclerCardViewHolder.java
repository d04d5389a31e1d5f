package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The ViewHolder for the Card object that contains main title, subtitle, description, video content, and cta button.
 * It should not be used by end users directly. However, users could customize the rendering UI by
 * creating and registering a RecyclerAdRenderer. The class RecyclerAdRenderer and
 * RecyclerCardViewBinder provide a easier and standard way for customizing views.
 */
public class RecyclerCardViewHolder extends RecyclerBaseViewHolder {
    private static final String TAG = "RecyclerCardViewHolder";

    public ImageView loadingImageView;
    public ImageView mainImageView;
    public TextView titleTextView;
    public TextView subTitleTextView;
    public TextView descriptionTextView;
    public VideoPlayer videoPlayer;
    public TextView countDownTextView;
    public ImageView iconImageView;
    public TextView callToActionTextView;

    /**
     * Private, so instances come only from createFromBinder.
     */
    private RecyclerCardViewHolder(View view) {
        super(view);
    }

    /**
     * Fills each field from the binder's ids. Only the loading view is checked for null first. Any
     * other id missing from the layout leaves its field null.
     */
    public static RecyclerCardViewHolder createFromBinder(final View view, final RecyclerCardViewBinder viewBinder) {
        RecyclerCardViewHolder recyclerCardViewHolder = new RecyclerCardViewHolder(view);
        try {
            if (view.findViewById(viewBinder.loadingId) != null)
                recyclerCardViewHolder.loadingImageView = (ImageView) view.findViewById(viewBinder.loadingId);
            // The casts run in this order. A ClassCastException skips every later assignment and
            // leaves those fields null, and the partly filled holder is still returned.
            recyclerCardViewHolder.mainImageView = (ImageView) view.findViewById(viewBinder.mainImageId);
            recyclerCardViewHolder.iconImageView = (ImageView) view.findViewById(viewBinder.iconImageId);
            recyclerCardViewHolder.titleTextView = (TextView) view.findViewById(viewBinder.titleId);
            recyclerCardViewHolder.subTitleTextView = (TextView) view.findViewById(viewBinder.subTitleId);
            recyclerCardViewHolder.descriptionTextView = (TextView) view.findViewById(viewBinder.descriptionId);
            recyclerCardViewHolder.callToActionTextView = (TextView) view.findViewById(viewBinder.callToActionId);
            recyclerCardViewHolder.videoPlayer = (VideoPlayer) view.findViewById(viewBinder.videoPlayerId);
            recyclerCardViewHolder.countDownTextView = (TextView) view.findViewById(viewBinder.countDownId);
        } catch (ClassCastException exception) {
            VLog.e(TAG, "Can not cast view from view binder");
        }
        return recyclerCardViewHolder;
    }
}
