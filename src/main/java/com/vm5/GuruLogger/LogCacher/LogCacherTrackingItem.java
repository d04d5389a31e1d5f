/*
 * The same row type as KinesisTrackingItem, used under the LogCacher package; it adds no fields or
 * behaviour.
 */
package com.vm5.GuruLogger.LogCacher;

import com.vm5.GuruLogger.KinesisLogStream.KinesisTrackingItem;

/**
 * One row of the guru table in logCacher.db: the same row that the Kinesis stream queues.
 */
class LogCacherTrackingItem extends KinesisTrackingItem {

    public LogCacherTrackingItem() {
    }

    public LogCacherTrackingItem(String stream, String tag, String log) {
        // Stamps the current time just as the parent constructor does.
        super(stream, tag, log);
    }
}
