/*
 * Plays an animated GIF by decoding it into an android.graphics.Movie and drawing one frame on
 * each draw pass. Loading a movie clears any image drawable and requests layout. onMeasure then
 * picks a scale that makes the movie cover the view, and onLayout centers it. onDraw takes the
 * frame time from the uptime clock and asks for the next frame, so the animation loops only while
 * the view is not paused and the visibility flag is set. The visibility and screen callbacks keep
 * that flag current.
 */
package com.core.adnsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends RoundedCornerImageView {
    private static final String TAG = "GifView";

    /**
     * Loop length used when the movie reports zero duration, so the frame-time modulo never
     * divides by zero.
     */
    private static final int DEFAULT_MOVIE_DURATION = 1000; // ms

    private Movie mMovie;

    /**
     * Uptime at which movie time 0 played; 0 means not started yet, and setPaused moves it so
     * resuming continues from the paused frame.
     */
    private long mMovieStart;

    private int mCurrentAnimationTime;

    /**
     * Offsets in view pixels that center the scaled movie; they are negative when the scaled movie
     * is larger than the view.
     */
    private float mLeft;

    private float mTop;

    /**
     * Single factor applied to both axes, so the movie keeps its aspect ratio.
     */
    private float mScale;

    private int mMeasuredMovieWidth;

    private int mMeasuredMovieHeight;

    /**
     * When set, onDraw redraws the frame at mCurrentAnimationTime and schedules no further frames.
     */
    private volatile boolean mPaused;

    /**
     * Gates invalidateView; while false, no next frame is requested and the loop stops until a
     * visibility callback restarts it.
     */
    private boolean mVisible = true;

    public GifView(Context context) {
        super(context);
        // The movie is drawn straight onto the view's canvas, so on API levels with layer types
        // the view is given a software layer.
        if(VersionUtils.hasHoneycomb()) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(VersionUtils.hasHoneycomb()) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

    }

    public boolean loadGifFile(String gifFilePath) {
        // Files whose type does not report as gif return false without being opened.
        if(!Utils.getMimeType(gifFilePath).equals("gif")) {
            return false;
        }

        InputStream inputStream = null;
        boolean isSuccess = false;
        try {
            // The buffer matches the mark limit set in loadGifFile(InputStream).
            inputStream = new BufferedInputStream(new FileInputStream(new File(gifFilePath)), 16 * 1024);
            isSuccess = loadGifFile(inputStream);
        } catch (Exception ex) {
            VLog.e(TAG, "loadGifFile: error = " + Utils.getExceptionCallStack(ex));
        } finally {
            // The stream is closed whether decoding worked or not; a failing close is ignored.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch(IOException ex) {}
        }

        return isSuccess;

    }

    public boolean loadGifFile(InputStream inputStream) {
        if(inputStream == null) {
            return false;
        }

        // Lets the stream be reset to its start within the first 16 KB if the decoder reads ahead;
        // a stream without mark support ignores this.
        inputStream.mark(16 * 1024);
        Movie movie = Movie.decodeStream(inputStream);

        // Called even when decoding gave null, so a failed load also clears the current movie and
        // image.
        setMovie(movie);

        return movie != null;

    }

    public void setMovieResource(int movieResId) {
        InputStream inputStream = getResources().openRawResource(movieResId);
        Movie movie = Movie.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch(IOException ex) {}
        // The decode result is passed on unchecked, so an undecodable resource leaves the view
        // with no movie.
        setMovie(movie);
    }

    public void setMovie(Movie movie) {
        // Drops the static image. requestLayout makes onMeasure and onLayout recompute the scale
        // and offsets for the new movie's size.
        setImageDrawable(null);

        mMovie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return mMovie;
    }

    public void setMovieTime(int time) {
        // Only lasts while paused; on a running animation the next onDraw overwrites it from the
        // clock.
        mCurrentAnimationTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Example: paused at frame time 300 and resumed at uptime 10000, the start becomes
            // 9700, so a draw at 10050 shows time 350.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMovie == null) {
            return;
        }

        int movieWidth = mMovie.width();
        int movieHeight = mMovie.height();
        float scaleW = 1f;
        float scaleH = 1f;

        // A zero movie dimension keeps that axis at scale 1 instead of dividing by zero.
        if (movieWidth != 0) {
            scaleW = (float) getMeasuredWidth() / movieWidth;
        }

        if (movieHeight != 0) {
            scaleH = (float) getMeasuredHeight() / movieHeight;
        }

        // The larger factor makes the movie fill the view. Example: a 200x100 view and a 100x100
        // movie give scales 2 and 1, so the movie is drawn 200x200 and overflows vertically.
        mScale = Math.max(scaleW, scaleH);
        mMeasuredMovieWidth = (int) (movieWidth * mScale);
        mMeasuredMovieHeight = (int) (movieHeight * mScale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
        } else {
            if (!mPaused) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mMovie == null) {
            return;
        }

        // Splits any overflow evenly. Continuing the example, mTop = (100 - 200) / 2 = -50, so 50
        // px are cut off at the top and at the bottom.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
        mVisible = getVisibility() == VISIBLE;
    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        if (mVisible) {
            // On Jelly Bean and later, the redraw waits for the next animation frame instead of
            // being requested at once.
            if (VersionUtils.hasJellyBean()) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }

        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();

        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }

        int dur = mMovie.duration();

        if (dur == 0) {
            dur = DEFAULT_MOVIE_DURATION;
        }

        // Example: start 5000, now 7300, duration 1000 gives frame time 300, so the movie loops.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);

        // save and restore keep the scale from affecting later drawing on the same canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(mScale, mScale);
        // The offsets are divided by the scale because the canvas is scaled: -50 px at scale 2
        // becomes -25, which draws back at -50 px.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops the frame loop; turning it on calls invalidateView, which
        // restarts it.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // When the view becomes visible again, the invalidate restarts the frame loop that stopped
        // while it was hidden.
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    public void clean() {
        // With a movie loaded nothing is cleared, and the movie keeps playing.
        if(mMovie == null) {
            setImageDrawable(null);
        }
    }

}
