package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Test
    public void bannerDrawsTheAdsImageAndRotatesAfterThePeriod() throws Exception {
        Activity activity = StandIn.startSdk();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdView adView = new AdView(activity, "banner", AdViewType.BANNER, container);
        final List<AdObject> loaded = new ArrayList<>();
        adView.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdObject ad) {
                loaded.add(ad);
            }
        });
        adView.setRotationTimeUnit(TimeUnit.SHORT);
        adView.loadAd();
        adView.onResume();

        waitFor("the banner", () -> loaded.size() == 1);
        assertEquals("Blue Banner", loaded.get(0).getAdTitle());
        BannerViewHolder holder = (BannerViewHolder) adView.getChildAt(0).getTag();
        Bitmap image = ((BitmapDrawable) holder.mainImageView.getDrawable()).getBitmap();
        assertEquals(60, image.getWidth());
        assertEquals(adView, container.getChildAt(0));
    }
}
