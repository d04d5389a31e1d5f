/*
 * Keeps log records for one stream and tag in a local SQLite store and replays them oldest first
 * through a caller-supplied LogSender. Every store and send step runs as a task on one
 * single-thread executor, so steps happen in submission order and mFlushing is only touched on
 * that thread. A flush sends the head record; the sender's onSendSuccess deletes it and sends the
 * next, until none is left or onSendFailed ends the round.
 */
package com.vm5.GuruLogger.LogCacher;

import android.content.Context;

import com.vm5.utilities.VM5Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log cacher
 */
public class LogCacher {
    private static final String TAG = "LogCacher";

    /**
     * Callback when flush process
     */
    public interface LogSender {
        public void send(String record);
        /**
         * Called when a round ends: no record left, a store error, a failed send, or a resent
         * record that is no longer the head.
         */
        public void stopSending();
    }

    /**
     * Static, so a store that fails to open in any instance turns off saving and flushing for all
     * instances in the process.
     */
    private static boolean mInRetryMode = true;

    private LogCacherTrackingItemDAO mTrackingItemDAO;

    /**
     * Set from a round's first send until it ends; flush returns early while it is set, so rounds
     * never overlap.
     */
    private boolean mFlushing = false;
    private LogSender mSender;

    private String mStreamName;
    private String mTagName;

    private Context mContext;
    private ExecutorService mExecutor;

    /**
     * Constructor
     */
    public LogCacher(Context context, String path, String streamName, String tagName) {
        mContext = context;
        mStreamName = streamName;
        mTagName = tagName;
        mExecutor = Executors.newSingleThreadExecutor();

        try {
            mTrackingItemDAO = new LogCacherTrackingItemDAO(context);

        } catch(Exception e) {
            VM5Log.e(TAG, "Can not create FileRecordStore, using sync mode: " + e.toString());
            // mTrackingItemDAO stays null here; the early returns on this flag keep saveLog, flush
            // and the send callbacks from using it.
            mInRetryMode = false;
        }
    }

    public void setLogSender(LogSender sender) {
        mSender = sender;
    }

    public void saveLog(String log) {
        if(!mInRetryMode) {
            return;
        }

        mExecutor.submit(new LogCacherSaveRunnable(log));
    }

    public void flush() {
        if(!mInRetryMode) {
            return;
        }

        mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				
				if(mFlushing) {
					return;
				}
				try {
		            LogCacherTrackingItem trackingItem = mTrackingItemDAO.get(mStreamName, mTagName);

		            if(trackingItem == null) {
		                mSender.stopSending();
		                return;
		            }

		            String firstRecord = trackingItem.getLog();
		            mFlushing = true;
		            mSender.send(firstRecord);

		        }catch(Exception e) {
		            VM5Log.e(TAG, "Can not remove the first record: " + e.toString());

		            mFlushing = false;
		            mSender.stopSending();
		        }
			}
		});
        
    }

    /**
     * Sends the record again only if it equals the log of the oldest stored row for the stream and
     * tag; otherwise the round ends.
     */
    public void resend(String record) {
		final String resendRecord = record;
    	mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				LogCacherTrackingItem trackingItem = mTrackingItemDAO.get(mStreamName, mTagName);
				
				String firstRecord = "";
				
				if(trackingItem != null){
					firstRecord = trackingItem.getLog();
				}
				
				if(firstRecord.equals(resendRecord)){
					mSender.send(resendRecord);
				}else{
					mFlushing = false;
					mSender.stopSending();
				}
			}
		});
    }

    public void onSendSuccess() {
        if(!mInRetryMode) {
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // delete(stream, tag) drops the lowest-id row, the same row get handed to the
                // sender, so the record just sent is the one removed.
                try {
                	// Delete sent log
                    mTrackingItemDAO.delete(mStreamName, mTagName);
                    // Get next candidate record
                    LogCacherTrackingItem trackingItem = mTrackingItemDAO.get(mStreamName, mTagName);

                    if(trackingItem == null) {
                        mFlushing = false;
                        mSender.stopSending();
                    } else {
                        String firstRecord = trackingItem.getLog();
                        mSender.send(firstRecord);
                    }

                } catch(Exception e) {
                    VM5Log.e(TAG, "Can not remove the first record: " + e.toString());

                    mFlushing = false;
                    mSender.stopSending();
                }
            }
        });
    }

    public void onSendFailed() {
        if(!mInRetryMode) {
            return;
        }
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                mFlushing = false;
                mSender.stopSending();

            }
        });
    }

    public void release() {
        // Destroy executor
        if(mExecutor != null) {
            // Queued tasks still run after shutdown, but mExecutor is null afterwards, so release
            // must come last.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * The asynchronous task to save record to local store
     */
    private class LogCacherSaveRunnable implements Runnable {
        private String mRecordString;

        /**
         * Constructor
         */
        public LogCacherSaveRunnable(String recordString) {
            mRecordString = recordString;
        }

        /**
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Each save appends one row; its autoincrement id fixes its place in the send order.
            LogCacherTrackingItem trackingItem = new LogCacherTrackingItem(mStreamName, mTagName, mRecordString);
            mTrackingItemDAO.insert(trackingItem);
        }
    }
}
