/*
 * Renders card ads into two LinearLayouts under Robolectric: one through the SDK's default card
 * renderer, one through an app's AdRenderer. It then checks that a renderer swapped in on the
 * first AdCustom makes the next ad replace the old view. TitleRenderer is the app's side:
 * createAdView hands over an empty FrameLayout, and renderAdView puts one TextView into it.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdCustomTest {

    /** An app's renderer: the title and the size of the main image, in one TextView. */
    private static class TitleRenderer implements AdRenderer {
        public void init(Activity activity) {
        }

        public View createAdView(Activity activity, ViewGroup parent, AdBaseSpec spec) {
            return new FrameLayout(activity);
        }

        public void loadingAdView(View view, AdObject ad) {
        }

        /**
         * Expects the pictures map to hold a "main" bitmap; without one, getWidth throws.
         */
        public void renderAdView(View view, AdObject ad, ArrayList<View> views, HashMap<String, Bitmap> pics) {
            TextView text = new TextView(view.getContext());
            // With title "Orange Card" and a main image 60 pixels wide, this gives "Orange Card
            // 60".
            text.setText(ad.getAdTitle() + " " + pics.get("main").getWidth());
            ((ViewGroup) view).addView(text);
        }

        public void cleanAdView(View view, AdObject ad) {
        }

        public void release() {
        }
    }

    @Test
    public void rendersIntoItsParentByTheDefaultOrTheAppsRenderer() throws Exception {
        Activity activity = StandIn.startSdk();
        LinearLayout byDefault = new LinearLayout(activity);
        LinearLayout byApp = new LinearLayout(activity);
        // No renderer is passed here, so this view uses the SDK's default card renderer.
        AdCustom custom = new AdCustom(activity, "card", AdViewType.CARD, byDefault);
        custom.loadAd();
        new AdCustom(activity, "card", AdViewType.CARD, new TitleRenderer(), byApp).loadAd();

        // Each parent must hold exactly one child, so each ad view is added once.
        waitFor("both ads", () -> byDefault.getChildCount() == 1 && byApp.getChildCount() == 1);
        // The default renderer tags its view with a CardViewHolder, which gives direct access to
        // the subtitle.
        CardViewHolder holder = (CardViewHolder) byDefault.getChildAt(0).getTag();
        assertEquals("Card subtitle", holder.subTitleTextView.getText().toString());
        TextView text = (TextView) ((ViewGroup) byApp.getChildAt(0)).getChildAt(0);
        assertEquals("Orange Card 60", text.getText().toString());

        // A renderer set after an ad was shown draws the next ad in the old view's place.
        custom.setAdRenderer(new TitleRenderer());
        custom.loadAd();
        // The single child must now be the app renderer's FrameLayout, so the card view was
        // replaced rather than joined by a second view.
        waitFor("the next ad by the app's renderer", () -> byDefault.getChildCount() == 1
                && byDefault.getChildAt(0) instanceof FrameLayout
                && ((ViewGroup) byDefault.getChildAt(0)).getChildCount() == 1);
        text = (TextView) ((ViewGroup) byDefault.getChildAt(0)).getChildAt(0);
        assertEquals("Orange Card 60", text.getText().toString());
    }
}
