package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRenderersTest {

    @Test
    public void bothRenderersBindTheAdIntoTheAppsOwnLayout() throws Exception {
        Activity activity = StandIn.startSdk();
        // The app's layout: an image and a text line (the platform's activity_list_item).
        AdInterstitialView interstitial = new AdInterstitialView(activity, "interstitial", new InterstitialAdRenderer(
                new InterstitialViewBinder.Builder(android.R.layout.activity_list_item)
                        .mainImageId(android.R.id.icon).callToActionId(android.R.id.text1).build()));
        FrameLayout parent = new FrameLayout(activity);
        AdCustom card = new AdCustom(activity, "card", AdViewType.CARD, new RewardAdRenderer(
                new RewardViewBinder.Builder(android.R.layout.activity_list_item)
                        .mainImageId(android.R.id.icon).callToActionId(android.R.id.text1).build()), parent);
        FrameLayout page = new FrameLayout(activity);
        page.addView(interstitial);
        page.addView(parent);
        activity.setContentView(page);
        interstitial.loadAd();
        card.loadAd();

        waitFor("the interstitial bound", () -> interstitial.getChildCount() > 0 && text(interstitial).length() > 0);
        View interstitialLayout = interstitial.getChildAt(0);
        assertEquals("Open", text(interstitialLayout));
        assertEquals(60, ((ImageView) interstitialLayout.findViewById(android.R.id.icon)).getDrawable().getIntrinsicWidth());

        waitFor("the card bound", () -> parent.getChildCount() > 0 && text(parent).length() > 0);
        assertEquals("Install", text(parent));
        assertEquals(60, ((ImageView) parent.findViewById(android.R.id.icon)).getDrawable().getIntrinsicWidth());
    }

    private static String text(View layout) {
        return ((TextView) layout.findViewById(android.R.id.text1)).getText().toString();
    }
}
