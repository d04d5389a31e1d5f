/*
 * Loads the SDK's images from the class path and caches each one by name. The cache is shared by
 * the whole process, and each method locks on the class.
 */
package com.resources.reflection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vm5.utilities.VM5Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Finds the SDK's own images. They ship as PNG files on the class path beside this class, so the
 * SDK needs no Android resources of its own. Each decoded bitmap is kept for later calls.
 */
public class ResFinder {
    private static final String TAG = "ResFinder";

    /**
     * Keyed by the name passed in; guarded by the class lock on both methods.
     */
    private static final HashMap<String, Bitmap> sBitmapPool = new HashMap<String, Bitmap>();

    /**
     * Returns the image named by its file name, e.g. "ic_close.png", or null when there is none.
     */
    public static synchronized Bitmap getBitmapFromResPool(String name) {
        if (name == null) {
            return null;
        }

        Bitmap bitmap = sBitmapPool.get(name);
        // A cached bitmap that has since been recycled is loaded again rather than returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        // A name without a leading slash is looked up in this class's package folder,
        // com/resources/reflection.
        InputStream in = ResFinder.class.getResourceAsStream(name);
        if (in == null) {
            VM5Log.e(TAG, "getBitmapFromResPool: no image " + name);
            return null;
        }

        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        // A stream that fails to decode is not cached, so a later call tries again.
        if (bitmap != null) {
            sBitmapPool.put(name, bitmap);
        }
        return bitmap;
    }

    /**
     * Forgets the cached bitmaps without recycling them, since views may still show them.
     */
    public static synchronized void clearCache() {
        sBitmapPool.clear();
    }
}
