/*
 * Renders rewarded-video ads into a layout inflated from a RewardViewBinder. createAdView inflates
 * the layout and stores a RewardViewHolder as the view's tag. loadingAdView, renderAdView and
 * cleanAdView read that tag back and return early when it is absent, so they only act on views
 * made by createAdView. renderAdView fills whichever fields exist, sets up the video and collects
 * the clickable views; cleanAdView clears them back to the loading state. init and release do
 * nothing.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardAdRenderer implements AdRenderer {

    private final static String TAG = "RewardAdRenderer";
    private final RewardViewBinder mRewardViewBinder;

    public RewardAdRenderer(RewardViewBinder binder) {
        mRewardViewBinder = binder;
    }

    @Override
    public void init(Activity activity) {

    }

    @Override
    public View createAdView(Activity activity, ViewGroup parent, AdBaseSpec adSpec) {
        // The view is inflated with parent for its layout params but not attached; the caller adds
        // it.
        View view = LayoutInflater.from(activity)
                .inflate(mRewardViewBinder.layoutId, parent, false);

        // Create view holder
        RewardViewHolder rewardViewHolder = RewardViewHolder.createFromBinder(
                view,
                mRewardViewBinder);

        // The tag is how the other methods find the holder again.
        view.setTag(rewardViewHolder);

        // The video is pushed down by a top margin of two fifths of the requested width, in
        // integer math: a width of 1080 gives 2160 / 5 = 432 px. This needs adSpec to be an
        // AdRewardSpec and the player's parent to be a RelativeLayout.
        if (rewardViewHolder.videoPlayer != null) {
            AdRewardSpec request = (AdRewardSpec) adSpec;
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) rewardViewHolder.videoPlayer.getLayoutParams();
            params.setMargins(
                    params.leftMargin,
                    (request.getReqWidth() * 2) / 5,
                    params.rightMargin,
                    params.bottomMargin);
        }

        if (rewardViewHolder.callToActionTextView != null) {
            // The call to action starts hidden; RewardActivity shows it on video completion.
            rewardViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        if (rewardViewHolder == null) return;
        if (rewardViewHolder.loadingImageView != null) {
            rewardViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void renderAdView(View view,
                             AdObject adObject,
                             ArrayList<View> interactionViews,
                             HashMap<String, Bitmap> bitmapMap) {
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        if (rewardViewHolder == null) return;

        ImageView mainImageView = rewardViewHolder.mainImageView;
        VideoPlayer videoPlayer = rewardViewHolder.videoPlayer;
        TextView callToActionTextView = rewardViewHolder.callToActionTextView;

        if (mainImageView != null) {
            if (adObject.getAdImageResource() != null) {
                mainImageView.setImageBitmap(bitmapMap.get("main"));
            } else {
                // With no image resource the drawable is cleared, so no earlier image stays
                // visible.
                mainImageView.setImageDrawable(null);
            }

            interactionViews.add(mainImageView);
        }

        if (rewardViewHolder.iconImageView != null) {
            rewardViewHolder.iconImageView.setImageBitmap(bitmapMap.get("icon"));
        }

        if (rewardViewHolder.titleTextView != null) {
            rewardViewHolder.titleTextView.setText(adObject.getAdTitle());
        }

        if (rewardViewHolder.subTitleTextView != null) {
            rewardViewHolder.subTitleTextView.setText(adObject.getAdSubTitle());
        }

        if (rewardViewHolder.descriptionTextView != null) {
            rewardViewHolder.descriptionTextView.setText(adObject.getAdDescription());
        }

        if (videoPlayer != null) {
            // The player is set up only when a video resource exists; the count-down view is
            // handed over even if it is null.
            if (adObject.getAdVideoResource() != null) {
                videoPlayer.setup(
                        adObject,
                        bitmapMap.get("video"));
                videoPlayer.setCountDownTextView(rewardViewHolder.countDownTextView);
            }
        }

        if (callToActionTextView != null) {
            if (adObject.getAdCtaText() != null) {
                callToActionTextView.setText(adObject.getAdCtaText());
                interactionViews.add(callToActionTextView);
            }
        }

        if (rewardViewHolder.loadingImageView != null) {
            // The loading indicator disappears once content is in place; cleanAdView and
            // loadingAdView show it again.
            rewardViewHolder.loadingImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void cleanAdView(View view, AdObject adObject) {
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        if (rewardViewHolder == null) return;

        ImageView mainImageView = rewardViewHolder.mainImageView;
        VideoPlayer videoPlayer = rewardViewHolder.videoPlayer;
        TextView callToActionTextView = rewardViewHolder.callToActionTextView;

        if (mainImageView != null) {
            mainImageView.setImageDrawable(null);
        }

        if (rewardViewHolder.iconImageView != null) {
            rewardViewHolder.iconImageView.setImageDrawable(null);
        }

        if (rewardViewHolder.titleTextView != null) {
            rewardViewHolder.titleTextView.setText(null);
        }

        if (rewardViewHolder.subTitleTextView != null) {
            rewardViewHolder.subTitleTextView.setText(null);
        }

        if (rewardViewHolder.descriptionTextView != null) {
            rewardViewHolder.descriptionTextView.setText(null);
        }

        if (videoPlayer != null) {
            videoPlayer.clean();
        }

        if (callToActionTextView != null) {
            callToActionTextView.setText(null);
            callToActionTextView.setVisibility(View.INVISIBLE);
        }

        if (rewardViewHolder.loadingImageView != null) {
            rewardViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {

    }
}
