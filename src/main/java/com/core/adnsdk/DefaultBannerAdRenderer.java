/*
 * Builds and fills the banner ad view through the AdRenderer lifecycle. init records the screen
 * size, and createAdView builds the layout and stores a BannerViewHolder as the root view's tag.
 * loadingAdView, renderAdView and cleanAdView then find their widgets through that tag. Rendering
 * loads the main image (or a GIF, with the bitmap as fallback), sizes and sets up the video
 * player, and collects the tappable views into the caller's list. The loading placeholder is shown
 * while loading and after cleaning, and hidden once content is rendered.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.resources.reflection.ResFinder;

import java.util.ArrayList;
import java.util.HashMap;

class DefaultBannerAdRenderer implements AdRenderer {
    private static final String TAG = "DefaultBannerAdRenderer";

    /**
     * Filled by init from the default display. The portrait branch of createAdView sizes the
     * layout from these fields, so init must run first or both stay 0.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public DefaultBannerAdRenderer() {

    }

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

        BannerViewHolder bannerViewHolder;

        SDKDeviceInfo deviceInfo = SDKController.getInstance().getDeviceInfo();

        // Orientation comes from the SDK's device info, not from the activity that was passed in.
        if (deviceInfo.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // root view is LinearLayout
            LinearLayout linearLayout = new LinearLayout(activity);
            // AbsListView.LayoutParams let the root serve directly as a list item: full width,
            // with the height wrapping the content.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);

            // add content layoutView
            RelativeLayout contentLayout = new RelativeLayout(activity);
            linearLayout.addView(contentLayout);
            // Landscape sizes the banner from the device info's current screen size. Portrait uses
            // the size captured in init instead.
            int layoutWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
            int layoutHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();

            BannerViewBinder bannerViewBinder = ViewCreator.buildBannerLayout(contentLayout,
                    layoutWidth, layoutHeight);

            // Init the view holder
            bannerViewHolder = BannerViewHolder.createFromBinder(linearLayout, bannerViewBinder);

            view = linearLayout;
        } else {
            // root view is RelativeLayout
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(layoutParams);

            // add content layoutView
            BannerViewBinder bannerViewBinder = ViewCreator.buildBannerLayout(relativeLayout,
                    mScreenWidth, mScreenHeight);

            // Init the view holder
            bannerViewHolder = BannerViewHolder.createFromBinder(relativeLayout, bannerViewBinder);

            view = relativeLayout;
        }

        // Add the tag to the root layoutView
        view.setTag(bannerViewHolder);

        // Add loading image
        if (bannerViewHolder.loadingImageView == null) {
            // A placeholder from the resource pool is added only when the binder built no loading
            // image. It is stretched to the layout's width.
            ImageView loadingImageView = new ImageView(activity);
            loadingImageView.setId(Utils.generateViewId());
            loadingImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            loadingImageView.setAdjustViewBounds(true);
            loadingImageView.setImageBitmap(ResFinder.getBitmapFromResPool("default_no_banner.png"));

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) bannerViewHolder.layoutView).addView(loadingImageView, params);
            // Stored back on the holder so that loadingAdView, renderAdView and cleanAdView all
            // toggle this same placeholder.
            bannerViewHolder.loadingImageView = loadingImageView;

        }

        return view;
    }

    @Override
    public void loadingAdView(View view, AdObject adObject) {
        // A view without a holder tag, meaning one not made by createAdView, is ignored.
        BannerViewHolder bannerViewHolder = (BannerViewHolder) view.getTag();
        if (bannerViewHolder == null) return;

        if (bannerViewHolder.loadingImageView != null) {
            bannerViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void renderAdView(View view, AdObject adObject, ArrayList<View> interactView, HashMap<String, Bitmap> adIconBitmapMap) {

        // interact view bind to adSDK layoutView
        BannerViewHolder bannerViewHolder = (BannerViewHolder) view.getTag();
        if (bannerViewHolder == null) return;

        // Render content, images or videos
        ImageView mainImageView = bannerViewHolder.mainImageView;
        VideoPlayer videoLayout = bannerViewHolder.videoPlayer;
        // The whole layout is always tappable. The main image is added as well when it exists.
        interactView.add(bannerViewHolder.layoutView);

        //Add image to click list
        if (mainImageView != null) {
            if (mainImageView instanceof GifView) {

                // On the GIF path, if the file at the content path fails to load, the pre-decoded
                // "main" bitmap is shown instead. With no image resource, the view is left
                // unchanged.
                if (adObject.getAdImageResource() != null) {
                    GifView gifView = (GifView) mainImageView;
                    boolean isSuccess = gifView.loadGifFile(adObject.getAdImageResource()
                            .getContentPath());
                    if (!isSuccess) {
                        gifView.setImageBitmap(adIconBitmapMap.get("main"));
                    }

                }
            } else {
                if (adObject.getAdImageResource() != null) {
                    // Other images always use the "main" bitmap from the map. Without an image
                    // resource, the previous image is cleared.
                    mainImageView.setImageBitmap(adIconBitmapMap.get("main"));
                } else {
                    mainImageView.setImageDrawable(null);
                }

            }

            interactView.add(mainImageView);
        }

        // Set up video
        if (videoLayout != null && adObject.getAdVideoResource() != null) {
            ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();

            // The width is derived from the fixed pixel height and the ad's video ratio, rounded
            // to the nearest pixel. A height of 300 with ratio 1.7778 gives 533.3 + 0.5, which
            // truncates to 533. MATCH_PARENT and WRAP_CONTENT are negative markers rather than
            // sizes, so they are left untouched.
            int currentHeight = videoLayoutParams.height;
            if (currentHeight != ViewGroup.LayoutParams.MATCH_PARENT
                    && currentHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                float ratio = adObject.getVideoRatio();
                videoLayoutParams.width = (int) (currentHeight * ratio + 0.5f);
                videoLayout.setLayoutParams(videoLayoutParams);
            }

            // Banner video shows neither a mute control nor a count-down. The "video" bitmap is
            // passed to setup along with the ad.
            videoLayout.setMuteEnabled(false);
            videoLayout.setCountDownEnabled(false);
            videoLayout.setup(adObject, adIconBitmapMap.get("video"));
        }

        // Hide loading image
        if (bannerViewHolder.loadingImageView != null) {
            bannerViewHolder.loadingImageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void cleanAdView(View view, AdObject adObject) {
        BannerViewHolder bannerViewHolder = (BannerViewHolder) view.getTag();
        if (bannerViewHolder == null) return;

        ImageView mainImageView = bannerViewHolder.mainImageView;
        VideoPlayer videoLayout = bannerViewHolder.videoPlayer;

        if (mainImageView != null) {
            if (mainImageView instanceof GifView) {
                GifView gifView = (GifView) mainImageView;
                // GIF views are cleaned through their own method instead of having their drawable
                // cleared.
                gifView.clean();
            } else {
                mainImageView.setImageDrawable(null);
            }
        }


        if (videoLayout != null) {
            videoLayout.clean();
        }

        if (bannerViewHolder.loadingImageView != null) {
            // The placeholder comes back so that the next load starts from the loading state.
            bannerViewHolder.loadingImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {

    }

}
