/*
 * Follows a banner's click, impression and session analytics through to StandIn's server.
 * showBanner loads one banner with an Events listener and waits for it. Tests then click its main
 * image or let looper time pass, and poll the server's tracker hits, track calls and Kinesis
 * records, as well as the local tracking database. The impression test makes the server refuse
 * track calls, so the order of its steps and the reset in finally both matter.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClickTrackingTest {

    /** The listener events, by name, and the loaded ad. */
    static class Events extends AdListenerAdapter {
        /**
         * Event names are appended in callback order; tests check only whether a name is present,
         * not the order.
         */
        final List<String> names = new ArrayList<>();
        AdObject ad;

        @Override
        public void onAdLoaded(AdObject ad) {
            this.ad = ad;
            names.add("loaded");
        }

        @Override
        public void onAdClicked() {
            names.add("clicked");
        }

        @Override
        public void onAdImpressed() {
            names.add("impressed");
        }
    }

    static AdView showBanner(Activity activity, Events events) throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdView adView = new AdView(activity, "banner", AdViewType.BANNER, container);
        adView.setAdListener(events);
        adView.loadAd();
        adView.onResume();
        // The wait is on the ad itself rather than on the names list, since callers need the
        // AdObject.
        waitFor("the banner", () -> events.ad != null);
        return adView;
    }

    /** Whether the stand-in got a track call of this event for the ad since the given time. */
    static boolean tracked(String event, AdObject ad, long since) throws Exception {
        // Every track the server holds is scanned, so the time filter drops records from before
        // since; a matching record with no time field would make parseLong throw.
        for (Map<String, String> track : StandIn.server().tracks()) {
            if (event.equals(track.get("event")) && ad.getCreativeId().equals(track.get("creativeId"))
                    && Long.parseLong(track.get("time")) >= since) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clickOpensTheDestinationTellsTheAppAndSendsTheClickTrackers() throws Exception {
        Activity activity = StandIn.startSdk();
        long start = System.currentTimeMillis();
        Events events = new Events();
        AdView adView = showBanner(activity, events);
        BannerViewHolder holder = (BannerViewHolder) adView.getChildAt(0).getTag();
        // The click listener is attached after rendering, so a click before it would do nothing.
        waitFor("the click listener", () -> holder.mainImageView.hasOnClickListeners());

        holder.mainImageView.performClick();

        // The click must start a VIEW intent to the ad's destination with next_cta_sid appended as
        // a query parameter.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("https://example.com/banner-1?next_cta_sid="));
        waitFor("onAdClicked", () -> events.names.contains("clicked"));
        StandInServer server = StandIn.server();
        waitFor("the click tracker", () -> server.trackerHits().contains("/trackers/miaozhen/click?ad=banner-1&mo=0"));
        waitFor("the click track", () -> tracked("click", events.ad, start));
    }

    @Test
    public void impressionIsMeasuredKeptInTrackingDbAndResentOnceAcknowledged() throws Exception {
        Activity activity = StandIn.startSdk();
        long start = System.currentTimeMillis();
        StandInServer server = StandIn.server();
        // While track calls are refused, the impression can only survive as a row in tracking.db
        // until calls are accepted again.
        server.setTrackRefusing(true);
        try {
            Events events = new Events();
            showBanner(activity, events);
            // Time on screen passes on the looper's clock.
            waitFor("the impression", () -> {
                // Each poll advances the looper by 200 ms, so on-screen time builds up only while
                // waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return events.names.contains("impressed");
            });
            // The third-party impression tracker is hit even while track calls are refused.
            waitFor("the impression tracker", () -> server.trackerHits().contains(
                    "/trackers/miaozhen/impression?ad=banner-1&mo=0"));
            waitFor("the kept track", () -> trackingRows(activity) > 0);
            // After 1.5 s the row must still be there and no impression track accepted, showing
            // that a refused call keeps its row.
            Thread.sleep(1500);
            assertTrue(trackingRows(activity) > 0);
            assertTrue(!tracked("impression", events.ad, start));

            server.setTrackRefusing(false);
            waitFor("the resent impression", () -> tracked("impression", events.ad, start));
            // The row is deleted only once the resend is acknowledged.
            waitFor("tracking.db to empty", () -> trackingRows(activity) == 0);
        } finally {
            // Reset even when an assertion fails, so the server is not left refusing.
            server.setTrackRefusing(false);
        }
    }

    @Test
    public void sessionEventsReachKinesisThroughTheFundamentalLogger() throws Exception {
        Activity activity = StandIn.startSdk();
        Events events = new Events();
        AdView adView = showBanner(activity, events);
        BannerViewHolder holder = (BannerViewHolder) adView.getChildAt(0).getTag();
        waitFor("the click listener", () -> holder.mainImageView.hasOnClickListeners());
        // The click comes before the checks because the CTA analytics is one of the three whose
        // records are awaited.
        holder.mainImageView.performClick();

        // The stream name is held in a private static String[] that Utils.restoreKey turns back
        // into the name, so it is read by reflection.
        Field field = ADNLogger.class.getDeclaredField("FUNDAMENTAL_STREAM_NAME");
        field.setAccessible(true);
        String stream = Utils.restoreKey((String[]) field.get(null));
        Session session = events.ad.getSession();
        for (FundamentalAnalytics analytics : new FundamentalAnalytics[] {session.getLoadAnalytics(),
                session.getDefaultAnalytics(), session.getCTAAnalytics()}) {
            String token = analytics.getSessionToken();
            // A session's events have arrived once some record in the stream has that analytics'
            // token as its partition key.
            waitFor("records of " + token, () -> {
                for (StandInServer.KinesisRecord record : StandIn.server().kinesisRecords(stream)) {
                    if (token.equals(record.partitionKey)) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    private static long trackingRows(Activity activity) {
        // Counts the rows of the gmobi table in the database that TrackingDBHelper opens for the
        // activity.
        return DatabaseUtils.queryNumEntries(TrackingDBHelper.getDatabase(activity), "gmobi");
    }
}
