/*
 * Sizes and decodes image files: it reads only the bounds to get dimensions, scales a size to fit
 * inside or cover a box while keeping its aspect, and decodes with a power-of-two subsample toward
 * a requested size.
 */
package com.core.adnsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class BitmapUtils {

    /**
     * Reads only the bounds of the image file; a file that can't be read gives 0x0.
     */
    public static Point getBitmapDimension(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory sets outWidth and outHeight to -1 when it can't read the file, so max
        // turns those into 0.
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Fits the image into the required box, and with boundToSource never beyond the image's own size.
     */
    public static Point getBitmapDimension(Point image, Point required, boolean isFit, boolean boundToSource) {
        Point dim = calculateFitDimension(image.x, image.y, required.x, required.y, isFit);
        // Both sides are reset together, which keeps the aspect; for example, a 100x50 image fit
        // into a 400x400 box first gives 400x200, which is larger, so the result becomes 100x50.
        if (boundToSource && (image.x < dim.x || image.y < dim.y)) {
            dim.x = image.x;
            dim.y = image.y;
        }
        return dim;
    }

    /**
     * Scales the source to the box keeping its aspect: inside the box when isFit, else covering it.
     */
    public static Point calculateFitDimension(int srcWidth, int srcHeight, int boxWidth, int boxHeight, boolean isFit) {
        // A source with no size gives the box, and an empty box gives the source, so neither ratio
        // below can divide by zero.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new Point(boxWidth, boxHeight);
        }
        if (boxWidth <= 0 || boxHeight <= 0) {
            return new Point(srcWidth, srcHeight);
        }
        double scaleX = (double) boxWidth / srcWidth;
        double scaleY = (double) boxHeight / srcHeight;
        // For example, 200x100 into a 100x100 box gives scaleX 0.5 and scaleY 1.0; fit uses 0.5
        // and returns 100x50, while cover uses 1.0 and returns 200x100.
        double scale = isFit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        return new Point((int) Math.round(srcWidth * scale), (int) Math.round(srcHeight * scale));
    }

    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // The sample size doubles only while the halved image would still meet the
                // request; for example, 1000x800 with a 200x200 request goes to 2 (500x400), then
                // to 4 (250x200), and stops before 8 (125x100), so the decoded bitmap is never
                // smaller than asked.
                while (options.outWidth / (sampleSize * 2) >= reqWidth
                        && options.outHeight / (sampleSize * 2) >= reqHeight) {
                    sampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
