/*
 * Tests video ad screens and provides the shared steps other tests use: launching an activity from
 * the intent the SDK started, bringing up a player's surface, and waiting for playback with the
 * looper clock running. showPlayingVideoInterstitial chains these steps to bring the "video"
 * interstitial to the playing state. The orientation test feeds accelerometer readings through
 * turn. A reversed-landscape reading opens FullScreenVideoActivity at the current playback
 * position, and a reversed-portrait reading closes it.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    /**
     * One accelerometer for the test; turn sends through it, and it is added to the SensorManager
     * before the interstitial shows.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** The device's part: gravity along the screen's x or y axis, as the accelerometer reports it. */
    private void turn(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.8 along one axis picks an orientation: +y portrait, -y reversed portrait,
        // +x landscape, -x reversed landscape, as the test's own comments label them.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(1).build());
    }

    /** The platform's part: the player's surface comes up once it is on screen. */
    static void surfaceUp(VideoPlayer player) {
        // The player's first child is its TextureView.
        TextureView video = (TextureView) player.getChildAt(0);
        // Calls the listener the player set, as the platform would once a surface exists; the
        // 64x36 size is passed as given.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
    }

    /** Waits for the player to play, with the clock running: the cover shows for half a second first. */
    static void waitForPlaying(String what, VideoPlayer player) throws Exception {
        waitFor(what, () -> {
            // Each poll moves the looper clock 100 ms, so the half-second cover runs out within a
            // few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return player.isPlaying();
        });
    }

    /** The host's part: starts an activity from the intent the SDK sent, as the system shows its window. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Tells the view root its window is visible, as a shown window would be.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs what the visibility change queued before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Loads the "video" interstitial, shows its screen and waits until its video plays. */
    static ActivityController<InterstitialActivity> showPlayingVideoInterstitial(Activity activity) throws Exception {
        AdInterstitial interstitial = new AdInterstitial(activity, "video", AdInterstitialType.INTERSTITIAL_VIDEO);
        interstitial.loadAd();
        waitFor("the video ad", interstitial::isLoaded);
        interstitial.showAd();
        ActivityController<InterstitialActivity> screen = launch(InterstitialActivity.class,
                shadowOf(activity).getNextStartedActivity());
        final ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        waitFor("the ad drawn", () -> root.getVisibility() == View.VISIBLE);
        VideoPlayer player = interstitialPlayer(screen);
        surfaceUp(player);
        waitForPlaying("the video playing", player);
        return screen;
    }

    static VideoPlayer interstitialPlayer(ActivityController<InterstitialActivity> screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // The holder is kept as the tag of the root's first child.
        return ((InterstitialViewHolder) root.getChildAt(0).getTag()).videoPlayer;
    }

    @Test
    public void aTurnToLandscapePlaysTheVideoFullScreenFromTheSamePositionAndPortraitReturns() throws Exception {
        Activity activity = StandIn.startSdk();
        // Every source reports 10 s, so 3 s of playback does not reach the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);

        ActivityController<InterstitialActivity> screen = showPlayingVideoInterstitial(activity);
        VideoPlayer player = interstitialPlayer(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        int position = player.getCurrentPosition();
        // At least 3 s in, after the clock moved by 3000 ms.
        assertTrue(position >= 3000);

        turn(0, 9.8f);    // portrait
        turn(-9.8f, 0);   // reversed landscape
        // The intent started by the reversed-landscape reading targets the full-screen screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        turn(9.8f, 0);    // landscape: already full screen
        // A second landscape reading starts no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The interstitial is paused before the full-screen activity comes up, as when one screen
        // covers another.
        screen.pause();
        FullScreenVideoActivity full = launch(FullScreenVideoActivity.class, intent).get();
        ViewGroup fullRoot = (ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        final VideoPlayer fullPlayer = (VideoPlayer) fullRoot.getChildAt(0);
        waitFor("the full screen player", () -> fullPlayer.getVisibility() == View.VISIBLE);
        surfaceUp(fullPlayer);
        waitForPlaying("the video playing full screen", fullPlayer);
        // Playback resumes at or after the position read before the turn.
        assertTrue(fullPlayer.getCurrentPosition() >= position);

        turn(0, -9.8f);   // reversed portrait
        // A reversed-portrait reading finishes the full-screen screen.
        assertTrue(full.isFinishing());
    }
}
