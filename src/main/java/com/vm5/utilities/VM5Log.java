package com.vm5.utilities;

import android.util.Log;

/**
 * Both switches start off and are public, non-final fields, so nothing is written until a caller
 * sets one at runtime.
 */
public class VM5Log {
    /**
     * Turning this on enables every level, errors included, whatever the error-only switch says.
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
     * The two-argument overloads nest the caller's tag under the fixed one, so "Net" logs as
     * "VMFive.Net".
     */
    public static void d(final String TAG2, final String msg) {
    	if(isLoggingEnabled())
    		Log.d(TAG + "." + TAG2, msg);
    }

    public static void i(final String msg) {
    	if(isLoggingEnabled())
    		Log.i(TAG, msg);
    }

    public static void i(final String TAG2, final String msg) {
    	if(isLoggingEnabled())
    		Log.i(TAG + "." + TAG2, msg);    	
    }

    public static void w(final String msg) {
    	if(isLoggingEnabled())
    		Log.w(TAG, msg);
    }

    public static void w(final String TAG2, final String msg) {
    	if(isLoggingEnabled())
    		Log.w(TAG + "." + TAG2, msg);
    }
    
	// Errors are also logged when only error logging is enabled
	public static void e(final String msg) {
		if(isLoggingEnabled() || isErrorLoggingEnabled())
			Log.e(TAG, msg);
	}

	public static void e(final String TAG2, final String msg) {
		if(isLoggingEnabled() || isErrorLoggingEnabled())
			Log.e(TAG + "." + TAG2, msg);
	}

    public static void v(final String msg) {
    	if(isLoggingEnabled())
    		Log.v(TAG, msg);
    }

	public static void v(final String TAG2, final String msg) {
		if(isLoggingEnabled())
			Log.v(TAG + "." + TAG2, msg);
	}
}
