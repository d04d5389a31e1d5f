package com.core.adnsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The interface that describe the render methods of the ADN Ad's Banner objects.
 * Any class that implements RecyclerAdRenderer can be used to render the ad views in Recycler view.
 */
public interface RecyclerAdRenderer {
    /**
     * The initialization method that allows user do some pre-processes before rendering ad views, such
     * as set options for loading images, registering broadcast receivers, etc. for complex renderers.
     * @param context The Activity instance that ADNSDK request to render its ad view.
     */
    abstract void init(Activity context);
    /**
     * The method that ADNSDK use to create a view object for the ad object.
     * In common case, it should be implemented in the user applciation code for creating and customize
     * a view instance to show the ad details.
     * @param context The Activity instance that ADNSDK request to render its ad view.
     * @param parent The parent view that the created view will be added to.
     * @param adBaseSpec The instance of the AdBaseSpec class that contains information of the ad.
     * @return A view object constructed by given parent and ad spec information.
     */
    abstract View createAdView(Activity context, ViewGroup parent, AdBaseSpec adBaseSpec);

    /**
     * The method that ADNSDK use to prepare the ad view while the ad is loading.
     * @param view The view that is used to render ad. It could be the view returned by createAdView or
     *             any other view that was originally assigned by Recycler View.
     * @param adObject The instance of the AdObject class that contains information of the ad.
     */
    abstract void loadingAdView(View view, AdObject adObject);

    /**
     * The method that ADNSDK use to render ad images and binding behaviors to the ad view.
     * Users will be able to customize this method to do more complicated works when loading the ad.
     * @param view The view that is used to render ad. It could be the view returned by createAdView or
     *             any other view that was originally assigned by Recycler View.
     * @param adObject The instance of the AdObject class that contains information of the ad.
     * @param ctaViews The list of views that ADNSDK should bind on-click listeners for triggering actions when it is clicked.
     * @param prefetch The raw ad images that are downloaded by ADNSDK in advance.
     */
    abstract void renderAdView(View view, AdObject adObject, ArrayList<View> ctaViews, HashMap<String, Bitmap> prefetch);

    /**
     * The method that ADNSDK use to clean unnecessary objects binded to the given view.
     * @param view The view that is used to render ad. It could be the view returned by createAdView or
     *             any other view that was originally assigned by Recycler View.
     * @param adObject The instance of the AdObject class that contains information of the ad.
     */
    abstract void cleanAdView(View view, AdObject adObject);

    /**
     * The method that ADNSDK use to release the renderer.
     * Any objects which should be destroyed at that point can be released in this method.
     */
    abstract void release();

}
