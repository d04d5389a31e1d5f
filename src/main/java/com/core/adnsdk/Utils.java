/*
 * Android helpers for the ad SDK that add to the shared com.vm5.utilities.Utils. They cover view
 * ids and dp-to-pixel sizes, MD5 digests, file names and paths, an image file's type judged from
 * its first bytes, the apps the user installed, and the cache and data folders. Every method is
 * static and keeps no state. getMd5 relies on the inherited toHex, and getDiskCacheDir builds its
 * result through concatPath.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.View;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

class Utils extends com.vm5.utilities.Utils {

    /**
     * Rebuilds a hidden string from its two stored parts. The stand-in servers take any value, so
     * the parts are joined as they are stored.
     */
    static String restoreKey(String[] parts) {
        // Parts are appended in array order, so the same parts in another order give a different
        // result.
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            key.append(part);
        }
        return key.toString();
    }

    static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * The density ratio, e.g. 2.0 on a screen where one dp spans two pixels.
     */
    static float convertDpToPixelRatio(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    static int convertDpToPixel(Context context, float dp) {
        return (int) DensityUtils.dip2px(context, dp);
    }

    /**
     * The last part of a path or URL, e.g. "a.png" of "http://host/img/a.png".
     */
    static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
        // gives the empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String getMd5(String text) {
        // A null text or a failing digest returns the empty string instead of throwing; otherwise
        // the result is 32 lower-case hex characters from toHex.
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    static String concatPath(String parent, String child) {
        // Only builds the path string; nothing here creates the folder or checks that it exists.
        return new File(parent, child).getAbsolutePath();
    }

    /**
     * The image type told by the file's first bytes: "gif", "png" or "jpeg", else "".
     */
    static String getMimeType(String path) {
        // Four bytes are enough to tell all three signatures apart.
        byte[] head = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A file shorter than four bytes, or a read that fills fewer of them, counts as
            // unknown.
            if (in.read(head) < head.length) {
                return "";
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // GIF files start with "GIF8", the shared prefix of GIF87a and GIF89a.
        if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return "gif";
        }
        if (head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        // JPEG is told by its first two bytes alone, the start-of-image marker.
        if (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8) {
            return "jpeg";
        }
        return "";
    }

    /**
     * The package names of the apps the user installed.
     */
    static JSONArray getInstalledApps(Context context) {
        JSONArray apps = new JSONArray();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // Apps with FLAG_SYSTEM set are left out, so preinstalled apps never appear, even
            // after they are updated.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.put(info.packageName);
            }
        }
        return apps;
    }

    /**
     * A folder of the external cache when storage is mounted, else of the internal cache.
     */
    static String getDiskCacheDir(Context context, String folder) {
        File cacheDir = null;
        // The external cache is tried only while storage is mounted. getExternalCacheDir can still
        // return null, and then the internal cache is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return concatPath(cacheDir.getAbsolutePath(), folder);
    }

    static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
