/*
 * Builds the view trees for banner, card, interstitial, full-screen, expandable and reward ads.
 * Some builders add newly created views to a caller's RelativeLayout and return a binder of their
 * generated ids. Others ask an AdRenderer for the content view and then wire close, countdown and
 * touch handling around it. The renderer-based and full-screen builders cancel any pending
 * resource load on the AdObject and start a new one. A private LoadListener holds the views weakly
 * and fills them in when loading finishes, and for renderer-built screens reveals the hidden root
 * only then. The update methods recompute the same centered-video geometry for a new orientation
 * and edit the layout params of views held by a holder from the matching builder.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Pair;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.resources.reflection.ResFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holder of static layout factories; every member is static and the only field is a logging tag,
 * so there is no per-instance state.
 */
class ViewCreator {
    private static final String TAG = "ViewCreator";

    /**
     * Picks a banner size in pixels from the device class and orientation, then shrinks it to fit
     * maxWidth and maxHeight while keeping its proportions; a zero bound turns that clamp off.
     * Example on a tablet in portrait at density 2 with maxWidth 720 and maxHeight 100: the start
     * is 150 by 960, the width clamp gives 720 by 112, and the height clamp gives 642 by 100.
     */
    private static Pair<Integer, Integer> getBannerAdSize(Context context, int maxWidth, int maxHeight) {
        final SDKDeviceInfo sdkDeviceInfo = SDKController.getInstance().getDeviceInfo();
        int width = maxWidth;
        int height = maxHeight;
        int maxW = width;
        int maxH = height;
        int minH = 0;
        // Banner width divided by banner height; every branch below uses it to derive one side
        // from the other.
        float ASPECT_RATIO = 6.4f;

        // Tablets ignore the caller's size at first and use a fixed 75dp height in portrait or
        // 60dp in landscape, with width derived from the ratio; the clamps below then fit it into
        // the bounds.
        if (sdkDeviceInfo.isTablet()) {
            if (sdkDeviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                height = Utils.convertDpToPixel(context, 75.0f);
                width = (int) (height * ASPECT_RATIO);
            } else {
                height = Utils.convertDpToPixel(context, 60.0f);
                width = (int) (height * ASPECT_RATIO);
            }
        } else {
            if (sdkDeviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // On a portrait phone the caller's width is kept and height is derived from it,
                // capped at 75dp. maxH is overwritten here, so the later height clamp uses 75dp
                // instead of maxHeight in this branch. Example: width 1080 at density 3 gives 1080
                // / 6.4 = 168, which is under the 225 px cap, so the result is 1080 by 168. A
                // maxWidth of 0 yields height 0 here.
                height = (int) (width / ASPECT_RATIO);
                maxH = Utils.convertDpToPixel(context, 75.0f);
                if (height > maxH) {
                    height = maxH;
                }

            } else {
                height = Utils.convertDpToPixel(context, 60.0f);
                width = (int) (height * ASPECT_RATIO);
            }
        }

        // The width clamp scales height by the same factor before it replaces width, so the banner
        // keeps its ratio; integer division truncates.
        if (width > maxW && maxW != 0) {
            height = height * maxW / width;
            width = maxW;
        }
        // The height clamp runs after the width clamp, so a box that is still too tall after
        // narrowing is shrunk again, starting from the already reduced width.
        if (height > maxH && maxH != 0) {
            width = width * maxH / height;
            height = maxH;
        }
        if (height < minH && minH != 0) {
            width = 0;
            height = 0;
        }

        return new Pair<Integer, Integer>(width, height);
    }

    /**
     * Sizes a card ad in two steps. It first fits a 640:360 box inside maxWidth by maxHeight, then
     * caps the height at 400dp in portrait or 300dp in landscape and scales the width to match.
     * Example in landscape at density 3 with 1920 by 1080: the ratios are equal, so height =
     * 1920*360/640 = 1080, and the 900 px cap then gives 1920*900/1080 = 1600 by 900. A zero
     * maxHeight with a positive width makes the fitted size 0 by 0.
     */
    private static Pair<Integer, Integer> getCardAdSize(Context context, int maxWidth, int maxHeight) {
        final SDKDeviceInfo sdkDeviceInfo = SDKController.getInstance().getDeviceInfo();
        int width = maxWidth;
        int height = maxHeight;
        int maxW = width;
        int maxH = height;
        int minH = 0;
        int ASPECT_RATIO_WIDTH = 640;
        int ASPECT_RATIO_HEIGHT = 360;

        // 先得到一个缩放后的合适图片大小，然后根据它调整
        int originalWidth = width;
        int originalHeight = height;
        // Cross-multiplying compares the two aspect ratios without floating point. True means the
        // box is wider than 640:360, so width is cut to match height; otherwise height is cut to
        // match width. Example 1080 by 1920 in portrait: 388800 is not greater than 1228800, so
        // height becomes 1080*360/640 = 607.
        if (originalWidth * ASPECT_RATIO_HEIGHT > originalHeight * ASPECT_RATIO_WIDTH) {
            originalWidth = originalHeight * ASPECT_RATIO_WIDTH / ASPECT_RATIO_HEIGHT;
        } else {
            originalHeight = originalWidth * ASPECT_RATIO_HEIGHT / ASPECT_RATIO_WIDTH;
        }

        // The caller's maxHeight is replaced here, so the height cap depends only on orientation;
        // maxHeight affects the result only through the fit above.
        if (sdkDeviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            maxH = Utils.convertDpToPixel(context, 400);
        } else {
            maxH = Utils.convertDpToPixel(context, 300);
        }
        int realWidth = originalWidth;
        int realHeight = originalHeight;
        if (originalWidth > maxW && maxW != 0) {
            realHeight = originalHeight * maxW / originalWidth;
            realWidth = maxW;
        }
        // The orientation cap scales width by the same factor, so the card keeps its ratio after
        // capping.
        if (realHeight > maxH && maxH != 0) {
            realWidth = realWidth * maxH / realHeight;
            realHeight = maxH;
        }
        if (realHeight < minH && minH != 0) {
            realWidth = 0;
            realHeight = 0;
        }
        return new Pair<Integer, Integer>(realWidth, realHeight);
    }

    /**
     * Adds three layers to rootView, in drawing order: a CENTER_CROP background sized to the
     * banner, a video player whose width is derived from the banner height, and a loading
     * placeholder on top the same size as the background. All three are vertically centered. They
     * are returned under the keys "background", "videoPlayer" and "loading", which the two public
     * banner builders read back by exactly those names.
     */
    private static HashMap<String, View> _buildBannerLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        VLog.i(TAG, "buildBannerLayout");
        Context context = rootView.getContext();
        Utils.convertDpToPixelRatio(rootView.getContext());

        // 新建两个View用于显示BannerView, 分别是主图背景框和视频框
        ImageView backgroundImageView = new ImageView(rootView.getContext());
        VideoPlayer videoPlayer = new VideoPlayer(rootView.getContext());

        // Generated ids let the binder refer to these views; they must be set before the binder
        // reads getId().
        backgroundImageView.setId(Utils.generateViewId());
        videoPlayer.setId(Utils.generateViewId());

        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 计算会出现广告size
        Pair<Integer, Integer> adSize = getBannerAdSize(context, widthInDp, heightInDp);
        // Both layers use the computed pixel size directly; the public banner builders pass
        // widthInDp and heightInDp through unchanged as the bounds.
        int widthInPixel = adSize.first;
        int heightInPixel = adSize.second;

        int videoHeightInPixel = heightInPixel;
        // The video keeps 16:9 at the banner's full height; for example, a height of 168 gives a
        // width of 168*16/9 = 298 px.
        int videoWidthInPixel = (int) (videoHeightInPixel * 16.0f / 9);

        // 主图 布局设置为垂直居中
        RelativeLayout.LayoutParams mainImageParams = new RelativeLayout.LayoutParams(
                widthInPixel, heightInPixel);

