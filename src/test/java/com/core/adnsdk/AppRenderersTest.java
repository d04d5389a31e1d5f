/*
 * Checks that the app's own InterstitialAdRenderer and RewardAdRenderer bind ad data into a
 * platform layout holding one ImageView and one TextView. showBoth builds both renderers from the
 * same id mapping. It loads an interstitial view and a custom card side by side and waits until
 * each text line is filled. The two tests differ only in which ad fields are mapped onto those two
 * views.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
        // With the main image and call to action mapped, the text shows each ad's button label and
        // the icon view shows its 60-wide main image.
        View[] shown = showBoth(android.R.id.icon, 0, android.R.id.text1, 0);
        assertEquals("Open", text(shown[0]));
        assertEquals(60, icon(shown[0]).getIntrinsicWidth());
        assertEquals("Install", text(shown[1]));
        assertEquals(60, icon(shown[1]).getIntrinsicWidth());
    }

    @Test
    public void bothRenderersFillTheTitleAndIconTheAppsBinderNames() throws Exception {
        // Here the icon and title are mapped instead, so the same two views show the title and the
        // icon image.
        View[] shown = showBoth(0, android.R.id.icon, 0, android.R.id.text1);
        // The icon is the 60x10 banner.png; the main images are 40 high.
        assertEquals("Full Screen Card", text(shown[0]));
        assertEquals(10, icon(shown[0]).getIntrinsicHeight());
        assertEquals("Orange Card", text(shown[1]));
        assertEquals(10, icon(shown[1]).getIntrinsicHeight());
    }

    /**
     * Shows the interstitial and the card with the app's two renderers, each binding the given
     * views of the app's layout: an image and a text line (the platform's activity_list_item).
     * Returns the two bound layouts once their text lines are filled.
     */
    private static View[] showBoth(int mainImageId, int iconImageId, int callToActionId, int titleId) throws Exception {
        Activity activity = StandIn.startSdk();
        // Each test passes 0 for the two slots it leaves out of the layout.
        AdInterstitialView interstitial = new AdInterstitialView(activity, "interstitial", new InterstitialAdRenderer(
                new InterstitialViewBinder.Builder(android.R.layout.activity_list_item).mainImageId(mainImageId)
                        .iconImageId(iconImageId).callToActionId(callToActionId).titleId(titleId).build()));
        FrameLayout parent = new FrameLayout(activity);
        AdCustom card = new AdCustom(activity, "card", AdViewType.CARD, new RewardAdRenderer(
                new RewardViewBinder.Builder(android.R.layout.activity_list_item).mainImageId(mainImageId)
                        .iconImageId(iconImageId).callToActionId(callToActionId).titleId(titleId).build()), parent);
        FrameLayout page = new FrameLayout(activity);
        // Both go on one page, so the two loads run at the same time in the same activity.
        page.addView(interstitial);
        page.addView(parent);
        activity.setContentView(page);
        interstitial.loadAd();
        card.loadAd();

        // The wait is on non-empty text, not just on a child, since the layout can be added before
        // binding fills it.
        waitFor("the interstitial bound", () -> interstitial.getChildCount() > 0 && text(interstitial).length() > 0);
        waitFor("the card bound", () -> parent.getChildCount() > 0 && text(parent).length() > 0);
        // The interstitial's bound layout is its first child, while the card's sits somewhere
        // inside parent; findViewById searches descendants, so the lookups work for both.
        return new View[] {interstitial.getChildAt(0), parent};
    }

    private static Drawable icon(View layout) {
        // The cast fails if the renderer put a view of another type at this id.
        return ((ImageView) layout.findViewById(android.R.id.icon)).getDrawable();
    }

    private static String text(View layout) {
        return ((TextView) layout.findViewById(android.R.id.text1)).getText().toString();
    }
}
