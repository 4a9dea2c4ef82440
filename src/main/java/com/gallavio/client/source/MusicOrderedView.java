/*
 * Gives MediaOrderedView the order and the search columns for tracks; all filtering and querying
 * happen in the base class.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * The tracks of the music source, the newest order_date first (an updated track moves up). The
 * search looks in the title, artist, album and file name.
 */
public class MusicOrderedView extends MediaOrderedView {

    /**
     * Each column becomes one LIKE term joined with OR, so a track matches when any of them
     * contains the search text.
     */
    private static final String[] SEARCH_COLUMNS = { "trackTitle", "trackArtist", "trackAlbum", "name" };

    /**
     * @param table the metadata table of the music source
     * @param labelMembership the playlist memberships of the tracks
     */
    public MusicOrderedView(Table table, LabelMembership labelMembership) {
        super(table, labelMembership);
    }

    protected String getOrderBy() {
        // Descending, so the largest order_date comes first.
        return "order_date DESC";
    }

    protected String[] getSearchColumns() {
        return SEARCH_COLUMNS;
    }
}
