/*
 * One queued log entry: its row id, stream, tag, log text and the time it was queued in
 * milliseconds.
 */
package com.vm5.GuruLogger.KinesisLogStream;

/**
 * One row of the guru table: a queued log of a stream and tag, and when it was queued.
 */
public class KinesisTrackingItem {
    private long mId;
    private String mStream;
    private String mTag;
    private String mLog;
    private long mDatetime;

    /**
     * Leaves every field at zero or null, to be filled in through the setters.
     */
    public KinesisTrackingItem() {
    }

    public KinesisTrackingItem(String stream, String tag, String log) {
        mStream = stream;
        mTag = tag;
        mLog = log;
        // The wall clock in milliseconds since the epoch, taken when the item is created.
        mDatetime = System.currentTimeMillis();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getStream() {
        return mStream;
    }

    public void setStream(String stream) {
        mStream = stream;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getLog() {
        return mLog;
    }

    public void setLog(String log) {
        mLog = log;
    }

    public long getDatetime() {
        return mDatetime;
    }

    public void setDatetime(long datetime) {
        mDatetime = datetime;
    }
}
