/*
 * Tests RecyclerAdapter, which wraps an app's RecyclerView.Adapter and inserts ad rows. Rows
 * supplies six text rows. Each test puts one ad after the first row and then one after every two
 * rows, so the nine positions hold app rows at 0, 2, 3, 5, 6 and 8 and ads at 1, 4 and 7. The
 * tests cover where the ads go and the indexes reported for them, an app-supplied
 * RecyclerAdRenderer, the app's own view types passing through, and reset taking the ads out.
 */
package com.core.adnsdk;

import static com.core.adnsdk.StandIn.layOut;
import static com.core.adnsdk.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    /** The app's own rows: "row 0" to "row 5". */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        public int getItemCount() {
            // A fixed count; the wrapping adapter adds the ad positions on top of it.
            return 6;
        }
    }

    @Test
    public void adRowsSitAtTheSetPositionsAmongTheAppsRows() throws Exception {
        Activity activity = StandIn.startSdk();
        RecyclerView recycler = onScreen(activity);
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
            // Child 4 is read only once nine children are laid out, so the index is in range.
            View ad = layOut(recycler) == 9 ? recycler.getChildAt(4) : null;
            return ad != null && ad.getTag() instanceof RecyclerCardViewHolder
                    && "Orange Card".equals(((RecyclerCardViewHolder) ad.getTag()).titleTextView.getText().toString());
        });
        // Six rows and three ads: one after the first row, then one after every two rows.
        assertEquals("[1, 4, 7]", indexes.toString());
        assertEquals("row 0", ((TextView) recycler.getChildAt(0)).getText().toString());
        // Position 2 shows row 1 because the ad at position 1 pushed it down.
        assertEquals("row 1", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertEquals("row 5", ((TextView) recycler.getChildAt(8)).getText().toString());
    }

    @Test
    public void theAppsRendererDrawsTheAdRowsOfABannerList() throws Exception {
        Activity activity = StandIn.startSdk();
        RecyclerView recycler = onScreen(activity);
        // The app's renderer: each ad row is a frame with a text line of the ad's title.
        RecyclerAdapter adapter = new RecyclerAdapter(activity, recycler, new Rows(), "banner", AdViewType.BANNER,
                new RecyclerAdRenderer() {
                    public void init(Activity context) {
                    }

                    // Each ad row is a frame whose first child is the text line that text() reads.
                    public View createAdView(Activity context, ViewGroup parent, AdBaseSpec adBaseSpec) {
                        FrameLayout row = new FrameLayout(context);
                        row.addView(new TextView(context));
                        // The holder goes in the view's tag, where the other tests also find each
                        // row's holder.
                        row.setTag(new RecyclerBaseViewHolder(row));
                        return row;
                    }

                    public void loadingAdView(View view, AdObject adObject) {
                    }

                    public void renderAdView(View view, AdObject adObject, ArrayList<View> ctaViews, HashMap<String, Bitmap> prefetch) {
                        // Only this callback writes the ad into the row; the others do nothing.
                        text((ViewGroup) view).setText("app row: " + adObject.getAdTitle());
                    }

                    public void cleanAdView(View view, AdObject adObject) {
                    }

                    public void release() {
                    }
                });
        adapter.setFrequency(1, 2);
        recycler.setAdapter(adapter);

        // Position 1 is the first ad row, so it must be the renderer's frame with the title line
        // filled.
        waitFor("the app's ad row", () -> layOut(recycler) == 9 && recycler.getChildAt(1) instanceof FrameLayout
                && text((ViewGroup) recycler.getChildAt(1)).getText().toString().startsWith("app row: "));
    }

    @Test
    public void theAppsRowsKeepTheirOwnViewTypes() throws Exception {
        Activity activity = StandIn.startSdk();
        RecyclerView recycler = onScreen(activity);
        // The app's odd rows are of a second type; each row's hint names the type it was made for.
        showCardList(activity, recycler, new Rows() {
            public int getItemViewType(int position) {
                // Types follow the app's own positions, not the list positions that include the
                // ads.
                return position % 2;
            }

            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder row = super.onCreateViewHolder(parent, viewType);
                ((TextView) row.itemView).setHint("type " + viewType);
                return row;
            }
        });
        // List position 6 shows app row 4, an even row, and position 8 shows row 5, an odd one, so
        // each row keeps its own type despite the ads before it.
        assertEquals("type 0", ((TextView) recycler.getChildAt(6)).getHint().toString());
        assertEquals("type 1", ((TextView) recycler.getChildAt(8)).getHint().toString());
    }

    @Test
    public void resetTakesThePlacedAdsOutOfTheList() throws Exception {
        Activity activity = StandIn.startSdk();
        RecyclerView recycler = onScreen(activity);
        RecyclerAdapter adapter = showCardList(activity, recycler, new Rows());

        // Reset is called as soon as the ads are drawn.
        adapter.reset();

        // Only the six app rows remain, in order, with no ad positions left.
        assertEquals(6, layOut(recycler));
        for (int i = 0; i < 6; i++) {
            assertEquals("row " + i, ((TextView) recycler.getChildAt(i)).getText().toString());
        }
    }

    /** A CARD list with an ad after the first row and then after every two, once its ad rows are drawn. */
    private static RecyclerAdapter showCardList(Activity activity, RecyclerView recycler, Rows rows) throws Exception {
        RecyclerAdapter adapter = new RecyclerAdapter(activity, recycler, rows, "card", AdViewType.CARD);
        adapter.setFrequency(1, 2);
        recycler.setAdapter(adapter);
        // Position 7 is the last ad row, so a card holder there means all three ads are drawn.
        waitFor("ad rows drawn", () -> layOut(recycler) == 9 && recycler.getChildAt(7).getTag() instanceof RecyclerCardViewHolder);
        return adapter;
    }

    private static RecyclerView onScreen(Activity activity) {
        RecyclerView recycler = new RecyclerView(activity);
        // Without a layout manager a RecyclerView lays out no children, so the layOut counts the
        // tests wait on would never be reached.
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        return recycler;
    }

    private static TextView text(ViewGroup row) {
        // Relies on the text line being the row's first child.
        return (TextView) row.getChildAt(0);
    }
}
