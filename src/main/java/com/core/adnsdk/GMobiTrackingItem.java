/*
 * Plain mutable holder with no checks: every field has a getter and a setter, and the only logic
 * is that the four-argument constructor stamps datetime with the wall clock at creation.
 */
package com.core.adnsdk;

/**
 * One row of the "gmobi" tracking table: the JSON log to post to url, with the session and mode it
 * was made in. GMobiTrackingItemDAO reads and writes it.
 */
class GMobiTrackingItem {
    private long id;
    private String sid;
    private boolean testMode;
    private String log;
    private String url;
    private long datetime;

    /**
     * Leaves every field at its default (id 0, testMode false, datetime 0, strings null), so
     * whoever fills it must set each field it needs.
     */
    GMobiTrackingItem() {
    }

    /**
     * datetime is System.currentTimeMillis() at construction, while id stays 0 until setId is
     * called.
     */
    GMobiTrackingItem(String sid, boolean testMode, String log, String url) {
        this.sid = sid;
        this.testMode = testMode;
        this.log = log;
        this.url = url;
        this.datetime = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean getTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }
}
