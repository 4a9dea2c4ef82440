/*
 * Exposes a caller-supplied Vector of Long ids as a MediaSetView. It reads that vector on each
 * call instead of copying it, so later changes to the vector show through.
 */
package com.gallavio.client.source;

import java.util.Vector;

/**
 * A set of items given as a vector of their ids.
 */
public class VectorMediaSetView implements MediaSetView {

    private final Vector items;

    /**
     * @param items the ids (Long) of the items, in order
     */
    public VectorMediaSetView(Vector items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Long getItemAt(int position) {
        return (Long) items.elementAt(position);
    }
}
