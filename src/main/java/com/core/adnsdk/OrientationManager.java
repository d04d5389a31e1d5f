/*
 * Readings arrive through onOrientationChanged, which sorts each angle into one of four buckets
 * and compares it with the last reported one. The listener is called only on a change, so small
 * tilts inside one bucket cause no callbacks. The listener may be null, and the stored orientation
 * still updates.
 */
package com.core.adnsdk;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's rotation in degrees into one of four screen orientations and tells the
 * listener only when that orientation changes. Events flow between enable() and disable().
 */
class OrientationManager extends OrientationEventListener {
    private static final String TAG = "OrientationManager";

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    public enum ScreenOrientation {
        LANDSCAPE, PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT
    }

    private final OrientationListener mListener;
    // null until the first reading, which is always reported
    private ScreenOrientation mScreenOrientation;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        mListener = listener;
    }

    /**
     * Each orientation takes the 90 degrees around its own angle: 0 is portrait, 90 reversed
     * landscape, 180 reversed portrait and 270 landscape. A device lying flat gives no reading.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN leaves the last orientation in place, so picking the device up again
        // reports nothing unless the bucket has changed.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        ScreenOrientation screenOrientation;
        // Example: 30 and 330 both give PORTRAIT, 100 gives REVERSED_LANDSCAPE, 200 gives
        // REVERSED_PORTRAIT and 300 gives LANDSCAPE. The boundaries 45, 135 and 225 fall into the
        // next bucket, and 315 counts as PORTRAIT.
        if (orientation >= 315 || orientation < 45) {
            screenOrientation = ScreenOrientation.PORTRAIT;
        } else if (orientation < 135) {
            screenOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation < 225) {
            screenOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else {
            screenOrientation = ScreenOrientation.LANDSCAPE;
        }

        // Moving from 40 to 50 degrees reports REVERSED_LANDSCAPE once, and further readings up to
        // 134 report nothing.
        if (screenOrientation != mScreenOrientation) {
            mScreenOrientation = screenOrientation;
            VLog.d(TAG, "onOrientationChanged: " + screenOrientation);
            if (mListener != null) {
                mListener.onOrientationChange(screenOrientation);
            }
        }
    }
}
