/*
 * Hosts the tests: one lazily started test server per JVM, plus startSdk, which returns a fresh
 * visible Activity with the SDK initialized on Wi-Fi. startSdk must be the first call of each SDK
 * test, because it releases the earlier test's CentralManager and clears kept singletons before
 * initializing again. waitFor drives the Robolectric main looper while real time passes, so
 * main-thread work and other threads both progress, and layOut forces a list to draw all its rows.
 */
package com.core.adnsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The tests' host: the one stand-in server of this JVM (the adn.* properties are read once) and a
 * started SDK on a fresh Activity.
 */
public class StandIn {
    /**
     * Null until the first server() call; it is kept for the rest of the JVM and never stopped
     * here.
     */
    private static StandInServer server;

    /** The shared stand-in on standin.port, serving the test ads file and its files. */
    public static synchronized StandInServer server() throws Exception {
        // Synchronized, so two callers cannot start two servers on the same port.
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("standin.port"), "src/test/resources/standin/ads.json",
                    "src/test/resources/standin/files", "3.0.0");
        }
        return server;
    }

    /** Resets what an earlier test left, puts the device on Wi-Fi and initializes the SDK. */
    public static Activity startSdk() throws Exception {
        // Built (and its looper run) before the release, so work an earlier test's SDK left behind
        // finds that SDK still there.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // An earlier test may have left the server refusing sessions.
        server().setSessionRefusing(false);
        try {
            // IllegalStateException means no SDK was started yet, as in the first test of the JVM,
            // and is ignored.
            CentralManager.getInstance().release();
        } catch (IllegalStateException notStarted) {
        }
        // Singletons that keep themselves (or their released state) across a release.
        for (Class<?> c : new Class<?>[] {ConnectivityManager.class, AdServerManager.class,
                ImpressionManager.class, TrackingManager.class, PlacementManager.class}) {
            // Any static field whose type is the class itself is set to null, so no instance from
            // an earlier test remains in it; setAccessible is needed for private fields.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }

        Context app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, which the shadow connectivity manager then reports as active.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        ADN.initialize(activity, "test-key");
        // Android hands a sticky broadcast to a new receiver later, on the main thread; Robolectric
        // does it inside registerReceiver, before the SDK's listeners are in place, so it is sent
        // once the SDK has started.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // Runs the main-thread work that the broadcast and initialize queued before the Activity
        // is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first means a condition satisfied by queued main-thread work passes on the
            // first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a success at the last moment still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // A real sleep lets work on other threads move on between rounds.
            Thread.sleep(20);
        }
    }

    /** Lays a list out at 480x4000, so that every row is drawn; returns its row count. */
    public static int layOut(ViewGroup list) {
        // EXACTLY specs force 480x4000 whatever size the list asks for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildCount();
    }
}
