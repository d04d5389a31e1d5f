/*
 * Wraps the platform VideoView so an ad can track and drive playback. Each start, pause, mute and
 * unmute is reported to a single CustomVideoViewListener, and both normal completion and a
 * playback error arrive as onMediaPlayerCompletion with an error flag. The MediaPlayer handed to
 * the prepared callback is kept so that volume can be changed and readiness checked. When the
 * window loses focus or visibility the video is paused. When it returns, a video that was playing
 * is restarted 200 ms later on the main thread through one reused Runnable, which clean() can
 * cancel.
 */
package com.core.adnsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

class CustomVideoView extends VideoView {

    interface CustomVideoViewListener {
        void onMediaPlayerStart(CustomVideoView v);

        void onMediaPlayerPause(CustomVideoView v);

        void onMediaPlayerMuted(CustomVideoView v);

        void onMediaPlayerUnMuted(CustomVideoView v);

        void onMediaPlayerCompletion(CustomVideoView v, boolean error);
    }

    private CustomVideoViewListener mListener;

    /**
     * Null until the prepared callback fires. Before that, volume changes are skipped and progress
     * reads return 0.
     */
    private MediaPlayer mMediaPlayer;

    private boolean mIsMuted;
    private Handler mHandler = null;
    /**
     * Set when a focus or visibility loss pauses a video that was playing, and cleared once a
     * restart is posted.
     */
    private boolean mIsPause;
    private boolean mNeedStartAfterPause;
    private Runnable mStartRunnable = null;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts muted because the prepared callback applies mIsMuted, so a fresh player begins silent
     * unless unmute() ran first. The handler uses the main looper, so the delayed restart runs on
     * the UI thread.
     */
    public CustomVideoView(Context context) {
        super(context);
        mIsMuted = true;
        mHandler = new Handler(Looper.getMainLooper());
        mNeedStartAfterPause = true;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                if (mIsMuted) {
                    mute();
                } else {
                    unmute();
                }
            }
        });

        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onMediaPlayerCompletion(CustomVideoView.this, false);
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    mListener.onMediaPlayerCompletion(CustomVideoView.this, true);
                }
                return false;
            }
        });
    }

    public void setListener(CustomVideoViewListener listener) {
        mListener = listener;
    }

    public void setNeedStartAfterPause(boolean needStartAfterPause) {
        mNeedStartAfterPause = needStartAfterPause;
    }

    /**
     * Overridden so that every start, including the delayed restart, notifies the listener.
     */
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onMediaPlayerStart(this);
        }
    }

    /**
     * Applies the mute state before starting, so the listener gets the mute or unmute callback
     * before onMediaPlayerStart.
     */
    public void start(boolean isMuted) {
        if (isMuted) {
            mute();
        } else {
            unmute();
        }
        start();
    }

    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onMediaPlayerPause(this);
        }
    }

    public void pause(boolean isMuted) {
        if (isMuted) {
            mute();
        } else {
            unmute();
        }
        pause();
    }

    public void mute() {
        setVolume(0);
        mIsMuted = true;
        if (mListener != null) {
            mListener.onMediaPlayerMuted(this);
        }
    }

    public void unmute() {
        setVolume(100);
        mIsMuted = false;
        if (mListener != null) {
            mListener.onMediaPlayerUnMuted(this);
        }
    }

    /**
     * Maps a 0–100 level onto a logarithmic gain: volume = 1 - ln(100 - amount)/ln(100). A level
     * of 0 gives 0, a level of 100 gives 1 (the log term is taken as 0), and 50 gives 1 -
     * 3.912/4.605 ≈ 0.15. Player failures are swallowed, and with no player yet a mute or unmute
     * only records the flag.
     */
    private void setVolume(int amount) {
        final int max = 100;
        double numerator = max - amount > 0 ? Math.log(max - amount) : 0;
        float volume = (float) (1 - (numerator / Math.log(max)));
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.setVolume(volume, volume);
            }
        } catch (Exception e) {
            // Nothing to do
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.setVolume(leftVolume, rightVolume);
            }
        } catch (Exception e) {

        }
    }

    public int getVideoLength() {
        return getDuration();
    }

    public float getCurrentPercentage() {
        if (mMediaPlayer != null) {
            // Fraction of the video played. For example, 7500 ms into a 30000 ms video gives 0.25.
            return (float) getCurrentPosition() / getDuration();
        } else {
            return 0f;
        }
    }

    public boolean isReady() {
        return mMediaPlayer != null;
    }

    /**
     * Resets the view to muted for the next play and cancels any pending delayed restart.
     * mStartRunnable is created once and reused, so removing it by identity also removes the
     * posted copy.
     */
    public void clean() {
        mIsMuted = true;
        mHandler.removeCallbacks(mStartRunnable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            // Only a video that this pause stops is restarted when focus returns.
            mIsPause |= isPlaying();
            pause();
        } else if (mNeedStartAfterPause) {
            if (null == mStartRunnable) {
                mStartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        start(mIsMuted);
                    }
                };
            }

            if (mIsPause) {
                // mIsPause is cleared right after posting, so repeated focus gains post at most
                // one restart per pause.
                mHandler.postDelayed(mStartRunnable, 200);
                mIsPause = false;
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
            case View.INVISIBLE:
            case View.GONE:
                // Follows the same rules as focus changes. Hiding records whether the video was
                // playing, and showing posts a delayed start with the last mute state.
                mIsPause |= isPlaying();
                pause();
                break;
            case View.VISIBLE:
                if (mNeedStartAfterPause) {
                    if (null == mStartRunnable) {
                        mStartRunnable = new Runnable() {
                            @Override
                            public void run() {
                                start(mIsMuted);
                            }
                        };
                    }
                    if (mIsPause) {
                        mHandler.postDelayed(mStartRunnable, 200);
                        mIsPause = false;
                    }
                }
                break;
            default:
                break;
        }
    }
}
