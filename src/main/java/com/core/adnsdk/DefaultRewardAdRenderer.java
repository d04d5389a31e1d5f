/*
 * Creates and fills the rewarded ad view through the AdRenderer lifecycle, sized from the
 * AdRewardSpec's requested width and height. A RewardViewHolder is stored as the root's tag for
 * the later calls. Rendering shows the main image and sets up video with muting and click-to-mute
 * turned off and a count-down label. It also puts the call-to-action text into the list of
 * tappable views. Cleaning clears the image, video and text and shows the loading placeholder
 * again.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class DefaultRewardAdRenderer implements AdRenderer {
    private static final String TAG = "DefaultRewardAdRenderer";

    @Override
    public void init(Activity activity) {

    }

    @Override
    public View createAdView(Activity activity, ViewGroup viewGroup, AdBaseSpec adLayoutSpec) {

        // Requires an AdRewardSpec; any other spec type throws ClassCastException here.
        AdRewardSpec adRewardSpec = (AdRewardSpec) adLayoutSpec;

        // Create root relativeLayout
        RelativeLayout relativeLayout = new RelativeLayout(activity);

        RewardViewBinder rewardViewBinder = ViewCreator.buildRewardLayout(relativeLayout,
            adRewardSpec.getReqWidth(), adRewardSpec.getReqHeight());

        // Init the view holder
        RewardViewHolder rewardViewHolder = RewardViewHolder.createFromBinder(relativeLayout,
            rewardViewBinder);

        // Add the tag to the root layoutView
        relativeLayout.setTag(rewardViewHolder);

        // Init default state

        if (rewardViewHolder.callToActionTextView != null) {
            // The CTA label starts INVISIBLE. renderAdView sets its text and tappability without
            // changing its visibility, and cleanAdView sets it INVISIBLE again.
            rewardViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        return relativeLayout;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        // Only views built by createAdView carry the holder tag; any other view is ignored.
        if (rewardViewHolder == null) return;

        if (rewardViewHolder.loadingImageView != null) {
            rewardViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void renderAdView(View view, AdObject adObject, ArrayList<View> interactView,
        HashMap<String, Bitmap> adIconBitmapMap) {

        // interact view bind to adSDK layoutView
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        if (rewardViewHolder == null) return;

        // Render content, images or videos
        ImageView mainImageView = rewardViewHolder.mainImageView;
        VideoPlayer videoViewLayout = rewardViewHolder.videoPlayer;
        TextView callToActionTextView = rewardViewHolder.callToActionTextView;

        // Add image to click list
        if (null != mainImageView) {

            if (adObject.getAdImageResource() != null) {
                // Draws the pre-decoded "main" bitmap, and clears the previous image when there is
                // no image resource. The image stays tappable in both cases.
                mainImageView.setImageBitmap(adIconBitmapMap.get("main"));
            } else {
                mainImageView.setImageDrawable(null);
            }

            interactView.add(mainImageView);
        }

        // Set up video
        if (videoViewLayout != null && adObject.getAdVideoResource() != null) {
            // Reward video cannot be muted, either through a mute control or by tapping the video.
            // Both flags are set before setup.
            videoViewLayout.setMuteEnabled(false);
            videoViewLayout.setClickToMute(false);
            videoViewLayout.setup(adObject, adIconBitmapMap.get("video"));
            videoViewLayout.setCountDownTextView(rewardViewHolder.countDownTextView);
        }

        // Add callToActionTextView to list
        if (callToActionTextView != null && adObject.getAdCtaText() != null) {
            callToActionTextView.setText(adObject.getAdCtaText());
            interactView.add(callToActionTextView);
        }

        // Hide loading image
        if (rewardViewHolder.loadingImageView != null) {
            // The placeholder is hidden only after all the content is in place.
            rewardViewHolder.loadingImageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void cleanAdView(View view, AdObject adObject) {
        RewardViewHolder rewardViewHolder = (RewardViewHolder) view.getTag();
        if (rewardViewHolder == null) return;

        ImageView mainImageView = rewardViewHolder.mainImageView;
        VideoPlayer videoViewLayout = rewardViewHolder.videoPlayer;
        TextView callToActionTextView = rewardViewHolder.callToActionTextView;

        if (mainImageView != null) {
            mainImageView.setImageDrawable(null);
        }

        if (videoViewLayout != null) {
            videoViewLayout.clean();
        }

        if (callToActionTextView != null) {
            callToActionTextView.setText(null);
            // Restores the INVISIBLE start state from createAdView.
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
