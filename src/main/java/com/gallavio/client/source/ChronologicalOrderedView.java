/*
 * A MediaOrderedView that supplies its ordering clause and its search columns: items are sorted by
 * order_date, newest first, and text searches are matched against the name column.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * The items of a source as a timeline: the newest order_date first. The search looks in the
 * items' names.
 */
public class ChronologicalOrderedView extends MediaOrderedView {

    /**
     * The same array is returned by getSearchColumns on every call.
     */
    private static final String[] SEARCH_COLUMNS = { "name" };

    /**
     * @param table the metadata table of the source
     * @param labelMembership the label memberships of the source's items
     */
    public ChronologicalOrderedView(Table table, LabelMembership labelMembership) {
        super(table, labelMembership);
    }

    protected String getOrderBy() {
        return "order_date DESC";
    }

    protected String[] getSearchColumns() {
        return SEARCH_COLUMNS;
    }
}
