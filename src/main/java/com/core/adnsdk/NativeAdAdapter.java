/*
 * Wraps a ListView's adapter so that ads are mixed in among its rows, with NativeAdPlacer deciding
 * which list positions are ad slots. Each Adapter call asks the placer first. Positions the placer
 * does not claim are mapped back to the wrapped adapter's index through getOriginalPosition. An
 * observer on the wrapped adapter passes its new count to the placer and relays the change. The
 * placer's listener refreshes the list whenever ads load or are removed. onResume, onPause and
 * onDestroy are forwarded to the placer, and onDestroy also detaches the wrapped adapter.
 */
package com.core.adnsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/*
    How to use:
    AdapterView adapterView = ...
    // create your own adapter
    Adapter originalAdapter = ...
    // your adapter wrapped by NativeAdAdapter
    NativeAdAdapter adAdapter = new NativeAdAdapter(activity, (ListView) adapterView, originalAdapter, placementId);
    adAdapter.setTestMode(...);
    adAdapter.setAdListener(...);
    adAdapter.setFrequency(...);
    adAdapter.setAdRenderer(...);

    adAdapter.onResume() or onPause() or onDestroy() must be called in Activity's same method
 */

public class NativeAdAdapter extends BaseAdapter {

    private static final String TAG = "NativeAdAdapter";
    private static final AdViewType DEFAULT_TYPE = AdViewType.CARD_VIDEO;

    private final NativeAdPlacer mAdPlacer;
    private Adapter mOriginalAdapter;
    private ListView mListView;
    /**
     * Kept in a field so onDestroy can unregister the same instance that was registered.
     */
    private final DataSetObserver mDataSetObserver;

    public NativeAdAdapter(@NonNull Activity context, @NonNull ListView adapterView,
                           @NonNull Adapter adapter, @NonNull String appPlacementId) {
        // use default CardView Type
        this(context, adapterView, adapter, appPlacementId, DEFAULT_TYPE, null);
    }

    public NativeAdAdapter(@NonNull Activity context, @NonNull ListView adapterView,
                           @NonNull Adapter adapter, @NonNull String appPlacementId,
                           @NonNull AdViewType viewType) {
        this(context, adapterView, adapter, appPlacementId, viewType, null);
    }

    public NativeAdAdapter(@NonNull Activity context, @NonNull ListView adapterView,
                           @NonNull Adapter adapter, @NonNull String appPlacementId,
                           @NonNull AdViewType viewType, @Nullable AdRenderer adRenderer) {

        mListView = adapterView;
        mOriginalAdapter = adapter;

        mAdPlacer = new NativeAdPlacer(context, adapterView, appPlacementId, viewType, adRenderer);
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                VLog.d(TAG, "mOriginalAdapter onChanged: " + mOriginalAdapter.getCount());
                // The count is pushed before notifyDataSetChanged, so the placer's position
                // mapping is current when the list asks for getCount and getView again.
                mAdPlacer.setItemCount(mOriginalAdapter.getCount());
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        mOriginalAdapter.registerDataSetObserver(mDataSetObserver);

        mAdPlacer.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded() {
                VLog.d(TAG, "NativeAdListener onAdLoaded");
                notifyDataSetChanged();
            }

            @Override
            public void onAdRemoved() {
                notifyDataSetChanged();
            }
        });

        // Sets the starting count, since the observer only reports changes made after
        // registration.
        mAdPlacer.setItemCount(mOriginalAdapter.getCount());
    }

    public void setTestMode(boolean isTestMode) {
        mAdPlacer.setTestMode(isTestMode);
    }

    public void setAdListener(@Nullable AdPoolListener adListener) {
        mAdPlacer.setAdListener(adListener);
    }

    public void setAdRenderer(@NonNull AdRenderer adRenderer, @NonNull AdViewType viewType) {
        mAdPlacer.setAdRenderer(adRenderer, viewType);
    }

    /**
     * Both values are passed straight to the placer, which decides how they place ad slots.
     */
    public void setFrequency(int start, int repeat) {
        mAdPlacer.setStartPosition(start);
        mAdPlacer.setRepeatFrequency(repeat);
    }

    public void setRecyclerListener(AbsListView.RecyclerListener l) {
        mAdPlacer.setRecyclerListener(l);
    }

    public void setOnScrollListener(@Nullable AbsListView.OnScrollListener onScrollListener) {
        mAdPlacer.setOnScrollListener(onScrollListener);
    }

    public boolean isAdSlot(int position) {
        return mAdPlacer.isAdSlot(position);
    }

    @Override
    public int getCount() {
        // The wrapped count, grown by however many ad slots the placer puts among those rows.
        return mAdPlacer.getAdjustedCount(mOriginalAdapter.getCount());
    }

    @Override
    public Object getItem(int position) {
        Object adResponse = mAdPlacer.getAdItem(position);
        return (adResponse != null) ?
                adResponse :
                mOriginalAdapter.getItem(mAdPlacer.getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        Object adResponse = mAdPlacer.getAdItem(position);
        // An ad's id is its negated identity hash, which stays the same for as long as that ad
        // object lives.
        return adResponse != null ?
                -System.identityHashCode(adResponse) :
                mOriginalAdapter.getItemId(mAdPlacer.getOriginalPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ad slots get the ad view, other positions the wrapped adapter's view
        View nativeAdView = mAdPlacer.getAdView(position, convertView, parent);
        return (nativeAdView != null) ?
                nativeAdView :
                mOriginalAdapter.getView(mAdPlacer.getOriginalPosition(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // Ad responses have an extra view type.
        int adViewType = mAdPlacer.getAdViewType(position);
        // The wrapped adapter keeps types 0 to n-1, and ad types come after them. For example,
        // with 2 wrapped types, placer type 1 becomes 2 - 1 + 1 = 2, which still fits inside
        // getViewTypeCount.
        return (adViewType != NativeAdPlacer.CONTENT_VIEW_TYPE) ?
                mOriginalAdapter.getViewTypeCount() - 1 + adViewType :
                mOriginalAdapter.getItemViewType(mAdPlacer.getOriginalPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return mOriginalAdapter.getViewTypeCount() + mAdPlacer.getAdViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        // Counts as empty only when both the wrapped adapter and the placer are empty.
        return mOriginalAdapter.isEmpty() && mAdPlacer.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        // Only the wrapped adapter decides this, even though ad rows use identity-hash ids.
        return mOriginalAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false for a wrapped adapter that is not a ListAdapter, so ListView then calls
        // isEnabled for each position.
        return (mOriginalAdapter instanceof ListAdapter) &&
                ((ListAdapter) mOriginalAdapter).areAllItemsEnabled();
    }

    /*
     * Ads are always enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // For non-ad rows, a wrapped adapter that is not a ListAdapter makes the row disabled.
        return isAdSlot(position) ||
                ((mOriginalAdapter instanceof ListAdapter) &&
                        ((ListAdapter) mOriginalAdapter).isEnabled(
                                mAdPlacer.getOriginalPosition(position)));
    }

    public void onResume() {
        mAdPlacer.onResume();
    }

    public void onPause() {
        mAdPlacer.onPause();
    }

    /**
     * After this the wrapped adapter is null, so later getCount or getView calls throw
     * NullPointerException. Its later changes no longer reach this adapter.
     */
    public void onDestroy() {
        // Must run before the field is nulled, because unregistering needs the wrapped adapter
        // reference.
        mOriginalAdapter.unregisterDataSetObserver(mDataSetObserver);
        mAdPlacer.onDestroy();
        mOriginalAdapter = null;
        mListView = null;
    }
}
