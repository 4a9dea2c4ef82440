package com.gallavio.client.source;

/**
 * An ordered set of items of a source, as a view shows them: the item opened and its
 * neighbours are taken from it.
 */
public interface MediaSetView {

    /**
     * @return the number of items
     */
    public int getCount();

    /**
     * @param position an index from 0 to getCount() - 1
     * @return the id of the item at the index
     */
    public Long getItemAt(int position);
}
