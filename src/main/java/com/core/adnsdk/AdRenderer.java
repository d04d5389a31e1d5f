package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contract: createAdView builds the view, renderAdView fills it, and cleanAdView clears it.
 * release is called when setAdRenderer replaces a renderer and when the owner is destroyed.
 */
public interface AdRenderer {
    /**
     * Initialize the renderer.
     * @param activity host activity
     */
    void init(Activity activity);

    /**
     * Create the ad view.
     * @param activity host activity
     * @param parent parent view group
     * @param spec ad spec
     */
    View createAdView(Activity activity, ViewGroup parent, AdBaseSpec spec);

    /**
     * Show the ad view in its loading state.
     * @param view ad view
     */
    void loadingAdView(View view, AdObject ad);

    /**
     * Render the ad into the view.
     * @param view adview created by 'createAdView'
     * @param ad ad to render
     * @param adedViews added views which can be modified
     * @param picMap mapping of src and pic. you can reset pic for added views.
     */
    void renderAdView(View view, AdObject ad, ArrayList<View> adedViews, HashMap<String, Bitmap> picMap);

    /**
     * Clean up the ad view.
     * @param view ad view
     */
    void cleanAdView(View view, AdObject ad);

    /**
     * Release the renderer.
     */
    void release();
}