        // 视频 布局设置为垂直居中
        RelativeLayout.LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                videoWidthInPixel, videoHeightInPixel
        );

        // videoplayer居中且div背景
        videoPlayerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoPlayer.setGravity(Gravity.CENTER);

        // mainImage居中且div背景
        mainImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        // videoPlayer在背景框上面
        rootView.addView(backgroundImageView, mainImageParams);
        // Added after the background so the player draws above it; the order of children in a
        // RelativeLayout decides which one draws on top.
        rootView.addView(videoPlayer, videoPlayerParams);

        // 新增loading
        ImageView loadingImageView = new ImageView(context);
        loadingImageView.setId(Utils.generateViewId());
        // The placeholder bitmap comes from the resource pool by file name and is cropped to fill
        // the banner area.
        loadingImageView.setImageBitmap(ResFinder.getBitmapFromResPool("default_no_banner.png"));
        loadingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams loadingImageViewParams = new RelativeLayout.LayoutParams(
                widthInPixel, heightInPixel
        );
        loadingImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // Added last, so the placeholder draws over both the background and the player.
        rootView.addView(loadingImageView, loadingImageViewParams);

        HashMap<String, View> views = new HashMap<>();
        views.put("background", backgroundImageView);
        views.put("videoPlayer", videoPlayer);
        views.put("loading", loadingImageView);
        return views;
    }

    /**
     * Builds the banner views inside rootView and returns a BannerViewBinder holding their ids.
     * The map keys must match the ones written by _buildBannerLayout, or the lookups return null
     * and getId() throws.
     */
    public static BannerViewBinder buildBannerLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        HashMap<String, View> views = _buildBannerLayout(rootView, widthInDp, heightInDp);
        ImageView backgroundImageView = (ImageView) views.get("background");
        VideoPlayer videoPlayer = (VideoPlayer) views.get("videoPlayer");
        ImageView loadingImageView = (ImageView) views.get("loading");

        // 如果你想要自定义显示其他内容（比如cta），请重新定义一个binder
        BannerViewBinder binder = new BannerViewBinder.Builder(0)
                .mainImageId(backgroundImageView.getId())
                .videoPlayerId(videoPlayer.getId())
                .loadingId(loadingImageView.getId())
                .build();
        return binder;
    }

    /**
     * Builds the same view tree as buildBannerLayout; it differs only in returning a
     * RecyclerBannerViewBinder.
     */
    public static  RecyclerBannerViewBinder buildRecyclerBannerLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        HashMap<String, View> views = _buildBannerLayout(rootView, widthInDp, heightInDp);
        ImageView backgroundImageView = (ImageView) views.get("background");
        VideoPlayer videoPlayer = (VideoPlayer) views.get("videoPlayer");
        ImageView loadingImageView = (ImageView) views.get("loading");

        // 如果你想要自定义显示其他内容（比如cta），请重新定义一个binder
        RecyclerBannerViewBinder binder = new RecyclerBannerViewBinder.Builder(0)
                .mainImageId(backgroundImageView.getId())
                .videoPlayerId(videoPlayer.getId())
                .loadingId(loadingImageView.getId())
                .build();
        return binder;
    }

    /**
     * Builds the card tree. An image sits at the top and a video player of the fitted card size
     * sits below it. A translucent text strip holding title and subtitle is pinned to the player's
     * bottom, and a call-to-action button sits above the strip at the player's right edge. A
     * loading placeholder covers the whole card. The views are returned by name so the two card
     * builders can turn them into binder ids.
     */
    private static HashMap<String, View> _buildCardLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        VLog.i(TAG, "buildRecyclerCardLayout");
        Context context = rootView.getContext();
        // Multiplier from dp to px, applied below to margins and to the strip's minimum height.
        float pixelRatio = Utils.convertDpToPixelRatio(rootView.getContext());

        // 新建View用于显示RecyclerAdObject, 分别是主文本，主图，Action, 图标图, 视频背景
        ImageView mainImage = new ImageView(context);
        TextView title = new TextView(context);
        TextView subtitle = new TextView(context);
        RoundedCornerTextView action = new RoundedCornerTextView(context);
        ImageView iconImage = new ImageView(context);
        VideoPlayer videoPlayer = new VideoPlayer(context);
        TextView countDownTextView = new TextView(rootView.getContext());
        // Vertical strip for the title and subtitle; the action button's ABOVE rule refers to its
        // id.
        LinearLayout recyclerTextLayout = new LinearLayout(context);

        mainImage.setId(Utils.generateViewId());
        title.setId(Utils.generateViewId());
        subtitle.setId(Utils.generateViewId());
        action.setId(Utils.generateViewId());
        iconImage.setId(Utils.generateViewId());
        videoPlayer.setId(Utils.generateViewId());
        countDownTextView.setId(Utils.generateViewId());
        recyclerTextLayout.setId(Utils.generateViewId());

        // 计算会出现广告size
        Pair<Integer, Integer> adSize = getCardAdSize(context, widthInDp, heightInDp);
        int widthInPixel = adSize.first;
        int heightInPixel = adSize.second;

        // video
        RelativeLayout.LayoutParams recyclerVideoParams = new RelativeLayout.LayoutParams(
                widthInPixel, heightInPixel
        );
        // action
        RelativeLayout.LayoutParams recyclerActionParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // mainImage
        RelativeLayout.LayoutParams recyclerMainParams = new RelativeLayout.LayoutParams(
                widthInPixel, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // textLayout
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                widthInPixel, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // title and subtitle
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.7f
        );
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.3f
        );
        // 倒计时
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );


        // 设置recycleLayout
        recyclerTextLayout.setBackgroundColor(Color.parseColor("#af000000"));
        // Vertical orientation puts the title above the subtitle; the weights 0.7 and 0.3 split
        // any spare height between them.
        recyclerTextLayout.setOrientation(LinearLayout.VERTICAL);

        // 设置图片显示样式
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // With FIT_XY and adjustViewBounds on a WRAP_CONTENT height, the image stretches to the
        // card width and its height follows the bitmap's proportions.
        mainImage.setAdjustViewBounds(true);

        // 设置按钮文案
        action.setStrokeWidth(1);
        action.setStrokeColor(Color.parseColor("#FFFFFF"));
        action.setSolidColor(Color.parseColor("#C0000000"));
        action.setRadius(6);
        action.setPadding(12, 10, 12, 10);
        action.setGravity(Gravity.CENTER);
        action.setTextColor(Color.parseColor("#FFFFFF"));
        // Limits the button text through CharacterInputFilter(14); the title below uses a separate
        // limit of 40.
        action.setFilters(new InputFilter[]{new CharacterInputFilter(14)});

        // 设置倒计时样式
        countDownTextView.setTextSize(13);
        countDownTextView.setTextColor(Color.parseColor("#FFFFFF"));

        // 设置标题样式
        title.setFilters(new InputFilter[]{new CharacterInputFilter(40, true)});

        // 设置主画面居中且div背景
        recyclerMainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        recyclerMainParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        recyclerMainParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // 设置视频
        recyclerVideoParams.addRule(RelativeLayout.BELOW, mainImage.getId());
        recyclerVideoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // 设置textLayout
        textLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // 设置actionbtn
        recyclerActionParams.addRule(RelativeLayout.ABOVE, recyclerTextLayout.getId());
        recyclerActionParams.addRule(RelativeLayout.ALIGN_RIGHT, videoPlayer.getId());
        // At density 3, the 3dp margin becomes 9 px on the right and at the bottom.
        recyclerActionParams.setMargins(0, 0, (int) (3 * pixelRatio), (int) (3 * pixelRatio));

        // 设置倒计时
        textViewParams.setMargins((int) (12 * pixelRatio), 0, 0, (int) (12 * pixelRatio));
        textViewParams.addRule(RelativeLayout.ALIGN_LEFT, videoPlayer.getId());
        textViewParams.addRule(RelativeLayout.ABOVE, recyclerTextLayout.getId());

        // 设置内容
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(15.0f);
        title.setSingleLine(true);
        title.setLines(1);

        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setTextSize(10f);
        subtitle.setSingleLine(true);
        subtitle.setLines(1);

        // 设置居中
        recyclerTextLayout.setGravity(Gravity.CENTER);

        // 设置最小高度
        recyclerTextLayout.setMinimumHeight((int) (40 * pixelRatio));

        recyclerTextLayout.addView(title, titleParams);
        recyclerTextLayout.addView(subtitle, subtitleParams);

        // 最下方的再上面！
        rootView.addView(videoPlayer, recyclerVideoParams);
        rootView.addView(recyclerTextLayout, textLayoutParams);
        rootView.addView(action, recyclerActionParams);
        rootView.addView(mainImage, recyclerMainParams);

        // 新增loading
        ImageView loadingImageView = new ImageView(context);
        loadingImageView.setId(Utils.generateViewId());
        // The card placeholder has the same size as the video slot and is added last, so it draws
        // above every other card child.
        loadingImageView.setImageBitmap(ResFinder.getBitmapFromResPool("default_no_card.png"));
        loadingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams loadingImageViewParams = new RelativeLayout.LayoutParams(
                widthInPixel, heightInPixel
        );
        loadingImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rootView.addView(loadingImageView, loadingImageViewParams);

        HashMap<String, View> views = new HashMap<>();
        views.put("mainImage", mainImage);
        views.put("title", title);
        views.put("subtitle", subtitle);
        views.put("action", action);
        views.put("iconImage", iconImage);
        views.put("videoPlayer", videoPlayer);
        views.put("loading", loadingImageView);
        return views;
    }

    /**
     * Builds the card views and returns a CardViewBinder with seven ids; the lookups rely on the
     * exact keys written by _buildCardLayout.
     */
    public static CardViewBinder buildCardLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        HashMap<String, View> views = _buildCardLayout(rootView, widthInDp, heightInDp);
        ImageView mainImage = (ImageView) views.get("mainImage");
        TextView title = (TextView) views.get("title");
        TextView subtitle = (TextView) views.get("subtitle");
        TextView action = (TextView) views.get("action");
        ImageView iconImage = (ImageView) views.get("iconImage");
        VideoPlayer videoPlayer = (VideoPlayer) views.get("videoPlayer");
        ImageView loadingImageView = (ImageView) views.get("loading");

        CardViewBinder binder = new CardViewBinder.Builder(0)
                .mainImageId(mainImage.getId())
                .titleId(title.getId())
                .subTitleId(subtitle.getId())
                .callToActionId(action.getId())
                .iconImageId(iconImage.getId())
                .videoPlayerId(videoPlayer.getId())
                .loadingId(loadingImageView.getId())
                .build();
        return binder;
    }

    /**
     * Builds the same card tree as buildCardLayout and returns it through a RecyclerCardViewBinder
     * instead.
     */
    public static RecyclerCardViewBinder buildRecyclerCardLayout(RelativeLayout rootView, int widthInDp, int heightInDp) {
        HashMap<String, View> views = _buildCardLayout(rootView, widthInDp, heightInDp);
        ImageView mainImage = (ImageView) views.get("mainImage");
        TextView title = (TextView) views.get("title");
        TextView subtitle = (TextView) views.get("subtitle");
        TextView action = (TextView) views.get("action");
        ImageView iconImage = (ImageView) views.get("iconImage");
        VideoPlayer videoPlayer = (VideoPlayer) views.get("videoPlayer");
        ImageView loadingImageView = (ImageView) views.get("loading");

        RecyclerCardViewBinder binder = new RecyclerCardViewBinder.Builder(0)
                .mainImageId(mainImage.getId())
                .titleId(title.getId())
                .subTitleId(subtitle.getId())
                .callToActionId(action.getId())
                .iconImageId(iconImage.getId())
                .videoPlayerId(videoPlayer.getId())
                .loadingId(loadingImageView.getId()).build();
        return binder;
    }

    /**
     * Lays out an interstitial body inside contentView, using the caller's width and height in
     * pixels. It creates a rounded, stroked background at full size and a video player whose top
     * sits two fifths of the width below the background's top. It adds a call-to-action button
     * 27dp above the background's bottom and a countdown at the left, level with the video's
     * bottom. The four ids are returned in an InterstitialViewBinder.
     */
    public static InterstitialViewBinder buildInterstitialContentLayout(RelativeLayout contentView,
                                                                        int width, int height) {
        float pixelRatio = Utils.convertDpToPixelRatio(contentView.getContext());

        // 新建三个View用于显示Interstitial，分别作为主图背景，主视频，CTA
        // 新建一个倒计时View
        View backgroundImageView = new RoundedCornerImageView(contentView.getContext());
        VideoPlayer videoPlayer = new VideoPlayer(contentView.getContext());
        RoundedCornerTextView callToActionButton = new RoundedCornerTextView(contentView.getContext());
        TextView countDownTextView = new TextView(contentView.getContext());


        backgroundImageView.setId(Utils.generateViewId());
        videoPlayer.setId(Utils.generateViewId());
        callToActionButton.setId(Utils.generateViewId());
        countDownTextView.setId(Utils.generateViewId());

        // 设置CTA的legend
        callToActionButton.setStrokeWidth(1);
        callToActionButton.setStrokeColor(Color.parseColor("#FFFFFF"));
        callToActionButton.setSolidColor(Color.parseColor("#C0000000"));
        callToActionButton.setRadius(6);
        callToActionButton.setPadding(22, 10, 22, 10);
        callToActionButton.setGravity(Gravity.CENTER);
        callToActionButton.setTextColor(Color.parseColor("#FFFFFF"));
        callToActionButton.setFilters(new InputFilter[]{new CharacterInputFilter(14)});

        // 设置模板Mask样式
        if (backgroundImageView instanceof RoundedCornerImageView) {
            RoundedCornerImageView roundedImageView = (RoundedCornerImageView) backgroundImageView;
            roundedImageView.setStrokeWidth(1);
            roundedImageView.setStrokeColor(Color.WHITE);
            roundedImageView.setRadius(8);
            roundedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (backgroundImageView instanceof GifView) {
            GifView gifImageView = (GifView) backgroundImageView;
            gifImageView.setStrokeWidth(1);
            gifImageView.setStrokeColor(Color.WHITE);
            gifImageView.setRadius(8);
            gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // 设置倒计时样式
        countDownTextView.setTextSize(13);
        countDownTextView.setTextColor(Color.parseColor("#FFFFFF"));
        int backgroundWidthInPixel = width;
        int backgroundHeightInPixel = height;

        // 视频宽度减去左右两侧描边
        int videoWidthInPixel = backgroundWidthInPixel - (int) (2 * 1.0f * pixelRatio);

        RelativeLayout.LayoutParams backgroundImageViewPlayerParams = new RelativeLayout.LayoutParams(
                backgroundWidthInPixel, backgroundHeightInPixel
        );
        RelativeLayout.LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                videoWidthInPixel, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams callToActionButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams countDownTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // videoplayer位于背景图下部
        int interVideoHeightInPixel = backgroundWidthInPixel * 2 / 5;
        videoPlayerParams.setMargins(0, interVideoHeightInPixel, 0, 0);
        videoPlayerParams.addRule(RelativeLayout.ALIGN_TOP, backgroundImageView.getId());
        videoPlayerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // mainImage居中且div背景
        backgroundImageViewPlayerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // CTA在底部且居中
        callToActionButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImageView.getId());
        callToActionButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The 27dp bottom margin lifts the button off the background's bottom edge.
        callToActionButtonParams.setMargins(0, 0, 0, (int) (27 * pixelRatio));


        // 倒计时
        countDownTextViewParams.setMargins((int) (12 * pixelRatio), 0, 0, (int) (12 * pixelRatio));
        countDownTextViewParams.addRule(RelativeLayout.ALIGN_LEFT, backgroundImageView.getId());
        // The countdown follows the video's bottom edge, so its position depends on the video's
        // WRAP_CONTENT height.
        countDownTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());

        // videoPlayer在背景框上面
        videoPlayer.setMuteMargin(12, 10, 0, 0);
        // The order of addition is the drawing order: background at the bottom, then video, button
        // and countdown on top.
        contentView.addView(backgroundImageView, backgroundImageViewPlayerParams);
        contentView.addView(videoPlayer, videoPlayerParams);
        contentView.addView(callToActionButton, callToActionButtonParams);
        contentView.addView(countDownTextView, countDownTextViewParams);

        // 如果你想要自定义显示其他内容（比如cta），请重新定义一个binder
        InterstitialViewBinder binder = new InterstitialViewBinder.Builder(0)
                .mainImageId(backgroundImageView.getId())
                .videoPlayerId(videoPlayer.getId())
                .callToActionId(callToActionButton.getId())
                .countDownId(countDownTextView.getId())
                .build();
        return binder;
    }

    /**
     * 根据传入的广告组件 渲染出 插屏 广告页面
     */
    public static InterstitialViewHolder getInterstitialLayoutByRenderer(Context context,
                                                                         RelativeLayout rootView,
                                                                         AdObject adObject,
                                                                         final Runnable exitRunnable,
                                                                         int width, int height,
                                                                         String exitNoticeString,
                                                                         int delayedMilliSecond,
                                                                         final DelayedShowCloseListener delayedShowCloseListener,
                                                                         AdRenderer adRenderer) {
        // The holder is whatever the renderer stored as the content view's tag, so it may be null;
        // callers receive null outright when adRenderer is null.
        InterstitialViewHolder holder;
        if (adRenderer == null) {
            return null;
        } else {
            // Clearing rootView matters because the load listener later renders into child 0,
            // which must be the content view added below. Hiding rootView keeps a half-built ad
            // off screen until loading finishes.
            rootView.removeAllViews();
            rootView.setVisibility(View.GONE);
            // 如果屏幕方向为横向，按竖屏的宽高比调整宽度
            if (width > height) {
                float whRatio = (float) height / width;
                width = (int) (height * whRatio);
            }

            float pixelRatio = Utils.convertDpToPixelRatio(rootView.getContext());
            int widthInPixel = width;
            int heightInPixel = height;

            // The content box is 30dp narrower and 20dp shorter than the area, then loses another
            // 27dp for the exit row. Example at density 3 with 607 by 1080: 607 − 90 = 517 wide
            // and 1080 − 60 − 81 = 939 tall.
            int backgroundWidthInPixel = widthInPixel - (int) (30 * pixelRatio);
            int backgroundHeightInPixel = heightInPixel - (int) (20 * pixelRatio);

            // convert exitRowHeight
            int exitRowHeight = (int) (20 * pixelRatio + 7 * pixelRatio);

            backgroundHeightInPixel = backgroundHeightInPixel - exitRowHeight;

            // The cast requires context to be an Activity; any other Context throws a
            // ClassCastException here.
            View contentView = adRenderer.createAdView((Activity) context, rootView,
                    new AdInterstitialSpec(
                            backgroundWidthInPixel,
                            backgroundHeightInPixel
                    ));
            // The exit icon and the notice align to the content view by id, so a view without an
            // id gets a generated one.
            if (contentView.getId() == View.NO_ID) {
                contentView.setId(Utils.generateViewId());
            }

            // The cast expects the renderer to tag its view with an InterstitialViewHolder or with
            // nothing; a tag of another type throws here.
            holder = (InterstitialViewHolder) contentView.getTag();

            ImageView exit = new ImageView(rootView.getContext());
            TextView exitNotice = new TextView(rootView.getContext());

            exit.setId(Utils.generateViewId());
            exitNotice.setId(Utils.generateViewId());

            exit.setImageBitmap(ResFinder.getBitmapFromResPool("ic_close.png"));

            exitNotice.setTextSize(12);
            exitNotice.setTextColor(Color.parseColor("#FFFFFF"));

            RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(
                    backgroundWidthInPixel, backgroundHeightInPixel
            );
            RelativeLayout.LayoutParams exitParams = new RelativeLayout.LayoutParams(
                    (int) (20 * pixelRatio), (int) (20 * pixelRatio));
            RelativeLayout.LayoutParams exitNoticeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // exitRunnable设置了且不等于null
            if (exitRunnable != null) {
                // Only when a close action exists is the content placed below the exit icon, since
                // otherwise the icon is never added.
                contentViewParams.addRule(RelativeLayout.BELOW, exit.getId());
            }
            contentViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            exitParams.setMargins(0, (int) (10 * pixelRatio), (int) (7 * pixelRatio), (int) (7 * pixelRatio));
            exitParams.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
            exitParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            exitNoticeParams.setMargins(0, (int) (10 * pixelRatio), (int) (7 * pixelRatio), (int) (7 * pixelRatio));
            exitNoticeParams.addRule(RelativeLayout.ABOVE, contentView.getId());
            exitNoticeParams.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
            // contentView must be the first child added after removeAllViews, because the load
            // listener fetches it with getChildAt(0).
            rootView.addView(contentView, contentViewParams);
            if (exitRunnable != null) {
                rootView.addView(exit, exitParams);
            }
            rootView.addView(exitNotice, exitNoticeParams);

            // The notice starts hidden; delayedShowClose shows it only while a nonzero close delay
            // counts down.
            exitNotice.setVisibility(View.INVISIBLE);

            // 均采用宽高一半的长度计算
            ViewCreator.expandTouchArea(rootView, exit, exitParams.width / 2, exitParams.height / 2);

            // Resources are requested at the adjusted width and the original height, not at the
            // smaller content box size.
            AdResourceSpec.Spec imageSpec = new AdResourceSpec.Spec(width, height);
            CentralManager.getInstance().setAdResourceImageSpec(adObject.getPlaceId(), imageSpec);
            // Cancelling first stops an earlier load for the same AdObject from delivering into
            // views that are being replaced.
            adObject.cancelLoadResources(context);
            AdObject.LoadListener adObjectLoadListener = new MyInterstitialLayoutByRendererAdObjectLoadListener(adRenderer,
                    rootView,
                    adObject);
            adObject.loadResources(context, adObjectLoadListener);


            // The click handler and the countdown are set up only when a close action exists,
            // matching the conditional addView of the icon above.
            if (exitRunnable != null) {
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitRunnable.run();
                    }
                });

                // Starts the close delay after the icon is attached; with a delay of 0 the icon
                // stays visible and enabled at once.
                delayedShowClose(context, exit, exitNotice, exitNoticeString, delayedMilliSecond, delayedShowCloseListener);
            }
        }

        return holder;
    }

    /**
     * Finishes a renderer-built interstitial once its resources have loaded. It renders into the
     * root's first child, registers the interactive views the renderer collected, and only then
     * makes the root visible. The root is held weakly so a closed screen can be garbage-collected;
     * if the reference has been cleared, the callback does nothing.
     */
    private static class MyInterstitialLayoutByRendererAdObjectLoadListener implements AdObject.LoadListener {
        private final AdRenderer mAdRenderer;
        private final WeakReference<View> mRootViewReference;
        private final AdObject mAdObject;

        MyInterstitialLayoutByRendererAdObjectLoadListener(AdRenderer adRenderer, View rootView, AdObject adObject) {
            mAdRenderer = adRenderer;
            mRootViewReference = new WeakReference<>(rootView);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            RelativeLayout rootView = (RelativeLayout) mRootViewReference.get();
            if (rootView == null || mAdObject == null) {
                return;
            }
            // Index 0 is the content view, because getInterstitialLayoutByRenderer adds it first.
            final View content = rootView.getChildAt(0);
            ArrayList<View> interactView = new ArrayList<>();

            // The renderer fills interactView with the views that should respond to taps; they are
            // registered below.
            mAdRenderer.renderAdView(
                    content,
                    mAdObject,
                    interactView,
                    maps

            );

            // Without a tag there is no holder to register, and returning here leaves the root
            // GONE.
            if (content.getTag() == null) {
                return;
            }
            
            // The tag is read as a BaseViewHolder, and its layoutView is cast to ViewGroup for
            // registration.
            BaseViewHolder holder = (BaseViewHolder) content.getTag();

            if (holder != null) {
                CentralManager.getInstance().registerViewForInterAction(mAdObject, (ViewGroup) holder.layoutView, interactView);
            }
            
            // Visibility changes last, so the ad appears only after rendering and registration are
            // done.
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enlarges child's touchable area on parent by the given padding on every side. Posting queues
     * the work on the UI thread, so getHitRect reads bounds after the newly added views have had a
     * chance to be laid out. The rect is in parent's coordinates, which is the frame a
     * TouchDelegate on parent expects, so child must be a direct child of parent. A view holds one
     * TouchDelegate, so a later call replaces an earlier one.
     */
    public static void expandTouchArea(final View parent, final View child, final int extraWidthPadding, final int extraHeightPadding) {
        parent.post(new Runnable() {
            @Override
            public void run() {

                Rect rect = new Rect();
                child.getHitRect(rect);

                rect.left -= extraWidthPadding;
                rect.right += extraWidthPadding;
                rect.top -= extraHeightPadding;
                rect.bottom += extraHeightPadding;

                parent.setTouchDelegate(new TouchDelegate(rect, child));
            }
        });
    }

    /**
     * Polling task that reveals the close icon once the delay has passed. Each run compares the
     * uptime clock with the start time plus the delay. While time remains, it refreshes the notice
     * with the whole seconds left, calls onMiddle and reposts itself 500 ms later. When time is
     * up, it enables and shows the icon, hides the notice and calls onEnd, which ends the loop.
     */
    private static class DelayedShowClose implements Runnable {
        private final Handler mHandler;
        private final ImageView mExit;
        private final TextView mExitNotice;
        private final long mInitMilliSecond;
        private final int mDelayedMilliSecond;
        private final String mExitNoticeString;
        private final DelayedShowCloseListener mListener;

        DelayedShowClose(Handler handler, ImageView exit, TextView exitNotice, String exitNoticeString, long initMilliSecond, int delayedMilliSecond, DelayedShowCloseListener listener) {
            mHandler = handler;
            mExit = exit;
            mExitNotice = exitNotice;
            mExitNoticeString = exitNoticeString;
            mInitMilliSecond = initMilliSecond;
            mDelayedMilliSecond = delayedMilliSecond;
            mListener = listener;

            // onStart fires from the constructor, once per countdown, before the first tick runs.
            if (mListener != null) {
                mListener.onStart();
            }
        }

        @Override
        public void run() {
            long current = SystemClock.uptimeMillis();
            // The comparison is strictly greater, so exactly at the deadline one more tick runs
            // and shows 0 seconds.
            if (current > mInitMilliSecond + mDelayedMilliSecond) {
                mExit.setEnabled(true);
                mExit.setVisibility(View.VISIBLE);
                if (mExitNotice != null) {
                    mExitNotice.setVisibility(View.INVISIBLE);
                }

                if (mListener != null) {
                    mListener.onEnd();
                }
            } else {
                if (mExitNotice != null) {
                    // Integer division rounds down, so 4300 ms remaining shows 4. The format
                    // string receives a long, so its placeholder must accept one, such as %d.
                    long remain = mInitMilliSecond + mDelayedMilliSecond - current;
                    mExitNotice.setText(String.format(mExitNoticeString, remain / 1000));
                    mExitNotice.setVisibility(View.VISIBLE);
                }

                if (mListener != null) {
                    mListener.onMiddle();
                }
                // Reposting only in this branch means the loop stops once the icon has been shown.
                mHandler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Hides and disables the exit icon for delayedMilliSecond ms while exitNotice shows a
     * countdown, then hands off to a DelayedShowClose task on the main looper. A delay of 0 leaves
     * the icon untouched, and the listener is not called. A negative delay hides the icon until
     * the first tick 500 ms later, which then reveals it.
     */
    private static void delayedShowClose(Context context, ImageView exit, TextView exitNotice, String exitNoticeString, int delayedMilliSecond, final ViewCreator.DelayedShowCloseListener delayedShowCloseListener) {
        if (exit == null) {
            return;
        }
        if (delayedMilliSecond != 0) {
            exit.setEnabled(false);
            exit.setVisibility(View.INVISIBLE);
            if (exitNotice != null) {
                // The first text uses the full delay in whole seconds, so 5000 ms shows 5 before
                // the first tick runs.
                exitNotice.setText(String.format(exitNoticeString, delayedMilliSecond / 1000));
                exitNotice.setVisibility(View.VISIBLE);
            }

            // A Handler on the main looper keeps the ticks on the UI thread, which the view
            // updates in DelayedShowClose need.
            Handler handler = new Handler(Looper.getMainLooper());
            // The start time comes from uptimeMillis, which does not advance during deep sleep, so
            // the countdown pauses while the device sleeps.
            Runnable delayedShowCloseRunnable = new ViewCreator.DelayedShowClose(
                    handler,
                    exit,
                    exitNotice,
                    exitNoticeString,
                    SystemClock.uptimeMillis(),
                    delayedMilliSecond,
                    delayedShowCloseListener
            );
            // The first tick comes 500 ms after the start, so the initial notice stays for at
            // least that long.
            handler.postDelayed(delayedShowCloseRunnable, 500);
        }
    }

    /**
     * Builds a full-screen video interstitial from scratch. It creates a clickable root, a
     * screen-sized video player that starts GONE, a countdown at the video's bottom-left, a
     * call-to-action at its top-right and a centered progress spinner on top. It then restarts
     * resource loading with a listener that swaps the spinner for the video, and returns a holder
     * built from the generated ids.
     */
    public static FullScreenInterstitialViewHolder getFullScreenInterstitialLayout(Context context,
                                                                                   AdObject adObject,
                                                                                   int orientation) {
        float pixelRatio = Utils.convertDpToPixelRatio(context);
        int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
        int screenWidth = sdkWidth;
        int screenHeight = sdkHeight;
        // Orientation 0 puts the larger screen side into the width, whatever the current rotation
        // reports; any other value uses the sizes as reported.
        if (orientation == 0) {
            screenWidth = Math.max(sdkWidth, sdkHeight);
            screenHeight = Math.min(sdkWidth, sdkHeight);
        }

        // The padding is half the leftover space on each axis after the video is fitted into the
        // screen. Example: 1920 by 1080 with a 1440 by 1080 fit gives 240 px left and right and 0
        // top and bottom.
        Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
        // 视频居中后四周的留白
        Rect padding = new Rect(
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
        );

        RelativeLayout rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 阻止点击穿透的问题
        rootView.setClickable(true);

        // 新建videoPlayer
        VideoPlayer videoPlayer = new VideoPlayer(context);
        videoPlayer.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams videoPlayerViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoPlayerViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoPlayerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The player fills the root, and updateLayout receives both the screen size and the fitted
        // video size. The overlays below use the padding to line up with the visible video rather
        // than the root's edges.
        rootView.addView(videoPlayer, videoPlayerViewParams);
        videoPlayer.setVisibility(View.GONE);
        videoPlayer.setFullScreenMode();
        videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);

        // 新增倒计时
        TextView countDown = new TextView(context);
        countDown.setId(Utils.generateViewId());
        countDown.setTextSize(13);
        countDown.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The left margin is 12dp plus the left padding and the bottom margin is 12dp plus the
        // bottom padding, so the countdown sits inside the video frame. At density 3 with 240 px
        // padding, the left margin is 276 px.
        cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
        cParams.addRule(RelativeLayout.ALIGN_LEFT, videoPlayer.getId());
        cParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        rootView.addView(countDown, cParams);

        // 新建全屏Action
        RoundedCornerTextView action = new RoundedCornerTextView(context);
        action.setId(Utils.generateViewId());
        action.setStrokeWidth(1);
        action.setStrokeColor(Color.parseColor("#FFFFFF"));
        action.setSolidColor(Color.parseColor("#C0000000"));
        action.setRadius(6);
        action.setPadding(22, 10, 22, 10);
        action.setGravity(Gravity.CENTER);
        action.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        aParams.addRule(RelativeLayout.ALIGN_TOP, videoPlayer.getId());
        aParams.addRule(RelativeLayout.ALIGN_RIGHT, videoPlayer.getId());
        // Mirrors the countdown: 10dp plus the top padding and 12dp plus the right padding keep
        // the button inside the video's top-right corner.
        aParams.setMargins(0, (int) (10 * pixelRatio) + padding.top, (int) (12 * pixelRatio) + padding.right, 0);
        rootView.addView(action, aParams);

        // 新增loading
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVisibility(View.VISIBLE);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(
                new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                )
        );
        linearLayout.addView(progressBar);
        // Added last, so the spinner draws over the player; the load listener later hides only the
        // ProgressBar inside it.
        rootView.addView(linearLayout);
        // 取消之前可能存在的资源加载
        adObject.cancelLoadResources(context);
        AdObject.LoadListener adObjectLoadListener = new MyFullScreenInterstitialLayoutAdObjectLoadListener(progressBar,
                rootView,
                videoPlayer,
                countDown,
                action,
                adObject);
        adObject.loadResources(context, adObjectLoadListener);

        // The binder lists only the video, CTA and countdown ids, and createFromBinder finds those
        // views under rootView.
        FullScreenInterstitialViewBinder binder = new FullScreenInterstitialViewBinder.Builder(0)
                .videoPlayerId(videoPlayer.getId())
                .callToActionId(action.getId())
                .countDownId(countDown.getId()).build();
        FullScreenInterstitialViewHolder holder = FullScreenInterstitialViewHolder.createFromBinder(rootView, binder);
        return holder;
    }

    /**
     * Recomputes the full-screen geometry for the current screen size and orientation and applies
     * it to the views of a holder from getFullScreenInterstitialLayout. The margin formulas must
     * stay identical to the builder's, or the overlays drift away from the video after a rotation.
     * Null views in the holder are skipped.
     */
    public static void updateFullScreenInterstitialLayout(Context context,
                                                          AdObject adObject,
                                                          int orientation,
                                                          FullScreenInterstitialViewHolder holder) {
        float pixelRatio = Utils.convertDpToPixelRatio(context);
        int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
        int screenWidth = sdkWidth;
        int screenHeight = sdkHeight;
        if (orientation == 0) {
            screenWidth = Math.max(sdkWidth, sdkHeight);
            screenHeight = Math.min(sdkWidth, sdkHeight);
        }

        Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
        // 视频居中后四周的留白
        Rect padding = new Rect(
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
        );

        RelativeLayout rootView = (RelativeLayout) holder.layoutView;
        VideoPlayer videoPlayer = holder.videoPlayer;
        TextView countDown = holder.countDown;
        TextView action = holder.action;

        if (action != null) {
            // The existing params object is edited in place, so the alignment rules the builder
            // set against the player are kept.
            RelativeLayout.LayoutParams aParams = (RelativeLayout.LayoutParams) action.getLayoutParams();
            aParams.setMargins(0, (int) (10 * pixelRatio) + padding.top, (int) (12 * pixelRatio) + padding.right, 0);
        }

        if (countDown != null) {
            RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) countDown.getLayoutParams();
            cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
        }

        if (videoPlayer != null) {
            videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);
        }
    }

    /**
     * Finishes a full-screen interstitial once its resources arrive. It hides the spinner, then
     * sets up and shows the looping video with its countdown. It fills the call-to-action when the
     * ad has text and registers the root together with the interactive views. Every view is held
     * weakly, and if any has been collected the callback does nothing.
     */
    private static class MyFullScreenInterstitialLayoutAdObjectLoadListener implements AdObject.LoadListener {

        private final WeakReference<View> mProgressReference;
        private final WeakReference<View> mRootViewReference;
        private final WeakReference<View> mVideoPlayerReference;
        private final WeakReference<View> mCountDownReference;
        private final WeakReference<View> mCtaReference;
        private final AdObject mAdObject;


        MyFullScreenInterstitialLayoutAdObjectLoadListener(View progress, View rootView, View videoPlayer, View countDown, View action, AdObject adObject) {
            mProgressReference = new WeakReference<>(progress);
            mRootViewReference = new WeakReference<>(rootView);
            mVideoPlayerReference = new WeakReference<>(videoPlayer);
            mCountDownReference = new WeakReference<>(countDown);
            mCtaReference = new WeakReference<>(action);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            ProgressBar progressBar = (ProgressBar) mProgressReference.get();
            RelativeLayout rootView = (RelativeLayout) mRootViewReference.get();
            VideoPlayer videoPlayer = (VideoPlayer) mVideoPlayerReference.get();
            TextView countDown = (TextView) mCountDownReference.get();
            RoundedCornerTextView action = (RoundedCornerTextView) mCtaReference.get();

            if (progressBar == null ||
                    rootView == null ||
                    videoPlayer == null ||
                    countDown == null ||
                    action == null ||
                    mAdObject == null) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            // The bitmap stored under "video" goes to the player's setup; if the map lacks that
            // key, the player receives null.
            videoPlayer.setup(mAdObject, maps.get("video"));
            videoPlayer.setCountDownTextView(countDown);
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.setLooping(true);

            List<View> interactViews = new ArrayList<>();
            // A null or empty CTA text hides the button with INVISIBLE and leaves it out of the
            // interactive list, so the list is then empty.
            if (mAdObject.getAdCtaText() != null && !mAdObject.getAdCtaText().equals("")) {
                action.setText(mAdObject.getAdCtaText());
                action.setVisibility(View.VISIBLE);
                interactViews.add(action);
            } else {
                action.setVisibility(View.INVISIBLE);
            }

            // Registration uses the root view, so the whole screen is handed over together with
            // the CTA when there is one.
            CentralManager.getInstance().registerViewForInterActionByMyOwn(mAdObject, rootView, interactViews);
        }
    }

    /**
     * Builds the same full-screen video layout as getFullScreenInterstitialLayout, plus a 50dp tap
     * target at the video's bottom-right holding a 24 by 21dp scale-down icon. Tapping it runs
     * expandRunnable when one is given. The holder also exposes that target through
     * expandLayoutId.
     */
    public static ExpandScreenInterstitialViewHolder getExpandScreenInterstitialLayout(Context context,
                                                                                       AdObject adObject,
                                                                                       int orientation,
                                                                                       final Runnable expandRunnable) {
        float pixelRatio = Utils.convertDpToPixelRatio(context);
        int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
        int screenWidth = sdkWidth;
        int screenHeight = sdkHeight;
        if (orientation == 0) {
            screenWidth = Math.max(sdkWidth, sdkHeight);
            screenHeight = Math.min(sdkWidth, sdkHeight);
        }

        Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
        // 视频居中后四周的留白
        Rect padding = new Rect(
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
        );

        RelativeLayout rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 阻止点击穿透的问题
        rootView.setClickable(true);

        // 新建videoPlayer
        VideoPlayer videoPlayer = new VideoPlayer(context);
        videoPlayer.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams videoPlayerViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoPlayerViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoPlayerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rootView.addView(videoPlayer, videoPlayerViewParams);
        videoPlayer.setVisibility(View.GONE);
        videoPlayer.setFullScreenMode();

        // Uses the same updateLayout call as the full-screen builder, so both screens size the
        // video the same way.
        videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);

        // 新增倒计时
        TextView countDown = new TextView(context);
        countDown.setId(Utils.generateViewId());
        countDown.setTextSize(13);
        countDown.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
        cParams.addRule(RelativeLayout.ALIGN_LEFT, videoPlayer.getId());
        cParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        rootView.addView(countDown, cParams);

        // 新建全屏Action
        RoundedCornerTextView action = new RoundedCornerTextView(context);
        action.setId(Utils.generateViewId());
        action.setStrokeWidth(1);
        action.setStrokeColor(Color.parseColor("#FFFFFF"));
        action.setSolidColor(Color.parseColor("#C0000000"));
        action.setRadius(6);
        action.setPadding(22, 10, 22, 10);
        action.setGravity(Gravity.CENTER);
        action.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        aParams.addRule(RelativeLayout.ALIGN_TOP, videoPlayer.getId());
        aParams.addRule(RelativeLayout.ALIGN_RIGHT, videoPlayer.getId());
        aParams.setMargins(0, (int) (10 * pixelRatio) + padding.top, (int) (12 * pixelRatio) + padding.right, 0);
        rootView.addView(action, aParams);

        // 新增最小化按钮
        RelativeLayout expandLayout = new RelativeLayout(context);
        expandLayout.setId(Utils.generateViewId());

        ImageView expand = new ImageView(context);
        expand.setId(Utils.generateViewId());
        expand.setImageBitmap(ResFinder.getBitmapFromResPool("ic_video_scale_down.png"));

        // The 50dp container is the clickable area; the smaller icon inside it sits 9dp in from
        // the container's bottom-right corner.
        RelativeLayout.LayoutParams expandLayoutParams = new RelativeLayout.LayoutParams(
                (int) (50 * pixelRatio), (int) (50 * pixelRatio));
        RelativeLayout.LayoutParams expandParams = new RelativeLayout.LayoutParams(
                (int) (24 * pixelRatio), (int) (21 * pixelRatio));

        expandLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        expandLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, videoPlayer.getId());
        // Only the padding is used as margin here, so the container's corner matches the visible
        // video's bottom-right corner; a right padding of 240 px moves it 240 px in from the
        // screen edge.
        expandLayoutParams.setMargins(0, 0, padding.right, padding.bottom);
        expandParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        expandParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        expandParams.setMargins(0, 0, (int) (9 * pixelRatio), (int) (9 * pixelRatio));
        expandLayout.addView(expand, expandParams);
        // The listener is on the container, not the icon, so the whole 50dp square responds; a
        // null expandRunnable makes the tap do nothing.
        expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandRunnable != null) {
                    expandRunnable.run();
                }
            }
        });
        rootView.addView(expandLayout, expandLayoutParams);

        // 新增loading
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setVisibility(View.VISIBLE);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(
                new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                )
        );
        linearLayout.addView(progressBar);
        rootView.addView(linearLayout);
        // 取消之前可能存在的资源加载
        adObject.cancelLoadResources(context);
        AdObject.LoadListener adObjectLoadListener = new MyExpandScreenInterstitialLayoutAdObjectLoadListener(progressBar,
                rootView,
                videoPlayer,
                countDown,
                action,
                adObject);
        adObject.loadResources(context, adObjectLoadListener);
        // The binder adds the expand container's id, which the holder exposes as expandLayout for
        // updateExpandScreenInterstitialLayout.
        ExpandScreenInterstitialViewBinder binder = new ExpandScreenInterstitialViewBinder.Builder(0)
                .expandLayoutId(expandLayout.getId())
                .videoPlayerId(videoPlayer.getId())
                .callToActionId(action.getId())
                .countDownId(countDown.getId())
                .build();
        ExpandScreenInterstitialViewHolder holder = ExpandScreenInterstitialViewHolder.createFromBinder(rootView, binder);

        return holder;
    }

    /**
     * Rotation update for the expandable layout. It applies the same margins as
     * updateFullScreenInterstitialLayout and resets the expand container's margins to the new
     * padding, so the container stays on the video's corner.
     */
    public static void updateExpandScreenInterstitialLayout(Context context,
                                                            AdObject adObject,
                                                            int orientation,
                                                            ExpandScreenInterstitialViewHolder holder) {
        float pixelRatio = Utils.convertDpToPixelRatio(context);
        int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
        int screenWidth = sdkWidth;
        int screenHeight = sdkHeight;
        if (orientation == 0) {
            screenWidth = Math.max(sdkWidth, sdkHeight);
            screenHeight = Math.min(sdkWidth, sdkHeight);
        }

        Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
        // 视频居中后四周的留白
        Rect padding = new Rect(
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
        );

        RelativeLayout rootView = (RelativeLayout) holder.layoutView;
        VideoPlayer videoPlayer = holder.videoPlayer;
        TextView countDown = holder.countDown;
        TextView action = holder.action;
        RelativeLayout expandLayout = holder.expandLayout;

        if (action != null) {
            RelativeLayout.LayoutParams aParams = (RelativeLayout.LayoutParams) action.getLayoutParams();
            aParams.setMargins(0, (int) (10 * pixelRatio) + padding.top, (int) (12 * pixelRatio) + padding.right, 0);
        }

        if (countDown != null) {
            RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) countDown.getLayoutParams();
            cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
        }

        if (videoPlayer != null) {
            videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);
        }

        if (expandLayout != null) {
            RelativeLayout.LayoutParams expandParams = (RelativeLayout.LayoutParams) expandLayout.getLayoutParams();
            expandParams.setMargins(0, 0, padding.right, padding.bottom);
        }
    }

    /**
     * Load listener for the expandable layout, with the same steps as the full-screen listener. It
     * hides the spinner, shows the looping video with its countdown, fills the CTA when there is
     * text and registers the root. The expand control needs no work here because it is wired when
     * the layout is built.
     */
    private static class MyExpandScreenInterstitialLayoutAdObjectLoadListener implements AdObject.LoadListener {

        private final WeakReference<View> mProgressReference;
        private final WeakReference<View> mRootViewReference;
        private final WeakReference<View> mVideoPlayerReference;
        private final WeakReference<View> mCountDownReference;
        private final WeakReference<View> mCtaReference;
        private final AdObject mAdObject;


        MyExpandScreenInterstitialLayoutAdObjectLoadListener(View progress, View rootView, View videoPlayer, View countDown, View action, AdObject adObject) {
            mProgressReference = new WeakReference<>(progress);
            mRootViewReference = new WeakReference<>(rootView);
            mVideoPlayerReference = new WeakReference<>(videoPlayer);
            mCountDownReference = new WeakReference<>(countDown);
            mCtaReference = new WeakReference<>(action);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            ProgressBar progressBar = (ProgressBar) mProgressReference.get();
            RelativeLayout rootView = (RelativeLayout) mRootViewReference.get();
            VideoPlayer videoPlayer = (VideoPlayer) mVideoPlayerReference.get();
            TextView countDown = (TextView) mCountDownReference.get();
            RoundedCornerTextView action = (RoundedCornerTextView) mCtaReference.get();
            if (progressBar == null ||
                    rootView == null ||
                    videoPlayer == null ||
                    countDown == null ||
                    action == null ||
                    mAdObject == null) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            videoPlayer.setup(mAdObject, maps.get("video"));
            videoPlayer.setCountDownTextView(countDown);
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.setLooping(true);

            List<View> interacts = new ArrayList<>();
            if (mAdObject.getAdCtaText() != null && !mAdObject.getAdCtaText().equals("")) {
                action.setText(mAdObject.getAdCtaText());
                action.setVisibility(View.VISIBLE);
                interacts.add(action);
            } else {
                action.setVisibility(View.INVISIBLE);
            }

            CentralManager.getInstance().registerViewForInterActionByMyOwn(mAdObject, rootView, interacts);
        }
    }

    /**
     * Builds a reward layout in contentView: a full-screen-mode player filling the parent, a
     * countdown at its bottom-left, and a background image that starts INVISIBLE. Only the player,
     * background and countdown ids go into the returned binder.
     */
    public static RewardViewBinder buildRewardLayout(RelativeLayout contentView, int width, int height) {
        float pixelRatio = Utils.convertDpToPixelRatio(contentView.getContext());

        // 新建三个View用于显示Reward，分别作为主图背景，主视频，CTA
        // 新建一个倒计时View
        ImageView backgroundImageView = new ImageView(contentView.getContext());
        VideoPlayer videoPlayer = new VideoPlayer(contentView.getContext());
        TextView countDownTextView = new TextView(contentView.getContext());
        RoundedCornerTextView callToAction = new RoundedCornerTextView(contentView.getContext());

        backgroundImageView.setId(Utils.generateViewId());
        videoPlayer.setId(Utils.generateViewId());
        countDownTextView.setId(Utils.generateViewId());
        callToAction.setId(Utils.generateViewId());


        // 设置倒计时样式
        countDownTextView.setTextSize(13);
        countDownTextView.setTextColor(Color.parseColor("#FFFFFF"));

        // 设置按钮文案
        callToAction.setStrokeWidth(1);
        callToAction.setStrokeColor(Color.parseColor("#FFFFFF"));
        callToAction.setSolidColor(Color.parseColor("#C0000000"));
        callToAction.setRadius(6);
        callToAction.setPadding(12, 10, 12, 10);
        callToAction.setGravity(Gravity.CENTER);
        callToAction.setTextColor(Color.parseColor("#FFFFFF"));
        callToAction.setFilters(new InputFilter[]{new CharacterInputFilter(14)});

        RelativeLayout.LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        RelativeLayout.LayoutParams countDownparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        RelativeLayout.LayoutParams callToActionButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // videoplayer居中且div背景
        videoPlayerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoPlayerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // 倒计时
        countDownparams.setMargins((int) (12 * pixelRatio), 0, 0, (int) (12 * pixelRatio));
        countDownparams.addRule(RelativeLayout.ALIGN_LEFT, videoPlayer.getId());
        countDownparams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());

        // CTA
        callToActionButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, backgroundImageView.getId());
        callToActionButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImageView.getId());
        callToActionButtonParams.setMargins(0, 0, (int) (10 * pixelRatio), (int) (10 * pixelRatio));

        // The player and countdown are added before the background, so the background draws above
        // them once it is made visible.
        videoPlayer.setMuteMargin(12, 10, 0, 0);
        contentView.addView(videoPlayer, videoPlayerParams);
        contentView.addView(countDownTextView, countDownparams);

        contentView.addView(backgroundImageView, backgroundParams);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden at first so it does not cover the player beneath it.
        backgroundImageView.setVisibility(View.INVISIBLE);

        videoPlayer.setFullScreenMode();
        // 如果你想要自定义显示其他内容（比如cta），请重新定义一个binder
        RewardViewBinder binder = new RewardViewBinder.Builder(0)
                .mainImageId(backgroundImageView.getId())
                .videoPlayerId(videoPlayer.getId())
                .countDownId(countDownTextView.getId())
                .build();
        return binder;
    }

    /**
     * Renderer-based reward screen. It clears and hides rootView, asks the renderer for a content
     * view of width by height, and lines up the holder's countdown and player with the video
     * fitted to the screen. It then restarts resource loading with a listener that renders and
     * reveals the ad. It returns null when adRenderer is null; otherwise it returns the content
     * view's tag, which may itself be null.
     */
    public static RewardViewHolder getRewardLayoutByRenderer(Context context,
                                                             RelativeLayout rootView,
                                                             AdObject adObject,
                                                             int orientation,
                                                             int width, int height,
                                                             AdRenderer adRenderer) {
        RewardViewHolder holder;
        if (adRenderer == null) {
            return null;
        } else {
            // Forces the root to fill its parent, replacing any layout params it had.
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootView.removeAllViews();
            rootView.setVisibility(View.GONE);

            float pixelRatio = Utils.convertDpToPixelRatio(rootView.getContext());
            int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
            int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
            int screenWidth = sdkWidth;
            int screenHeight = sdkHeight;
            if (orientation == 0) {
                screenWidth = Math.max(sdkWidth, sdkHeight);
                screenHeight = Math.min(sdkWidth, sdkHeight);
            }

            // Uses the same centered-fit computation as the full-screen builders; orientation 0
            // again forces landscape dimensions.
            Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
            // 视频居中后四周的留白
            Rect padding = new Rect(
                    (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                    (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
            );

            int widthInPixel = width;
            int heightInPixel = height;

            int backgroundWidthInPixel = widthInPixel;
            int backgroundHeightInPixel = heightInPixel;

            // Requires context to be an Activity; the spec receives the caller's width and height
            // unchanged.
            View contentView = adRenderer.createAdView((Activity) context, rootView,
                    new AdRewardSpec(
                            backgroundWidthInPixel,
                            backgroundHeightInPixel
                    ));
            if (contentView.getId() == View.NO_ID) {
                contentView.setId(Utils.generateViewId());
            }

            // The cast expects the renderer to tag its view with a RewardViewHolder or with
            // nothing; a tag of another type throws here.
            holder = (RewardViewHolder) contentView.getTag();

            RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            );
            contentViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // This is the first child added after removeAllViews, which the reward listener relies
            // on when it calls getChildAt(0).
            rootView.addView(contentView, contentViewParams);

            // Holder fields are read with null checks because the renderer may not attach a
            // holder.
            VideoPlayer videoPlayer = holder != null ? holder.videoPlayer : null;
            TextView countDown = holder != null ? holder.countDownTextView : null;
            if (countDown != null) {
                // The cast assumes the renderer placed the countdown directly inside a
                // RelativeLayout; any other parent type throws here.
                RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) countDown.getLayoutParams();
                cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
            }

            if (videoPlayer != null) {
                videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);
            }

            // Image resources are requested at width by height for this placement before the load
            // restarts.
            AdResourceSpec.Spec imageSpec = new AdResourceSpec.Spec(width, height);
            CentralManager.getInstance().setAdResourceImageSpec(adObject.getPlaceId(), imageSpec);
            adObject.cancelLoadResources(context);
            AdObject.LoadListener adObjectLoadListener = new MyRewardLayoutByRendererAdObjectLoadListener(adRenderer,
                    rootView,
                    adObject);
            adObject.loadResources(context, adObjectLoadListener);
        }
        return holder;
    }

    /**
     * Rotation update for a reward holder: recomputes the fitted video and padding, then reapplies
     * the countdown margin and player layout exactly as getRewardLayoutByRenderer does.
     */
    public static void updateRewardLayout(Context context,
                                          AdObject adObject,
                                          int orientation,
                                          RewardViewHolder holder) {
        float pixelRatio = Utils.convertDpToPixelRatio(context);
        int sdkWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
        int sdkHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
        int screenWidth = sdkWidth;
        int screenHeight = sdkHeight;
        if (orientation == 0) {
            screenWidth = Math.max(sdkWidth, sdkHeight);
            screenHeight = Math.min(sdkWidth, sdkHeight);
        }

        Point contentSize = BitmapUtils.calculateFitDimension(adObject.getVideoWidth(), adObject.getVideoHeight(), screenWidth, screenHeight, true);
        // 视频居中后四周的留白
        Rect padding = new Rect(
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2,
                (screenWidth - contentSize.x) / 2, (screenHeight - contentSize.y) / 2
        );

        RelativeLayout rootView = (RelativeLayout) holder.layoutView;
        VideoPlayer videoPlayer = holder.videoPlayer;
        TextView countDown = holder.countDownTextView;

        if (countDown != null) {
            RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) countDown.getLayoutParams();
            cParams.setMargins((int) (12 * pixelRatio) + padding.left, 0, 0, (int) (12 * pixelRatio + padding.bottom));
        }

        if (videoPlayer != null) {
            videoPlayer.updateLayout(screenWidth, screenHeight, contentSize.x, contentSize.y);
        }
    }

    /**
     * Finishes a renderer-built reward ad. It renders into child 0 and turns looping off on the
     * holder's player. It then registers the interactive views the renderer collected against the
     * holder's layout and finally shows the root. A collected root or a missing tag ends the
     * callback early and leaves the root hidden.
     */
    private static class MyRewardLayoutByRendererAdObjectLoadListener implements AdObject.LoadListener {
        private final AdRenderer mAdRenderer;
        private final WeakReference<View> mRootViewReference;
        private final AdObject mAdObject;

        MyRewardLayoutByRendererAdObjectLoadListener(AdRenderer adRenderer, View rootView, AdObject adObject) {
            mAdRenderer = adRenderer;
            mRootViewReference = new WeakReference<>(rootView);
            mAdObject = adObject;
        }

        @Override
        public void onFinished(HashMap<String, Bitmap> maps) {
            RelativeLayout rootView = (RelativeLayout) mRootViewReference.get();
            if (rootView == null || mAdObject == null) {
                return;
            }
            final View content = rootView.getChildAt(0);
            ArrayList<View> interactView = new ArrayList<>();

            mAdRenderer.renderAdView(
                    content,
                    mAdObject,
                    interactView,
                    maps

            );

            if (content.getTag() == null) {
                return;
            }
            RewardViewHolder holder = (RewardViewHolder) content.getTag();

            // Unlike the full-screen listeners, which turn looping on, this one turns it off so
            // the reward video does not repeat.
            VideoPlayer videoPlayer = holder.videoPlayer;
            if (videoPlayer != null) {
                videoPlayer.setLooping(false);
            }

            CentralManager.getInstance().registerViewForInterActionByMyOwn(mAdObject, (ViewGroup) holder.layoutView, interactView);

            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress callbacks for the delayed close icon. onStart fires once when the countdown task is
     * built, onMiddle on each 500 ms tick while time remains, and onEnd once when the icon is
     * shown. None of them is called when the delay is 0.
     */
    public interface DelayedShowCloseListener {
        void onStart();

        void onMiddle();

        void onEnd();
    }

}
