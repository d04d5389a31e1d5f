/*
 * Static helpers shared across the SDK: the UTC offset, hex and Base64 conversion, network checks,
 * and a stack trace as text. Network checks go through getActiveNetworkInfo, which treats a
 * missing connectivity service as no network.
 */
package com.vm5.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TimeZone;

public class Utils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The device's current offset from UTC, in hours.
     */
    public static double getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The offset includes daylight saving in force now, e.g. 19800000 ms / 3600000.0 = 5.5
        // hours.
        return tz.getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops the sign extension, e.g. byte -1 (0xFF) gives "ff".
            out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static byte[] fromHex(String hex) {
        // An odd-length string drops its last character, e.g. "abc" gives one byte.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Accepts upper- or lower-case digits; any non-hex pair throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    public static String toBase64(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text stays on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi and ethernet count as fast, and so does a mobile network of 3G or better.
     */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected network that is not mobile counts as fast, not only Wi-Fi and ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the listed 2G-era subtypes and an unknown subtype count as slow; any other, such as
        // UMTS, HSPA or LTE, counts as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    public static String getExceptionCallStack(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active; both callers then report
        // false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
