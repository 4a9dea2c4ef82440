/*
 * Presents an adapter as a MediaSetView by passing the count and each position's id straight to
 * it. It therefore reflects the adapter's contents at the time of each call.
 */
package com.gallavio.android.controller;

import android.widget.Adapter;

import com.gallavio.client.source.MediaSetView;

/**
 * The items that an adapter shows, in its order; an item's id is the adapter's row id (the
 * "_id" column of a cursor adapter).
 */
public class AdapterMediaSetView implements MediaSetView {

    private final Adapter adapter;

    /**
     * @param adapter the adapter of the items
     */
    public AdapterMediaSetView(Adapter adapter) {
        this.adapter = adapter;
    }

    public int getCount() {
        return adapter.getCount();
    }

    public Long getItemAt(int position) {
        // The primitive row id is boxed on every call.
        return Long.valueOf(adapter.getItemId(position));
    }
}
