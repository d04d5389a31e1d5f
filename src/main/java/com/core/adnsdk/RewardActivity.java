/*
 * Shows a full-screen, translucent rewarded-video ad and keeps the viewer in it until the video
 * ends. The ad is found through an id passed in the launching intent. onCreate fetches the ad
 * object and its renderer from CentralManager by placement, builds the layout through ViewCreator,
 * and places hidden, disabled replay and close buttons over the main image's top corners. A video
 * listener re-enables those buttons and the back key on every completion, but fires the reward
 * callback only once per activity instance; replay restarts the video and hides the controls
 * again. onDestroy unregisters everything, cleans the ad view and releases the ad, plus placement
 * resources when CentralManager reports the placement as zombie.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.resources.reflection.ResFinder;

public class RewardActivity extends Activity implements OrientationManager.OrientationListener {

    private static final String TAG = "RewardActivity";

    private RewardViewHolder mHolder;
    private AdObject mAdObject;
    private AdRenderer mAdRenderer;
    private AdRewardListener mAdRewardListener;

    private RelativeLayout mReplayRegion;
    private RelativeLayout mCloseRegion;
    private ImageView mReplay;
    private ImageView mClose;
    private TextView mAction;
    private RelativeLayout mRootView;

    private boolean mDisableBackKey = false;

    private OrientationManager mOrientationManager;

    private boolean mIsPortrait;

    /**
     * Reads the "adObjectId" extra and resolves it through CentralManager. The extras bundle and
     * this key must be present, because the cast unboxes an Integer and throws on null. A null
     * result means no ad is registered for that id, and callers finish on it.
     */
    private AdObject getAdObject() {
        int id = (int) getIntent().getExtras().get("adObjectId");
        return CentralManager.getInstance().getAdObject(id);
    }

    /**
     * Same unboxing rule as getAdObject: the "prevOrientation" extra must exist. Its value is
     * compared with Configuration.ORIENTATION_PORTRAIT.
     */
    private int getPrevOrientation() {
        return (int) getIntent().getExtras().get("prevOrientation");
    }

    /**
     * On a configuration change the ad is looked up again and the activity closes if it is gone.
     * Otherwise the existing holder is laid out again for the requested orientation, not for
     * newConfig, so no views are recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AdObject adObject = getAdObject();
        if (adObject == null) {
            finish();
            return;
        }

        ViewCreator.updateRewardLayout(
                this,
                adObject,
                getRequestedOrientation(),
                mHolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        // The sensor listener is created here but only runs between onResume and onPause.
        mOrientationManager = new OrientationManager(
                this,
                SensorManager.SENSOR_DELAY_NORMAL,
                this);

        int prevOrientation = getPrevOrientation();
        // Seeded from the launcher's orientation, then kept current by onOrientationChange.
        mIsPortrait = (prevOrientation == Configuration.ORIENTATION_PORTRAIT);

        mAdObject = getAdObject();
        // With no ad object, or no renderer below, the activity finishes before any view exists,
        // so onDestroy has to cope with null fields.
        if (mAdObject == null) {
            finish();
            return;
        }

        mAdRenderer = CentralManager.getInstance().getAdRenderer(mAdObject.getPlaceId());
        if (mAdRenderer == null) {
            VLog.e(TAG, "no renderer");
            finish();
            return;
        }

        // May be null; every callback below checks it before use.
        mAdRewardListener = CentralManager.getInstance().getAdRewardListener(mAdObject.getPlaceId());

        // Registers this activity for the placement; onDestroy undoes it with unsetTrigger.
        CentralManager.getInstance().setTrigger(mAdObject.getPlaceId(), this);

        mRootView = new RelativeLayout(this);

        // The holder must have a RelativeLayout layoutView (cast below), a mainImageView (its id
        // anchors the buttons) and a videoPlayer (a listener is added to it), or onCreate throws.
        mHolder = ViewCreator.getRewardLayoutByRenderer(
                this,
                mRootView,
                mAdObject,
                getRequestedOrientation(),
                SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight(),
                mAdRenderer);
        
        setContentView(mRootView);

        mReplay = new ImageView(this);
        mClose = new ImageView(this);
        mAction = mHolder.callToActionTextView;

        mReplay.setImageBitmap(ResFinder.getBitmapFromResPool("replay_button.png"));
        mClose.setImageBitmap(ResFinder.getBitmapFromResPool("cancel_button.png"));

        // r converts dp to pixels: each button is a 30dp square inset 7dp, so with r = 2 it is
        // 60x60 px with 14 px margins.
        float r = Utils.convertDpToPixelRatio(mRootView.getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (30f * r), (int) (30f * r));
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams((int) (30f * r), (int) (30f * r));
        // Each button image sits inside its own region layout. The region, not the image, takes
        // clicks and is what gets enabled or disabled.
        mReplayRegion = new RelativeLayout(mRootView.getContext());
        mCloseRegion = new RelativeLayout(mRootView.getContext());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        clp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlp.setMargins((int) (7 * r), (int) (7 * r), 0, 0);
        clp.setMargins(0, (int) (7 * r), (int) (7 * r), 0);
        mReplayRegion.addView(mReplay, rlp);
        mCloseRegion.addView(mClose, clp);

        RelativeLayout.LayoutParams rrlp = new RelativeLayout.LayoutParams(
                (int) (30f * r),
                (int) (30f * r));

        RelativeLayout.LayoutParams crlp = new RelativeLayout.LayoutParams(
                (int) (30f * r),
                (int) (30f * r));
        // The regions are anchored to the main image's top-left and top-right corners, so they
        // follow the image rather than the screen edges.
        rrlp.addRule(RelativeLayout.ALIGN_LEFT, mHolder.mainImageView.getId());
        rrlp.addRule(RelativeLayout.ALIGN_TOP, mHolder.mainImageView.getId());
        crlp.addRule(RelativeLayout.ALIGN_RIGHT, mHolder.mainImageView.getId());
        crlp.addRule(RelativeLayout.ALIGN_TOP, mHolder.mainImageView.getId());

        RelativeLayout mainLayoutView = (RelativeLayout) mHolder.layoutView;
        mainLayoutView.addView(mReplayRegion, rrlp);
        mainLayoutView.addView(mCloseRegion, crlp);

        // The controls start hidden and are only shown by onVideoCompletion.
        mReplay.setVisibility(View.INVISIBLE);
        mClose.setVisibility(View.INVISIBLE);
        if (mAction != null) {
            mAction.setVisibility(View.INVISIBLE);
        }

        // Replay returns to the playing state: it restarts the video, hides the end image and all
        // controls, then notifies the listener.
        mReplayRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mHolder != null && mHolder.videoPlayer != null) {
                    mHolder.videoPlayer.restart();
                }
                if (mHolder != null && mHolder.mainImageView != null) {
                    mHolder.mainImageView.setVisibility(View.INVISIBLE);
                }
                if (mReplay != null) {
                    mReplay.setVisibility(View.INVISIBLE);
                }
                if (mClose != null) {
                    mClose.setVisibility(View.INVISIBLE);
                }
                if (mAction != null) {
                    mAction.setVisibility(View.INVISIBLE);
                }
                if(mAdRewardListener != null) {
                    mAdRewardListener.onAdReplayed();
                }
            }
        });

        // Close only finishes; cleanup and onAdClosed happen in onDestroy.
        mCloseRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Controls stay disabled until the video completes
        mReplayRegion.setEnabled(false);
        mCloseRegion.setEnabled(false);
        // listener is a field initializer, so it already exists when onCreate runs.
        mHolder.videoPlayer.addListener(listener);
        // Back is blocked from here until the first completion; onBackPressed checks this flag.
        mDisableBackKey = true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Stretches the decor view to fill the screen, centred, over a black background with alpha
        // 0xc0 (192 of 255). updateViewLayout then applies the changed params to the already
        // attached window.
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // background dim
		if (VersionUtils.hasJellyBean()) {
			view.setBackground(new ColorDrawable(0xc0000000));
		} else {
			view.setBackgroundDrawable(new ColorDrawable(0xc0000000));
		}
        getWindowManager().updateViewLayout(view, lp);
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        // Maps the four sensor orientations to the portrait flag; any other value leaves it
        // unchanged.
        switch (screenOrientation) {
            case LANDSCAPE:
            case REVERSED_LANDSCAPE:
                mIsPortrait = false;
                break;
            case PORTRAIT:
            case REVERSED_PORTRAIT:
                mIsPortrait = true;
                break;
            default:
                break;
        }
    }

    /**
     * One listener per activity. mIsFinished lives in this anonymous instance, so the reward fires
     * at most once per activity, however often the video is replayed.
     */
    private VideoPlayer.VideoPlayerListener listener = new VideoPlayer.VideoPlayerListener() {

        private boolean mIsFinished = false;

        @Override
        public void onVideoStart(VideoPlayer adVideoPlayer, AdObject ad) {
            // Each start, including a replay's, locks the controls and the back key again.
            mReplayRegion.setEnabled(false);
            mCloseRegion.setEnabled(false);
            mDisableBackKey = true;
        }

        @Override
        public void onVideoPause(VideoPlayer adVideoPlayer, AdObject ad) {

        }

        @Override
        public void onVideoCompletion(VideoPlayer adVideoPlayer, AdObject ad) {
            if (mHolder != null && mHolder.mainImageView != null) {
                mHolder.mainImageView.setVisibility(View.VISIBLE);
            }
            if (mReplay != null) {
                mReplay.setVisibility(View.VISIBLE);
            }
            if (mClose != null) {
                mClose.setVisibility(View.VISIBLE);
            }
            if (mAction != null) {
                mAction.setVisibility(View.VISIBLE);
            }
            mReplayRegion.setEnabled(true);
            mCloseRegion.setEnabled(true);
            mDisableBackKey = false;
            // Reward only on the first completion
            if (!mIsFinished) {
                if(mAdRewardListener != null) {
                    // The reward is reported with the fixed values "n/a" and 0.0.
                    mAdRewardListener.onAdRewarded("n/a", 0.0);
                }
                mIsFinished = true;
            }
        }

        @Override
        public void onVideoMuted(VideoPlayer adVideoPlayer) {

        }

        @Override
        public void onVideoUnMuted(VideoPlayer adVideoPlayer) {

        }

    };

    @Override
    protected void onDestroy() {
        // placeId is captured up front so the zombie check below can still use it after the ad
        // object is released.
        String placeId = null;
        if (mAdObject != null) {
            placeId = mAdObject.getPlaceId();
            CentralManager.getInstance().unsetTrigger(mAdObject.getPlaceId());
        }

        //remove listener
        if (mHolder != null && mHolder.videoPlayer != null) {
            // Detached so the player no longer calls back into a destroyed activity.
            mHolder.videoPlayer.removeListener(listener);
        }

        // Reclaim used resource
        if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(
                    mRootView.getChildAt(0),
                    mAdObject);
        }

        // The ad object is released only after its view has been cleaned.
        CentralManager.getInstance().release(mAdObject);

        // For a zombie placement, the placement's resources and the shared renderer are freed as
        // well.
        if (CentralManager.getInstance().isZombie(placeId)) {
            CentralManager.getInstance().releaseResources(placeId);
            if (mAdRenderer != null) {
                mAdRenderer.release();
            }
        }

        // onAdClosed fires on every destroy where a listener was found, whether or not the reward
        // was given.
        if (mAdRewardListener != null) {
            mAdRewardListener.onAdClosed();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Impression tracking and the orientation sensor run only while the activity is in the
        // foreground.
        CentralManager.getInstance().resumeImpression(mAdObject);
        super.onResume();
        mOrientationManager.enable();
    }

    @Override
    public void onPause() {
        CentralManager.getInstance().pauseImpression(mAdObject);
        super.onPause();
        mOrientationManager.disable();
    }
    
    @Override
    public void onBackPressed(){
        // The back press is ignored while the flag is set, which is from onCreate and from each
        // video start until a completion.
        if (!mDisableBackKey) {
            super.onBackPressed();
        }
    }
}
