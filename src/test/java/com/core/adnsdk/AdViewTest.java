/*
 * Exercises AdView for banner, card and video formats against the SDK that StandIn starts. The
 * load helper builds a container and attaches an AdView whose listener appends each loaded
 * AdObject to the shared list. It then waits until that list grows by one. Tests read the view
 * holder tagged on the AdView's first child. Banner rotation is driven by advancing the main
 * looper's clock by hand, so the timing checks count looper time, not wall time.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * Created on the first load and reused by any later load in the same test, since JUnit makes a
     * fresh instance for each test.
     */
    private Activity activity;
    /**
     * Every onAdLoaded result in arrival order, kept across loads within one test; tests index
     * into it by load order.
     */
    private final List<AdObject> loaded = new ArrayList<>();

    private AdView load(String place, AdViewType type) throws Exception {
        if (activity == null) {
            activity = StandIn.startSdk();
        }
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdView adView = new AdView(activity, place, type, container);
        adView.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdObject ad) {
                loaded.add(ad);
            }
        });
        adView.setRotationTimeUnit(TimeUnit.SHORT);
        // Counting from the current size lets a second load in the same test wait for its own ad:
        // with one ad already loaded, this waits for two.
        int before = loaded.size();
        adView.loadAd();
        adView.onResume();
        waitFor(place + " ad", () -> loaded.size() == before + 1);
        // The AdView must have placed itself in the given container as its first child.
        assertEquals(adView, container.getChildAt(0));
        return adView;
    }

    private static int imageWidth(ImageView view) {
        // Throws ClassCastException if the view holds anything other than a BitmapDrawable; the
        // width is in bitmap pixels.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void bannerDrawsTheAdsImageAndRotatesAfterThePeriod() throws Exception {
        AdView adView = load("banner", AdViewType.BANNER);
        assertEquals("Blue Banner", loaded.get(0).getAdTitle());
        // The holder is fetched once, and the width check after rotation reads the same holder, so
        // the next ad must be drawn into the same views.
        BannerViewHolder holder = (BannerViewHolder) adView.getChildAt(0).getTag();
        assertEquals(60, imageWidth(holder.mainImageView));

        // The banner must not rotate after 29 s of looper time but must rotate one second later,
        // so the SHORT rotation fires at 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, loaded.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the next banner", () -> loaded.size() == 2);
        assertEquals("Moving Banner", loaded.get(1).getAdTitle());
        assertEquals(32, imageWidth(holder.mainImageView));
    }

    @Test
    public void aNewAdCancelsTheResourceLoadOfTheAdBeforeIt() throws Exception {
        activity = StandIn.startSdk();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdView adView = new AdView(activity, "banner", AdViewType.BANNER, container);
        adView.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdObject ad) {
                loaded.add(ad);
            }
        });
        // Both banners arrive together, the second while the first one's image is still loading.
        CentralManager.getInstance().loadAd(ReflectionHelpers.getField(adView, "mPlaceId"), 2);
        // The wait ends on the second banner; the single-ad assertion after it shows the first
        // banner never reported a load.
        waitFor("the second banner", () -> !loaded.isEmpty() && loaded.get(loaded.size() - 1).getAdTitle().equals("Moving Banner"));
        // Extra looper time and a real-time pause give a late callback for the first banner the
        // chance to arrive before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded.size());
        BannerViewHolder holder = (BannerViewHolder) adView.getChildAt(0).getTag();
        assertEquals(32, imageWidth(holder.mainImageView));
    }

    @Test
    public void cardDrawsTheAdsTexts() throws Exception {
        AdView adView = load("card", AdViewType.CARD);
        CardViewHolder holder = (CardViewHolder) adView.getChildAt(0).getTag();
        assertEquals("Orange Card", holder.titleTextView.getText().toString());
        assertEquals("Install", holder.callToActionTextView.getText().toString());
        assertEquals(60, imageWidth(holder.mainImageView));
    }

    @Test
    @Config(qualifiers = "w569dp-h295dp-land-mdpi")
    public void aLandscapeCardKeepsToTheScreensHeight() throws Exception {
        AdView adView = load("card", AdViewType.CARD);
        CardViewHolder holder = (CardViewHolder) adView.getChildAt(0).getTag();
        ViewGroup.LayoutParams size = holder.videoPlayer.getLayoutParams();
        // The 640:360 card fits the 569 x 295 screen by its height.
        assertEquals(295, size.height);
        // 524 is 295 × 640 / 360 = 524.4 with the fraction dropped.
        assertEquals(524, size.width);
    }

    @Test
    public void videoFormatsDownloadTheVideoAndShowItsCover() throws Exception {
        AdView banner = load("video", AdViewType.BANNER_VIDEO);
        // This second load replaces the activity's content view, so only the card stays on screen
        // for the isShown check below.
        AdView card = load("video", AdViewType.CARD_VIDEO);
        for (AdObject ad : loaded) {
            assertEquals("Green Video", ad.getAdTitle());
            // Each ad's video must have been written to a local file of the expected byte length.
            assertEquals(2159, new File(ad.getAdVideoResource().getContentPath()).length());
        }
        assertNotNull(((BannerViewHolder) banner.getChildAt(0).getTag()).videoPlayer);
        CardViewHolder holder = (CardViewHolder) card.getChildAt(0).getTag();
        assertEquals("Green Video", holder.titleTextView.getText().toString());
        assertTrue(holder.videoPlayer.isShown());
    }
}
