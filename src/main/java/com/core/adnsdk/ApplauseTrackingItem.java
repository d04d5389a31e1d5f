/*
 * Holds one stored tracking entry: its row id, the URL kept as its log text, and a time in
 * milliseconds; the no-argument constructor leaves all three for setters to fill.
 */
package com.core.adnsdk;

/**
 * A row of ApplauseTrackingItemDAO: a tracking URL waiting to be sent.
 */
class ApplauseTrackingItem {
    private long mId;
    private String mLog;
    private long mDatetime;

    ApplauseTrackingItem() {
    }

    /**
     * The time is stamped from the wall clock, and the id stays 0 until setId gives it one.
     */
    ApplauseTrackingItem(String url) {
        mLog = url;
        mDatetime = System.currentTimeMillis();
    }

    long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    String getLog() {
        return mLog;
    }

    void setLog(String log) {
        mLog = log;
    }

    long getDatetime() {
        return mDatetime;
    }

    void setDatetime(long datetime) {
        mDatetime = datetime;
    }
}
