/*
 * Counts how many of a source's items carry one label by querying the label membership table for
 * rows whose label_id equals the label's id. The table is opened and closed around each count.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Restricts a source's items to those carrying a label.
 */
public class LabelFilter {

    private static final String TAG_LOG = LabelFilter.class.getSimpleName();

    private final Label label;
    private final LabelMembership labelMembership;

    /**
     * @param label the label
     * @param labelMembership the label memberships of the source's items
     */
    public LabelFilter(Label label, LabelMembership labelMembership) {
        this.label = label;
        this.labelMembership = labelMembership;
    }

    /**
     * @return the number of the source's items that carry the label
     */
    public int getItemNumber() {
        Table table = labelMembership.getTable();
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("label_id"), true, 0,
                                  Long.valueOf(label.getId()));
            qr = table.query(filter);
            return qr.getCount();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot count the items of " + label, e);
            return 0;
        } finally {
            // The query result is closed before the table it was read from; a failure to close the
            // table is ignored because the count is already known.
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
    }
}
