/*
 * Shows the full-screen interstitial as a dialog fragment. newInstance puts the ad object id in
 * the arguments, and onCreateView builds the holder through ViewCreator with the host activity's
 * requested orientation, then stretches the dialog window to the screen. Pause, resume and view
 * destruction report the ad object to CentralManager and save or release the video player. Unlike
 * FullScreenVideoActivity, it has no orientation listener and gives ViewCreator no close callback.
 */
package com.core.adnsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FullScreenVideoFragment extends DialogFragment {

    private static final String TAG = "FullScreenVideoFragment";
    private FullScreenInterstitialViewHolder mHolder;

    /**
     * The id is stored as a fragment argument so it is available again when the fragment is
     * recreated.
     */
    public static FullScreenVideoFragment newInstance(int adObjectId) {
        FullScreenVideoFragment frag = new FullScreenVideoFragment();
        Bundle args = new Bundle();
        args.putInt("adObjectId", adObjectId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created for the translucent theme to take effect.
        this.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    private AdObject getAdObject() {
        int adObjectId = getArguments().getInt("adObjectId");
        return CentralManager.getInstance().getAdObject(adObjectId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        // Get ad object
        AdObject adObject = this.getAdObject();

        // With no context or no ad object, the dialog is dismissed and no view is returned.
        if (context == null || adObject == null) {
            this.dismiss();
            return null;
        }

        mHolder = ViewCreator.getFullScreenInterstitialLayout(context, adObject, this.getActivity().getRequestedOrientation());
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // window settings are skipped.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        }

        return mHolder.layoutView;
    }

    @Override
    public void onDestroyView() {
        // Cleanup happens when the view goes away, since the holder is built for this view in
        // onCreateView.
        if (mHolder != null && mHolder.videoPlayer != null) {
            mHolder.videoPlayer.clean();
            mHolder.videoPlayer = null;
        }
        CentralManager.getInstance().unregisterViewByMyOwn(this.getAdObject());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        CentralManager.getInstance().resumeImpressionByMyOwn(this.getAdObject());
        super.onResume();
    }

    @Override
    public void onPause() {
        CentralManager.getInstance().pauseImpressionByMyOwn(this.getAdObject());
        if (mHolder != null && mHolder.videoPlayer != null) {
            mHolder.videoPlayer.savePlayBackPosition();
            mHolder.videoPlayer.saveMuteStatus();
        }
        super.onPause();
    }
}
