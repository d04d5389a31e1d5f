/*
 * Shows an expand-screen interstitial video for an ad object looked up by the integer id in the
 * launching intent, and closes at once if that object is not found. onCreate builds the view
 * holder through ViewCreator and installs its root view, and onConfigurationChanged asks
 * ViewCreator to update the same holder. The resume, pause and destroy callbacks report the same
 * ad object to CentralManager and save or release the video player. OrientationManager is enabled
 * only between onResume and onPause and updates mIsPortrait.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class ExpandScreenVideoActivity extends Activity implements OrientationManager.OrientationListener {

    private static final String TAG = "ExpandScreenVideoActivity";

    /**
     * Set once in onCreate; stays null if the ad object was not found there.
     */
    private ExpandScreenInterstitialViewHolder mHolder;

    private OrientationManager mOrientationManager;
    /**
     * Starts from the prevOrientation extra and then follows sensor readings in
     * onOrientationChange.
     */
    private boolean mIsPortrait;

    /**
     * Re-reads the intent extra on every call, so each lifecycle callback sees whatever object
     * CentralManager holds for that id now. The intent must carry an Integer under adObjectId, or
     * the unboxing fails.
     */
    private AdObject getAdObject() {
        int adObjectId = (Integer)getIntent().getExtras().get("adObjectId");
        return CentralManager.getInstance().getAdObject(adObjectId);
    }

    private int getPrevOrientation() {
        return (Integer)getIntent().getExtras().get("prevOrientation");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Get ad object
        AdObject adObject = getAdObject();

        // Can not update expand screen interstitial layout
        if (adObject == null) {
            finish();
            return;
        }

        // Passes the activity's requested orientation, not newConfig, so the layout follows what
        // the activity asked for.
        ViewCreator.updateExpandScreenInterstitialLayout(this, adObject, getRequestedOrientation(), mHolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        // Attach orientation to activity
        mOrientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);

        // Get previous screen orientation
        int prevOrientation = getPrevOrientation();
        // Any value other than SCREEN_ORIENTATION_PORTRAIT, including reverse portrait, counts as
        // not portrait here.
        if (prevOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mIsPortrait = true;
        } else {
            mIsPortrait = false;
        }

        // Get ad object
        AdObject adObject = getAdObject();

        if (adObject == null) {
            finish();
            return;
        } else {
            // The Runnable is handed to ViewCreator so the layout can close this activity when it
            // runs.
            mHolder = ViewCreator.getExpandScreenInterstitialLayout(this, adObject, getRequestedOrientation(), new Runnable() {
                @Override
                public void run() {
                    ExpandScreenVideoActivity.this.finish();
                }
            });
            setContentView(mHolder.layoutView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The activity is running dialog mode, we must fill the screen
        View view = this.getWindow().getDecorView();
        // The decor view's params must be WindowManager.LayoutParams for updateViewLayout to
        // accept them and stretch the window to the whole screen.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (VersionUtils.hasJellyBean()) {
            // 0xC0000000 is black at alpha 192 of 255, about 75% opaque. setBackground exists only
            // from Jelly Bean, so older releases use setBackgroundDrawable.
            view.setBackground(new ColorDrawable(0xC0000000));
        } else {
            view.setBackgroundDrawable(new ColorDrawable(0xC0000000));
        }

        this.getWindowManager().updateViewLayout(view, lp);
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        switch (screenOrientation) {
            case PORTRAIT:
            case REVERSED_PORTRAIT: {
                mIsPortrait = true;
                break;
            }

            case LANDSCAPE:
            case REVERSED_LANDSCAPE: {
                mIsPortrait = false;
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after clean() makes the null checks here and in onPause skip a
        // released player.
        if (mHolder != null && mHolder.videoPlayer != null) {
            mHolder.videoPlayer.clean();
            mHolder.videoPlayer = null;
        }

        CentralManager.getInstance().unregisterViewByMyOwn(getAdObject());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Impression tracking resumes before super.onResume, and onPause pauses it before the
        // player saves its position and mute state.
        CentralManager.getInstance().resumeImpressionByMyOwn(getAdObject());
        super.onResume();

        // Enable orientation detector when activity is resumed
        mOrientationManager.enable();
    }

    @Override
    public void onPause() {
        CentralManager.getInstance().pauseImpressionByMyOwn(getAdObject());
        if (mHolder != null && mHolder.videoPlayer != null) {
            mHolder.videoPlayer.savePlayBackPosition();
            mHolder.videoPlayer.saveMuteStatus();
        }
        super.onPause();

        // Disable orientation detector when activity is paused or stopped
        mOrientationManager.disable();
    }
}
