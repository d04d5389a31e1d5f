/*
 * Finds the video player, call-to-action and countdown views named by a
 * FullScreenInterstitialViewBinder in an inflated layout and keeps typed references to them, with
 * the root view held by BaseViewHolder.
 */
package com.core.adnsdk;

import android.view.View;
import android.widget.TextView;

class FullScreenInterstitialViewHolder extends BaseViewHolder {
    private static final String TAG = "FullScreenInterstitialViewHolder";

    public VideoPlayer videoPlayer;
    public TextView countDown;
    public TextView action;

    private FullScreenInterstitialViewHolder(final View layoutView) {
        super(layoutView);
    }

    /**
     * Returns null when a found view has the wrong type. A missing id only leaves that field null,
     * because casting null never throws.
     */
    static FullScreenInterstitialViewHolder createFromBinder(final View view,
                                                               final FullScreenInterstitialViewBinder binder) {
        final FullScreenInterstitialViewHolder holder = new FullScreenInterstitialViewHolder(view);

        try {
            holder.action = (TextView)view.findViewById(binder.callToActionId);
            holder.videoPlayer = (VideoPlayer)view.findViewById(binder.videoPlayerId);
            holder.countDown = (TextView)view.findViewById(binder.countDownId);
        } catch (ClassCastException exception) {
            VLog.e(TAG, "Can not cast view from view binder");
            return null;
        }

        return holder;
    }
}
