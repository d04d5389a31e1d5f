/*
 * Plays an AdVideo in a ScalableVideoView, driving its MediaPlayer through a NONE, PREPARING, DONE
 * state machine whose transitions run through runOnWorkerThread under mLock. startWithDataSource
 * sets the source and listeners, then start(boolean) prepares asynchronously. The prepared
 * callback moves to DONE and calls start(), which either seeks first and lets onSeekComplete
 * finish the start, or calls doStart directly. doStart defers playback until a surface exists, and
 * onSurfaceTextureAvailable resumes it. Window focus and visibility changes pause playback and
 * post a delayed restart, and the start and pause listener callbacks are delivered on the main
 * thread.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

class VideoView extends ScalableVideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    private final static String TAG = "VideoView";
    private static final ScalableType DEFAULT_SCALABLE_TYPE = ScalableType.FIT_CENTER;

    private VideoViewListener mListener;

    //video length in millisecond
    private int mVideoLength;
    /**
     * Starts true and clean resets it to true; the delayed restart runnable reads it when it runs
     * to choose the volume.
     */
    private boolean mIsMuted = true;
    /**
     * Bound to the main looper, so listener callbacks and delayed restarts posted here run on the
     * UI thread whichever thread created the view.
     */
    private Handler mHandler = null;
    /**
     * Created lazily and reused, so clean can cancel a pending delayed restart with
     * removeCallbacks on the same instance.
     */
    private Runnable mStartRunnable = null;
    /**
     * Set only when the window becomes GONE or INVISIBLE and cleared when a restart is posted.
     * Regaining focus without having been hidden therefore posts no restart.
     */
    private boolean mIsPause ;

    /**
     * Milliseconds to seek to before playing: start() treats -1 as a one-time seek to 0, and
     * treats 0 as no seek.
     */
    private int mSeekToPosition;

    private boolean mNeedStartAfterSeek;// after seekTo, start only once the seek has completed

    /**
     * Until DONE, getDuration returns 0 and isPlaying returns false instead of querying the
     * MediaPlayer.
     */
    private PrepareState mPrepareState = PrepareState.NONE;
    private boolean mNeedStartAfterPause = true;
    /**
     * True while a start has been requested but no surface exists. It also stops
     * onMediaPlayerStart from firing a second time when the deferred start finally plays.
     */
    private boolean mPreStart = false;

    // the scalable type
    private final ScalableType mScalableType;
    /**
     * Set by pause() and cleared by start(boolean). While set, doStart does nothing, so a seek
     * completion or surface arrival after a pause cannot resume playback.
     */
    private boolean mIsHibernated;

    private enum PrepareState {
        NONE, // prepare state is none
        PREPARING, // is preparing, only prepare once
        DONE // prepare complete
    }

    /**
     * onMediaPlayerStart and onMediaPlayerPause arrive on the main thread. The completion, mute
     * and unmute callbacks run on whichever thread triggers them.
     */
    interface VideoViewListener {
        void onMediaPlayerStart(VideoView videoView);

        void onMediaPlayerPause(VideoView videoView);

        void onMediaPlayerCompletion(VideoView videoView, boolean hasError);

        void onMediaPlayerMuted(VideoView videoView);

        void onMediaPlayerUnMuted(VideoView videoView);
    }

    public VideoView(Context ctx) {
        this(ctx, DEFAULT_SCALABLE_TYPE);
    }

    public VideoView(Context ctx, ScalableType scalableType) {
        super(ctx);
        mHandler = new Handler(Looper.getMainLooper());
        // default can start again after window focus
        mNeedStartAfterPause = true;
        // default false
        mPreStart = false;
        this.mScalableType = scalableType;
    }

    public void setListener(VideoViewListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCurrentPosition() {
        int current = 0;
        if (mMediaPlayer != null) {
            current = mMediaPlayer.getCurrentPosition();
        }

        return current;
    }

    public int getVideoLength() {
        return mVideoLength;
    }

    /**
     * Example: a position of 7500 ms with mVideoLength 15000 gives 0.5. This is float division, so
     * a length of 0 (before a source is set or after clean) yields NaN or Infinity instead of
     * throwing.
     */
    public float getCurrentPercentage() {
        float currentPercent = 0;
        if (mMediaPlayer != null) {
            currentPercent = getCurrentPosition() / (float)mVideoLength;
        }

        return currentPercent;
    }

    public int getDuration() {
        if (mPrepareState != PrepareState.DONE) {// prevent mediaplayer illegalState error
            return 0;
        }
        return super.getDuration();
    }

    public boolean isPlaying() {
        if (mPrepareState != PrepareState.DONE) {// prevent mediaplayer illegalState error
            return false;
        }
        return super.isPlaying();
    }

    public void startWithDataSource(AdVideo video, boolean isMuted) {
        startWithDataSource(video, isMuted, 0);
    }

    /**
     * Runs the task inline when already on the main looper. In that case the listener callback
     * executes while doStart or pause still holds mLock.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The superclass is called first so the surface exists before doStart checks getSurface.
        super.onSurfaceTextureAvailable(surface, width, height);
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Only a start that doStart deferred for lack of a surface is retried here.
                if (mPreStart) {
                    try {
                        doStart();
                    } catch (Exception e) {
                        VLog.e(TAG, "onSurfaceTextureAvailable error = " + Utils.getExceptionCallStack(e));
                    }
                }
            }
        });

    }

    /**
     * position is in milliseconds and becomes mSeekToPosition for the first start; for example,
     * 5000 resumes five seconds in.
     */
    public void startWithDataSource(final AdVideo video, final boolean isMuted, final int position) {

        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized(mLock) {
                        mIsMuted = isMuted;
                        mSeekToPosition = position;

                        if (mMediaPlayer == null) {
                            // With no player but a state other than NONE, the call returns without
                            // setting a source, so setup is never repeated for a player already in
                            // flight.
                            if (mPrepareState != PrepareState.NONE) {
                                return;
                            }
                            try {
                                setDataSource(video.getContentPath());
                                setScalableType(mScalableType);
                                // The length is scaled by 1000 into milliseconds and fractions are
                                // truncated by the cast; for example, 15.5 becomes 15500.
                                mVideoLength = (int) (video.getLength() * 1000);
                                // The player begins silent, and start(isMuted) then applies the
                                // requested volume.
                                mMediaPlayer.setVolume(0f, 0f);
                                mMediaPlayer.setOnCompletionListener(VideoView.this);

                                mMediaPlayer.setOnErrorListener(VideoView.this);
                                mMediaPlayer.setOnSeekCompleteListener(VideoView.this);
                                // start(isMuted) posts another worker task, so preparation begins
                                // only after this block releases mLock.
                                start(isMuted);
                            } catch (Exception e) {
                                VLog.e(TAG, "startWithDataSource: error = " + Utils.getExceptionCallStack(e));
                            }

                        } else {
                            if (!isPlaying()) {
                                start(isMuted);
                            }
                        }
                    }

                } catch (Exception e) {
                    VLog.e(TAG, "startWithDataSource: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });

    }

    public void start(final boolean isMuted) {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized(mLock) {
                        // Clears the flag set by pause(), so an explicit start after a pause can
                        // reach playback again.
                        mIsHibernated = false;
                        if (mMediaPlayer == null) {
                            return;
                        }
                        try {
                            if (isMuted) {
                                mMediaPlayer.setVolume(0f, 0f);
                            } else {
                                mMediaPlayer.setVolume(1f, 1f);
                            }
                        } catch (Exception ignored) {

                        }
                        if (!isPlaying()) {
                            // Only the first call while in NONE starts prepareAsync. Calls during
                            // PREPARING only update the volume, and calls after DONE go straight
                            // to start().
                            if (mPrepareState == PrepareState.NONE) {
                                mPrepareState = PrepareState.PREPARING;
                                try {
                                    prepareAsync(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            runOnWorkerThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        synchronized (mLock) {
                                                            // If clean() ran between prepareAsync and this
                                                            // callback, it has reset the state to NONE, so the
                                                            // discarded preparation does not start playback.
                                                            if (mPrepareState == PrepareState.PREPARING) {
                                                                mPrepareState = PrepareState.DONE;
                                                                start();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        VLog.e(TAG, "onPrepared: error = " + Utils.getExceptionCallStack(e));
                                                    }

                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    VLog.e(TAG, "start: error = " + Utils.getExceptionCallStack(e));
                                }
                            } else if (mPrepareState == PrepareState.DONE) {
                                start();
                            }
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "start: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });

    }

    @Override
    public void start() {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mLock) {
                        // Calls made before preparation finishes are dropped; the prepared
                        // callback invokes start() again once the state reaches DONE.
                        if (mPrepareState != PrepareState.DONE) {// prepare must be done
                            return;
                        }
                        if (mMediaPlayer != null && !isPlaying()) {
                            // -1 requests one seek to the beginning and is then reset to 0, so
                            // later starts play from the current position without seeking.
                            if (mSeekToPosition == -1) {
                                mSeekToPosition = 0;
                                seekTo(0);
                                // onSeekComplete calls doStart only while this flag is set, so
                                // seeks issued elsewhere do not start playback.
                                mNeedStartAfterSeek = true;
                            } else if (mSeekToPosition != 0) {
                                seekTo(mSeekToPosition);
                                mNeedStartAfterSeek = true;
                            } else {
                                doStart();
                            }
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "start: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });

    }

    private void doStart() {
        synchronized (mLock) {
            if (mIsHibernated) {
                return;
            }
            if (mPrepareState != PrepareState.DONE) {
                return;
            }
            boolean needNotify = false;
            if (getSurface() == null) {
                // surface not ready yet: mark prestart so that
                // onSurfaceTextureAvailable starts playback later
                if (!mPreStart) {
                    mPreStart = true;
                    needNotify = true;
                }
            } else {// can show in UI
                if (mMediaPlayer != null && !isPlaying()) {
                    super.start();
                    // A start that was deferred already notified the listener at deferral time.
                    // Clearing mPreStart afterwards means the surface arrival plays the video
                    // without a second onMediaPlayerStart.
                    if (!mPreStart) {
                        needNotify = true;
                    }
                }
                mPreStart = false;
            }
            if (needNotify) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onMediaPlayerStart(VideoView.this);
                        }
                    }
                });
            }
        }

    }

    /**
     * Records the mute state that the delayed restart runnable will use; it does not change the
     * volume itself.
     */
    public void pause(final boolean isMuted) {
        mIsMuted = isMuted;
        pause();
    }


    public void pause() {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mLock) {
                        // Set even before preparation is done, so a later prepared callback or
                        // seek completion cannot start playback through doStart.
                        mIsHibernated = true;
                        if (mPrepareState != PrepareState.DONE) {
                            return;
                        }
                        boolean needNotify = false;

                        // Cancelling a deferred start counts as a pause, because
                        // onMediaPlayerStart was already sent when the start was deferred.
                        if (mPreStart) {
                            mPreStart = false;
                            needNotify = true;
                        }

                        if (mMediaPlayer != null && isPlaying()) {
                            VideoView.super.pause();
                            needNotify = true;
                        }
                        if (needNotify) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onMediaPlayerPause(VideoView.this);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "pause: error = " + Utils.getExceptionCallStack(e));
                }

            }
        });
    }

    /**
     * Runs on the calling thread without mLock, and notifies the listener even when no player
     * exists yet.
     */
    public void mute() {
        mIsMuted = true;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(0f, 0f);
            } catch (Exception ignored) {
            }
        }
        if (mListener != null) {
            mListener.onMediaPlayerMuted(VideoView.this);
        }
    }

    public void unmute() {
        mIsMuted = false;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(1f, 1f);
            } catch (Exception ignored) {
            }
        }
        if (mListener != null) {
            mListener.onMediaPlayerUnMuted(VideoView.this);
        }
    }

    @Override
    public void clean() {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mLock) {
                        // Every local field is reset after the superclass cleans up, so the next
                        // startWithDataSource takes the new-player path from state NONE again.
                        VideoView.super.clean();
                        mIsMuted = true;
                        mPrepareState = PrepareState.NONE;
                        mPreStart = false;
                        mVideoLength = 0;
                        // Cancels any restart posted by a focus or visibility change, so it cannot
                        // fire after cleanup.
                        mHandler.removeCallbacks(mStartRunnable);
                        mNeedStartAfterSeek = false;
                        mIsHibernated = false;
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "pause: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mListener != null) {
            mListener.onMediaPlayerCompletion(VideoView.this, false);
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * The listener therefore sees exactly one completion, with hasError true.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mListener != null) {
            mListener.onMediaPlayerCompletion(VideoView.this, true);
        }
        // Resets the state to NONE, so the view can take a new source after a failure.
        clean();
        return true;
    }

    public void setNeedStartAfterPause(boolean isStart) {
        mNeedStartAfterPause = isStart;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            // Losing focus pauses playback but does not set mIsPause. Regaining focus afterwards
            // does not restart unless the window was also hidden.
            pause();
        } else if (mNeedStartAfterPause) {//need start again after window focus
            if (mStartRunnable == null) {
                mStartRunnable = new Runnable() {
                    public void run() {
                        start(mIsMuted);
                    }
                };
            }
            if (mIsPause) {
                // After 200 ms the main thread runs start(mIsMuted), reading the mute flag at that
                // moment rather than at posting time.
                mHandler.postDelayed(mStartRunnable, 200);
                mIsPause = false;
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
                // Marked before pausing so that the next focus gain or VISIBLE event knows a
                // restart is owed.
                mIsPause = true;
                pause();
                break;
            case View.VISIBLE:
                if (mNeedStartAfterPause) {//need start again once visible
                    if (mStartRunnable == null) {
                        mStartRunnable = new Runnable() {
                            public void run() {
                                start(mIsMuted);
                            }
                        };
                    }
                    if (mIsPause) {
                        // Whichever of focus gain or VISIBLE comes first posts the restart and
                        // clears mIsPause, so only one restart is queued per hide.
                        mHandler.postDelayed(mStartRunnable, 200);
                        mIsPause = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared before doStart, so a later seek completion cannot
                    // trigger a second start.
                    if (mNeedStartAfterSeek) {
                        mNeedStartAfterSeek = false;
                        doStart();
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "onSeekComplete: error = " + Utils.getExceptionCallStack(e));
                }
            }
        });

    }

}
