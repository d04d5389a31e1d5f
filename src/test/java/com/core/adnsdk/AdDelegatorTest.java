/*
 * Loads a video ad through AdDelegator, which hands the app the AdObject instead of a view. The
 * test checks the ad's text fields and video URL, then runs the pause, resume and destroy
 * lifecycle and expects exactly one release callback.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdDelegatorTest {

    @Test
    public void appGetsTheAdObjectAndDestroyReleasesIt() throws Exception {
        Activity activity = StandIn.startSdk();
        final List<AdObject> loaded = new ArrayList<>();
        // An array, so the anonymous listener can change the count through a final variable.
        final int[] released = {0};
        AdDelegator delegator = new AdDelegator(activity, "video");
        delegator.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdObject ad) {
                loaded.add(ad);
            }

            @Override
            public void onAdReleased() {
                released[0]++;
            }
        });
        delegator.loadAd();
        waitFor("the ad", () -> loaded.size() == 1);

        AdObject ad = loaded.get(0);
        assertEquals("Green Video", ad.getAdTitle());
        assertEquals("A video ad", ad.getAdDescription());
        assertEquals("Watch", ad.getAdCtaText());
        // The video URL is passed as the message, so a failure shows the URL it got.
        assertTrue(ad.getVideoUrl(), ad.getVideoUrl().endsWith("/files/video.mp4"));
        delegator.onPause();
        delegator.onResume();
        delegator.onDestroy();
        // Pause and resume fire no release; destroy fires exactly one.
        assertEquals(1, released[0]);
    }
}
