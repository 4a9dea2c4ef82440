/*
 * Owns the per-source membership table. The constructor asks the source to create it under a name
 * derived from the source's tag. getTableName is shared with Labels, so the joined query attaches
 * the same table name.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;

/**
 * Which items of a source carry which labels: the rows (label_id, item_id) of the source's
 * membership table, item_id being the id of a row of the source's metadata table.
 */
public class LabelMembership {

    /** The columns of a membership table. */
    public static final TableSchema SCHEMA = new TableSchema(
            new String[] { "id", "label_id", "item_id" },
            new int[] { TableSchema.TYPE_LONG, TableSchema.TYPE_LONG, TableSchema.TYPE_LONG },
            0, null);

    private final Table table;

    /**
     * @param source the source whose items are labelled
     */
    public LabelMembership(SourcePlugin source) {
        this.table = source.createTable(getTableName(source), SCHEMA);
    }

    /**
     * @return the membership table
     */
    public Table getTable() {
        return table;
    }

    /**
     * @return the name of the membership table of a source
     */
    static String getTableName(SourcePlugin source) {
        // For example, a source with tag pictures gets pictures_label_membership.
        return source.getTag() + "_label_membership";
    }
}
