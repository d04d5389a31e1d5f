/*
 * Follows the same life cycle as the banner renderer: createAdView runs once for each item view,
 * and loadingAdView, renderAdView and cleanAdView run on every bind and recycle. Each reads the
 * RecyclerCardViewHolder back from the tag and returns when it is absent. renderAdView fills the
 * image, icon, title, subtitle, description, video and call to action from the AdObject and from
 * the bitmap map keyed "main", "icon" and "video". It appends every clickable view to the caller's
 * list, and cleanAdView undoes each of those fields.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card renderer for RecyclerAdapter, over ViewCreator's recycler card layout. createAdView stores
 * the RecyclerCardViewHolder, whose item view is the root, as the root view's tag.
 */
class RecyclerDefaultCardAdRenderer implements RecyclerAdRenderer {
    private static final String TAG = "RecyclerDefaultCardAdRenderer";

    /**
     * Display.getSize reports the size in the rotation current when init runs, and only init
     * writes these fields, so they keep that rotation's values.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Caches the full display size, which only the non-landscape layout uses. This must run before
     * createAdView.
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
    public View createAdView(Activity activity, ViewGroup viewGroup, AdBaseSpec adLayoutSpec) {

        View view;

        RecyclerCardViewHolder cardViewHolder;

        SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();

        // As in the banner: landscape centers the card in a LinearLayout sized from the current
        // screen, other orientations use a RelativeLayout sized from the display size.
        if (deviceInfo.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout linearLayout = new LinearLayout(activity);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);

            RelativeLayout contentLayout = new RelativeLayout(activity);
            linearLayout.addView(contentLayout);

            RecyclerCardViewBinder cardViewBinder = ViewCreator.buildRecyclerCardLayout(contentLayout,
                    deviceInfo.getCurrentScreenWidth(), deviceInfo.getCurrentScreenHeight());

            // The holder wraps the outer LinearLayout, which is the view the RecyclerView holds,
            // while the binder's child views sit inside contentLayout.
            cardViewHolder = RecyclerCardViewHolder.createFromBinder(linearLayout, cardViewBinder);

            view = linearLayout;
        } else {
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(layoutParams);

            RecyclerCardViewBinder cardViewBinder = ViewCreator.buildRecyclerCardLayout(relativeLayout,
                    mScreenWidth, mScreenHeight);

            cardViewHolder = RecyclerCardViewHolder.createFromBinder(relativeLayout, cardViewBinder);

            view = relativeLayout;
        }

        // RecyclerAdapter takes the holder from this tag
        view.setTag(cardViewHolder);

        // INVISIBLE keeps the button's space in the layout, so the card does not change size when
        // the text appears.
        if (cardViewHolder.callToActionTextView != null) {
            // Stays hidden until renderAdView has text to show.
            cardViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        RecyclerCardViewHolder cardViewHolder = (RecyclerCardViewHolder) view.getTag();
        if (cardViewHolder == null) return;

        // Shown while the ad's assets load; renderAdView hides it again once they are set.
        if (cardViewHolder.loadingImageView != null) {
            cardViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void renderAdView(View view, AdObject adObject, ArrayList<View> interactView, HashMap<String, Bitmap> adIconBitmapMap) {

        // interactView is only appended to, never cleared, and both it and the bitmap map belong
        // to the caller; a missing map key gives a null bitmap.
        RecyclerCardViewHolder cardViewHolder = (RecyclerCardViewHolder) view.getTag();
        if (cardViewHolder == null) return;

        ImageView mainImageView = cardViewHolder.mainImageView;
        VideoPlayer videoLayout = cardViewHolder.videoPlayer;
        TextView callToActionTextView = cardViewHolder.callToActionTextView;

        // The whole item counts as a click.
        interactView.add(cardViewHolder.layoutView);

        // The main image counts as clickable even when it is left empty because the ad has no
        // image resource.
        if (mainImageView != null) {
            if (adObject.getAdImageResource() != null) {
                mainImageView.setImageBitmap(adIconBitmapMap.get("main"));
            } else {
                mainImageView.setImageDrawable(null);
            }
            interactView.add(mainImageView);
        }

        if (cardViewHolder.iconImageView != null) {
            // Unlike the main image, the icon is set without checking the ad, and a map with no
            // "icon" entry leaves it without a bitmap.
            cardViewHolder.iconImageView.setImageBitmap(adIconBitmapMap.get("icon"));
        }

        if (cardViewHolder.titleTextView != null) {
            // TextView.setText with null shows empty text instead of throwing, so a missing field
            // leaves that view empty.
            cardViewHolder.titleTextView.setText(adObject.getAdTitle());
        }

        if (cardViewHolder.subTitleTextView != null) {
            cardViewHolder.subTitleTextView.setText(adObject.getAdSubTitle());
        }

        if (cardViewHolder.descriptionTextView != null) {
            cardViewHolder.descriptionTextView.setText(adObject.getAdDescription());
        }

        // Unlike the banner, the card keeps the player's layout size and leaves the mute and
        // countdown settings as they are. The countdown text view is attached after setup.
        if (videoLayout != null && adObject.getAdVideoResource() != null) {
            videoLayout.setup(adObject, adIconBitmapMap.get("video"));
            if (cardViewHolder.countDownTextView != null) {
                videoLayout.setCountDownTextView(cardViewHolder.countDownTextView);
            }
        }

        // The button is shown, and counts as clickable, only when the ad carries CTA text;
        // otherwise it stays INVISIBLE from createAdView or cleanAdView.
        if (callToActionTextView != null && adObject.getAdCtaText() != null) {
            callToActionTextView.setText(adObject.getAdCtaText());
            callToActionTextView.setVisibility(View.VISIBLE);
            interactView.add(callToActionTextView);
        }

        // Hidden only after everything is set, so the placeholder covers the loading gap.
        if (cardViewHolder.loadingImageView != null) {
            cardViewHolder.loadingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view to its loading state, so a recycled item can show another ad.
     */
    @Override
    public void cleanAdView(View view, AdObject adObject) {
        RecyclerCardViewHolder cardViewHolder = (RecyclerCardViewHolder) view.getTag();
        if (cardViewHolder == null) return;

        // Every field that renderAdView wrote is reset here, and the text views get null, so they
        // show empty.
        if (cardViewHolder.mainImageView != null) {
            cardViewHolder.mainImageView.setImageDrawable(null);
        }

        if (cardViewHolder.iconImageView != null) {
            cardViewHolder.iconImageView.setImageDrawable(null);
        }

        if (cardViewHolder.titleTextView != null) {
            cardViewHolder.titleTextView.setText(null);
        }

        if (cardViewHolder.subTitleTextView != null) {
            cardViewHolder.subTitleTextView.setText(null);
        }

        if (cardViewHolder.descriptionTextView != null) {
            cardViewHolder.descriptionTextView.setText(null);
        }

        if (cardViewHolder.videoPlayer != null) {
            // clean() is called whether or not the last ad had a video, even though renderAdView
            // set the player up only for video ads.
            cardViewHolder.videoPlayer.clean();
        }

        if (cardViewHolder.callToActionTextView != null) {
            cardViewHolder.callToActionTextView.setText(null);
            // Goes back to INVISIBLE, as in createAdView, so a following ad without CTA text keeps
            // the button hidden.
            cardViewHolder.callToActionTextView.setVisibility(View.INVISIBLE);
        }

        if (cardViewHolder.loadingImageView != null) {
            cardViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is held beyond the two cached sizes, so there is nothing to free.
     */
    @Override
    public void release() {

    }
}
