/*
 * Queues log records for one Kinesis stream and tag in SQLite and sends them from a background
 * thread, one at a time. submit checks the record's stream, stores its JSON as a row and wakes the
 * TrackThread. The thread waits while no rows match. Otherwise it takes the oldest matching row,
 * gzips it into a signed request, posts it through AnalyticKinesisClient and deletes the row. Each
 * outcome reaches the optional ResponseHandler. release closes the DAO and cancels the thread.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.utilities.Utils;
import com.vm5.utilities.VM5Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class KinesisLogStream {
    private static final String TAG = "KinesisLogStream";

	private Context mContext;
	
    private final String mStreamName;
    private final String mTagName;
    private final BasicAWSCredentials mCredentials;
    /**
     * Cleared by release, so submit must not be called after release.
     */
    private KinesisTrackingItemDAO mTrackingItemDAO;

    private TrackThread mTrackThread;
	
	/**
	 * Optional; when null, outcomes are dropped. Its callbacks run on TrackThread, because that
	 * thread has no Looper and the client runs synchronously there.
	 */
	private ResponseHandler mHandler;
	
	/**
	 * Both methods get the queued JSON string made by KinesisRecord.toJSONString; onFailed also
	 * gets text with the status code and response body.
	 */
	public interface ResponseHandler {
		public void onSuccess(String recordString);
		public void onFailed(String recordString, String responseString);
	}

    /**
    *   @param streamName    The name of the Kinesis stream.
    *   @param tag  Use to classify the source group.
    *   @param accessKey    The AWS access key.
    *   @param secretKey    The AWS secret key.
    */

    public KinesisLogStream(Context ctx, String streamName, String tag, String accessKey,
            String secretKey) {
        // Every string argument must be non-empty; ctx is not checked. The thread starts last, so
        // it also picks up rows for this stream and tag left in the database from before.
        if (streamName == null || streamName.length() == 0) {
            throw new IllegalArgumentException("Stream name cannot be null or empty.");
        }
        if (tag == null || tag.length() == 0) {
            throw new IllegalArgumentException("Tag name cannot be null or empty.");
        }
        if(accessKey == null || accessKey.length() == 0){
            throw  new IllegalArgumentException("Access key cannot be null or empty.");
        }
        if(secretKey == null ||secretKey.length() == 0){
            throw  new IllegalArgumentException("Secret key cannot be null or empty.");
        }

		mContext = ctx;
        mStreamName = streamName;
        mTagName = tag;
        mCredentials = new BasicAWSCredentials(accessKey, secretKey);
        mTrackingItemDAO = new KinesisTrackingItemDAO(ctx);
        mTrackThread = new TrackThread(mTrackingItemDAO);
        mTrackThread.start();
    }
	
	public void setResponseHandler(ResponseHandler handler) {
		mHandler = handler;
	}

    /**
     * Submits a new KinesisRecord to an Amazon Kinesis stream
     */
    public void submit(KinesisRecord kinesisRecord) {
        if(kinesisRecord == null) {
			return;
		}
		// A record for another stream is logged and dropped without being queued.
		if ( !kinesisRecord.getStreamName().equals(mStreamName)) {
			VM5Log.e(TAG, "The kinesisRecord is not belong this stream.");
			VM5Log.e(TAG, "kinesisRecord: " + kinesisRecord);
			VM5Log.e(TAG, "stream: " + mStreamName);
			return;
		}
		submitRecordString(kinesisRecord.toJSONString());
    }
	
	private void submitRecordString(String recordString) {
		// The row is stored before notify, so the thread's second count under the lock finds it
		// and a wake-up cannot be lost.
		KinesisTrackingItem trackingItem = new KinesisTrackingItem(mStreamName, mTagName, recordString);
		mTrackingItemDAO.insert(trackingItem);
		// notify needs the thread's monitor, which is the same object the thread waits on in run.
		synchronized( mTrackThread ) {
			mTrackThread.notify();
		}
	}

    /**
     * Signs and posts one stored record string, reporting the outcome to the ResponseHandler.
     */
    private class KinesisRunnable implements Runnable {
        private String mRecordString;

        public KinesisRunnable(String recordString) {
            mRecordString = recordString;
        }
		
        @Override
        public void run() {
            KinesisRequest request = generateKinesisRequest(mRecordString);
            if (request == null || mCredentials == null) {
                onClientFailure(mRecordString, "Can't send to kinesis: request or credentials is null");
            } else {
                KinesisAWS4Signer.sign(request, mCredentials);
                Map<String, String> headers = request.getHeaders();
				// Content-Length holds the gzipped byte count set by generateKinesisRequest. If
				// compression failed, the header is absent and parseLong throws, which leaves the
				// row queued for a retry after the back-off.
				String len = headers.get("Content-Length");
                InputStreamEntity entity = new InputStreamEntity(request.getContent(), Long.parseLong(len));
                // The six overrides cover JSON object, JSON array and plain-text bodies for both
                // success and failure, so any body type reaches the ResponseHandler.
                AnalyticKinesisClient.post(mContext, entity, headers, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        onClientSuccess(mRecordString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONArray response) {
                        onClientSuccess(mRecordString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        onClientSuccess(mRecordString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        onClientFailure(mRecordString, "statusCode:" + statusCode + ", responseObject:" + errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONArray errorResponse) {
                        onClientFailure(mRecordString, "statusCode:" + statusCode + ", responseArray:" + errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        onClientFailure(mRecordString, "statusCode:" + statusCode + ", responseString:" + responseString);
                    }
                });
            }
        }
    }

    /**
     * Gzips the UTF-8 bytes of data in memory and sets them as the request body with a matching
     * Content-Length. On any error it logs and returns the request without body or length.
     */
    private KinesisRequest generateKinesisRequest(String data){
        KinesisRequest request = new KinesisRequest();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos, 8192);
            Writer writer = new OutputStreamWriter(gos, Charset.forName("UTF-8"));
            writer.write(data);
            // Flushing moves buffered characters into the gzip stream, and finish writes the gzip
            // trailer; reading baos before both would give an incomplete file.
            writer.flush();
            gos.finish();
            writer.close();
            byte[] content = baos.toByteArray();
            request.setContent(new ByteArrayInputStream(content));
            
			// Set "Content-Length" Header
			request.addHeader("Content-Length", Integer.toString(content.length));
        } catch (Throwable t) {
            VM5Log.e(TAG, "generateKinesisRequest failed: " + t.getMessage());
        }
        return request;
    }
	
    /** Releases any resources held by the Kinesis log */
    public void release(){
        if (mTrackingItemDAO != null) {
            mTrackingItemDAO.close();
            mTrackingItemDAO = null;
        }

        if (mTrackThread != null) {
            mTrackThread.cancel();
            mTrackThread = null;
        }
    }
	
	private void onClientSuccess(String recordString) {
		if ( mHandler != null ) {
			mHandler.onSuccess(recordString);
		}
	}
	
	private void onClientFailure(String recordString, String responseString) {
		if ( mHandler != null ) {
			mHandler.onFailed(recordString, responseString);
		}
	}

    private boolean isRecoverable(String errorCode){
        return !(errorCode.equalsIgnoreCase("ValidationError") ||
                        errorCode.equalsIgnoreCase("MissingParameter") ||
                        errorCode.equalsIgnoreCase("MissingAction") ||
                        errorCode.equalsIgnoreCase("MalformedQueryString") ||
                        errorCode.equalsIgnoreCase("InvalidQueryParameter") ||
                        errorCode.equalsIgnoreCase("InvalidParameterValue") ||
                        errorCode.equalsIgnoreCase("InvalidParameterCombination") ||
                        errorCode.equalsIgnoreCase("InvalidAction") ||
                        errorCode.equalsIgnoreCase("InvalidArgumentException")
        );
    }
	
	/**
	 * Background sender. Its own monitor is the wake-up signal shared with submitRecordString, and
	 * it sends one row per loop pass.
	 */
	class TrackThread extends Thread {
		private final int HIBERNATE_TIME = 3000; //If error happens, then hibernate 3s.
		private KinesisTrackingItemDAO mTrackingItemDAO;
		/**
		 * volatile so a cancel from another thread is seen by the loop.
		 */
		private volatile boolean isCancelled = false;
		private Object mLock = new Object();

		TrackThread(KinesisTrackingItemDAO trackingItemDAO) {
			mTrackingItemDAO = trackingItemDAO;
		}

		public void cancel() {
			isCancelled = true;
			// wake the thread if it is waiting for new logs
			interrupt();
		}

		public boolean isCancelled() {
			return isCancelled;
		}

		@Override
		public void run() {
			// Each pass either waits for a notify when no rows match, or pauses 100 ms and sends
			// one row; an error in either step adds a 3000 ms pause.
			while (!isCancelled()) {
				int count = 0;
				boolean hasError = false;

				try {
					count = getLogCacheCount();
					if (count == 0) {
						synchronized(this) {
							// Counted again under the lock, so a submit after the first count
							// is not missed.
							if (getLogCacheCount() == 0) {
								wait();
							}
						}
					} else {
						// short pause between consecutive sends
						sleep(100);
					}
				} catch (InterruptedException e) {
                    // An interrupt from cancel lands here; continue goes straight to the loop
                    // test, which then ends the loop.
                    continue;
				} catch (Exception ex) {
                    Log.e(TAG, "TrackThread: error = " + Utils.getExceptionCallStack(ex));
					hasError = true;
				}

				try {
					// Only one row goes per pass, so five queued rows take five passes at least
					// 100 ms apart.
					if (count > 0) {
						resendLogCache();
					}
				} catch (Exception ex) {
					Log.e(TAG, "TrackThread: error = " + Utils.getExceptionCallStack(ex));
					hasError = true;
				}

				if (hasError) {
					try {
						// An interrupt here is dropped; the loop test then sees the cancel flag.
						sleep(HIBERNATE_TIME);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Returns 0 when the DAO is missing or closed, which sends the loop into wait until cancel
		 * interrupts it.
		 */
		private int getLogCacheCount() {
			int count = 0;
			if (mTrackingItemDAO != null && mTrackingItemDAO.isOpen()) {
				count = mTrackingItemDAO.getCount(mStreamName, mTagName);
			}
			return count;
		}

		/**
		 * Takes the oldest row for this stream and tag, sends it, then deletes it by id. Nothing
		 * is sent when the DAO is closed or no row matches.
		 */
		private void resendLogCache() {
			if (mTrackingItemDAO == null || !mTrackingItemDAO.isOpen()) {
				return;
			}
			int count = mTrackingItemDAO.getCount(mStreamName, mTagName);
			if (count == 0) {
				return;
			}

			KinesisTrackingItem tracking = mTrackingItemDAO.get(mStreamName, mTagName);

			if (tracking == null) {
				return;
			}

			String log = tracking.getLog();
			KinesisRunnable runnable = new KinesisRunnable(log);
			// After the response is handled, the row is removed whether the send succeeded or
			// failed. Failures reach only the ResponseHandler. If run throws, the row stays and is
			// retried after the back-off.
			// Every stream shares the client and its headers, so one request goes at a time.
			synchronized (AnalyticKinesisClient.class) {
				// run is called directly on this Looper-less thread, so the client works
				// synchronously and run returns only after a handler callback.
				runnable.run();
			}

			// log was handed to the client, then delete from DB
			mTrackingItemDAO.delete(tracking.getId());
		}
	}
}
