/*
 * Tests the GifView and VideoPlayer widgets. ShadowGifMovie replaces Movie's native side so
 * GifView can load a real GIF: it reads the GIF's size and total delay, and records the frame time
 * GifView asks for on each draw. Those recorded times show GifView looping the movie by clock
 * time. The video test shows the interstitial playing and toggles mute twice, checking the last
 * created media player's volume and the icon. It then opens ExpandScreenVideoActivity through the
 * expand button and checks that playback continues from the same position.
 */
package com.core.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.core.adnsdk.StandIn.waitFor;
import static com.core.adnsdk.VideoScreensTest.interstitialPlayer;
import static com.core.adnsdk.VideoScreensTest.launch;
import static com.core.adnsdk.VideoScreensTest.showPlayingVideoInterstitial;
import static com.core.adnsdk.VideoScreensTest.surfaceUp;
import static com.core.adnsdk.VideoScreensTest.waitForPlaying;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * Installs ShadowGifMovie for every Movie made in this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowGifMovie.class)
public class WidgetsTest {

    /**
     * The host's part: Robolectric has no native GIF decoder behind Movie, so this one reads the
     * GIF's size and frame delays with the JDK's reader and remembers the frame time asked for.
     */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        int width;
        int height;
        int duration;
        /**
         * -1 until setTime is called.
         */
        int time = -1;

        @Implementation
        protected static Movie nativeDecodeStream(InputStream in) throws Exception {
            // Takes the first GIF reader from ImageIO; reading the size of a stream that is not a
            // GIF throws.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(in));
            // A Movie built with a nonzero native handle and no native decoding behind it; its
            // shadow holds the values read here.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                // Each frame's metadata, in the standard GIF image metadata tree.
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
                // delayTime counts hundredths of a second, so multiplying by 10 gives
                // milliseconds; the sum over all frames is the length, 200 ms for the test file.
                shadow.duration += Integer.parseInt(control.getAttribute("delayTime")) * 10;
            }
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }

        @Implementation
        protected int duration() {
            return duration;
        }

        @Implementation
        protected boolean setTime(int time) {
            // Records the time only; true is always returned.
            this.time = time;
            return true;
        }

        /**
         * Drawing does nothing, so only the recorded time shows what a draw chose.
         */
        @Implementation
        protected void nDraw(long canvas, float x, float y, long paint) {
        }

        @Implementation
        protected static void nativeDestructor(long movie) {
        }
    }

    @Test
    public void gifViewPlaysTheFramesOfAGifFileOverAndOver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifView gifView = new GifView(activity);
        activity.setContentView(gifView, new FrameLayout.LayoutParams(40, 40));
        String gif = new File(getClass().getResource("/gif/two-frames.gif").toURI()).getPath();
        // An empty temporary file with a .gif name, which loadGifFile rejects.
        String notGif = File.createTempFile("image", ".gif").getPath();

        assertFalse(gifView.loadGifFile(notGif));
        assertTrue(gifView.loadGifFile(gif));
        ShadowGifMovie movie = Shadow.extract(gifView.getMovie());
        // The total length from the frame delays, 200 ms.
        assertEquals(200, movie.duration);

        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        int[] times = new int[3];
        for (int i = 0; i < times.length; i++) {
            gifView.draw(canvas);
            times[i] = movie.time;
            // Moves the system clock that GifView reads between draws.
            ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        }
        // 0, 150 and 300 ms into a 200 ms movie: the second frame, then the first again.
        assertEquals(0, times[0]);
        assertEquals(150, times[1]);
        // 300 ms into a 200 ms movie: 300 mod 200 = 100.
        assertEquals(100, times[2]);
    }

    @Test
    public void videoPlayerMuteTogglesSoundAndIconAndExpandOpensTheExpandScreenFromTheSamePosition() throws Exception {
        Activity activity = StandIn.startSdk();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Collects every shadow player as it is created; the last one is the player in use after
        // showing.
        final List<ShadowMediaPlayer> media = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media.add(shadow));
        ActivityController<InterstitialActivity> screen = showPlayingVideoInterstitial(activity);
        VideoPlayer player = interstitialPlayer(screen);
        player.setExpandEnabled(true);

        // Child 1 of the player is the mute control; child 2 is the expand button.
        ViewGroup mute = (ViewGroup) player.getChildAt(1);
        ImageView icon = (ImageView) mute.getChildAt(0);
        for (int i = 0; i < 2; i++) {
            boolean muted = player.isMuted();
            mute.performClick();
            assertEquals(!muted, player.isMuted());
            // Sound on means a left volume of 1 and sound off 0, judged by the state before the
            // click.
            assertEquals(muted ? 1f : 0f, media.get(media.size() - 1).getLeftVolume(), 0f);
            // Sound on shows the animated voice icon, sound off the still one.
            assertEquals(muted, icon.getDrawable() instanceof AnimationDrawable);
        }

        // Moves playback 2 s on before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int position = player.getCurrentPosition();
        player.getChildAt(2).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExpandScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The interstitial is paused before the expanded screen comes up.
        screen.pause();
        ExpandScreenVideoActivity expanded = launch(ExpandScreenVideoActivity.class, intent).get();
        ViewGroup expandedRoot = (ViewGroup) ((ViewGroup) expanded.findViewById(android.R.id.content)).getChildAt(0);
        final VideoPlayer expandedPlayer = (VideoPlayer) expandedRoot.getChildAt(0);
        waitFor("the expanded player", () -> expandedPlayer.getVisibility() == View.VISIBLE);
        surfaceUp(expandedPlayer);
        waitForPlaying("the video playing expanded", expandedPlayer);
        // Expanded playback goes on from the position read before the click.
        assertTrue(expandedPlayer.getCurrentPosition() >= position);

        expandedRoot.getChildAt(3).performClick();    // the minimize button
        assertTrue(expanded.isFinishing());
    }
}
