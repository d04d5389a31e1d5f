/*
 * Runs the example as one Robolectric test. It first sets system properties that point the SDK's
 * addresses at a local port, then fakes the device id, a Wi-Fi connection and the length of media.
 * After that it drives ExampleActivity through its lifecycle. step moves the main looper ahead in
 * 100 ms slices and gives SurfaceTextures to TextureViews on screen. It also builds every activity
 * the shown ones start, and show adds each of them to mActivities. The wait ends when allShown
 * holds or TIMEOUT_MS passes; after a further 2 × VIDEO_MS of watching, the visible views and the
 * logged events are printed.
 */
package example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The example's host: Android under Robolectric. It points the SDK at the stand-in server on
 * -Dstandin.port (9600 unless given), puts the device on Wi-Fi, starts ExampleActivity and every
 * activity it asks for, runs the main looper until the three ads are on screen, and prints the
 * screens and the example's listener events.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Wall-clock limit on waiting for the ads, not device time.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * The media length given for every source; it also sets how long the ads are watched
     * afterwards.
     */
    private static final int VIDEO_MS = 3000;

    /**
     * ExampleActivity comes first, then every started activity in the order it was started; step
     * walks this list by index, so an activity added during a pass is visited in that same pass.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Integer.getInteger falls back to 9600 when the property is missing or not a number.
        String server = "http://127.0.0.1:" + Integer.getInteger("standin.port", 9600);
        // These must be set before the SDK classes load; GMobiAdServer, for example, fixes its
        // static final URLs from ApplauseAdServer.SERVER_URL when its class is first used.
        System.setProperty("adn.server", server);
        System.setProperty("adn.kinesis", server);
        System.setProperty("adn.release", server + "/releases/latest");

        Application app = RuntimeEnvironment.getApplication();
        // The device's id, which Android sets on first boot.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        // A connected Wi-Fi NetworkInfo, made the active network so that ConnectivityManager
        // reports Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        // The device plays every video it is given, VIDEO_MS long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));

        // Only onCreate runs here; start and the later steps wait until the sticky broadcast below
        // is sent.
        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class).create();
        // Android hands the sticky Wi-Fi state to a receiver after onCreate, on the main thread;
        // Robolectric would hand it over inside registerReceiver, so it is sent once created.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // The activity is marked visible and focused before the first step, so its views count as
        // shown.
        show(example.start().postCreate(null).resume().visible());
        // Each step takes at least 100 ms of real sleep, so the wait runs at most about 300 steps.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end && !allShown()) {
            step();
        }
        // Lets the shown ads play on for a while, as a user would watch them.
        for (long watch = System.currentTimeMillis() + 2 * VIDEO_MS; System.currentTimeMillis() < watch; ) {
            step();
        }

        for (Activity activity : mActivities) {
            System.out.println("screen " + activity.getClass().getSimpleName());
            // android.R.id.content is the activity's content parent; print leaves out every view
            // that isn't shown.
            print(activity.findViewById(android.R.id.content), "  ");
        }
        System.out.println("events");
        // ShadowLog holds the Log.i lines that Events wrote.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println("  " + item.msg);
        }
    }

    /** Runs the main looper for 100 ms of device time, then starts the activities asked for. */
    private void step() throws Exception {
        // The real sleep gives the SDK's own threads time to get network answers, while idleFor
        // moves the looper's clock on so that delayed posts fall due.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < mActivities.size(); i++) {
            // This runs on every pass, because a TextureView can appear or become shown at any
            // time.
            giveSurfaces(mActivities.get(i).getWindow().getDecorView());
            Intent intent;
            // getNextStartedActivity removes each intent as it returns it, so the loop takes every
            // start this activity asked for.
            while ((intent = shadowOf(mActivities.get(i)).getNextStartedActivity()) != null) {
                System.out.println("start " + intent);
                // Intents with no component are printed but not started.
                if (intent.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // setup runs the activity from create through to visible; show then makes its
                    // window visible and gives it focus.
                    show(Robolectric.buildActivity(cls, intent).setup());
                }
            }
        }
    }

    /**
     * Robolectric's window manager adds an activity's window without showing it or giving it
     * focus; Android's would do both for the activity on top.
     */
    private void show(ActivityController<? extends Activity> controller) {
        // This must come before windowFocusChanged, the order in which Android shows a window and
        // then focuses it.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        mActivities.add(controller.windowFocusChanged(true).get());
    }

    /** The banner has loaded, and the interstitial and reward activities have started. */
    private boolean allShown() {
        boolean banner = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            // With |= any one matching line sets the flag, wherever it is in the log.
            banner |= item.msg.startsWith("banner: onAdLoaded");
        }
        // 3 counts ExampleActivity plus the two activities it started.
        return banner && mActivities.size() >= 3;
    }

    /**
     * Android's renderer gives each TextureView on screen its SurfaceTexture; Robolectric draws
     * none, so the launcher hands them over.
     */
    private static void giveSurfaces(View view) {
        // The null check gives each view one texture only; views that are not shown are skipped.
        if (view instanceof TextureView && view.isShown() && ((TextureView) view).getSurfaceTexture() == null) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(surfaceTexture);
            // The listener gets the view's current size, as it would from Android's renderer.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture,
                    view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Prints depth-first, indenting two more spaces for each level; a hidden view is skipped with
     * all its children, and any TextView subclass also shows its text in quotes.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
