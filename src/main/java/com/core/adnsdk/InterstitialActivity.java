package com.core.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Full-screen activity that shows one interstitial ad. Its parameters come from intent extras
 * under the keys "adObjectId", "delayedMilliSecond", "portraitOnly", "prevOrientation" and
 * "exitNoticeString". The window stays locked to portrait, and physical rotation is watched
 * through OrientationManager.
 */
public class InterstitialActivity extends Activity implements OrientationManager.OrientationListener{
    private static final String TAG = "InterstitialActivity";

    private AdRenderer mAdRenderer;
    private InterstitialViewHolder mHolder;
    private AdObject mAdObject;

    private RelativeLayout mRootView;
    private boolean mDisableBackKey = false;

    private OrientationManager mOrientationManager;
    private boolean mIsPortraitOnly = false;
    private boolean mIsPortrait = false;

    /**
     * Set in onCreate and cleared in onDestroy unless a newer instance has taken it. It refers only
     * to the most recently created instance, and it is null while no instance exists.
     */
    private static InterstitialActivity mInstance;
    public static InterstitialActivity getInstance() {return mInstance;}

    private boolean mIsInResume;

    /**
     * Swaps the shown ad in place. The new id is written into the intent first because getAdObject
     * reads it from there. On a missing ad or renderer the activity finishes.
     */
    public void reset(int adObjectId) {
        getIntent().putExtra("adObjectId", adObjectId);
        // The ad view is treated as child 0 of mRootView. It is cleaned while mAdObject still
        // refers to the old ad, before that ad is released and replaced.
        if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
        }
        CentralManager.getInstance().release(mAdObject);

        mAdObject = getAdObject();
        if (mAdObject == null) {
            VLog.e(TAG, "no ad object");
            finish();
            return;
        }

        mAdRenderer = CentralManager.getInstance().getAdRenderer(mAdObject.getPlaceId());
        if (mAdRenderer == null) {
            VLog.e(TAG, "no renderer");
            finish();
            return;
        }

        // The height excludes the status bar, e.g. 1920 - 72 = 1848 px.
        mHolder = ViewCreator.getInterstitialLayoutByRenderer(this, mRootView, mAdObject,
                mExitRunnable,
                SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                getExitNoticeString(),
                getDelayedMilliSecond(),
                mDelayedShowCloseListener,
                mAdRenderer);
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isInResume() {
        return mIsInResume;
    }


    /**
     * Exit runnable.
     */
    private Runnable mExitRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Gets the status bar height.
     * @return the status bar height
     */
    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, and then the height stays
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gets the ad object.
     * @return the ad object
     */
    private AdObject getAdObject() {
        // Requires the intent to carry this extra. Unboxing a missing (null) value throws a
        // NullPointerException, as it does in the getters below.
        int adObjectId = (int)getIntent().getExtras().get("adObjectId");
        return CentralManager.getInstance().getAdObject(adObjectId);
    }

    /**
     * Gets the delayed milli second.
     * @return the delayed milli second
     */
    private int getDelayedMilliSecond() {
        return (int)getIntent().getExtras().get("delayedMilliSecond");
    }

    /**
     * Gets the flag that ads only support portrait orientation.
     * @return true support portrait orientation only, otherwise false
     */
    private boolean getPortraitOnly() {
        return (boolean)getIntent().getExtras().get("portraitOnly");
    }

    /**
     * Gets the previous screen orientation.
     * @return the screen orientation
     */
    private int getPrevOrientation() {
        return (int)getIntent().getExtras().get("prevOrientation");
    }

    /**
     * Gets the exit notice string.
     * @return the exit notice string
     */
    private String getExitNoticeString() {
        return (String)getIntent().getExtras().get("exitNoticeString");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mInstance = this;

        // Init orientation manager.
        mOrientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);

        // Check current orientation and set flag.
        mIsPortraitOnly = getPortraitOnly();
        // Records whether the screen was portrait at launch. onOrientationChange uses it so
        // full-screen video starts only on a change from portrait to landscape.
        int prevOrientation = getPrevOrientation();
        if (prevOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mIsPortrait = true;
        } else {
            mIsPortrait = false;
        }
        // Always set as portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // These early exits leave mRootView null while mAdRenderer is also null. onDestroy relies
        // on that: it checks mAdRenderer before it touches mRootView.
        mAdObject = getAdObject();
        if (mAdObject == null) {
            VLog.e(TAG, "no ad object");
            finish();
            return;
        }

