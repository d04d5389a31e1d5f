/*
 * Creates and fills the interstitial ad view through the AdRenderer lifecycle, sized from the
 * AdInterstitialSpec's requested width and height. createAdView stores an InterstitialViewHolder
 * as the root's tag, and the later calls read their widgets from it, skipping views that have
 * none. Rendering shows the main image, sets up video with a count-down label, and reveals the
 * call-to-action text only when the ad has one, adding the tappable views to the caller's list.
 * Cleaning reverses each step and shows the loading placeholder again.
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

class DefaultInterstitialAdRenderer implements AdRenderer {
    private static final String TAG = "DefaultInterstitialAdRenderer";

    /**
     * Nothing to prepare, because sizes come from the spec at creation time.
     */
    @Override
    public void init(Activity activity) {

    }

    @Override
    public View createAdView(Activity activity, ViewGroup viewGroup, AdBaseSpec adLayoutSpec) {

        // The spec must be an AdInterstitialSpec. Any other AdBaseSpec fails this cast with a
        // ClassCastException.
        AdInterstitialSpec adInterstitialSpec = (AdInterstitialSpec) adLayoutSpec;

        // Create root relativeLayout
        RelativeLayout relativeLayout = new RelativeLayout(activity);

        InterstitialViewBinder interstitialViewBinder = ViewCreator.buildInterstitialContentLayout
                (relativeLayout, adInterstitialSpec.getReqWidth(), adInterstitialSpec.getReqHeight());

        // Init the view holder
        InterstitialViewHolder interstitialViewHolder = InterstitialViewHolder.createFromBinder(relativeLayout,
                interstitialViewBinder);

        // Add the tag to the root layoutView
        relativeLayout.setTag(interstitialViewHolder);

        // Init default state
        if(interstitialViewHolder.callToActionTextView != null){
            // Hidden until renderAdView has CTA text to show, so an ad without one never shows an
            // empty label.
            interstitialViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        return relativeLayout;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        InterstitialViewHolder interstitialViewHolder = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) return;

        if (interstitialViewHolder.loadingImageView != null) {
            interstitialViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void renderAdView(View view, AdObject adObject, ArrayList<View> interactView,
                             HashMap<String, Bitmap> adIconBitmapMap) {

        // interact view bind to adSDK layoutView
        InterstitialViewHolder interstitialViewHolder = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) return;

        // Render content, images or videos
        ImageView mainImageView = interstitialViewHolder.mainImageView;
        VideoPlayer videoViewLayout = interstitialViewHolder.videoPlayer;
        TextView callToActionTextView = interstitialViewHolder.callToActionTextView;

        // Add image to click list
        if (mainImageView != null) {

            if (adObject.getAdImageResource() != null) {
                    // Uses the pre-decoded "main" bitmap, and clears any previous image when there
                    // is no image resource. The image is tappable either way.
                    mainImageView.setImageBitmap(adIconBitmapMap.get("main"));
            } else {
                mainImageView.setImageDrawable(null);
            }
            interactView.add(mainImageView);
        }

        // Set up video
        if (videoViewLayout != null && adObject.getAdVideoResource() != null) {
            // Video is set up only when the ad has a video resource. The holder's count-down label
            // is passed to the player after setup.
            videoViewLayout.setup(adObject, adIconBitmapMap.get("video"));
            videoViewLayout.setCountDownTextView(interstitialViewHolder.countDownTextView);
        }

        // Add callToActionTextView to list
        if (callToActionTextView != null && adObject.getAdCtaText() != null) {
            // Text, visibility and tappability are set together, so the CTA is tappable only while
            // it is visible.
            callToActionTextView.setText(adObject.getAdCtaText());
            callToActionTextView.setVisibility(View.VISIBLE);
            interactView.add(callToActionTextView);
        }

        // Hide loading image
        if (interstitialViewHolder.loadingImageView != null) {
            interstitialViewHolder.loadingImageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void cleanAdView(View view, AdObject adObject) {
        InterstitialViewHolder interstitialViewHolder = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) return;

        ImageView mainImageView = interstitialViewHolder.mainImageView;
        VideoPlayer videoViewLayout = interstitialViewHolder.videoPlayer;
        TextView callToActionTextView = interstitialViewHolder.callToActionTextView;

        if (mainImageView != null) {
            mainImageView.setImageDrawable(null);

        }

        if (videoViewLayout != null) {
            videoViewLayout.clean();
        }

        if (callToActionTextView != null) {
            callToActionTextView.setText(null);
            // INVISIBLE keeps the label's space in the layout and matches the state that
            // createAdView sets.
            callToActionTextView.setVisibility(View.INVISIBLE);
        }

        if (interstitialViewHolder.loadingImageView != null) {
            interstitialViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {

    }
}
