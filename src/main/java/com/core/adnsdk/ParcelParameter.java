package com.core.adnsdk;

/**
 * Key string constants kept in one place, so every reader and writer of a value refers to the same
 * key name.
 */
class ParcelParameter {
    public static final String ADOBJECT_ID = "adObjectId";
    public static final String DELAYED_MILLI_SECOND = "delayedMilliSecond";
    public static final String EXIT_NOTICE_STRING = "exitNoticeString";
    public static final String PREV_ORIENTATION = "prevOrientation";
    public static final String PORTRAIT_ONLY = "portraitOnly";
    public static final String URL = "url";
}
