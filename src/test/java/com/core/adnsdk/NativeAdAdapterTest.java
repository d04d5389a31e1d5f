/*
 * Tests NativeAdAdapter, which merges ad rows into an app's ArrayAdapter shown by a ListView.
 * cardList builds six app rows and a CARD adapter with setFrequency(1, 2). That puts the nine
 * positions as app rows at 0, 2, 3, 5, 6 and 8 and ads at 1, 4 and 7. Tests wait until
 * StandIn.layOut reports nine children and the ad rows are bound before reading them.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.layOut;
import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdAdapterTest {

    @Test
    public void adRowsSitAtTheSetPositionsAmongTheAppsRows() throws Exception {
        Activity activity = StandIn.startSdk();
        ListView list = new ListView(activity);
        NativeAdAdapter adapter = cardList(activity, list, null);
        final List<Integer> indexes = new ArrayList<>();
        // Collects the list position reported with each loaded ad.
        adapter.setAdListener(new AdPoolListenerAdapter() {
            @Override
            public void onAdLoaded(int index, AdObject ad) {
                indexes.add(index);
            }
        });
        list.setAdapter(adapter);

        waitFor("ad rows drawn", () -> layOut(list) == 9 && list.getChildAt(4).getTag() != null
                && "Orange Card".equals(((CardViewHolder) list.getChildAt(4).getTag()).titleTextView.getText().toString()));
        // Six rows and three ads: one after the first row, then one after every two rows.
        assertEquals("[1, 4, 7]", indexes.toString());
        assertEquals("row 0", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("row 1", ((TextView) list.getChildAt(2)).getText().toString());
        // Position 5 shows row 3 because the ads at positions 1 and 4 come before it.
        assertEquals("row 3", ((TextView) list.getChildAt(5)).getText().toString());
        assertEquals("row 5", ((TextView) list.getChildAt(8)).getText().toString());
    }

    @Test
    public void theAppsRendererDrawsTheAdRowsOfACardList() throws Exception {
        Activity activity = StandIn.startSdk();
        ListView list = new ListView(activity);
        // The app's renderer: the platform's activity_list_item with the call to action in its text.
        list.setAdapter(cardList(activity, list, new InterstitialAdRenderer(
                new InterstitialViewBinder.Builder(android.R.layout.activity_list_item)
                        .callToActionId(android.R.id.text1).build())));

        // Position 1 is the first ad row, so it must carry the app renderer's holder and show the
        // card's call-to-action label.
        waitFor("the app's ad row", () -> layOut(list) == 9 && list.getChildAt(1).getTag() instanceof InterstitialViewHolder
                && "Install".equals(((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString()));
    }

    @Test
    public void anAdViewTakenForAnotherRowLeavesTheAdNowShownElsewhere() throws Exception {
        Activity activity = StandIn.startSdk();
        ListView list = new ListView(activity);
        NativeAdAdapter adapter = cardList(activity, list, null);
        list.setAdapter(adapter);
        waitFor("ad rows drawn", () -> layOut(list) == 9 && title(list.getChildAt(1)).length() > 0
                && title(list.getChildAt(4)).length() > 0);
        // The two bound ad views, at positions 1 and 4.
        View first = list.getChildAt(1);
        View second = list.getChildAt(4);

        // The list swaps the two ad views between the ad rows, as a scroll does with its recycled views.
        adapter.getView(1, second, list);
        adapter.getView(4, first, list);

        // After being rebound for the other position, both views still show the card ad.
        assertEquals("Orange Card", title(first));
        assertEquals("Orange Card", title(second));
    }

    @Test
    public void aDestroyedAdapterNoLongerFollowsTheAppsAdapter() throws Exception {
        Activity activity = StandIn.startSdk();
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // The test passes if changing the app's adapter after onDestroy throws nothing.
        new NativeAdAdapter(activity, new ListView(activity), rows, "card").onDestroy();

        rows.add("row 0");
    }

    private static String title(View card) {
        return ((CardViewHolder) card.getTag()).titleTextView.getText().toString();
    }

    /** The app's rows "row 0" to "row 5" on screen, with card ads after the first row and then every two rows. */
    private static NativeAdAdapter cardList(Activity activity, ListView list, AdRenderer renderer) {
        activity.setContentView(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            rows.add("row " + i);
        }
        // With a null renderer the ad rows come out as CardViewHolder views, which is how the
        // other tests read them.
        NativeAdAdapter adapter = new NativeAdAdapter(activity, list,
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows), "card", AdViewType.CARD, renderer);
        adapter.setFrequency(1, 2);
        return adapter;
    }
}