        mAdRenderer = CentralManager.getInstance().getAdRenderer(mAdObject.getPlaceId());
        if (mAdRenderer == null) {
            VLog.e(TAG, "no renderer");
            finish();
            return;
        }

        // Paired with unsetTrigger in onDestroy.
        CentralManager.getInstance().setTrigger(mAdObject.getPlaceId(), this);
        mAdRenderer.init(this);

        // The root view must exist before ViewCreator fills it and before setContentView.
        mRootView = new RelativeLayout(this);
        mHolder = ViewCreator.getInterstitialLayoutByRenderer(this,
                mRootView,
                mAdObject,
                mExitRunnable,
                SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                getExitNoticeString(),
                getDelayedMilliSecond(),
                mDelayedShowCloseListener,
                mAdRenderer);

        setContentView(mRootView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The rebuild is posted to a later main-thread message, so it runs after this callback
        // returns. The screen size is read at that later time.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            @Override
            public void run() {
                if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
                    mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
                }

                mHolder = ViewCreator.getInterstitialLayoutByRenderer(InterstitialActivity.this,
                        mRootView,
                        mAdObject,
                        mExitRunnable,
                        SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                        SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                        getExitNoticeString(),
                        getDelayedMilliSecond(),
                        mDelayedShowCloseListener,
                        mAdRenderer);
            }
        });
    }

    /**
     * The back key is ignored from onStart until onEnd. Only this activity passes such a listener;
     * the fragment passes null.
     */
    private class MyDelayedShowCloseListener implements ViewCreator.DelayedShowCloseListener {

        @Override
        public void onStart() {
            mDisableBackKey = true;
        }

        @Override
        public void onMiddle() {
            mDisableBackKey = true;
        }

        @Override
        public void onEnd() {
            mDisableBackKey = false;
        }

    }

    private MyDelayedShowCloseListener mDelayedShowCloseListener = new MyDelayedShowCloseListener();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View view = getWindow().getDecorView();

        // Editing the params has no effect until updateViewLayout below applies them.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // setBackground exists only from Jelly Bean; older releases need setBackgroundDrawable.
        // The color is the same one the fragment gives its dialog window.
        if (VersionUtils.hasJellyBean()) {
            view.setBackground(new ColorDrawable(0xC0000000));
        }
        else {
            view.setBackgroundDrawable(new ColorDrawable(0xC0000000));
        }

        getWindowManager().updateViewLayout(view, lp);
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        switch (screenOrientation) {
            case PORTRAIT:
            case REVERSED_PORTRAIT:
                mIsPortrait = true;
                break;
            case REVERSED_LANDSCAPE:
            case LANDSCAPE:
                // The landscape case acts only when the ad allows landscape and the previous state
                // was portrait. Repeated landscape events, or a switch between the two landscape
                // directions, therefore trigger full-screen play once.
                if (!mIsPortraitOnly && mIsPortrait) {
                    if (mHolder != null && mHolder.videoPlayer != null) {
                        // The playback position and mute status are saved before the full-screen
                        // request is made.
                        mHolder.videoPlayer.savePlayBackPosition();
                        mHolder.videoPlayer.saveMuteStatus();
                    }
                    CentralManager.getInstance().playVideoInFullScreen(mAdObject, Configuration.ORIENTATION_LANDSCAPE);
                }
                mIsPortrait = false;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // placeId stays null when no ad object was resolved, and then unsetTrigger is skipped.
        String placeId = null;
        if (mAdObject != null) {
            placeId = mAdObject.getPlaceId();
        }

        if (placeId != null) {
            CentralManager.getInstance().unsetTrigger(placeId);
        }

        // Same order as in reset: clean the view, then release the ad object.
        if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
        }
        CentralManager.getInstance().release(mAdObject);

        // Make sure to release resources that will not be reused.
        if(CentralManager.getInstance().isZombie(placeId)) {
            CentralManager.getInstance().releaseResources(placeId);
            if (mAdRenderer != null) {
                mAdRenderer.release();
            }
        }

        // A newer instance may already have taken the reference.
        if (mInstance == this) {
            mInstance = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The orientation listener and impression tracking run only while the activity is resumed.
        mOrientationManager.enable();
        CentralManager.getInstance().resumeImpression(mAdObject);
        mIsInResume = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        mOrientationManager.disable();
        CentralManager.getInstance().pauseImpression(mAdObject);
        mIsInResume = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        /* Ignore the back key while it is disabled */
        if (!mDisableBackKey) {
            super.onBackPressed();
        }
    }

}
