package com.core.adnsdk;

import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    /** The app's own rows: "row 0" to "row 5". */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        public int getItemCount() {
            return 6;
        }
    }

    @Test
    public void adRowsSitAtTheSetPositionsAmongTheAppsRows() throws Exception {
        Activity activity = StandIn.startSdk();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        RecyclerAdapter adapter = new RecyclerAdapter(activity, recycler, new Rows(), "card", AdViewType.CARD);
        adapter.setFrequency(1, 2);
        final List<Integer> indexes = new ArrayList<>();
        adapter.setAdListener(new AdPoolListenerAdapter() {
            @Override
            public void onAdLoaded(int index, AdObject ad) {
                indexes.add(index);
            }
        });
        recycler.setAdapter(adapter);

        waitFor("ad rows drawn", () -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 4000);
            View ad = recycler.getChildCount() == 9 ? recycler.getChildAt(4) : null;
            return ad != null && ad.getTag() instanceof RecyclerCardViewHolder
                    && "Orange Card".equals(((RecyclerCardViewHolder) ad.getTag()).titleTextView.getText().toString());
        });
        // Six rows and three ads: one after the first row, then one after every two rows.
        assertEquals("[1, 4, 7]", indexes.toString());
        assertEquals("row 0", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals("row 1", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertEquals("row 5", ((TextView) recycler.getChildAt(8)).getText().toString());
    }
}
