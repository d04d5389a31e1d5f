/*
 * Converts between pixels, dp and sp using the context's display metrics, and parses size strings
 * with those units into pixels.
 */
package com.core.adnsdk;

import android.content.Context;
import android.util.TypedValue;

class DensityUtils {

    public static float dip2px(Context context, float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dpValue, context.getResources().getDisplayMetrics());
    }

    public static float sp2px(Context context, float spValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            spValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by the density factor. For example, 300 px at density 2.0 gives 150 dp.
     */
    public static float px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }

    /**
     * Lower-cases the string, then reads the unit suffix. "12px" gives 12, "14sp", "8dp" and
     * "8dip" are scaled, a bare "20" gives 20, and anything else gives defaultValue. Numbers must
     * be whole: "1.5dp" or " 12px" throw NumberFormatException, and a null string throws
     * NullPointerException.
     */
    public static float getPxFromString(Context context, String pxString, float defaultValue) {
        String temp = pxString.toLowerCase();
        if (temp.endsWith("px")) {
            return Integer.parseInt(temp.substring(0, temp.indexOf("px")));
        } else if (temp.endsWith("sp")) {
            return sp2px(context, Integer.parseInt(temp.substring(0, temp.indexOf("sp"))));
        } else if (temp.endsWith("dp") || temp.endsWith("dip")) {
            return dip2px(context, Integer.parseInt(temp.substring(0, temp.indexOf("d"))));
        } else if (temp.matches("\\d+")) {
            return Integer.parseInt(temp);
        } else {
            return defaultValue;
        }
    }
}
