/*
 * Wraps android.util.Log behind two static switches: debug, info, warning and verbose output
 * appear only when LOGGING_ENABLED is set, while errors appear when either switch is set. Both
 * start false, so nothing is logged until a caller sets one.
 */
package com.vm5.utilities;

import android.util.Log;

public class VM5Log {
    /**
     * Public and mutable, and read on every call, so changing it at runtime takes effect on the
     * next log call.
     */
    public static boolean LOGGING_ENABLED = false;
    public static boolean ERROR_LOGGING_ENABLED = false;
    private static final String TAG = "VMFive";

    public static boolean isLoggingEnabled() {
        return LOGGING_ENABLED;
    }
    public static boolean isErrorLoggingEnabled() {
        return ERROR_LOGGING_ENABLED;
    }

    public static void d(final String msg) {
    	if(isLoggingEnabled())
    		Log.d(TAG, msg);
    }

    /**
     * A caller tag is joined to the fixed tag, so "Net" logs under "VMFive.Net".
     */
    public static void d(final String tag, final String msg) {
    	if(isLoggingEnabled())
    		Log.d(TAG + "." + tag, msg);
    }

    public static void i(final String msg) {
    	if(isLoggingEnabled())
    		Log.i(TAG, msg);
    }

    public static void i(final String tag, final String msg) {
    	if(isLoggingEnabled())
    		Log.i(TAG + "." + tag, msg);    	
    }

    public static void w(final String msg) {
    	if(isLoggingEnabled())
    		Log.w(TAG, msg);
    }

    public static void w(final String tag, final String msg) {
    	if(isLoggingEnabled())
    		Log.w(TAG + "." + tag, msg);
    }
    
	// Errors are also logged when only error logging is enabled
	public static void e(final String msg) {
		if(isLoggingEnabled() || isErrorLoggingEnabled())
			Log.e(TAG, msg);
	}

	public static void e(final String tag, final String msg) {
		if(isLoggingEnabled() || isErrorLoggingEnabled())
			Log.e(TAG + "." + tag, msg);
	}

    public static void v(final String msg) {
    	if(isLoggingEnabled())
    		Log.v(TAG, msg);
    }

	public static void v(final String tag, final String msg) {
		if(isLoggingEnabled())
			Log.v(TAG + "." + tag, msg);
	}
}
