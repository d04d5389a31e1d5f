/*
 * Decides when registered ad views count as impressed by polling them every 250 ms on one
 * background thread. Callers register an AdObject with its view and optional video player in one
 * of two independent maps, and each map has its own per-place pause flags. Registering starts the
 * poller if it is not already running. Each poll works on state kept in the ImpressionModel and
 * the AdObject: a validity counter, accumulated cover-image time, a display timestamp and
 * impression time. The checks run on the executor thread, not the UI thread. run ignores the
 * boolean each check returns; the results are the flags and events set on the AdObject.
 */
package com.core.adnsdk;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ImpressionManager {
    private static final String TAG = "ImpressionManager";

    /**
     * Delay between the end of one poll and the start of the next (fixed delay, not fixed rate),
     * so a slow poll pushes later ones back.
     */
    private static final long TRACKER_CHECK_PERIOD_MILLIS = 250L; // ms

    private static final long TRACKER_INIT_DELAY_MILLIS = 0; // ms

    /**
     * One thread, so polls never overlap.
     */
    private final ScheduledExecutorService scheduledService = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> scheduledServiceFuture = null;

    /**
     * Keyed by AdObject. The same ad can sit in both maps with separate models, and each map is
     * checked against its own pause-flag map.
     */
    private final ConcurrentHashMap<AdObject, ImpressionModel> mViewBufferMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<AdObject, ImpressionModel> mViewBufferByMyOwnMap = new ConcurrentHashMap<>();

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile ImpressionManager mImpressionManager;

    /**
     * Checked only in AUTO_PLAY mode, where it acts as if the view were not visible.
     */
    private volatile boolean mForcePaused;

    /**
     * Per place id; a missing entry counts as not paused.
     */
    private final ConcurrentHashMap<String, Boolean> mPauseImpressionMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, Boolean> mPauseImpressionByMyOwnMap = new ConcurrentHashMap<>();

    public static ImpressionManager getInstance() {
        if (mImpressionManager == null) {
            synchronized (ImpressionManager.class) {
                if (mImpressionManager == null) {
                    mImpressionManager = new ImpressionManager();
                }
            }
        }

        return mImpressionManager;
    }

    private ImpressionManager() {
    }


    /**
     * After shutdown the executor rejects new tasks, so a later activate or startObserveView only
     * logs a failure and no polling happens.
     */
    public void release() {
        if (scheduledServiceFuture != null) {
            scheduledServiceFuture.cancel(true);
        }

        scheduledService.shutdown();
    }


    public void activate() {
        // A cancelled future also reports done, so activate after inactivate schedules again,
        // while a running tracker is never scheduled twice.
        if (scheduledServiceFuture == null || scheduledServiceFuture.isDone()) {
            try {
                scheduledServiceFuture = scheduledService.scheduleWithFixedDelay(new ImpressionTracker(),
                        TRACKER_INIT_DELAY_MILLIS,
                        TRACKER_CHECK_PERIOD_MILLIS,
                        TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                VLog.e(TAG, "Activate tracker failed.");
            }
        }
    }


    public void inactivate() {
        // Both maps are kept, so a later activate resumes polling the same models with their
        // counters intact.
        if (scheduledServiceFuture != null) {
            VLog.i(TAG, "Stop impression tracker.");
            scheduledServiceFuture.cancel(true);
        }
    }

    public boolean isActive(AdObject adObject, boolean fromMyOwnMap) {
        if (adObject == null) {
            return false;
        }

        if (fromMyOwnMap) {
            return mViewBufferByMyOwnMap.containsKey(adObject);
        }

        return mViewBufferMap.containsKey(adObject);
    }

    public boolean stopObserveView(AdObject adObject, boolean fromMyOwnMap) {
        if (adObject == null) {
            return false;
        }

        VLog.i(TAG, "Remove observe object! (" + adObject + ")");
        // Removing an ad that is not registered changes nothing but still returns true.
        if(fromMyOwnMap) {
            mViewBufferByMyOwnMap.remove(adObject);
        } else {
            mViewBufferMap.remove(adObject);
        }

        return true;
    }

    /**
     * Clears only the first map; ads registered in the other map stay tracked and the poller keeps
     * running.
     */
    public void stopObserveView() {
        VLog.i(TAG, "Clear observe object!");
        mViewBufferMap.clear();
    }

    public boolean startObserveView(AdObject adObject, ViewGroup view, VideoPlayer videoPlayer, boolean fromMyOwnMap) {
        if (view == null || adObject == null) {
            return false;
        }

        VLog.i(TAG, "Add observe object to ImpressionManager! (" + adObject + ")");
        if(fromMyOwnMap) {
            // put replaces any model already registered for this ad. The new model starts with
            // zero cover time and validity count and resets the ad's display timestamp.
            mViewBufferByMyOwnMap.put(adObject, new ImpressionModel(view, adObject, videoPlayer));
        } else {
            mViewBufferMap.put(adObject, new ImpressionModel(view, adObject, videoPlayer));
        }
        activate();

        return true;
    }

    public void setForcePaused(boolean isPaused) {
        mForcePaused = isPaused;
    }

    public void pauseImpression(String placeId) {
        // placeId must not be null, because ConcurrentHashMap rejects null keys; this applies to
        // all six pause methods.
        mPauseImpressionMap.put(placeId, true);
    }

    public void resumeImpression(String placeId) {
        mPauseImpressionMap.put(placeId, false);
    }

    public void clearImpression(String placeId) {
        // Removing the entry returns the place to the default of not paused.
        mPauseImpressionMap.remove(placeId);
    }

    public void pauseImpressionByMyOwn(String placeId) {
        mPauseImpressionByMyOwnMap.put(placeId, true);
    }

    public void resumeImpressionByMyOwn(String placeId) {
        mPauseImpressionByMyOwnMap.put(placeId, false);
    }

    public void clearImpressionByMyOwn(String placeId) {
        mPauseImpressionByMyOwnMap.remove(placeId);
    }


    /////////////////////////////////////////////////////////////////////////
    //////////////// ImpressionManager Inner classes ///////////////////////
    /////////////////////////////////////////////////////////////////////////


    class ImpressionTracker implements Runnable {

        /**
         * Runs one poll step for a model and returns true once the ad is impressed. A view that
         * fails isValidEnough only counts toward the NOTVISIBLE error. Otherwise visible time
         * first builds cover time, then impression time, until the condition's time threshold
         * marks the ad impressed.
         */
        boolean metCondition(ImpressionModel impressionModel, boolean fromMyOwnMap) {
            long currentTimeStamp = SystemClock.uptimeMillis();

            AdObject adObject = impressionModel.getAdObject();
            VideoPlayer videoPlayer = impressionModel.getVideoPlayer();

            // Example: on the 10th invalid poll in a row the count reaches 10 and NOTVISIBLE is
            // sent (about 2.5 s at 250 ms spacing). Because the count keeps growing, it is sent
            // again on every further invalid poll.
            if (!isValidEnough(impressionModel.getView())) {
                int validityCheck = impressionModel.getValidityCheck() + 1;
                if(validityCheck >= ImpressionModel.DEFAULT_CHECK_VALIDITY_COUNT) {
                    CentralManager.getInstance().sendErrorMessage(adObject.getPlaceId(), adObject, ErrorMessage.NOTVISIBLE);
                }
                impressionModel.setValidityCheck(validityCheck);
                return false;
            }
            // A valid poll resets the count, so only unbroken runs of invalid polls lead to the
            // error.
            impressionModel.setValidityCheck(0);

            // Unlike DEFAULT, this branch runs even after the impression, so the video keeps
            // pausing and starting with visibility.
            if(impressionModel.getImpressionConditions().getImpressionMode() == ImpressionCondition.ImpressionMode.AUTO_PLAY) {
                if (mForcePaused || !isVisibleEnough(impressionModel.getView(), impressionModel.getImpressionConditions().getNeedPercentageOnDisplay())) {
                    // Clearing both timestamps keeps the hidden period from being counted on the
                    // next visible poll.
                    impressionModel.resetShowCoverTimestamp();
                    adObject.resetDisplayTimestamp();
                    if(videoPlayer != null) {
                        videoPlayer.pause();
                    }

                } else {

                    // Example: visible polls at 1000, 1250 and 1500 give cover time 0 (no prior
                    // timestamp), 250 and 500, so the gate opens at 1500. Hiding does not clear
                    // the total, so separate showings add up.
                    impressionModel.accumulateShowCoverTime(currentTimeStamp);
                    impressionModel.setShowCoverTimestamp(currentTimeStamp);

                    // While this gate holds, the video is not started.
                    if (adObject.isNeedShowCoverImage() && impressionModel.getShowCoverTime() < ImpressionModel.DEFAULT_SHOW_COVER_TIME) {
                        return false;
                    }

                    // Looks up the pause flag in the map that belongs to the caller's map; a
                    // missing entry means not paused.
                    boolean isPauseImpression = false;
                    if(fromMyOwnMap) {
                        if(mPauseImpressionByMyOwnMap.get(adObject.getPlaceId()) != null) {
                            isPauseImpression = mPauseImpressionByMyOwnMap.get(adObject.getPlaceId());
                        }
                    } else {
                        if(mPauseImpressionMap.get(adObject.getPlaceId()) != null) {
                            isPauseImpression = mPauseImpressionMap.get(adObject.getPlaceId());
                        }
                    }

                    // For a paused place, no impression time is added and the video is not
                    // started, but the threshold below is still checked against the time gathered
                    // so far.
                    if (videoPlayer != null && !isPauseImpression) {
                        // Impression time is added only on the first visible poll after a reset
                        // (display timestamp -1) or while the player reports playing.
                        if(adObject.getDisplayTimestamp() == -1 || videoPlayer.isPlaying()) {
                            adObject.accumulateImpressionTime(currentTimeStamp);
                        }
                        // Called on every visible poll, with the ad's looping setting.
                        videoPlayer.startByImpressionManager(adObject.isLooping());
                    }

                    // Set on every visible poll, paused or not, so the timestamp is -1 only after
                    // a reset or a new registration.
                    adObject.setDisplayTimestamp(currentTimeStamp);

                    long impressionDuration = adObject.getImpressionTime();

                    if (impressionDuration >= impressionModel.getImpressionConditions().getNeedTimeOnDisplay()) {
                        if(!adObject.isImpressed()){
                            adObject.setImpressed();
                        }
                        return true;
                    }
                }

                // An ad impressed earlier still returns true on polls where it is hidden.
                if(adObject.isImpressed()) {
                    return true;
                }

            } else {
                // Once impressed, DEFAULT mode stops all further tracking and watched events for
                // this ad.
                if(adObject.isImpressed()) {
                    return true;
                }

                if(!isVisibleEnough(impressionModel.getView(), impressionModel.getImpressionConditions().getNeedPercentageOnDisplay())) {
                    impressionModel.resetShowCoverTimestamp();
                    adObject.resetDisplayTimestamp();
                } else {

                    impressionModel.accumulateShowCoverTime(currentTimeStamp);
                    impressionModel.setShowCoverTimestamp(currentTimeStamp);

                    // Cover image must be shown for at least 500 ms first
                    if (adObject.isNeedShowCoverImage() && impressionModel.getShowCoverTime() < ImpressionModel.DEFAULT_SHOW_COVER_TIME) {
                        return false;
                    }

                    // Here time is added on every visible poll that passes the cover gate, with or
                    // without a video player.
                    adObject.accumulateImpressionTime(currentTimeStamp);
                    adObject.setDisplayTimestamp(currentTimeStamp);

                    long impressionDuration = adObject.getImpressionTime();
                    if (impressionDuration >= impressionModel.getImpressionConditions().getNeedTimeOnDisplay()) {
                        if(!adObject.isImpressed()) {
                            adObject.setImpressed();
                        }
                        return true;
                    } else if(impressionDuration >= adObject.getWatchedTime()) {
                        CentralManager.getInstance().sendWatchedEvent(adObject);
                    }
                }
            }

            return false;
        }

        /**
         * Returns true when the view is clipped anywhere on screen, an ancestor is not VISIBLE,
         * the view is not found among its parent's children, or a later child of any ancestor
         * overlaps its on-screen rectangle.
         */
        private boolean isViewCovered(View view)
        {
            Rect currentViewRect = new Rect();
            boolean partVisible = view.getGlobalVisibleRect(currentViewRect);
            // Compares the clipped on-screen size with the measured size, so any clipping at all
            // counts as covered.
            boolean totalHeightVisible = (currentViewRect.bottom - currentViewRect.top) >= view.getMeasuredHeight();
            boolean totalWidthVisible = (currentViewRect.right - currentViewRect.left) >= view.getMeasuredWidth();
            boolean totalViewVisible = partVisible && totalHeightVisible && totalWidthVisible;
            if (!totalViewVisible) return true;
            Rect viewRect = new Rect();
            view.getGlobalVisibleRect(viewRect);
            // Walks up while the parent is a ViewGroup; the walk stops at the top of the
            // hierarchy.
            for (View current = view; current.getParent() instanceof ViewGroup; current = (View) current.getParent()) {
                ViewGroup parentGroup = (ViewGroup) current.getParent();
                if (parentGroup.getVisibility() != View.VISIBLE)  return true;
                int start = indexOfViewInParent(current, parentGroup);
                if (start == -1) return true;
                // Only children after the view are checked, because in the default drawing order
                // they are drawn on top of it.
                for (int i = start + 1; i < parentGroup.getChildCount(); i++) {
                    View siblingView = parentGroup.getChildAt(i);
                    Rect siblingViewRect = new Rect();
                    siblingView.getGlobalVisibleRect(siblingViewRect);
                    if (Rect.intersects(viewRect, siblingViewRect)) {
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Matches by identity and returns -1 when the view is not a child of parent.
         */
        private int indexOfViewInParent(View view, ViewGroup parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == view) {
                    return i;
                }
            }
            return -1;
        }

        private boolean isVisibleEnough(View view, double needPercentage) {
            // isShown also fails when any ancestor is hidden.
            if (view == null || !view.isShown() || view.getVisibility() != View.VISIBLE) {
                return false;
            }

            Rect visibleRect = new Rect();

            // A wholly clipped view gets false and an unclipped rect, so it counts as 0 % visible.
            if (!view.getGlobalVisibleRect(visibleRect)) {
                visibleRect.setEmpty();
            }
            int visibleViewArea  = visibleRect.width() * visibleRect.height();
            int totalViewArea = view.getWidth() * view.getHeight();

            // The percentage is rounded to the nearest whole number. Example: 15000 of 20000 px
            // gives 75, and 99.6 % rounds to 100, which meets the default 100 % threshold. A view
            // with zero area scores 0.
            long percentage = totalViewArea > 0 ? (long) (100.0 * visibleViewArea / totalViewArea + 0.5) : 0;

            return (percentage >= needPercentage);
        }

        /**
         * Returns false for a see-through view or one with an area of at most one pixel; these
         * polls only count toward the NOTVISIBLE error.
         */
        private boolean isValidEnough(View view) {
            if(VersionUtils.hasHoneycomb()) {
                float alpha = view.getAlpha();
                // The small tolerance keeps a float alpha of 1 from failing; any real fade, such
                // as 0.99, fails.
                if (alpha + 0.000000001 < 1) {
                    return false;
                }
            }

            // Example: 0x0 and 1x1 views are never valid, while 1x2 is.
            if(view.getWidth()*view.getHeight() <= 1) {
                return false;
            }

            return true;
        }


        /**
         * Each entry has its own try, so one failing ad does not skip the rest. The maps'
         * iterators tolerate other threads adding or removing entries during the loop.
         */
        @Override
        public void run() {
            try {
                Iterator<Map.Entry<AdObject, ImpressionModel>> iter;

                iter = mViewBufferMap.entrySet().iterator();
                while(iter.hasNext()) {
                    try {
                        Map.Entry<AdObject, ImpressionModel> entry = iter.next();
                        ImpressionModel impressionModel = entry.getValue();

                        metCondition(impressionModel, false);

                    } catch (Exception ex) {
                        VLog.e(TAG, "ImpressionTracker: error = " + Utils.getExceptionCallStack(ex));
                    }
                }

                iter = mViewBufferByMyOwnMap.entrySet().iterator();
                while(iter.hasNext()) {
                    try {
                        Map.Entry<AdObject, ImpressionModel> entry = iter.next();
                        ImpressionModel impressionModel = entry.getValue();

                        metCondition(impressionModel, true);

                    } catch (Exception ex) {
                        VLog.e(TAG, "ImpressionTracker: error = " + Utils.getExceptionCallStack(ex));
                    }
                }

            } catch (Exception ex) {
                VLog.e(TAG, "ImpressionTracker: error = " + Utils.getExceptionCallStack(ex));
            }
        }
    }


    /**
     * Tracking state for one registration; a new registration of the same ad replaces it and
     * starts from zero.
     */
    class ImpressionModel {
        /**
         * Caps accumulated cover time at one hour.
         */
        private static final long OVER_SHOW_COVER_TIME = 1 * 60 * 60 * 1000L; // 1h cut off for show cover time

        /**
         * Minimum cover time that metCondition requires for ads that need a cover image before
         * impression time counts.
         */
        public static final long DEFAULT_SHOW_COVER_TIME = 500L; // ms
        /**
         * Number of consecutive invalid polls after which NOTVISIBLE is sent.
         */
        public static final int DEFAULT_CHECK_VALIDITY_COUNT = 10;

        private final View mView;
        private final AdObject mAdObject;
        private final VideoPlayer mVideoPlayer;
        private final ImpressionCondition mCondition;

        /**
         * -1 means the previous poll was not a visible one, so the next accumulation adds nothing.
         */
        private long mShowCoverTimeStamp;
        /**
         * Running total that resetShowCoverTimestamp never clears.
         */
        private long mShowCoverTime;
        private int mValidityCheck;

        ImpressionModel(View view, AdObject adObject, VideoPlayer videoPlayer) {
            mView = view;
            mAdObject = adObject;
            // Resets the ad's display timestamp so the first poll of this registration starts a
            // fresh span.
            mAdObject.resetDisplayTimestamp();
            mVideoPlayer = videoPlayer;
            // Read once here; later changes to the ad's condition are not picked up by this model.
            mCondition = adObject.getImpressionCondition();

            mShowCoverTimeStamp = -1;
            mShowCoverTime = 0;
            mValidityCheck = 0;
        }

        public View getView() {
            return mView;
        }

        public AdObject getAdObject() {
            return mAdObject;
        }

        public VideoPlayer getVideoPlayer() {
            return mVideoPlayer;
        }

        public ImpressionCondition getImpressionConditions() {
            return mCondition;
        }

        public void setShowCoverTimestamp(long timestamp) {
            mShowCoverTimeStamp = timestamp;
        }

        public void resetShowCoverTimestamp() {
            mShowCoverTimeStamp = -1;
        }

        public void accumulateShowCoverTime(long timestamp) {
            // Skips the poll when there is no previous visible timestamp or when the clock reads
            // earlier than it.
            if(mShowCoverTimeStamp != -1 && timestamp >= mShowCoverTimeStamp) {
                mShowCoverTime += (timestamp - mShowCoverTimeStamp);

                // maximum is one hour ...
                if(mShowCoverTime > OVER_SHOW_COVER_TIME) {
                    mShowCoverTime = OVER_SHOW_COVER_TIME;
                }
            }
        }

        public long getShowCoverTime() {
            return mShowCoverTime;
        }

        public void setValidityCheck(int count) {
            mValidityCheck = count;
        }

        public int getValidityCheck() {
            return mValidityCheck;
        }

    }


}
