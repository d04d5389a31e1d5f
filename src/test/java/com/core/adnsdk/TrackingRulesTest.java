/*
 * Covers tracking rules: the retry back-off table, the visibility rule for impressions and the
 * MiaoZhen tracker URL rewrite. The impression test lays out three views in one 100x100 frame and
 * observes the same ad on each in turn. It moves the looper clock in steps with passOnScreen, so
 * the ad is impressed only once the wholly visible view has stayed on screen long enough. The
 * MiaoZhen test calls the test server and waits until it records the rewritten URL.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    @Test
    public void retryIntervalDoublesFromOneSecondAndIsCappedAtSixty() {
        RetryInterval interval = new RetryInterval();
        // Retries 0 and 1 wait 1 s, then each doubles: 2, 4, ..., 32; the next double, 64, is over
        // the cap, so it becomes 60.
        int[] seconds = {1, 1, 2, 4, 8, 16, 32, 60, 60};
        for (int retry = 0; retry < seconds.length; retry++) {
            assertEquals("retry " + retry, seconds[retry], interval.getNextInterval(retry));
        }
        // A large retry count still gives the cap.
        assertEquals(60, interval.getNextInterval(1000));
    }

    @Test
    public void impressionNeedsTheWholeViewOnScreenForOneSecond() throws Exception {
        Activity activity = StandIn.startSdk();
        ClickTrackingTest.Events events = new ClickTrackingTest.Events();
        AdDelegator delegator = new AdDelegator(activity, "banner", AdViewType.BANNER);
        delegator.setAdListener(events);
        delegator.loadAd();
        waitFor("the ad", () -> events.ad != null);
        AdObject ad = events.ad;

        // A 100x200 view in a 100x100 frame: half of it on screen.
        FrameLayout frame = new FrameLayout(activity);
        // The frame is 100x100, so any part of a child outside that square is off screen.
        activity.setContentView(frame, new FrameLayout.LayoutParams(100, 100));
        FrameLayout half = new FrameLayout(activity);
        // 200 tall in a 100 tall frame: rows 0..99 show and rows 100..199 are clipped.
        frame.addView(half, new FrameLayout.LayoutParams(100, 200));
        FrameLayout whole = new FrameLayout(activity);
        frame.addView(whole, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams belowTheFrame = new FrameLayout.LayoutParams(100, 100);
        // A top margin of 150 places this view at 150..250, wholly below the frame's 100.
        belowTheFrame.topMargin = 150;
        FrameLayout below = new FrameLayout(activity);
        frame.addView(below, belowTheFrame);
        shadowOf(Looper.getMainLooper()).idle();

        ImpressionManager impressions = ImpressionManager.getInstance();
        impressions.startObserveView(ad, half, null, false);
        passOnScreen(0);
        // 3 s in total with only half the view visible still gives no impression.
        passOnScreen(3000);
        assertFalse(ad.isImpressed());
        // A view wholly clipped by the frame: none of it on screen.
        impressions.startObserveView(ad, below, null, false);
        passOnScreen(0);
        passOnScreen(500);
        passOnScreen(3000);
        assertFalse(ad.isImpressed());

        // A whole view: half a second for the cover, then one second of display.
        impressions.startObserveView(ad, whole, null, false);
        // 0 + 500 + 999 = 1499 ms pass without an impression; the next 1 ms reaches 1500 ms, the
        // half-second cover plus one second of display.
        passOnScreen(0);
        passOnScreen(500);
        passOnScreen(999);
        assertFalse(ad.isImpressed());
        passOnScreen(1);
        assertTrue(ad.isImpressed());
        // The listener callback comes later than the flag, so it is waited for.
        waitFor("onAdImpressed", () -> events.names.contains("impressed"));
    }

    @Test
    public void miaoZhenTrackerUrlGetsTheDeviceValuesForTheKeysItHas() throws Exception {
        Activity activity = StandIn.startSdk();
        // mo, m1 and nn are keys the tracker fills; keep is unknown to it, and its escaped "%26"
        // must come back unchanged.
        String path = "/trackers/miaozhen/rule?mo=1&m1=x&nn=y&keep=z%26y";

        assertTrue(new MiaoZhenTracking().doImpression(activity, "http://127.0.0.1:" + StandIn.server().port() + path));

        SDKDeviceInfo device = SDKController.getInstance().getDeviceInfo();
        // mo becomes 0, m1 the MD5 of the Android id and nn the package name; the order of keys
        // stays as it was.
        String expected = "/trackers/miaozhen/rule?mo=0&m1=" + Utils.getMd5(device.getAndroidId())
                + "&nn=" + activity.getPackageName() + "&keep=z%26y";
        waitFor(expected, () -> StandIn.server().trackerHits().contains(expected));
        // A URL outside the miaozhen path is not taken by this tracker.
        assertFalse(new MiaoZhenTracking().accept("http://127.0.0.1/trackers/other?mo=1"));
    }

    /** Moves the looper's clock on and lets the impression tracker (every 250 ms) look again. */
    private static void passOnScreen(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // A real sleep after the clock moves, long enough for more than two 250 ms rounds, lets
        // the check run and record its result.
        Thread.sleep(600);
    }
}
