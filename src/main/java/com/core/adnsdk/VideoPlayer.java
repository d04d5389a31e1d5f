/*
 * Plays an ad's video inside a RelativeLayout, with a cover image on top, a tap-to-mute icon, an
 * optional expand button and an optional countdown TextView supplied from outside. setup binds an
 * AdObject: it decodes the cover, registers this player with CentralManager and wires the click
 * and VideoView listeners. start, startByImpressionManager and pause then drive the VideoView. The
 * VideoViewListener callbacks swap the cover for the video, record the viewed, quartile and played
 * milestones on the AdObject, and notify the registered VideoPlayerListeners. Playback position
 * and mute state are written back to the AdObject so a later player or the expand screen can
 * resume; clean() must run before the player is bound to another ad.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.resources.reflection.ResFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends RelativeLayout {
    private static final String TAG = "VideoPlayer";

    /**
     * Margins are in dp and become pixels through Utils.convertDpToPixelRatio when applied. The
     * mute icon uses left and top, and the expand icon uses top and right.
     */
    private static final int MUTE_BUTTON_LEFT_MARGIN = 9;
    private static final int MUTE_BUTTON_TOP_MARGIN = 7;
    /**
     * Each of the three animation frames is shown for 250 ms, so one cycle of the speaker
     * animation lasts 750 ms.
     */
    private static final int MUTE_ANIMATION_FRAME_DURATION = 250; // ms

    private static final int EXPAND_BUTTON_RIGHT_MARGIN = 9;
    private static final int EXPAND_BUTTON_TOP_MARGIN = 7;

    private static final int DEFAULT_VIEW_THRESHOLD = 3000;
    private static final int LONG_VIEW_THRESHOLD = 5000;

    // state of mute button click
    private boolean mIsClickToMute;
    // state of mute
    private boolean mIsMuted;
    // state of loop
    private boolean mIsLooping;
    // state of show mute option
    private boolean mIsMuteEnabled;
    // state of show count down
    private boolean mIsCountDownEnabled;
    // state of show expand image
    private boolean mIsExpandEnabled;

    /**
     * Set only by setFullScreenMode and read by onMeasure; initData sets it back to false, so
     * clean() leaves full-screen sizing.
     */
    private boolean mIsFullScreenMode = false;

    private final Rect mMuteMargin = new Rect();
    private boolean mIsMuteAnimated;
    private final Rect mExpandMargin = new Rect();

    /**
     * mIsRestarted makes the next startVideo begin playback even for a non-looping ad that was
     * already seen. mIsStarted and mIsFinished, set by the start and completion callbacks, mark a
     * playback that began but has not yet ended naturally.
     */
    private boolean mIsRestarted;
    private boolean mIsStarted;
    private boolean mIsFinished;

    // media
    private ImageView mCoverImage;
    private RelativeLayout mMuteLayout;
    private ImageView mMuteButton;

    private RelativeLayout mExpandLayout;
    private ImageView mExpandButton;

    private VideoView mVideoView;
    private TextView mCountDownTextView;

    /**
     * Listeners are kept in registration order without duplicates. initData clears them, so
     * clean() drops every listener and callers must register again after reuse.
     */
    private List<VideoPlayerListener> mListeners = new ArrayList<VideoPlayer.VideoPlayerListener>();

    // video and object
    private AdObject mAdObject;
    private AdVideo mVideo;

    /**
     * Background captured in buildLayout before updateLayout paints mBackgroundColor; clean() puts
     * it back.
     */
    private Drawable mOriginalBackground;
    private int mBackgroundColor = 0xFF000000;
    /**
     * Created the first time pause needs it and reused after that.
     */
    private Runnable mPauseRunnable;

    // handler
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept up to date by the window focus and window visibility callbacks;
     * startByImpressionManager checks it when its posted task runs.
     */
    private boolean mIsVisible;

    /**
     * Built once in buildLayout. The state list is used when animation is off, the static off icon
     * when animated and muted, and the frame animation when animated and unmuted.
     */
    private StateListDrawable mMuteStateListDrawable;
    private AnimationDrawable mMuteAnimationDrawable;
    private BitmapDrawable mMuteDrawable;

    /**
     * Passing -1 for both requested sizes makes setup decode the cover at its full file size.
     */
    public VideoPlayer(Context context, AdObject adObject) {
        super(context);
        init(context);
        setup(adObject,-1,-1);
    }

    /**
     * reqWidth and reqHeight bound the cover decode, so a large image is not loaded at full
     * resolution for a small view.
     */
    public VideoPlayer(Context context, AdObject adObject,int reqWidth,int reqHeight) {
        super(context);
        init(context);
        setup(adObject,reqWidth,reqHeight);
    }


    /**
     * These constructors only build the views; nothing plays until setup binds an AdObject.
     */
    public VideoPlayer(Context context) {
        super(context, null);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Worked example with defaultSize 300: EXACTLY 250 gives 250, AT_MOST 200 gives 200, AT_MOST
     * 400 gives 300, and UNSPECIFIED gives 300.
     */
    private int measureDimension(int defaultSize, int measureSpec) {

        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else {
            result = defaultSize;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without an ad or a known ratio the view collapses to 0x0; super.onMeasure still runs
        // first so the children get measured.
        if(mAdObject == null || mAdObject.getVideoRatio() == 0.0f){

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(0,0);
            return;
        }

        // The ratio is width over height, for example 16/9 ≈ 1.778, which makes heightToWidthRatio
        // 0.5625.
        float widthToHeightRatio = mAdObject.getVideoRatio();
        float heightToWidthRatio = 1.0f/widthToHeightRatio;

        int measHeight = 0;
        int measWidth = 0;

        // In full-screen mode the screen size replaces the incoming sizes while the parent's spec
        // modes are kept. The VideoView is sized to the video's dimensions fitted inside the
        // screen by BitmapUtils.calculateFitDimension.
        if(mIsFullScreenMode)
        {
            measWidth = SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth();
            measHeight = SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight();
            Point finalSize = BitmapUtils.calculateFitDimension(mAdObject.getVideoWidth(),
                    mAdObject.getVideoHeight(), measWidth, measHeight, true);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(measWidth, MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measHeight, MeasureSpec.getMode(heightMeasureSpec));
            android.widget.RelativeLayout.LayoutParams mlp = (android.widget.RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            mlp.width = finalSize.x;
            mlp.height = finalSize.y;
            mVideoView.setLayoutParams(mlp);
        }
        else{
            measWidth = MeasureSpec.getSize(widthMeasureSpec);
            measHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Width is derived from the height and then clamped by the width spec, and height is
        // derived back from that width. Example at ratio 1.778 with height 360: defaultWidth =
        // 640. EXACTLY 720 gives finalWidth 720 and height 0.5625*720+0.5 = 405. AT_MOST 500 gives
        // 500 and height 281.
        int defaultWidth = (int) (widthToHeightRatio * measHeight + 0.5f);
        int finalWidth = measureDimension(defaultWidth, widthMeasureSpec);
        int finalHeight = (int) (heightToWidthRatio*finalWidth+0.5f);

        // The result is written into this view's own layout params rather than passed to
        // setMeasuredDimension, so the view must already carry params from its parent.
        // super.onMeasure then measures using the specs.
        getLayoutParams().width = finalWidth;
        getLayoutParams().height = finalHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The color is remembered so updateLayout can reapply it on every setup and rebuild.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mBackgroundColor = color;
    }

    /**
     * This method sets how cover image fits the layout.
     * @param scaleType
     */
    public void setCoverImageScaleType(ImageView.ScaleType scaleType) {

        if (mCoverImage != null) {

            mCoverImage.setScaleType(scaleType);
        }
    }

    /**
     * initData must run before buildLayout, because buildLayout reads mMuteMargin and
     * mExpandMargin to place the icons.
     */
    private void init(Context context) {

        initData();
        buildLayout(context);
    }

    /**
     * The defaults are: muted, taps toggle mute, mute icon and countdown shown, expand hidden,
     * animated mute icon, and no playback flags. clean() calls this too, so any setter choices and
     * listeners revert after a clean.
     */
    private void initData() {

        mIsClickToMute = true;
        mIsMuted = true;
        mIsLooping = false;
        mIsMuteEnabled = true;
        mIsCountDownEnabled = true;
        mIsExpandEnabled = false;
        mIsFullScreenMode = false;
        mMuteMargin.set(MUTE_BUTTON_LEFT_MARGIN,
                MUTE_BUTTON_TOP_MARGIN,
                0,
                0);
        mIsMuteAnimated = true;
        mExpandMargin.set(0, EXPAND_BUTTON_TOP_MARGIN, EXPAND_BUTTON_RIGHT_MARGIN, 0);
        mListeners.clear();

        mIsRestarted = false;
        mIsStarted = false;
        mIsFinished = false;
    }

    /**
     * video view click listener
     *
     */
    private final View.OnClickListener mVideoViewClickListener = new View.OnClickListener() {

        // A tap on the video toggles mute unless click-to-mute is off. mute and unmute do nothing
        // until the VideoView reports ready.
        @Override
        public void onClick(View v) {
            // handle action
            if (!mIsClickToMute) {
                return;
            }

            if (mIsMuted) {
                // unmute
                unmute();
            } else {
                // mute
                mute();
            }
        }
    };

    private final View.OnClickListener mCoverImageClickListener = new View.OnClickListener() {

        // Same toggle as the video tap, for taps that land on the cover image before or between
        // playbacks.
        @Override
        public void onClick(View v) {
            // handle action
            if (!mIsClickToMute) {
                return;
            }

            if (mIsMuted) {
                // unmute
                unmute();
            } else {
                // mute
                mute();
            }
        }
    };

    /**
     * mute listener
     *
     */
    private final View.OnClickListener mMuteClickListener = new View.OnClickListener() {

        // Handler for the 50 dp mute tap area. The icon itself changes later, when the VideoView
        // reports the mute change through onMediaPlayerMuted or onMediaPlayerUnMuted.
        @Override
        public void onClick(View v) {
            // handle action
            if (!mIsClickToMute) {
                return;
            }

            if (mIsMuted) {
                // unmute
                unmute();
            } else {
                // mute
                mute();
            }
        }
    };

    private final View.OnClickListener mExpandClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passing false sends the ad to CentralManager.playVideoInExpandScreen rather than
            // adding a fragment to the current activity.
            setExpandScreen(false);
        }
    };

    /**
     * Loads the cover from its file path. When both requested sizes are positive, the bitmap is
     * decoded at the size BitmapUtils fits into the request; otherwise the whole file is decoded.
     * A missing ad, missing cover, empty path or absent file yields a null bitmap, which leaves
     * the current cover image as it is.
     */
    public void setup(AdObject adObject,int reqWidth,int reqHeight) {

        Bitmap coverBitmap = null;
        AdResource cover = adObject!=null?adObject.getAdCoverResource():null;

        if(cover != null
                && !cover.getContentPath().isEmpty()

                ) {
            File fl = new File(cover.getContentPath());
            if(fl.exists())
            {
                if(reqWidth>0&&reqHeight>0)
                {
                    Point bitmapSize = BitmapUtils.getBitmapDimension(cover.getContentPath());
                    Point fitSize = new Point(reqWidth, reqHeight);
                    Point finalSize = BitmapUtils.getBitmapDimension(bitmapSize, fitSize, false, true);

                    coverBitmap = BitmapUtils.decodeBitmapFromFile(cover.getContentPath(), finalSize.x, finalSize.y);
                }
                else {
                    coverBitmap= BitmapFactory.decodeFile(cover.getContentPath());
                }
            }
        }

        setup(adObject, coverBitmap);
    }

    /**
     * Binding over an ad that was not cleaned only logs an error; the old ad is not cleaned or
     * untracked here. Mute state comes from the ad, so a saved mute choice carries across players.
     */
    public void setup(AdObject adObject, Bitmap coverBitmap) {

        if (mAdObject != null || mVideo != null) {

            VLog.e(TAG, "you need to clean up video player before reuse it, or it may have memory leaks");
        }

        mAdObject = adObject;
        mVideo = null;

        if (mAdObject != null) {

            mVideo = mAdObject.getAdVideoResource();
            CentralManager.getInstance().trackVideoForPlaying(mAdObject.getPlaceId(), this);
            mIsMuted = mAdObject.isMuted();
            // A countdown view set before this call, or kept across clean(), ticks again.
            if (mCountDownTextView != null) {
                // Removing any pending tick before posting keeps a single countdown loop running.
                mHandler.removeCallbacks(mCountDownRunnable);
                mHandler.post(mCountDownRunnable);
            }
        }

        // Clearing the drawable before setting the new bitmap replaces whatever cover was shown
        // before.
        if (coverBitmap != null && mCoverImage != null) {

            mCoverImage.setImageDrawable(null);
            mCoverImage.setImageBitmap(coverBitmap);
        }

        // Listeners are wired only when the ad has a video resource. requestLayout makes onMeasure
        // run again with the new ad's ratio.
        if (mVideo != null) {

            if (mVideoView != null) {

                mVideoView.setListener(mVideoViewListener);
                mVideoView.setOnClickListener(mVideoViewClickListener);
            }

            if (mCoverImage != null) {
                mCoverImage.setOnClickListener(mCoverImageClickListener);
            }

            requestLayout();
        }
        updateLayout();
    }

    /**
     * Children are added in draw order: video, mute layout, expand layout, then the cover image
     * last. The cover therefore sits above the video and both icons until onMediaPlayerStart hides
     * it.
     */
    private void buildLayout(Context context) {

        mCoverImage = new ImageView(getContext());
        mCoverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mMuteLayout = new RelativeLayout(getContext());
        mMuteButton = new ImageView(getContext());

        mExpandLayout = new RelativeLayout(getContext());
        mExpandButton = new ImageView(getContext());

        mVideoView = new VideoView(getContext());
        mVideoView.setNeedStartAfterPause(false);
        mVideoView.setId(Utils.generateViewId());
        // Captured before updateLayout applies the background color below, so clean() can restore
        // the background the view had before this class changed it.
        mOriginalBackground = getBackground();
        // add video view
        if (mVideoView != null) {

            RelativeLayout.LayoutParams mlp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            mlp.addRule(RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE);
            addView(mVideoView, mlp);
            // Hidden until onMediaPlayerStart, so the cover shows in its place before playback.
            mVideoView.setVisibility(View.INVISIBLE);
        }

        if (mMuteStateListDrawable == null) {

            BitmapDrawable bd1 = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_on.png"));
            BitmapDrawable bd2 = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_off.png"));

            mMuteStateListDrawable = new StateListDrawable();
            // The selected state shows the voice-on image and the default state the voice-off
            // image. updateMuteButton selects the icon when the player is unmuted.
            mMuteStateListDrawable.addState(new int[] { android.R.attr.state_selected }, bd1);
            mMuteStateListDrawable.addState(new int[] {}, bd2);
        }

        if (mMuteAnimationDrawable == null) {

            BitmapDrawable bd1 = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_1.png"));
            BitmapDrawable bd2 = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_2.png"));
            BitmapDrawable bd3 = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_3.png"));

            mMuteAnimationDrawable = new AnimationDrawable();
            mMuteAnimationDrawable.addFrame(bd1, MUTE_ANIMATION_FRAME_DURATION);
            mMuteAnimationDrawable.addFrame(bd2, MUTE_ANIMATION_FRAME_DURATION);
            mMuteAnimationDrawable.addFrame(bd3, MUTE_ANIMATION_FRAME_DURATION);
            mMuteAnimationDrawable.setVisible(true, false);
        }

        if (mMuteDrawable == null) {

            mMuteDrawable = new BitmapDrawable(context.getResources(),
                    ResFinder.getBitmapFromResPool("ic_video_voice_off.png"));
        }

        if (mMuteLayout != null) {


            // Worked example with a ratio of 2.0: the 50 dp tap area becomes 100 px, the 22x20 dp
            // icon 44x40 px, and the 9,7 dp margins 18,14 px.
            float convertRatio = Utils.convertDpToPixelRatio(getContext());
            // The outer 50 dp layout is the tap target and carries the click listener; the smaller
            // icon sits inside it at the mute margins.
            RelativeLayout.LayoutParams mlp = new LayoutParams(
                    (int)(50*convertRatio), (int)(50*convertRatio));

            RelativeLayout.LayoutParams mblp = new LayoutParams(
                    (int)(22*convertRatio), (int)(20*convertRatio));

            mlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, android.widget.RelativeLayout.TRUE);
            mlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, android.widget.RelativeLayout.TRUE);

            //setting the margin attribute in pixel for mute button
            mblp.addRule(RelativeLayout.ALIGN_PARENT_TOP, android.widget.RelativeLayout.TRUE);
            mblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, android.widget.RelativeLayout.TRUE);
            mblp.setMargins(
                    (int)(mMuteMargin.left*convertRatio),
                    (int)(mMuteMargin.top*convertRatio),
                    (int)(mMuteMargin.right*convertRatio),
                    (int)(mMuteMargin.bottom*convertRatio)
                    );

            if (mMuteButton != null) {

                mMuteLayout.addView(mMuteButton, mblp);
            }

            addView(mMuteLayout, mlp);

            // hidden until the video starts
            mMuteLayout.setVisibility(View.INVISIBLE);
        }

        if (mExpandLayout != null) {

            float convertRatio = Utils.convertDpToPixelRatio(getContext());
            RelativeLayout.LayoutParams mlp = new LayoutParams(
                    (int)(50*convertRatio), (int)(50*convertRatio));

            RelativeLayout.LayoutParams eblp = new LayoutParams(
                    (int)(24*convertRatio), (int)(21*convertRatio));

            mlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, android.widget.RelativeLayout.TRUE);
            mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, android.widget.RelativeLayout.TRUE);

            eblp.addRule(RelativeLayout.ALIGN_PARENT_TOP, android.widget.RelativeLayout.TRUE);
            eblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, android.widget.RelativeLayout.TRUE);
            eblp.setMargins(
                    (int)(mExpandMargin.left*convertRatio),
                    (int)(mExpandMargin.top*convertRatio),
                    (int)(mExpandMargin.right*convertRatio),
                    (int)(mExpandMargin.bottom*convertRatio)
            );

            if (mExpandButton != null) {
                mExpandButton.setImageBitmap(ResFinder.getBitmapFromResPool("ic_video_scale_up.png"));
                mExpandLayout.addView(mExpandButton, eblp);
            }

            addView(mExpandLayout, mlp);
            // Kept disabled and invisible until onMediaPlayerStart enables it, and only then if
            // expand is enabled.
            mExpandLayout.setEnabled(false);
            // hidden and disabled until the video starts
            mExpandLayout.setVisibility(View.INVISIBLE);
        }

        if (mCoverImage != null) {

            RelativeLayout.LayoutParams mlp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            mlp.addRule(RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE);
            addView(mCoverImage, mlp);
        }

        // Applies the background color, listeners and mute icon right away, so a player built
        // without an ad still shows its cover and background.
        updateLayout();
    }

    /**
     * setting the margin attribute of mute button in dp
     */
    public void setMuteMargin(int left, int top, int right, int bottom) {

        // The margin is stored in dp and converted against the current density. The icon's
        // existing params are changed in place, so the new margin shows on the next layout pass.
        mMuteMargin.set(left, top, right, bottom);

        if (mMuteButton != null) {

            float convertRatio = Utils.convertDpToPixelRatio(getContext());
            LayoutParams mblp = (LayoutParams) mMuteButton.getLayoutParams();
            mblp.setMargins(
                    (int)(mMuteMargin.left*convertRatio),
                    (int)(mMuteMargin.top*convertRatio),
                    (int)(mMuteMargin.right*convertRatio),
                    (int)(mMuteMargin.bottom*convertRatio)
            );
        }
    }

    /**
     * Read only by updateMuteButton, so the new choice shows at the next mute change or playback
     * start.
     */
    public void setMuteAnimated(boolean isMuteAnimated) {

        mIsMuteAnimated = isMuteAnimated;
    }

    /**
     * Works like setMuteMargin for the expand icon: it is stored in dp and applied to the icon's
     * existing params.
     */
    public void setExpandMargin(int left, int top, int right, int bottom) {

        mExpandMargin.set(left, top, right, bottom);

        if (mExpandButton != null) {

            float convertRatio = Utils.convertDpToPixelRatio(getContext());
            LayoutParams eblp = (LayoutParams) mExpandButton.getLayoutParams();
            eblp.setMargins(
                    (int)(mExpandMargin.left*convertRatio),
                    (int)(mExpandMargin.top*convertRatio),
                    (int)(mExpandMargin.right*convertRatio),
                    (int)(mExpandMargin.bottom*convertRatio)
            );
        }
    }

    /**
     * Offsets the two icon areas by half the space left around a centred ad, with integer division
     * and clamping at 0. Example: a 1080x800 view with a 1080x608 ad gives left and right margins
     * 0 and a top margin 96, so both icons move down 96 px to the ad's top edge.
     */
    public void updateLayout(int viewWidth, int viewHeight, int adWidth, int adHeight) {

        final Rect frameMargin = new Rect(
                Math.max((viewWidth - adWidth) / 2, 0),
                Math.max((viewHeight - adHeight) / 2, 0),
                Math.max((viewWidth - adWidth) / 2, 0),
                Math.max((viewHeight - adHeight) / 2, 0));

        if (mMuteLayout != null) {

            RelativeLayout.LayoutParams mutelp = (LayoutParams) mMuteLayout.getLayoutParams();
            mutelp.setMargins(
                    frameMargin.left,
                    frameMargin.top,
                    0,
                    0);
        }

        if (mExpandLayout != null) {

            RelativeLayout.LayoutParams expandlp = (LayoutParams) mExpandLayout.getLayoutParams();
            expandlp.setMargins(0, frameMargin.top, frameMargin.right, 0);
        }
    }

    /**
     * Does nothing for a view that has no parent; otherwise it assumes the parent is a ViewGroup.
     */
    private void removeFromParent(View view) {

        if (view.getParent() != null) {

            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Runs at the end of buildLayout and of every setup. Wiring the listeners again here restores
     * the ones clean() removed, so a cleaned player works again once setup is called.
     */
    private void updateLayout() {

        setBackgroundColor(mBackgroundColor);

        if (mCoverImage != null) {

            mCoverImage.setVisibility(View.VISIBLE);
        }

        // add mute click listener to the mute button
        if (mMuteLayout != null) {

            mMuteLayout.setOnClickListener(mMuteClickListener);
        }

        if (mExpandLayout != null) {

            mExpandLayout.setOnClickListener(mExpandClickListener);
        }


        updateMuteButton();
    }

    /**
     * The icon has three cases: the static state list driven by the selected flag when not
     * animated, the voice-off bitmap when animated and muted, and the running speaker animation
     * when animated and unmuted.
     */
    private void updateMuteButton() {

        if (mMuteButton == null) {

            return;
        }

        if (!mIsMuteAnimated) {

            mMuteButton.setImageDrawable(mMuteStateListDrawable);
            mMuteButton.setSelected(!mIsMuted);
        } else {

            if (mIsMuted) {

                mMuteButton.setImageDrawable(mMuteDrawable);
            } else {

                mMuteButton.setImageDrawable(mMuteAnimationDrawable);
                // Stopping first makes start run the animation again from its first frame instead
                // of leaving a running animation as it is.
                mMuteAnimationDrawable.stop();
                mMuteAnimationDrawable.start();
            }
        }
    }


    /**
     * Gates all three mute click listeners; the icon stays shown but taps on it do nothing.
     */
    public void setClickToMute(boolean isEnabled) {

        mIsClickToMute = isEnabled;
    }

    /**
     * Visibility changes at once, even before playback; onMediaPlayerStart applies the flag again
     * when the video starts.
     */
    public void setMuteEnabled(boolean isEnabled) {

        mIsMuteEnabled = isEnabled;

        if (mMuteLayout != null) {

            mMuteLayout.setVisibility((mIsMuteEnabled?View.VISIBLE:View.INVISIBLE));
        }
    }

    public void setCountDownEnabled(boolean isEnabled) {

        mIsCountDownEnabled = isEnabled;

        if (mCountDownTextView != null) {

            mCountDownTextView.setVisibility((mIsCountDownEnabled?View.VISIBLE:View.INVISIBLE));
        }
    }

    public void setExpandEnabled(boolean isEnabled) {

        mIsExpandEnabled = isEnabled;

        if (mExpandLayout != null) {

            mExpandLayout.setVisibility((mIsExpandEnabled?View.VISIBLE:View.INVISIBLE));
        }
    }

    /**
     * A null listener is ignored, and a listener already equal to one in the list is not added
     * twice.
     */
    void addListener(VideoPlayerListener listener) {

        if (listener == null) {

            return;
        }

        if (!mListeners.contains(listener)) {

            mListeners.add(listener);
        }
    }

    void removeListener(VideoPlayerListener listener) {

        if (mListeners.contains(listener)) {

            mListeners.remove(listener);
        }
    }

    /**
     * Each method is called from the VideoViewListener callbacks below, once per registered
     * listener in registration order.
     */
    interface VideoPlayerListener {

        void onVideoStart(VideoPlayer videoPlayer, AdObject adObject);
        void onVideoPause(VideoPlayer videoPlayer, AdObject adObject);
        void onVideoCompletion(VideoPlayer videoPlayer, AdObject adObject);
        void onVideoMuted(VideoPlayer videoPlayer);
        void onVideoUnMuted(VideoPlayer videoPlayer);
    }


    /**
     * percentage is a fraction from 0 to 1. Each milestone is set once, and a jump sets every
     * milestone below it: 0.8 on a fresh ad sets the 0, 25, 50 and 75 marks in one call. The 100%
     * mark is set as played in onMediaPlayerCompletion.
     */
    private void sendProgression(float percentage) {

        if (!mAdObject.isView0()) {

            VLog.d(TAG, "video progression: 0%");
            mAdObject.setView0();

        }

        if (percentage >= 25/100.0f && !mAdObject.isView25()) {

            VLog.d(TAG, "video progression: 25%");
            mAdObject.setView25();
        }

        if (percentage >= 50/100.0f && !mAdObject.isView50()) {

            VLog.d(TAG, "video progression: 50%");
            mAdObject.setView50();
        }

        if (percentage >= 75/100.0f && !mAdObject.isView75()) {

            VLog.d(TAG, "video progression: 75%");
            mAdObject.setView75();
        }
    }

    /**
     * The flag on this player decides whether onMediaPlayerCompletion starts the video again; the
     * ad keeps its own copy.
     */
    void setLooping(final boolean isLooping) {

        mIsLooping = isLooping;

        if (mAdObject != null) {

            mAdObject.setLooping(isLooping);
        }
    }

    /**
     *  start video by the trigger from impression manager
     */
    void startByImpressionManager(final boolean isLooping) {

        // Posting moves the work to the UI thread, and visibility is checked when the task runs,
        // not when it is called. A focus or visibility loss in between cancels the start.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // if video player is not visible, we do not need to start video
                if (!mIsVisible) {

                    return;
                }

                startVideo(isLooping);

            }
        });
    }

    /**
     * Sets the saved position to -1 and raises a flag so the next startVideo starts playback even
     * when its other start conditions fail.
     */
    void restart() {

        if(mAdObject != null) {

            mAdObject.setPlaybackPosition(-1);
        }

        mIsRestarted = true;
    }

    void start() {

        // Passing true makes canStart true, so an explicit start always plays when a video
        // resource is bound.
        startVideo(true);
    }

    private void startVideo(boolean isLooping) {

        if (mAdObject == null || mVideoView == null) {

            return;
        }

        // Playback starts when any of these holds: looping, the ad not yet seen at all, a pending
        // restart, or a playback that started and did not finish. Example: a non-looping ad
        // already at 0% that has completed, with no restart, is not started, but the tracking
        // below still runs.
        boolean canStart = (isLooping || !mAdObject.isView0());
        if (canStart || mIsRestarted || (mIsStarted && !mIsFinished)) {

            if (mVideo != null) {

                // The restart flag is cleared only when a start is actually issued, so it survives
                // calls made while no video resource is bound.
                mIsRestarted = false;

                // Resumes at the position saved on the ad with the ad's mute state, which lets the
                // expand screen or a new player continue where the last one stopped.
                mVideoView.startWithDataSource(mVideo, mAdObject.isMuted(), mAdObject.getPlaybackPosition());
            }
        }

        // viewed tracking
        if (mVideoView.isPlaying()) {

            // if we view video long enough (the first time)
            if (mVideoView.getCurrentPosition() >= mAdObject.getViewedTime()
                    && !mAdObject.isViewed()) {

                mAdObject.setViewed();
            }
        }

        // track view progression
        sendProgression(mVideoView.getCurrentPercentage());
    }

    /**
     * A pause is posted unless the VideoView exists, is ready and is already stopped. The posted
     * task checks the ad and view again when it runs, because clean() may have cleared them.
     */
    void pause() {

        if (mVideoView == null || !mVideoView.isReady() || mVideoView.isPlaying()) {

            if (mPauseRunnable == null) {

                mPauseRunnable = new Runnable() {

                    @Override
                    public void run() {

                        if (mAdObject == null || mVideoView == null) {

                            return;
                        }

                        mVideoView.pause(true);
                    }
                };
            }

            mHandler.post(mPauseRunnable);
        }
    }

    /**
     * Ignored until the VideoView is ready. The local flag and the ad's flag are updated before
     * the VideoView, and the icon is refreshed through onMediaPlayerMuted.
     */
    void mute() {

        if (mVideoView == null || !mVideoView.isReady()) {

            return;
        }

        mIsMuted = true;

        if (mAdObject != null) {

            mAdObject.setMuted(mIsMuted);
        }

        mVideoView.mute();
    }

    void unmute() {

        if (mVideoView == null || !mVideoView.isReady()) {

            return;
        }

        mIsMuted = false;

        if (mAdObject != null) {

            mAdObject.setMuted(mIsMuted);
        }

        mVideoView.unmute();
    }

    /**
     * Position and mute state are saved to the ad first so the expanded player can resume from
     * them. In-app launch casts the context to Activity, registers the ad for an id and adds a
     * FullScreenVideoFragment without a container. commitAllowingStateLoss avoids the exception a
     * normal commit throws after the activity saved its state.
     */
    void setExpandScreen(boolean isInAppLaunch) {

        savePlayBackPosition();
        saveMuteStatus();

        if (!isInAppLaunch) {
            CentralManager.getInstance().playVideoInExpandScreen(mAdObject);
        }
        else {
            FragmentManager f = ((Activity)getContext()).getFragmentManager();
            FragmentTransaction ft = f.beginTransaction();
            int objectId = CentralManager.getInstance().registerAdObject(mAdObject);
            FullScreenVideoFragment fragment = FullScreenVideoFragment.newInstance(objectId);
            ft.add(fragment, "test");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the player's own flag; setup copies it from the ad, and mute and unmute update it.
     */
    public boolean isMuted() {

        return mIsMuted;
    }

    public boolean isPlaying() {

        if (mVideoView != null) {

            return mVideoView.isPlaying();
        }

        return false;
    }

    public int getCurrentPosition() {

        if (mVideoView != null) {

            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    public int getVideoLength() {

        if (mVideoView != null) {

            return mVideoView.getVideoLength();
        }
        return 0;
    }

    public float getCurrentPercentage() {

        if (mVideoView != null) {

            return mVideoView.getCurrentPercentage();
        }
        return 0;
    }

    /**
     * Ignored until the VideoView reports ready.
     */
    void setVolume(float leftVolume, float rightVolume) {

        if (mVideoView == null || !mVideoView.isReady()) {

            return;
        }

        mVideoView.setVolume(leftVolume, rightVolume);
    }

    void savePlayBackPosition() {

        if (mAdObject == null || mVideoView == null) {

            return;
        }

        // Stores the VideoView's current position on the ad, so the next startVideo for this ad,
        // in any player, resumes there.
        mAdObject.setPlaybackPosition(mVideoView.getCurrentPosition());
    }

    void saveMuteStatus() {

        if (mAdObject == null) {

            return;
        }

        mAdObject.setMuted(mIsMuted);
    }

    /**
     * Applies the ad's saved mute state to playback. When the VideoView is not ready, mute and
     * unmute return without changing anything.
     */
    void updateMuteStatus() {

        if (mAdObject == null) {
            return;
        }

        if (mAdObject.isMuted()) {
            mute();
        } else {
            unmute();
        }
    }

    /**
     * Remaining time is the duration minus the position, clamped at 0 and truncated to whole
     * seconds. Example: 95,500 ms left gives 1 min 35 s, so "01:35"; 999 ms left shows "00:00".
     */
    private String getCountDownText() {

        if (mAdObject == null || mVideoView == null) {

            return "00:00";
        }

        int videoLen = mVideoView.getDuration();
        int curPos = mVideoView.getCurrentPosition();
        int duration = videoLen - curPos;
        duration = (duration >= 0 ? duration : 0);

        int min = (((duration) / 1000) / 60);
        int sec = ((duration) / 1000 % 60);

        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Updates the text and schedules itself again after one second. The loop ends once no ad is
     * bound or no text view is set, and cleanHandler removes any pending tick.
     */
    private final Runnable mCountDownRunnable = new Runnable() {

        @Override
        public void run() {
            if (mCountDownTextView != null) {

                mCountDownTextView.setText(getCountDownText());

                if (mAdObject != null) {

                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The new text view is filled at once and hidden until playback starts. If no ad is bound, the
     * posted tick runs once and stops, and setup starts the loop again later.
     */
    public void setCountDownTextView(TextView countDownTextView) {
        
        mCountDownTextView = countDownTextView;

        if (mCountDownTextView != null) {

            mCountDownTextView.setText(getCountDownText());
            mHandler.removeCallbacks(mCountDownRunnable);
            mCountDownTextView.setVisibility(View.INVISIBLE);
            mHandler.post(mCountDownRunnable);
        }
    }

    void setFullScreenMode()
    {
        // There is no setter back to false; only initData, run by clean(), turns full-screen
        // sizing off.
        mIsFullScreenMode = true;
    }

    private VideoView.VideoViewListener mVideoViewListener = new VideoView.VideoViewListener() {

        // Ignored when the player was cleaned. Otherwise it marks a playback as running and swaps
        // the cover for the video.
        @Override
        public void onMediaPlayerStart(VideoView adVideoView) {

            if (mAdObject == null || mVideoView == null) {

                return;
            }

            VLog.i(TAG, "video status: onMediaPlayerStart");

            mIsStarted = true;
            mIsFinished = false;

            if (mVideoView != null) {

                mVideoView.setVisibility(View.VISIBLE);
            }

            if (mCoverImage != null) {

                mCoverImage.setVisibility(View.INVISIBLE);
            }

            if (mMuteLayout != null) {

                if (mIsMuteEnabled) {

                    mMuteLayout.setVisibility(VISIBLE);
                } else {

                    mMuteLayout.setVisibility(INVISIBLE);
                }
            }

            // Called here so the speaker animation starts with playback when the player is
            // unmuted.
            updateMuteButton();

            if (mCountDownTextView != null) {

                if (mIsCountDownEnabled) {

                    mCountDownTextView.setVisibility(View.VISIBLE);
                } else {

                    if (mIsCountDownEnabled)
                        mCountDownTextView.setVisibility(View.INVISIBLE);
                }

                mCountDownTextView.setText(getCountDownText());
            }

            if (mExpandLayout != null) {

                if (mIsExpandEnabled) {

                    mExpandLayout.setVisibility(View.VISIBLE);
                    mExpandLayout.setEnabled(true);

                } else {

                    if (mIsExpandEnabled) {
                        mExpandLayout.setVisibility(View.INVISIBLE);
                        mExpandLayout.setEnabled(false);
                    }
                }
            }

            // Listeners are notified only after all views reflect the started state.
            for (VideoPlayerListener listener : mListeners) {

                listener.onVideoStart(VideoPlayer.this, mAdObject);
            }
        }

        // The position is saved so the next startVideo resumes there. The cover comes back while
        // the mute icon and countdown hide; the expand layout keeps its current state.
        @Override
        public void onMediaPlayerPause(VideoView adVideoView) {

            if (mAdObject == null || mVideoView == null) {

                return;
            }

            mAdObject.setPlaybackPosition(mVideoView.getCurrentPosition());

            VLog.i(TAG, "video status: onMediaPlayerPause");

            if (mCoverImage != null) {

                mCoverImage.setVisibility(View.VISIBLE);
            }

            if (mVideoView != null) {

                mVideoView.setVisibility(View.INVISIBLE);
            }

            if (mMuteLayout != null) {

                mMuteLayout.setVisibility(INVISIBLE);
            }

            if (mCountDownTextView != null) {

                mCountDownTextView.setVisibility(View.INVISIBLE);
            }

            for (VideoPlayerListener listener : mListeners) {

                listener.onVideoPause(VideoPlayer.this, mAdObject);
            }
        }

        // A forced completion only brings back the cover and hides the countdown: no tracking, no
        // listener calls, and the playback flags stay as they are.
        @Override
        public void onMediaPlayerCompletion(VideoView adVideoView, boolean forceCompletion) {

            if (mAdObject == null || mVideoView == null) {

                return;
            }

            VLog.i(TAG, "video status: onMediaPlayerCompletion");

            // viewed tracking
            if (!forceCompletion) {

                // A natural end clears the running playback and sets the saved position to 0, so a
                // later start begins from the start.
                mIsStarted = false;
                mIsFinished = true;

                mAdObject.setPlaybackPosition(0);

                // if we view video long enough (the first time)
                if (mVideoView.getCurrentPosition() >= mAdObject.getViewedTime()
                        && !mAdObject.isViewed()) {

                    mAdObject.setViewed();
                }

                // Passing 1.0 sets every quartile the ad has not reached yet before the ad is
                // marked as played.
                sendProgression(1.0f);

                if (!mAdObject.isPlayed()) {

                    VLog.d(TAG, "video progression: 100%");
                    mAdObject.setPlayed();
                }

            } else {

                if (mCoverImage != null) {

                    mCoverImage.setVisibility(View.VISIBLE);
                }

                if (mCountDownTextView != null) {

                    mCountDownTextView.setVisibility(View.INVISIBLE);
                }
            }

            if (!forceCompletion) {

                for (VideoPlayerListener listener : mListeners) {

                    listener.onVideoCompletion(VideoPlayer.this, mAdObject);
                }
            }

            // Runs after both kinds of completion. With looping on, canStart in startVideo is
            // true, so playback starts again from the position saved on the ad.
            if (mIsLooping) {

                startVideo(mIsLooping);
            }
        }

        @Override
        public void onMediaPlayerMuted(VideoView adVideoView) {

            // The icon is refreshed here rather than in mute(), so it follows the VideoView's
            // confirmed state.
            updateMuteButton();

            for (VideoPlayerListener listener : mListeners) {

                listener.onVideoMuted(VideoPlayer.this);
            }
        }

        @Override
        public void onMediaPlayerUnMuted(VideoView adVideoView) {

            updateMuteButton();

            for (VideoPlayerListener listener : mListeners) {

                listener.onVideoUnMuted(VideoPlayer.this);
            }
        }
    };

    /**
     * removeCallbacksAndMessages(null) clears every pending task, including countdown ticks,
     * pauses and impression starts.
     */
    private void cleanHandler() {

        mHandler.removeCallbacks(mCountDownRunnable);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * State is saved to the ad before it is released. Then the listeners and cover are removed,
     * the background is restored, the ad is untracked, pending tasks are cleared, and initData
     * resets the flags and drops every listener. The countdown text view reference is kept, so a
     * later setup starts it again.
     */
    public void clean() {

        if (mAdObject != null) {

            // A reading of 0 does not overwrite a resume point saved earlier, for example by
            // onMediaPlayerPause.
            if (mVideoView != null && mVideoView.getCurrentPosition() != 0) {
                mAdObject.setPlaybackPosition(mVideoView.getCurrentPosition());
            }

            mAdObject.setMuted(mIsMuted);
        }

        if (mMuteLayout != null) {

            mMuteLayout.setOnClickListener(null);
        }

        if (mCoverImage != null) {

            mCoverImage.setOnClickListener(null);
            mCoverImage.setImageDrawable(null);
            mCoverImage.setVisibility(INVISIBLE);
        }

        if (mVideoView != null) {

            mVideoView.setVisibility(View.INVISIBLE);
            mVideoView.setOnClickListener(null);
            mVideoView.setListener(null);
            mVideoView.clean();
        }

        // setBackground is used on Jelly Bean and later, and the older setBackgroundDrawable on
        // earlier versions.
        if (VersionUtils.hasJellyBean()) {

            setBackground(mOriginalBackground);
        } else {

            setBackgroundDrawable(mOriginalBackground);
        }

        if (mAdObject != null) {

            CentralManager.getInstance().untrackVideoForPlaying(mAdObject.getPlaceId(), this);
        }

        if (mCountDownTextView != null) {

            mCountDownTextView.setText("00:00");
        }

        if (mExpandLayout != null) {

            mExpandLayout.setOnClickListener(null);
        }

        cleanHandler();

        mAdObject = null;
        mVideo = null;

        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Losing focus marks the player hidden, so a pending startByImpressionManager task will
        // not start playback. Regaining focus marks it visible and applies the ad's mute state
        // again.
        if (!hasWindowFocus) {

            mIsVisible = false;

        }
        else {

            mIsVisible = true;
            updateMuteStatus();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {

        // Same visibility rule as for focus: VISIBLE reapplies the ad's mute state, INVISIBLE and
        // GONE mark the player hidden, and any other value leaves the flag as it is.
        switch (visibility) {

            case View.VISIBLE:
                mIsVisible = true;
                updateMuteStatus();
                break;
            case View.INVISIBLE:
            case View.GONE:
                mIsVisible = false;
                break;
            default:
                break;
        }
    }
}
