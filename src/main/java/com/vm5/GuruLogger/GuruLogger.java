/*
 * Front end that turns sendEvent calls into stream records. The Builder wires two stream clients
 * on the same stream name, "main" for new events and "cacher" for replaying saved ones, to one
 * LogCacher. Records that fail on the main stream are saved in the cacher, and the cacher later
 * resends them through the cacher stream with growing delays. Every mutator and sendEvent is
 * queued on a single-thread executor, so the formatter is touched by one thread in submission
 * order and each event carries exactly the tokens queued before it. Call setupStreamAndCacher and
 * setupGuruJSONFormatter, then build or rebind.
 */
package com.vm5.GuruLogger;

import android.content.Context;

import com.vm5.GuruLogger.GuruJSONFormatter.GuruJSONFormatter;
import com.vm5.GuruLogger.KinesisLogStream.KinesisLogStream;
import com.vm5.GuruLogger.KinesisLogStream.KinesisRecord;
import com.vm5.GuruLogger.LogCacher.LogCacher;
import com.vm5.utilities.Utils;
import com.vm5.utilities.VM5Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GuruLogger {
  private Context mContext;
  private String mStreamName;
  private KinesisLogStream mainStream;
  private LogCacher mLogCacher;
  private GuruJSONFormatter mJSONFormatter;
  private ExecutorService mExecutor;

  public static class Builder {
    // for roughly avoid setup a same stream twice.
    private static ArrayList<String> usedStreamNames = new ArrayList<String>();

    private Context mContext;
    private String mStreamName;
    private KinesisLogStream mainStream;
    private KinesisLogStream cacherStream;
    private LogCacher mLogCacher;
    private ExecutorService mExecutor;
    private String mInputSrcId;
    private String mPattern;


    public Builder(Context ctx) {
      super();
      // Keeps the application context instead of the passed one, so neither the builder nor its
      // loggers hold a shorter-lived context.
      mContext = ctx.getApplicationContext();
      // Only loggers made by rebind use this executor, so all of them share one queue; build gives
      // each logger its own.
      mExecutor = Executors.newSingleThreadExecutor();
    }
    public Builder setupStreamAndCacher(String streamName, String accessKey, String secretKey, String recordDir) {
      // mStreamName is set only after a successful setup, so a second call on the same builder
      // throws.
      if (mStreamName != null) {
        throw new IllegalStateException("Don't setupStreamAndCacher twice!");
      }

      for (String usedStreamName : usedStreamNames) {
        if (streamName.equals(usedStreamName)) {
          throw new IllegalArgumentException(
              "Don't setupStreamAndCacher for the same stream twice! " +
              "You should keep the first builder!");
        }
      }

      mainStream = (new KinesisLogStream(
          mContext, streamName, "main", accessKey, secretKey));
      cacherStream = (new KinesisLogStream(
          mContext, streamName, "cacher", accessKey, secretKey));
      // A null recordDir falls back to the stream name as the directory argument.
      mLogCacher = (new LogCacher(mContext,
          recordDir == null? streamName : recordDir, streamName, "log"));

      usedStreamNames.add(streamName);

      mStreamName = streamName;

      mainStream.setResponseHandler(new KinesisLogStream.ResponseHandler() {
        @Override
        public void onSuccess(String recordString) {
          // if main stream success, don't do anything
        }
        @Override
        public void onFailed(String recordString, String reason) {
          VM5Log.e("GuruLogger", "Send failed: reason: " + reason + "\n" + "recordString: " + recordString);
          // A failed new event is kept by the cacher so it can be replayed later through the
          // cacher stream.
          mLogCacher.saveLog(recordString);
        }
      });

      cacherStream.setResponseHandler(new KinesisLogStream.ResponseHandler() {
        // Per-handler retry state. The count resets to 0 on any success, so the next failure
        // starts again at the shortest delay. With the defaults, successive failures wait 1, 2, 4,
        // 8, 16, 32, then 60 seconds.
        private RetryInterval mRetryInterval = new RetryInterval();
        private int mRetryCount;

        @Override
        public void onSuccess(String recordString) {
          mLogCacher.onSendSuccess();
          mRetryCount = 0;
        }
        @Override
        public void onFailed(String recordString, String reason) {
          // If this cached record send failed, wait a few seconds and
          // resend it again.
          ++mRetryCount;
          try {
            int waitTime = mRetryInterval.getNextInterval(mRetryCount);
            // Blocks whichever thread delivered this callback for the whole wait, then hands the
            // same record back to the cacher.
            Thread.sleep(waitTime * 1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          mLogCacher.resend(recordString);

          VM5Log.e("GuruLogger", "Resend failed: reason: " + reason + "\n" + "recordString: " + recordString);
        }
      });

      mLogCacher.setLogSender(new LogCacher.LogSender() {
        @Override
        public void send(String log) {
          // resend it.
          try {
            // Parses the stored string back into a record and throws JSONException if it is not
            // valid.
            KinesisRecord record = new KinesisRecord(log);
            // A cached record is submitted only when the network is available and fast. Otherwise
            // it is reported with onSendFailed instead.
            if (cacherStream != null 
                && Utils.isNetworkAvailable(mContext)
                && Utils.isFastNetwork(mContext)) {
              cacherStream.submit(record);
            } else {
              mLogCacher.onSendFailed();
            }
          } catch (JSONException e) {
            VM5Log.e("GuruLogger",
                "Failed to parse log into KinesisRecord: " + e.toString());
            // The log could not be parsed, report it as a failed send.
            mLogCacher.onSendFailed();
          }
        }
        @Override
        public void stopSending() {
        }
      });

      return this;
    }

    public Builder setupGuruJSONFormatter(String inputSrcId, String pattern) {
      if (inputSrcId == null || inputSrcId.length() == 0) {
        throw new IllegalArgumentException(
            "Input source id cannot be null or empty.");
      }
      mInputSrcId = inputSrcId;
      mPattern = ((pattern == null || pattern.length() == 0)? null : pattern);
      return this;
    }

    public GuruLogger build() {
      if (mainStream == null || cacherStream == null
          || mLogCacher == null) {
        throw new IllegalStateException(
            "Cannot build GuruLogger without calling setupStreamAndCacher");
      }
      if (mInputSrcId == null) {
        throw new IllegalStateException("Cannot build GuruLogger without calling setupGuruJSONFormatter");
      }
      // The cacher is flushed here, and again on each sendEvent.
      mLogCacher.flush();
      return new GuruLogger(this);
    }

    /**
     * Returns a new logger on the same streams and cacher with the given session token, which must
     * be non-empty or the formatter constructor throws. It can be called repeatedly, and every
     * logger it returns shares the builder's executor.
     */
    public GuruLogger rebind(String sessionToken) {
      if (mainStream == null || cacherStream == null
          || mLogCacher == null) {
        throw new IllegalStateException(
            "Cannot build GuruLogger without calling setupStreamAndCacher");
      }
      if (mInputSrcId == null) {
        throw new IllegalStateException("Cannot build GuruLogger without calling setupGuruJSONFormatter");
      }
      mLogCacher.flush();
      return new GuruLogger(this, sessionToken);
    }
  }

  private GuruLogger(Builder builder, String sessionToken) {
    mContext = builder.mContext;
    mStreamName = builder.mStreamName;
    mainStream = builder.mainStream;
    mLogCacher = builder.mLogCacher;
    mJSONFormatter = new GuruJSONFormatter(
        builder.mInputSrcId, builder.mPattern, sessionToken);
    mExecutor = builder.mExecutor;
  }

  /**
   * Used by build: the formatter gets a random UUID session token, and this logger gets its own
   * new executor.
   */
  private GuruLogger(Builder builder) {
    mContext = builder.mContext;
    mStreamName = builder.mStreamName;
    mainStream = builder.mainStream;
    mLogCacher = builder.mLogCacher;
    mJSONFormatter = new GuruJSONFormatter(
        builder.mInputSrcId, builder.mPattern);
    mExecutor = Executors.newSingleThreadExecutor();
  }

  public String getSessionToken() {
    return mJSONFormatter.getSessionToken();
  }

  public void putIntoRootJSON(String name, JSONObject value) {
    try {
      // The value is deep-copied through toString and parse, so changes the caller makes after
      // this call do not affect what the worker writes. Validation errors thrown on the worker end
      // up only in the discarded Future and never reach the caller.
      mExecutor.submit(
          new PutIntoRootJSONRunnable(
            name, value == null?
              null : new JSONObject(value.toString())));
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  private class PutIntoRootJSONRunnable implements Runnable {
    String mName;
    JSONObject mValue;

    public PutIntoRootJSONRunnable(String n, JSONObject v) {
      mName = n;
      mValue = v;
    }

    @Override
    public void run() {
      mJSONFormatter.putIntoRootJSON(mName, mValue);
    }
  }

  public void setProfileToken(String name, String token) {
    mExecutor.submit(new SetProfileTokenRunnable(name, token));
  }

  private class SetProfileTokenRunnable implements Runnable {
    String mName;
    String mValue;

    public SetProfileTokenRunnable(String n, String v) {
      mName = n;
      mValue = v;
    }

    @Override
    public void run() {
      mJSONFormatter.setProfileToken(mName, mValue);
    }
  }

  public void setProfileTokenNull(String name) {
    mExecutor.submit(new SetProfileTokenNullRunnable(name));
  }

  private class SetProfileTokenNullRunnable implements Runnable {
    String mName;

    public SetProfileTokenNullRunnable(String n) {
      mName = n;
    }

    @Override
    public void run() {
      mJSONFormatter.setProfileTokenNull(mName);
    }
  }

  public void setCoupleToken(String name, String token) {
    mExecutor.submit(new SetCoupleTokenRunnable(name, token));
  }

  private class SetCoupleTokenRunnable implements Runnable {
    String mName;
    String mValue;

    public SetCoupleTokenRunnable(String n, String v) {
      mName = n;
      mValue = v;
    }

    @Override
    public void run() {
      mJSONFormatter.setCoupleToken(mName, mValue);
    }
  }

  public void setCoupleTokenNull(String name, String token/*unused*/) {
    mExecutor.submit(new SetCoupleTokenNullRunnable(name));
  }

  private class SetCoupleTokenNullRunnable implements Runnable {
    String mName;

    public SetCoupleTokenNullRunnable(String n) {
      mName = n;
    }

    @Override
    public void run() {
      mJSONFormatter.setCoupleTokenNull(mName);
    }
  }

  public void sendEvent(
      String eventType, String eventName, JSONObject eventExtra) {
    try {
      // Runs on the caller's thread before the event is queued.
      mLogCacher.flush();
      mExecutor.submit(new SendEventRunnable(
            eventType, eventName, 
            eventExtra == null? null : new JSONObject(eventExtra.toString())));
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  private class SendEventRunnable implements Runnable {
    String mEventType;
    String mEventName;
    JSONObject mEventExtra;
    long mEventTime;

    public SendEventRunnable(
        String eventType, String eventName, JSONObject eventExtra) {
      mEventType = eventType;
      mEventName = eventName;
      mEventExtra = eventExtra;
      // Taken at submission, so a queued event keeps the time sendEvent was called rather than the
      // time it runs.
      mEventTime = GuruJSONFormatter.getCurrentEpochTime();
    }

    @Override
    public void run() {
      // Built on the worker thread after every earlier queued token change has been applied.
      KinesisRecord record = new KinesisRecord(
          mStreamName,
          mJSONFormatter.createEvent(
            mEventType, mEventName, mEventExtra, mEventTime));
      // The session token is the partition key, so all events of one session share a key.
      record.setPartitionKey(mJSONFormatter.getSessionToken());

      mainStream.submit(record);
    }
  }
}
