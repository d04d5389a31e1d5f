/*
 * Looks up each view named by a RewardViewBinder inside an inflated ad layout and keeps typed
 * references to them for the renderer and the activity. createFromBinder is the only way to build
 * one. A field whose id is not found stays null, which is why callers check each field. If a found
 * view has the wrong class, the cast throws and no holder is returned.
 */
package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RewardViewHolder extends BaseViewHolder {

    private static final String TAG = "RewardViewHolder";

    public ImageView loadingImageView;
    public TextView titleTextView;
    public TextView subTitleTextView;
    public TextView descriptionTextView;
    public VideoPlayer videoPlayer;
    public ImageView iconImageView;
    public ImageView mainImageView;
    public TextView callToActionTextView;
    public TextView countDownTextView;

    private RewardViewHolder(View view) {
        super(view);
    }

    static RewardViewHolder createFromBinder(View view, RewardViewBinder binder) {
        RewardViewHolder rewardViewHolder = new RewardViewHolder(view);
        try {
            if (view.findViewById(binder.loadingId) != null) {
                rewardViewHolder.loadingImageView = (ImageView) view.findViewById(binder.loadingId);
            }
            // Casting a null lookup result does not throw, so absent views simply leave the field
            // null.
            rewardViewHolder.mainImageView = (ImageView) view.findViewById(binder.mainImageId);
            rewardViewHolder.iconImageView = (ImageView) view.findViewById(binder.iconImageId);
            rewardViewHolder.titleTextView = (TextView) view.findViewById(binder.titleId);
            rewardViewHolder.subTitleTextView = (TextView) view.findViewById(binder.subTitleId);
            rewardViewHolder.descriptionTextView = (TextView) view.findViewById(binder.descriptionId);
            rewardViewHolder.callToActionTextView = (TextView) view.findViewById(binder.callToActionId);
            rewardViewHolder.videoPlayer = (VideoPlayer) view.findViewById(binder.videoPlayerId);
            rewardViewHolder.countDownTextView = (TextView) view.findViewById(binder.countDownId);
        } catch (ClassCastException cce) {
            VLog.e(TAG, "Can not cast view from view binder");
            return null;
        }
        return rewardViewHolder;
    }
}
