/*
 * createAdView runs once for each RecyclerAdapter item view; loadingAdView, renderAdView and
 * cleanAdView then run as the item is bound and recycled. Each of them reads the holder back from
 * the root view's tag and returns quietly when it is missing. Which layout is built depends on the
 * device orientation when the item view is created, not when it is rendered. renderAdView fills
 * the main image from the bitmap keyed "main" and, for a video ad, sets up the player with the
 * bitmap keyed "video".
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Banner renderer for RecyclerAdapter, over ViewCreator's recycler banner layout. createAdView
 * stores the RecyclerBannerViewHolder, whose item view is the root, as the root view's tag.
 */
class RecyclerDefaultBannerAdRenderer implements RecyclerAdRenderer {
    private static final String TAG = "RecyclerDefaultBannerAdRenderer";

    /**
     * Both stay 0 until init runs, and the non-landscape branch of createAdView would then pass a
     * 0 by 0 size to ViewCreator.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Caches the full display size, which only the non-landscape layout uses.
     */
    @Override
    public void init(Activity activity) {
        WindowManager window = (WindowManager) activity
                .getSystemService(activity.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point dimension = new Point();
        display.getSize(dimension);
        mScreenWidth = dimension.x;
        mScreenHeight = dimension.y;
    }

    @Override
    public View createAdView(Activity activity, ViewGroup parent, AdBaseSpec adBaseSpec) {

        View view;

        RecyclerBannerViewHolder viewHolder;

        // Orientation is read only here, so a view created in one orientation keeps that layout
        // when it is rebound after a rotation.
        SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();

        // As in DefaultBannerAdRenderer: landscape centers the banner in a LinearLayout sized from
        // the current screen, other orientations use a RelativeLayout sized from the display.
        if (deviceInfo.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout linearLayout = new LinearLayout(activity);
            // RecyclerView.LayoutParams are needed because this root is handed straight to the
            // RecyclerView; it takes the full width and a height that follows its content.
            linearLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);

            RelativeLayout contentLayout = new RelativeLayout(activity);
            linearLayout.addView(contentLayout);

            RecyclerBannerViewBinder viewBinder = ViewCreator.buildRecyclerBannerLayout(contentLayout,
                    deviceInfo.getCurrentScreenWidth(), deviceInfo.getCurrentScreenHeight());

            viewHolder = RecyclerBannerViewHolder.createFromBinder(linearLayout, viewBinder);

            view = linearLayout;
        } else {
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            relativeLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            RecyclerBannerViewBinder viewBinder = ViewCreator.buildRecyclerBannerLayout(relativeLayout,
                    mScreenWidth, mScreenHeight);

            viewHolder = RecyclerBannerViewHolder.createFromBinder(relativeLayout, viewBinder);

            view = relativeLayout;
        }

        // RecyclerAdapter takes the holder from this tag
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        // The tag is missing only on views this renderer did not create, and a tag of another type
        // would throw on the cast.
        RecyclerBannerViewHolder viewHolder = (RecyclerBannerViewHolder) view.getTag();
        if (viewHolder == null) return;

        if (viewHolder.loadingImageView != null) {
            viewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void renderAdView(View view, AdObject adObject, ArrayList<View> ctaViews, HashMap<String, Bitmap> prefetch) {
        RecyclerBannerViewHolder viewHolder = (RecyclerBannerViewHolder) view.getTag();
        if (viewHolder == null) return;

        ImageView mainImageView = viewHolder.mainImageView;
        VideoPlayer videoLayout = viewHolder.videoPlayer;

        // The whole item counts as a click.
        ctaViews.add(viewHolder.layoutView);

        // A map with no "main" entry returns null, so the view is left without an image even when
        // the ad has an image resource.
        if (mainImageView != null) {
            if (adObject.getAdImageResource() != null) {
                mainImageView.setImageBitmap(prefetch.get("main"));
            } else {
                mainImageView.setImageDrawable(null);
            }
            ctaViews.add(mainImageView);
        }

        if (videoLayout != null && adObject.getAdVideoResource() != null) {
            ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();

            // Only fixed pixel heights are rescaled to the video's own ratio.
            int currentHeight = videoLayoutParams.height;
            if (currentHeight != ViewGroup.LayoutParams.MATCH_PARENT
                    && currentHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // The ratio is width over height. Example: a fixed height of 300 px and a ratio of
                // 1.7778 give 533.34 + 0.5 = 533.84, which the int cast truncates to 533; adding
                // 0.5 rounds to the nearest pixel.
                videoLayoutParams.width = (int) (currentHeight * adObject.getVideoRatio() + 0.5f);
                // setLayoutParams must be called again so the new width triggers a relayout.
                videoLayout.setLayoutParams(videoLayoutParams);
            }

            // Banners show neither the mute toggle nor the countdown.
            videoLayout.setMuteEnabled(false);
            videoLayout.setCountDownEnabled(false);
            // Both toggles are set before setup, which receives the "video" bitmap, or null when
            // the map has no such entry.
            videoLayout.setup(adObject, prefetch.get("video"));
        }

        // Hidden last, so the placeholder stays over the item until the image and video are in
        // place.
        if (viewHolder.loadingImageView != null) {
            viewHolder.loadingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view to its loading state, so a recycled item can show another ad.
     */
    @Override
    public void cleanAdView(View view, AdObject adObject) {
        RecyclerBannerViewHolder viewHolder = (RecyclerBannerViewHolder) view.getTag();
        if (viewHolder == null) return;

        if (viewHolder.mainImageView != null) {
            viewHolder.mainImageView.setImageDrawable(null);
        }

        // The video width set in renderAdView is not reset here; the next video ad recomputes it
        // from the same unchanged fixed height.
        if (viewHolder.videoPlayer != null) {
            viewHolder.videoPlayer.clean();
        }

        if (viewHolder.loadingImageView != null) {
            viewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The renderer holds no resources of its own, so there is nothing to free.
     */
    @Override
    public void release() {

    }
}
