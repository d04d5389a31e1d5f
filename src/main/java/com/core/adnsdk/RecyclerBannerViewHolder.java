package com.core.adnsdk;

import android.view.View;
import android.widget.ImageView;

/**
 * The ViewHolder for the Banner object.
 * It should not be used by end users directly. However, users could customize the rendering UI by
 * creating and registering a RecyclerAdRenderer. The class RecyclerAdRenderer and
 * RecyclerBannerViewBinder provide a easier and standard way for customizing views.
 */
public class RecyclerBannerViewHolder extends RecyclerBaseViewHolder {
    private static final String TAG = "RecyclerBannerViewHolder";

    public ImageView loadingImageView;
    public ImageView mainImageView;
    public VideoPlayer videoPlayer;

    public RecyclerBannerViewHolder(View view){
        super(view);
    }

    /**
     * Looks up each bound view in the given layout. The loading view is assigned only when found,
     * and the others take whatever findViewById returns. If a cast fails, the later fields stay
     * null, yet the holder is still returned.
     */
    public static RecyclerBannerViewHolder createFromBinder(final View view, final RecyclerBannerViewBinder viewBinder) {
        RecyclerBannerViewHolder recyclerBannerViewHolder = new RecyclerBannerViewHolder(view);
        try {
            if(view.findViewById(viewBinder.loadingId)!=null)
                recyclerBannerViewHolder.loadingImageView = (ImageView)view.findViewById(viewBinder.loadingId);
            recyclerBannerViewHolder.mainImageView = (ImageView)view.findViewById(viewBinder.mainImageId);
            recyclerBannerViewHolder.videoPlayer = (VideoPlayer)view.findViewById(viewBinder.videoPlayerId);
        }catch (ClassCastException exception) {
            VLog.e(TAG,"Can not cast view from view binder");
        }
        return recyclerBannerViewHolder;
    }
}
