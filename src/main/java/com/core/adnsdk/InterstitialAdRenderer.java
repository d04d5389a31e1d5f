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

/**
 * Renderer that inflates the binder's layout and stores the view holder as the view's tag. The
 * other methods read that tag and do nothing when it is absent.
 */
public class InterstitialAdRenderer implements AdRenderer {

    private static final String TAG = "InterstitialAdRenderer";

    private final InterstitialViewBinder mInterstitialViewBinder;

    public InterstitialAdRenderer(final InterstitialViewBinder interstitialViewBinder) {
        mInterstitialViewBinder = interstitialViewBinder;
    }

    /**
     * No setup is needed; release below is likewise empty.
     */
    @Override
    public void init(Activity activity) {

    }

    @Override
    public View createAdView(Activity activity, ViewGroup viewGroup, AdBaseSpec adSpec) {
        // With attachToRoot false, the parent only supplies layout params; the caller adds the
        // view.
        final View layout = LayoutInflater.from(activity)
                .inflate(mInterstitialViewBinder.layoutId, viewGroup, false);

        final InterstitialViewHolder interstitialViewHolder
                = InterstitialViewHolder.createFromBinder(layout, mInterstitialViewBinder);
        layout.setTag(interstitialViewHolder);

        if (interstitialViewHolder.videoPlayer != null) {
            // Assumes adSpec is an AdInterstitialSpec whenever the layout holds a video player;
            // any other spec throws a ClassCastException.
            AdInterstitialSpec adSpecInterstitial = (AdInterstitialSpec)adSpec;

            RelativeLayout.LayoutParams adjustParams = (RelativeLayout.LayoutParams)interstitialViewHolder.videoPlayer.getLayoutParams();
            // The top margin is 2/5 of the requested width in integer math, e.g. 1080 * 2 / 5 =
            // 432. The player's parent must be a RelativeLayout for the cast above.
            adjustParams.setMargins(
                    adjustParams.leftMargin,
                    adSpecInterstitial.getReqWidth() * 2 / 5,
                    adjustParams.rightMargin,
                    adjustParams.bottomMargin);

        }

        if (interstitialViewHolder.callToActionTextView != null) {
            // Stays hidden until renderAdView has text to show.
            interstitialViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        return layout;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        final InterstitialViewHolder interstitialViewHolder
                = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) {
            return;
        }

        if (interstitialViewHolder.loadingImageView != null) {
            interstitialViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void renderAdView(View view, final AdObject adObject, final ArrayList<View> interactiveViews, HashMap<String, Bitmap> placedAdsBitmap) {
        final InterstitialViewHolder interstitialViewHolder
                = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) {
            return;
        }

        ImageView mainImageView = interstitialViewHolder.mainImageView;
        VideoPlayer videoPlayer = interstitialViewHolder.videoPlayer;
        TextView callToActionTextView = interstitialViewHolder.callToActionTextView;

        if (mainImageView != null) {
            if (adObject.getAdImageResource() != null) {
                mainImageView.setImageBitmap(placedAdsBitmap.get("main"));
            } else {
                mainImageView.setImageDrawable(null);
            }
            interactiveViews.add(mainImageView);
        }

        if (interstitialViewHolder.iconImageView != null) {
            interstitialViewHolder.iconImageView.setImageBitmap(placedAdsBitmap.get("icon"));
        }

        if (interstitialViewHolder.titleTextView != null) {
            interstitialViewHolder.titleTextView.setText(adObject.getAdTitle());
        }

        if (interstitialViewHolder.subTitleTextView != null) {
            interstitialViewHolder.subTitleTextView.setText(adObject.getAdSubTitle());
        }

        if (interstitialViewHolder.descriptionTextView != null) {
            interstitialViewHolder.descriptionTextView.setText(adObject.getAdDescription());
        }

        if (videoPlayer != null && adObject.getAdVideoResource() != null) {
            videoPlayer.setup(adObject, placedAdsBitmap.get("video"));
            videoPlayer.setCountDownTextView(interstitialViewHolder.countDownTextView);
        }

        if (callToActionTextView != null && adObject.getAdCtaText() != null) {
            callToActionTextView.setText(adObject.getAdCtaText());
            callToActionTextView.setVisibility(View.VISIBLE);
            interactiveViews.add(callToActionTextView);
        }

        if (interstitialViewHolder.loadingImageView != null) {
            interstitialViewHolder.loadingImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void cleanAdView(View view, AdObject adObject) {
        final InterstitialViewHolder interstitialViewHolder
                = (InterstitialViewHolder) view.getTag();
        if (interstitialViewHolder == null) {
            return;
        }

        ImageView mainImageView = interstitialViewHolder.mainImageView;
        VideoPlayer videoPlayer = interstitialViewHolder.videoPlayer;
        TextView callToActionTextView = interstitialViewHolder.callToActionTextView;

        if (mainImageView != null) {
            mainImageView.setImageDrawable(null);
        }

        if (interstitialViewHolder.iconImageView != null) {
            interstitialViewHolder.iconImageView.setImageDrawable(null);
        }

        if (interstitialViewHolder.titleTextView != null) {
            interstitialViewHolder.titleTextView.setText(null);
        }

        if (interstitialViewHolder.subTitleTextView != null) {
            interstitialViewHolder.subTitleTextView.setText(null);
        }

        if (interstitialViewHolder.descriptionTextView != null) {
            interstitialViewHolder.descriptionTextView.setText(null);
        }

        if (videoPlayer != null) {
            videoPlayer.clean();
        }

        if (callToActionTextView != null) {
            callToActionTextView.setText(null);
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
