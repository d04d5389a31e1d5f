/*
 * Checks SDK services against the shared test server: the session request a test-mode placement
 * sends, cache size and clearing, the latest-version lookup and the VAST 2.0 document built for a
 * video ad. The server and SDK outlive each test, so counts of server requests are taken before
 * acting and only later requests are examined. Helpers from ClickTrackingTest show a banner or
 * collect the loaded AdObject, and the text helper at the end reads single XML elements.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {

    @Test
    public void testModePlacementConnectsWithTheTestModeCredentials() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package version is set before the SDK starts, so the app version it reports is
        // "2.1".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        Activity activity = StandIn.startSdk();
        StandInServer server = StandIn.server();
        // The server keeps every session request of the JVM; this count is the index of the first
        // one this test causes.
        int sessions = server.sessionRequests().size();
        long start = System.currentTimeMillis();
        AdView adView = new AdView(activity, "banner", AdViewType.BANNER, new FrameLayout(activity));
        // Test mode makes the session carry the ADNTestConfig app id and key rather than the app's
        // own.
        adView.setTestMode(true);
        adView.loadAd();

        waitFor("the session call", () -> server.sessionRequests().size() > sessions);
        JSONObject session = new JSONObject(server.sessionRequests().get(sessions));
        JSONObject media = session.getJSONObject("media");
        assertEquals(ADNTestConfig.getAppId(), media.getString("appId"));
        assertEquals(ADNTestConfig.getApiKey(), media.getString("appKey"));
        // The other fields are the device's and the app's own.
        assertTrue(session.getJSONObject("time").getLong("unixMillis") >= start);
        SDKDeviceInfo device = SDKController.getInstance().getDeviceInfo();
        assertEquals(device.getAppName(), media.getString("appName"));
        assertEquals("2.1", media.getString("appVersion"));
    }

    @Test
    public void cachesReportTheirSizeAndClearTheFilesAndTheSession() throws Exception {
        Activity activity = StandIn.startSdk();
        StandInServer server = StandIn.server();
        ClickTrackingTest.Events events = new ClickTrackingTest.Events();
        ClickTrackingTest.showBanner(activity, events);
        // Showing the banner leaves something in the memory cache, so the size is above zero.
        assertTrue(ADN.getMemoryCacheSize() > 0);
        // The banner's image was written to a file whose path the ad object holds.
        File image = new File(events.ad.getAdImageResource().getContentPath());
        assertTrue(image.exists());

        ADN.clearResourceCache();
        // The file goes away some time after the call, so the test polls rather than checking at
        // once.
        waitFor("the cached image to go", () -> !image.exists());

        // Another placement's first load asks the server; without the stored session it connects first.
        int sessions = server.sessionRequests().size();
        ADN.clearConnectionCache();
        new AdView(activity, "card", AdViewType.CARD, new FrameLayout(activity)).loadAd();
        // The test passes as soon as any new session request arrives; it does not wait for the
        // card to load.
        waitFor("a new session call", () -> server.sessionRequests().size() > sessions);
    }

    @Test
    public void latestVersionComesFromTheReleaseEndpointOrFails() throws Exception {
        Activity activity = StandIn.startSdk();
        final List<String> answers = new ArrayList<>();
        SDKDeviceInfo.VersionListener listener = new SDKDeviceInfo.VersionListener() {
            @Override
            public void onFinished(String version) {
                answers.add("finished " + version);
            }

            @Override
            public void onFailed(String error) {
                answers.add("failed");
            }
        };
        // The server was started with "3.0.0" as its release version, which is what a working
        // lookup reports.
        ADN.getLatestVersion(activity, listener);
        waitFor("the version", () -> answers.size() == 1);
        assertEquals("finished 3.0.0", answers.get(0));

        String release = System.getProperty("adn.release");
        // Points the release lookup at a path on the same server that is expected to fail, so the
        // second call must end in onFailed.
        System.setProperty("adn.release", "http://127.0.0.1:" + StandIn.server().port() + "/no-release");
        try {
            ADN.getLatestVersion(activity, listener);
            waitFor("the failure", () -> answers.size() == 2);
        } finally {
            // Restored even when the wait times out, so the changed address does not outlast this
            // test.
            System.setProperty("adn.release", release);
        }
        assertEquals("failed", answers.get(1));
    }

    @Test
    public void vastXmlOfAVideoAdIsAWellFormedVast2Document() throws Exception {
        Activity activity = StandIn.startSdk();
        ClickTrackingTest.Events events = new ClickTrackingTest.Events();
        AdDelegator delegator = new AdDelegator(activity, "video", AdViewType.BANNER_VIDEO);
        delegator.setAdListener(events);
        delegator.loadAd();
        // The Events listener from ClickTrackingTest sets its ad field once loading finishes,
        // which ends this wait.
        waitFor("the video ad", () -> events.ad != null);
        AdObject ad = events.ad;

        // The VAST text is parsed as UTF-8 bytes; a document that is not well-formed throws here
        // and fails the test.
        Document vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(ad.getVastVideoXml().getBytes(StandardCharsets.UTF_8)));
        Element root = vast.getDocumentElement();
        assertEquals("VAST", root.getTagName());
        assertEquals("2.0", root.getAttribute("version"));
        assertEquals("Green Video", text(root, "AdTitle"));
        assertEquals("A video ad", text(root, "Description"));
        // Durations are in hh:mm:ss, so this ad's video lasts one second.
        assertEquals("00:00:01", text(root, "Duration"));
        assertEquals(ad.getVideoUrl(), text(root, "MediaFile"));
        assertTrue(text(root, "ClickThrough").startsWith("https://example.com/video-1"));
        // Exactly two ClickTracking elements, counted anywhere in the tree.
        assertEquals(2, root.getElementsByTagName("ClickTracking").getLength());
        List<String> names = new ArrayList<>();
        NodeList trackings = root.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            names.add(((Element) trackings.item(i)).getAttribute("event"));
        }
        // The list of event names is the failure message, so a missing one shows what was there;
        // extra events are allowed.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "progress")));
        // Document order matters here: the third Tracking element must point at the server's track
        // command with event watch0.
        assertTrue(trackings.item(2).getTextContent().contains("/commands/track?event=watch0"));
    }

    /**
     * Takes the first element with the tag anywhere under root and trims its text; a missing tag
     * gives a null item and so a NullPointerException.
     */
    private static String text(Element root, String tag) {
        return root.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
