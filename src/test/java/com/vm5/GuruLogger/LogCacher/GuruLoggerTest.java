package com.vm5.GuruLogger.LogCacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.core.adnsdk.StandIn;
import com.vm5.GuruLogger.GuruLogger;
import com.vm5.GuruLogger.RetryInterval;
import com.vm5.utilities.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * In the LogCacher package to read logCacher.db through the connection the cacher holds: that
 * connection is process-wide and outlives Robolectric's per-test data directories.
 */
@RunWith(RobolectricTestRunner.class)
public class GuruLoggerTest {
    /**
     * Static and shared by all tests, so the records of one stream can be read only by the test
     * that uses that stream name.
     */
    private static StandInServer standIn;

    private Context context;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandIn.server();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host is on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before every test because Robolectric resets shadow state between tests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        standIn.setKinesisRefusing(false);
    }

    @Test
    public void eventArrivesGzippedAndSignedWithTheFormattersFields() throws Exception {
        GuruLogger logger = new GuruLogger.Builder(context)
                .setupStreamAndCacher("stream-sent", "AKIDTEST", "secret", null)
                .setupGuruJSONFormatter("src-1", null)
                .build();
        logger.sendEvent("session", "start", new JSONObject().put("level", 3));

        waitFor("the record", () -> standIn.kinesisRecords("stream-sent").size() == 1);
        StandInServer.KinesisRecord record = standIn.kinesisRecords("stream-sent").get(0);
        assertEquals("gzip", record.contentEncoding);
        assertTrue(record.authorization, record.authorization.matches(
                "AWS4-HMAC-SHA256 Credential=AKIDTEST/\\d{8}/ap-northeast-1/kinesis/aws4_request, "
                        + "SignedHeaders=[a-z0-9;-]*x-amz-date[a-z0-9;-]*, Signature=[0-9a-f]{64}"));
        // The test expects the record's partition key to be the logger's session token.
        assertEquals(logger.getSessionToken(), record.partitionKey);
        assertEquals("src-1", new JSONObject(record.data).getString("@input_src_id"));
        JSONObject event = event(record);
        assertEquals("session", event.getString("@event_type"));
        assertEquals("start", event.getString("@event_name"));
        assertEquals(3, event.getJSONObject("@event_extra").getInt("level"));
        assertEquals(logger.getSessionToken(), event.getString("@session_token"));
    }

    @Test
    public void refusedRecordIsCachedAndResentThroughTheCacherStream() throws Exception {
        standIn.setKinesisRefusing(true);
        GuruLogger logger = new GuruLogger.Builder(context)
                .setupStreamAndCacher("stream-cached", "AKIDTEST", "secret", null)
                .setupGuruJSONFormatter("src-2", null)
                .build();
        logger.sendEvent("session", "first", null);
        // The refused record is expected to land as one row for this stream in the cacher
        // database.
        waitFor("the cached record", () -> cachedRows() == 1);
        assertTrue(standIn.kinesisRecords("stream-cached").isEmpty());

        standIn.setKinesisRefusing(false);
        // Each event flushes the cache first.
        logger.sendEvent("session", "second", null);
        // Both the resent record and the new one must arrive; the test collects their names
        // instead of asserting an order.
        waitFor("both records", () -> standIn.kinesisRecords("stream-cached").size() == 2);
        List<String> names = new ArrayList<String>();
        for (StandInServer.KinesisRecord record : standIn.kinesisRecords("stream-cached")) {
            names.add(event(record).getString("@event_name"));
        }
        assertTrue(names.toString(), names.contains("first") && names.contains("second"));
        // The cached row may be removed after the records arrive, so the test waits for it
        // separately.
        waitFor("the cache to empty", () -> cachedRows() == 0);
    }

    @Test
    public void resendWaitsNeverExceedTheConfiguredMaximum() {
        RetryInterval interval = new RetryInterval(10, 2);
        // Expected values: 8 for an argument of 4, then 10 for 5, where 10 is the cap passed to
        // the constructor.
        assertEquals(8, interval.getNextInterval(4));
        assertEquals(10, interval.getNextInterval(5));
    }

    /**
     * Counts only rows whose stream column is "stream-cached", so rows for other streams in the
     * shared database don't affect the count.
     */
    private long cachedRows() {
        return DatabaseUtils.queryNumEntries(LogCacherDBHelper.getDatabase(context), "guru", "stream = ?",
                new String[] {"stream-cached"});
    }

    private static JSONObject event(StandInServer.KinesisRecord record) throws Exception {
        String data = new JSONObject(record.data).getString("@data");
        return new JSONObject(new String(Utils.fromHex(data), "UTF-8"));
    }

    /**
     * Polls every 50 ms for up to about 10 seconds. The condition is checked before the deadline,
     * so a condition that is already true returns without sleeping. On timeout, fail throws and
     * ends the loop.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
