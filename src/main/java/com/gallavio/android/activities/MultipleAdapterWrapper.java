/*
 * Shows several list adapters as one continuous list in a single ListView, and lets each adapter
 * be switched on or off. A position is resolved by walking the active adapters in insertion order
 * and subtracting each adapter's count until one contains it. View types are reserved for every
 * adapter, active or not, so type numbers stay stable when adapters are toggled. Change
 * notifications from any inner adapter are forwarded as this adapter's own, and setActive notifies
 * too, so the list redraws.
 */
package com.gallavio.android.activities;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipleAdapterWrapper extends BaseAdapter {

    private final static String TAG_LOG = MultipleAdapterWrapper.class.getSimpleName();

    /**
     * Holds the adapters in insertion order with their active flags, plus a cached list of only
     * the active ones.
     */
    private Adapters adapters = new Adapters();

    public MultipleAdapterWrapper() {
    }

    public void addAdapter(ListAdapter adapter) {

        adapters.add(adapter);

        // Each call registers a new forwarding observer, so an adapter added twice notifies the
        // wrapper twice.
        final DataSetObserver observer = new DataSetObserverWrapper();
        adapter.registerDataSetObserver(observer);
    }

    /**
     * Resolves a position exactly like getAdapter. For sizes 3, 0 and 5, position 4 passes the
     * first (4-3=1), skips the empty one, and lands in the third.
     */
    public ListAdapter getAdapterContainginItem(int itemPosition) {

        ListAdapter adapter;
        int adapterCount;
        ListAdapter foundAdapter = null;

        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();

            adapterCount = adapter.getCount();

            // Negative positions and empty adapters are skipped, so a negative position ends with
            // no adapter found.
            if ((itemPosition >= 0) && (adapterCount > 0)) {

                if (itemPosition < adapterCount) {
                    foundAdapter = adapter;
                    break;
                } else {
                    itemPosition -= adapterCount;
                }
            }
        }
        return foundAdapter;
    }

    public ListAdapter getAdapter(int position) {
        ListAdapter adapter;
        int adapterCount;
        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();
            adapterCount = adapter.getCount();

            if ((position >= 0) && (adapterCount > 0)) {

                if (position < adapterCount) {
                    return adapter;
                } else {
                    position -= adapterCount;
                }
            }
        }
        // Returned for a negative position or one at or past the total count of active adapters.
        return null;
    }

    public void setActive(ListAdapter adapter, boolean isActive) {
        adapters.setActive(adapter, isActive);
        notifyDataSetChanged();
    }

    public boolean isActive(ListAdapter adapter) {
        return adapters.isActive(adapter);
    }

    private List<ListAdapter> getAdapters() {
        return adapters.getAdapters();
    }

    /**
     * Item lookup maps the position into the owning adapter's local range; with sizes 2 and 4,
     * position 3 returns item 1 of the second adapter.
     */
    public Object getItem(int position) {

        ListAdapter adapter;
        int adapterCount;

        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();

            adapterCount = adapter.getCount();

            if ((position >= 0) && (adapterCount > 0)) {

                if (position < adapterCount) {
                    return adapter.getItem(position);
                } else {
                    position -= adapterCount;
                }
            }
        }
        return null;
    }

    /**
     * The total counts only active adapters, since getAdapters returns the cached active list.
     */
    public int getCount() {

        ListAdapter adapter;
        int count = 0;

        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();
            count += adapter.getCount();
        }
        return count;
    }

    public int getViewTypeCount() {
        int count = 0;
        // Sums over all adapters, inactive ones included, so the count does not change when an
        // adapter is toggled; the result is at least 1, as ListView requires.
        Iterator<AdapterState> iterator = adapters.getAdaptersStateList().iterator();
        while (iterator.hasNext()) {
            count += iterator.next().adapter.getViewTypeCount();
        }
        return (count > 0) ? count : 1;
    }

    /**
     * Returns -1 when the position is past every active adapter.
     */
    public int getItemViewType(int position) {

        ListAdapter adapter;
        int adapterCount;

        int itemViewType = -1;
        int listAdapterTypeOffset = 0;

        Iterator<AdapterState> iterator = adapters.getAdaptersStateList().iterator();
        while (iterator.hasNext()) {
            AdapterState state = iterator.next();
            // Only active adapters hold positions, but every adapter reserves its view types
            if (state.isActive) {
                adapter = state.adapter;
                adapterCount = adapter.getCount();

                if (position < adapterCount) {
                    // Example: inactive A with 2 types, then active B with 1 type; position 0 in B
                    // gives offset 2 plus B's type 0, which is 2.
                    itemViewType = listAdapterTypeOffset + adapter.getItemViewType(position);
                    break;
                } else {
                    position -= adapterCount;
                }
            }
            // The offset grows for inactive and skipped adapters alike, which keeps each adapter's
            // type range fixed.
            listAdapterTypeOffset += state.adapter.getViewTypeCount();
        }
        return itemViewType;
    }

    private class DataSetObserverWrapper extends DataSetObserver {
        public void onChanged() {
            MultipleAdapterWrapper.this.notifyDataSetChanged();
        }

        public void onInvalidated() {
            MultipleAdapterWrapper.this.notifyDataSetInvalidated();
        }
    }

    /**
     * False makes ListView ask isEnabled per position, which is delegated to the adapter that owns
     * the position.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {

        ListAdapter adapter;
        int adapterCount;

        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();

            adapterCount = adapter.getCount();

            if ((position >= 0) && (adapterCount > 0)) {

                if (position < adapterCount) {
                    return adapter.isEnabled(position);
                } else {
                    position -= adapterCount;
                }
            }
        }
        // Positions outside every active adapter are reported as disabled.
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Defaults to the recycled view, which is returned when no adapter matches or the inner
        // adapter throws.
        View foundView = convertView;
        try {
            ListAdapter adapter;
            int adapterCount;
            Iterator<ListAdapter> iterator = getAdapters().iterator();
            while(iterator.hasNext()) {
                adapter = iterator.next();
                adapterCount = adapter.getCount();

                if ((position >= 0) && (adapterCount > 0)) {
                    if (position < adapterCount) {
                        foundView = adapter.getView(position, convertView, parent);
                        break;
                    } else {
                        position -= adapterCount;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve view", ex);
        }
        return foundView;
    }

    public long getItemId(int position) {

        ListAdapter adapter;
        int adapterCount;
        Iterator<ListAdapter> iterator = getAdapters().iterator();
        while(iterator.hasNext()) {
            adapter = iterator.next();
            adapterCount = adapter.getCount();

            if ((position >= 0) && (adapterCount > 0)) {

                if (position < adapterCount) {
                    return adapter.getItemId(position);
                } else {
                    position -= adapterCount;
                }
            }
        }
        // -1 marks a position that no active adapter holds.
        return -1;
    }

    private static class AdapterState {

        boolean isActive = true;
        ListAdapter adapter;

        AdapterState(ListAdapter adapter, boolean isActive) {
            this.adapter = adapter;
            this.isActive = isActive;
        }
    }

    private static class Adapters {

        /**
         * Insertion order here defines both the position order and the view type offsets.
         */
        private ArrayList<AdapterState> adaptersStateList = new ArrayList<AdapterState>();
        /**
         * Lazily built cache of the active adapters. add and setActive reset it to null so it is
         * rebuilt on next use.
         */
        private ArrayList<ListAdapter> active = null;

        private void add(ListAdapter adapter) {
            adaptersStateList.add(new AdapterState(adapter, true));
            // Resetting the cache makes the next getAdapters include the new adapter.
            active = null;
        }

        private void setActive(ListAdapter adapter, boolean isActive) {
            for (AdapterState state : adaptersStateList) {
                // Matches by identity; only the first matching entry changes, and an unknown
                // adapter is silently ignored.
                if (state.adapter == adapter) {
                    state.isActive = isActive;
                    active = null;
                    break;
                }
            }
        }

        private boolean isActive(ListAdapter adapter) {
            for (AdapterState state : adaptersStateList) {
                if (state.adapter == adapter) {
                    return state.isActive;
                }
            }
            // An adapter that was never added reports inactive.
            return false;
        }

        private List<ListAdapter> getAdapters() {
            if (active == null) {
                active = new ArrayList<ListAdapter>();
                for (AdapterState state : adaptersStateList) {
                    if (state.isActive) {
                        active.add(state.adapter);
                    }
                }
            }
            // The cached list itself is returned, so callers iterate it directly until the next
            // add or setActive rebuilds it.
            return active;
        }

        private List<AdapterState> getAdaptersStateList() {
            return adaptersStateList;
        }
    }
}
