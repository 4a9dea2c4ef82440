/*
 * Holds the labels table and builds SQL over it. getJoinedLabelMembershipAndMetadata combines it
 * with a source's membership and metadata tables into a parenthesized subquery that can stand as a
 * table in a FROM clause.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;

/**
 * The labels that the user put on items, kept in the labels table (_id, name). Which items carry
 * a label is kept per source by {@link LabelMembership}.
 */
public class Labels {

    /** The columns of the labels table. */
    public static final TableSchema SCHEMA = new TableSchema(
            new String[] { "_id", "name" },
            new int[] { TableSchema.TYPE_LONG, TableSchema.TYPE_STRING },
            0, null);

    private final Table table;

    /**
     * @param table the labels table, with the columns of {@link #SCHEMA}
     */
    public Labels(Table table) {
        this.table = table;
    }

    /**
     * @return the labels table
     */
    public Table getTable() {
        return table;
    }

    /**
     * Gives the FROM clause that lists, as (_id, name) rows, the labels put on at least one
     * item of a source that is not deleted. It is run on the labels table's connection with the
     * source's membership table attached as attached_membership and its metadata table attached
     * as attached_metadata.
     *
     * @param source the source
     * @return the FROM clause
     */
    public String getJoinedLabelMembershipAndMetadata(SourcePlugin source) {
        String membership = "attached_membership." + LabelMembership.getTableName(source);
        String metadata = "attached_metadata." + source.getMetadataTable().getName();
        StringBuffer res = new StringBuffer();
        // Names are prefixed with the attachment aliases, so the query only runs where both
        // attachments exist. There is no DISTINCT, so a label on three live items yields three
        // rows.
        res.append("(SELECT l._id AS _id, l.name AS name FROM ").append(table.getName()).append(" l")
           .append(" JOIN ").append(membership).append(" m ON m.label_id = l._id")
           .append(" JOIN ").append(metadata).append(" d ON d.id = m.item_id")
           .append(" WHERE d.deleted IS NULL OR d.deleted = 0)");
        return res.toString();
    }
}
