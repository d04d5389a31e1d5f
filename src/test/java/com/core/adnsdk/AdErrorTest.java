/*
 * Checks the errors an AdView reports through its listener: NOADS for a placement without ads, and
 * ADS_REQUEST_FAIL once every session request is refused. The session requests are counted from
 * the server's call log.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdErrorTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final List<ErrorMessage> errors = new ArrayList<>();

    private void load(String place, boolean refuseSessions) throws Exception {
        Activity activity = StandIn.startSdk();
        // Set before loadAd, so even the first session request is refused.
        StandIn.server().setSessionRefusing(refuseSessions);
        AdView adView = new AdView(activity, place, AdViewType.BANNER);
        adView.setAdListener(new AdListenerAdapter() {
            @Override
            public void onError(ErrorMessage err) {
                errors.add(err);
            }
        });
        adView.loadAd();
        waitFor("an error", () -> !errors.isEmpty());
    }

    @Test
    public void placementWithoutAdsGivesNoAds() throws Exception {
        load("none", false);
        assertEquals(ErrorMessage.NOADS, errors.get(0));
    }

    @Test
    public void refusedSessionGivesAdsRequestFailAfterTheRetries() throws Exception {
        load("banner", true);
        assertEquals(ErrorMessage.ADS_REQUEST_FAIL, errors.get(0));
        // The first load and its three retries each asked for a session once.
        int refused = 0;
        for (String call : StandIn.server().calls()) {
            refused += call.startsWith("session error") ? 1 : 0;
        }
        // 4 = the first request plus three retries.
        assertEquals(4, refused);
    }
}
