/*
 * Covers the three ways an interstitial appears: as its own activity, as a dialog fragment in the
 * app's activity, and as a view inside the app's layout. load creates an AdInterstitial whose
 * listener records loaded and released events in the shared list. It waits for isLoaded before any
 * show call. The activity and the fragment share one layout: the ad content, then the close
 * button, then the delay notice. The close delay runs on the looper clock.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Event strings in callback order; the fragment test compares the whole list.
     */
    private final List<String> events = new ArrayList<>();

    private AdInterstitial load(Activity activity, String place, AdInterstitialType type) throws Exception {
        AdInterstitial interstitial = new AdInterstitial(activity, place, type);
        interstitial.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded(AdObject ad) {
                events.add("loaded " + ad.getAdTitle());
            }

            @Override
            public void onAdReleased() {
                events.add("released");
            }
        });
        interstitial.loadAd();
        // Showing needs a loaded ad, so every test waits here first.
        waitFor("the interstitial", interstitial::isLoaded);
        return interstitial;
    }

    @Test
    public void showAdOpensTheInterstitialActivityWhoseCloseButtonComesAfterTheDelay() throws Exception {
        Activity activity = StandIn.startSdk();
        AdInterstitial interstitial = load(activity, "interstitial", AdInterstitialType.INTERSTITIAL);
        interstitial.showAd();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, not launched, so the test builds the activity from
        // it to inspect its views.
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        final ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View close = root.getChildAt(1);
        TextView notice = (TextView) root.getChildAt(2);
        // The default delay is 5 s; until it ends the close button is hidden and back does nothing.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals("您可以在5秒後关闭", notice.getText().toString());
        // Pressing back during the delay must leave the activity open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The root stays hidden until the ad is rendered.
        waitFor("the ad drawn", () -> root.getVisibility() == View.VISIBLE);
        InterstitialViewHolder holder = (InterstitialViewHolder) root.getChildAt(0).getTag();
        assertEquals("Open", holder.callToActionTextView.getText().toString());
        assertEquals(60, holder.mainImageView.getDrawable().getIntrinsicWidth());

        // 5.5 s of looper time passes the 5 s delay, so the close button appears and the notice
        // hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, notice.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showAdInAppShowsTheInterstitialFragmentInTheAppsActivity() throws Exception {
        Activity activity = StandIn.startSdk();
        AdInterstitial interstitial = load(activity, "interstitial", AdInterstitialType.INTERSTITIAL);
        // A zero delay makes the close button usable at once, so no looper time has to pass before
        // clicking it.
        interstitial.setDelayedShowClose(0);
        interstitial.showAd(true);
        // Idling runs the pending fragment transaction, so the tag lookup below finds the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();

        InterstitialFragment fragment = (InterstitialFragment) activity.getFragmentManager()
                .findFragmentByTag("interstitial_dialog");
        assertTrue(fragment.getDialog().isShowing());
        final ViewGroup root = (ViewGroup) fragment.getView();
        waitFor("the ad drawn", () -> root.getVisibility() == View.VISIBLE);
        InterstitialViewHolder holder = (InterstitialViewHolder) root.getChildAt(0).getTag();
        assertEquals("Open", holder.callToActionTextView.getText().toString());

        // Child 1 is the close button; clicking it removes the fragment and fires onAdReleased.
        root.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        // The full list proves exactly one load and then one release, in that order.
        assertEquals("[loaded Full Screen Card, released]", events.toString());
    }

    @Test
    public void adInterstitialViewDrawsTheInterstitialInsideTheAppsLayout() throws Exception {
        Activity activity = StandIn.startSdk();
        AdInterstitialView view = new AdInterstitialView(activity, "interstitial", AdInterstitialType.INTERSTITIAL);
        activity.setContentView(view);
        view.loadAd();
        // Both visibility and a non-empty label are awaited, since the view can appear before it
        // is bound.
        waitFor("the ad drawn", () -> view.getChildCount() > 0 && view.getVisibility() == View.VISIBLE
                && ((InterstitialViewHolder) view.getChildAt(0).getTag()).callToActionTextView.length() > 0);

        InterstitialViewHolder holder = (InterstitialViewHolder) view.getChildAt(0).getTag();
        assertEquals("Open", holder.callToActionTextView.getText().toString());
        assertEquals(60, holder.mainImageView.getDrawable().getIntrinsicWidth());
        // Inside a layout there is no close button: only the content and the hidden notice.
        assertEquals(2, view.getChildCount());
    }
}
