package com.core.adnsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Dialog version of InterstitialActivity, using the same parameter keys in its arguments bundle.
 * It closes with dismiss(), and it passes no close listener, so the back key is never locked here.
 */
public class InterstitialFragment extends DialogFragment {
    private final static String TAG = "InterstitialFragment";

    private AdRenderer mAdRenderer;
    private InterstitialViewHolder mHolder;
    private AdObject mAdObject;

    private RelativeLayout mRootView;

    /**
     * The bundle keys must match the ones the getters below read.
     */
    public static InterstitialFragment newInstance(int adObjectId, int delayedMilliSecond, boolean portraitOnly, int prevOrientation, String exitNoticeString) {

        InterstitialFragment frag = new InterstitialFragment();
        Bundle args = new Bundle();
        args.putInt("adObjectId", adObjectId);
        args.putInt("delayedMilliSecond", delayedMilliSecond);
        args.putBoolean("portraitOnly", portraitOnly);
        args.putInt("prevOrientation", prevOrientation);
        args.putString("exitNoticeString", exitNoticeString);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Same sequence as InterstitialActivity.reset. The new id goes into the arguments so that
     * getAdObject, onResume and onPause see it.
     */
    public void reset(int adObjectId) {
        getArguments().putInt("adObjectId", adObjectId);

        if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
        }
        CentralManager.getInstance().release(mAdObject);

        mAdObject = getAdObject();
        if (mAdObject == null) {
            VLog.e(TAG, "no ad object");
            dismiss();
            return;
        }

        mAdRenderer = CentralManager.getInstance().getAdRenderer(mAdObject.getPlaceId());
        if (mAdRenderer == null) {
            VLog.e(TAG, "no renderer");
            dismiss();
            return;
        }

        mHolder = ViewCreator.getInterstitialLayoutByRenderer(getActivity(), mRootView, mAdObject,
                mExitRunnable,
                SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                getExitNoticeString(),
                getDelayedMilliSecond(),
                null,
                mAdRenderer);
    }

    /**
     * Exit runnable.
     */
    private Runnable mExitRunnable = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }
    };
    /**
     * Gets the ad object.
     * @return the ad object
     */
    private AdObject getAdObject() {
        // Bundle.getInt returns 0 when the key is absent.
        int adObjectId = getArguments().getInt("adObjectId");
        return CentralManager.getInstance().getAdObject(adObjectId);
    }

    /**
     * Gets the delayed milli second.
     * @return the delayed milli second
     */
    private int getDelayedMilliSecond() {
        return getArguments().getInt("delayedMilliSecond");
    }

    /**
     * Gets the flag that ads only support portrait orientation.
     * @return true support portrait orientation only, otherwise false
     */
    private boolean getPortraitOnly() {
        return getArguments().getBoolean("portraitOnly");
    }

    /**
     * Gets the previous orientation.
     * @return the screen orientation
     */
    private int getPrevOrientation() {
        return getArguments().getInt("prevOrientation");
    }

    /**
     * Gets the exit notice string.
     * @return the exit notice string
     */
    private String getExitNoticeString() {
        return getArguments().getString("exitNoticeString");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, so it is set in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super.
    }

    /**
     * Gets the status bar height.
     * @return the status bar height
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity();

        // Without an activity or an ad object, the fragment dismisses itself and returns no view.
        mAdObject = getAdObject();
        if (context != null && mAdObject != null) {
            mAdRenderer = CentralManager.getInstance().getAdRenderer(mAdObject.getPlaceId());
            if (mAdRenderer == null) {
                VLog.e(TAG, "no renderer");
                dismiss();
                return null;
            }
            mAdRenderer.init((Activity)context);
            mRootView = new RelativeLayout(context);
            mHolder = ViewCreator.getInterstitialLayoutByRenderer(context, mRootView, mAdObject,
                    mExitRunnable,
                    SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                    SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                    getExitNoticeString(),
                    getDelayedMilliSecond(),
                    null,
                    mAdRenderer);

            Dialog dialog = getDialog();
            if (dialog != null) {
                // Window features must be requested before the dialog's content is set; the root
                // view returned below has not been attached yet.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xC0000000));
            }

            return mRootView;

        } else {
            dismiss();
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable() {
            @Override
            public void run() {
                if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
                    mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
                }

                ViewCreator.getInterstitialLayoutByRenderer(getActivity(), mRootView, mAdObject,
                        mExitRunnable,
                        SDKController.getInstance().getDeviceInfo().getCurrentScreenWidth(),
                        SDKController.getInstance().getDeviceInfo().getCurrentScreenHeight() - getStatusBarHeight(),
                        getExitNoticeString(),
                        getDelayedMilliSecond(),
                        null,
                        mAdRenderer);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // placeId is null when no ad object was resolved. Unlike the activity, resources are
        // released here without an isZombie check.
        String placeId = null;
        if (mAdObject != null) {
            placeId = mAdObject.getPlaceId();
        }

        if (mAdRenderer != null && mRootView.getChildAt(0) != null) {
            mAdRenderer.cleanAdView(mRootView.getChildAt(0), mAdObject);
        }
        CentralManager.getInstance().release(mAdObject);

        // Make sure to release resources that will not be reused.
        CentralManager.getInstance().releaseResources(placeId);
        if (mAdRenderer != null) {
            mAdRenderer.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The ad object is looked up again by the current argument id, so after reset it refers to
        // the new ad.
        CentralManager.getInstance().resumeImpression(getAdObject());
        super.onResume();
    }

    @Override
    public void onPause() {
        CentralManager.getInstance().pauseImpression(getAdObject());
        super.onPause();
    }
}
