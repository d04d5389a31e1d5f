/*
 * Robolectric tests of the rules behind the ad views. They cover the per-placement pool an
 * AdInfoManager keeps, the hidden and expiring session in SDKSessionPrefs, and ResourceManager's
 * downloads: Wi-Fi only, served from the cache afterwards, and kept when the body comes without a
 * length. Each test starts the SDK through StandIn, then drives the managers directly. The helpers
 * at the end build a card ad pointing at the server's card.png, count its downloads in the
 * server's call log, and switch the shadowed network.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    /**
     * Reads the private mAdTable by reflection. A placement that was never passed to init gives no
     * queue, and size() then throws.
     */
    private static int poolSize(AdInfoManager manager, String placeId) throws Exception {
        Field table = AdInfoManager.class.getDeclaredField("mAdTable");
        table.setAccessible(true);
        return ((Map<String, AdInfoManager.AdInfoQueue>) table.get(manager)).get(placeId).size();
    }

    @Test
    public void poolServesFirstAndRefillsAtHalfItsSize() throws Exception {
        StandIn.startSdk();
        AdInfoManager manager = AdInfoManager.getInstance(null);
        // Written by the manager's callbacks and read by the waits, so it has to be a list that is
        // safe to share between threads.
        final List<List<AdInfoObject>> deliveries = new CopyOnWriteArrayList<>();
        manager.setListener(new AdInfoManager.AdInfoManagerListener() {
            public void onAdInfoLoaded(String placeId, String placeName, List<AdInfoObject> ads) {
                deliveries.add(ads);
            }

            public void onAdInfoFailed(String placeId, String placeName) {
            }
        });
        // The last argument is the pool size used in the traces below: 3.
        manager.init("pool", "banner", AdInfoType.BANNER, 3);

        // No session yet: it connects, fetches two ads, hands one over, keeps one and refills.
        manager.fetchAdInfo("pool", 1);
        waitFor("the refill", () -> deliveries.size() == 1 && poolSize(manager, "pool") == 3);
        // Above half (1 of 3) the pool answers alone.
        manager.fetchAdInfo("pool", 1);
        assertEquals("Moving Banner", deliveries.get(1).get(0).getAdTitle());
        // No wait before these checks, so a delivery straight from the pool happens within the
        // call.
        assertEquals(2, poolSize(manager, "pool"));
        // A preload fills the pool up to its size, whatever number of ads the server sends.
        manager.preload("pool");
        waitFor("the preload", () -> poolSize(manager, "pool") == 3);
        manager.fetchAdInfo("pool", 1);
        // Two fetches take the pool from 3 to 2 and then to 1, which is at half, so a refill
        // starts and brings it back to 3.
        manager.fetchAdInfo("pool", 1);
        waitFor("the second refill", () -> poolSize(manager, "pool") == 3);
    }

    @Test
    public void sessionIsStoredHiddenReadBackAndDroppedOnceExpired() throws Exception {
        StandIn.startSdk();
        Context app = RuntimeEnvironment.getApplication();
        new SDKSessionPrefs(app, "rules").updateCache("p", new JSONObject().put("sessionId", "sid-1"));

        // The raw stored text must not contain the session id in the clear.
        assertFalse(app.getSharedPreferences("ADNSDK_rules", 0).getString("PrefNormalConfig", "").contains("sid-1"));
        // A new instance reads the session back from storage, not from the first instance's
        // memory.
        assertEquals("sid-1", new SDKSessionPrefs(app, "rules").getString("p", "sessionId"));
        // The sessions' times are the wall clock's (java.util.Date).
        Thread.sleep(5);
        // Past its duration a stored session is not loaded, and one in memory goes at the next check,
        // so GMobiAdServer.fetchAd finds no session id and the SDK connects again.
        assertEquals("", new SDKSessionPrefs(app, "rules", 1).getString("p", "sessionId"));
        // Here the session is set in memory through updateCache, so only checkExpired can drop it.
        SDKSessionPrefs expiring = new SDKSessionPrefs(app, "rules", 1);
        expiring.updateCache("p", new JSONObject().put("sessionId", "sid-2"));
        Thread.sleep(5);
        expiring.checkExpired("p");
        assertEquals("", expiring.getString("p", "sessionId"));
    }

    @Test
    public void resourcesDownloadOnlyOnWifiAndAreThenServedFromTheCache() throws Exception {
        StandIn.startSdk();
        Context app = RuntimeEnvironment.getApplication();
        ResourceManager resources = ResourceManager.getInstance(null);
        final Delivered delivered = new Delivered();
        resources.setListener(delivered);

        // Off Wi-Fi and back, the way Android tells it.
        joinNetwork(app, android.net.ConnectivityManager.TYPE_MOBILE,
                new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // On a mobile network the fetch fails at once, since the failure is asserted without a
        // wait.
        resources.fetchResources(Collections.singletonList(cardAd()), true);
        assertEquals(1, delivered.failed.size());
        // Not asked for a callback, it sends none.
        resources.fetchResources(Collections.singletonList(cardAd()), false);
        assertEquals(1, delivered.failed.size());

        joinNetwork(app, android.net.ConnectivityManager.TYPE_WIFI,
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        resources.fetchResources(Collections.singletonList(cardAd()), true);
        waitFor("the download", () -> delivered.ready.size() == 1);
        // Records the download count after the first fetch; the second fetch must leave it
        // unchanged.
        int downloads = downloads();
        // cardAd builds a new AdObject with the same URL, so the cache is matched by the resource,
        // not by the object.
        resources.fetchResources(Collections.singletonList(cardAd()), true);
        // Ready comes back at once from the cache: now 2 ready, still 1 failed.
        assertEquals(2, delivered.ready.size());
        assertEquals(downloads, downloads());
        assertEquals(1, delivered.failed.size());
    }

    @Test
    public void aFileSentWithoutItsLengthIsKeptWhenItsSizeIsKnown() throws Exception {
        StandIn.startSdk();
        ResourceManager resources = ResourceManager.getInstance(null);
        final Delivered delivered = new Delivered();
        resources.setListener(delivered);
        AdObject ad = cardAd();
        // The expected size equals the real file's length, so the download can be checked without
        // a Content-Length header.
        ad.getAdImageResource().setSize(new File("src/test/resources/standin/files/card.png").length());

        StandIn.server().setFilesChunked(true);
        try {
            resources.fetchResources(Collections.singletonList(ad), true);
            waitFor("the download", () -> delivered.ready.size() + delivered.failed.size() == 1);
        } finally {
            StandIn.server().setFilesChunked(false);
        }
        assertEquals(1, delivered.ready.size());
        assertTrue(new File(ad.getAdImageResource().getContentPath()).exists());
    }

    @Test
    public void aReleasedResourceManagerNoLongerHearsOfTheNetwork() throws Exception {
        StandIn.startSdk();
        Context app = RuntimeEnvironment.getApplication();
        Constructor<ResourceManager> make = ResourceManager.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        // The instance is built through its private constructor so that releasing it leaves the
        // shared instance alone; the test passes when the broadcast that follows raises nothing.
        make.newInstance(app).release();
        joinNetwork(app, android.net.ConnectivityManager.TYPE_MOBILE,
                new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Keeps the ads a resource manager reports ready and failed. */
    private static class Delivered implements ResourceManager.ResourceManagerListener {
        /**
         * Callbacks may come from another thread while the test reads these lists.
         */
        final List<AdObject> ready = new CopyOnWriteArrayList<>();
        final List<AdObject> failed = new CopyOnWriteArrayList<>();

        public void onAdResourceReady(List<AdObject> objs) {
            ready.addAll(objs);
        }

        public void onAdResourceFailed(List<AdObject> objs) {
            failed.addAll(objs);
        }
    }

    private static int downloads() throws Exception {
        int n = 0;
        for (String call : StandIn.server().calls()) {
            // Counts every request for card.png that the server recorded.
            n += call.startsWith("file card.png") ? 1 : 0;
        }
        return n;
    }

    private static void joinNetwork(Context app, int type, Intent broadcast) throws Exception {
        // Builds a connected network of the given type, then makes it the active one so that
        // checks of the active network see it.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        // The network info rides on the broadcast as an extra, for receivers that read it from the
        // intent.
        app.sendBroadcast(broadcast.putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        waitFor("the broadcast", () -> true);
    }

    private static AdObject cardAd() throws Exception {
        // The ad's image points at card.png on the local server, and the id "c" identifies the
        // campaign.
        JSONObject ad = new JSONObject().put("cmp", new JSONObject().put("id", "c")).put("grp", new JSONObject())
                .put("image", new JSONObject().put("url", "http://127.0.0.1:" + StandIn.server().port() + "/files/card.png"));
        return new AdObject("rules", "card", new GMobiAdInfoObject("rules", "card", AdInfoType.CARD, ad,
                new SDKSessionPrefs(RuntimeEnvironment.getApplication(), "rules")));
    }
}
