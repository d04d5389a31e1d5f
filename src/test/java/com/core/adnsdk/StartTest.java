/*
 * Checks that initializing builds the central managers and that a placement load under an empty
 * key reports CONFIGURATION_ERROR exactly once. The SDK is first started normally by startSdk,
 * then initialized again with "" on the same Activity. The load's error reaches the listener only
 * after the main looper is idled.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initializeBuildsTheManagersAndAKeylessLoadReportsConfigurationError() throws Exception {
        Activity activity = StandIn.startSdk();
        // Initializing again with an empty key after startSdk; the checks below see the state this
        // call leaves.
        ADN.initialize(activity, "");

        CentralManager centralManager = CentralManager.getInstance();
        assertNotNull(centralManager.getAdServerByName("GMobi"));
        assertNotNull(centralManager.getAdViewLoader());
        // Nothing has been loaded yet in this run, so the memory cache is empty.
        assertEquals(0, ADN.getMemoryCacheSize());

        final List<ErrorMessage> errors = new ArrayList<>();
        AdView adView = new AdView(activity, "placement", AdViewType.BANNER);
        adView.setAdListener(new AdListenerAdapter() {
            @Override
            public void onError(ErrorMessage err) {
                errors.add(err);
            }
        });
        adView.loadAd();
        // The error is delivered through the main looper, so queued work is run before counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one error: a repeated callback would fail here.
        assertEquals(1, errors.size());
        assertEquals(ErrorMessage.CONFIGURATION_ERROR, errors.get(0));
    }
}
