/*
 * Lists the items of a source's metadata table for a view. getRawItems turns the folder and search
 * filters into a WHERE clause whose '?' placeholders are bound, in order, to string arguments. It
 * opens the table on the first query and leaves it open for later ones until close(). For a label
 * filter it attaches the membership database to the metadata connection, so that a subquery can
 * read it, and detaches it once the query returns. Subclasses supply only the ORDER BY clause and
 * the search columns; the base class builds and runs the query.
 */
package com.gallavio.client.source;

import com.gallavio.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * The items of a source's metadata table as a view shows them: without the deleted ones,
 * optionally restricted to the items of a label, of a folder and matching a search text, in the
 * order that the subclass gives. The table stays open from the first query until close().
 */
public abstract class MediaOrderedView {

    private static final String TAG_LOG = MediaOrderedView.class.getSimpleName();

    /** The name under which the label membership database is attached during a query. */
    private static final String MEMBERSHIP_ALIAS = "attached_membership";

    /**
     * Opened by the first getRawItems call and closed only by close(), so subclasses and callers
     * share one open table across queries.
     */
    protected final Table table;
    protected final LabelMembership labelMembership;

    /**
     * Set by the first getRawItems call and cleared by close(), so the table is opened once per
     * open/close cycle and close() does nothing if no query ran.
     */
    private boolean opened = false;

    /**
     * @param table the metadata table of the source
     * @param labelMembership the label memberships of the source's items, or null if the source
     *        has no labels
     */
    public MediaOrderedView(Table table, LabelMembership labelMembership) {
        this.table = table;
        this.labelMembership = labelMembership;
    }

    /**
     * @return the ORDER BY clause of the items
     */
    protected abstract String getOrderBy();

    /**
     * @return the columns where the search text is looked for
     */
    protected abstract String[] getSearchColumns();

    /**
     * Queries the items that are not deleted.
     *
     * @param projection the columns to read
     * @param projectionMap maps the requested column names to the SQL that computes them, or null
     * @param limit the LIMIT clause, or null for all the items
     * @param label only the items carrying this label, or null
     * @param folder only the items directly in this folder, or null
     * @param search only the items where a search column contains this text, or null or empty
     * @return an open cursor on the items found, in the view's order
     */
    public Object getRawItems(String[] projection, Map<String, String> projectionMap, String limit,
                              Label label, Folder folder, String search) throws IOException {
        // Every filter is ANDed to this clause, so the selection is valid even when no filter is
        // given. Rows whose deleted column is NULL or 0 count as present.
        StringBuffer selection = new StringBuffer("(deleted IS NULL OR deleted = 0)");
        // Bound to the '?' placeholders in the order they are appended. Each append to the
        // selection and its argument must stay in the same order, or values bind to the wrong
        // column.
        Vector<String> args = new Vector<String>();

        if (folder != null) {
            selection.append(" AND parent_folder_id = ?");
            args.addElement(String.valueOf(folder.getId()));
        }
        // An empty search text adds no condition, the same as null.
        if (search != null && search.length() > 0) {
            String[] cols = getSearchColumns();
            // The user's text is escaped before it is wrapped in '%', so its own '%' and '_' match
            // only themselves. For example "a_b" becomes "%a\_b%".
            String pattern = "%" + escapeLike(search) + "%";
            selection.append(" AND (");
            // Adds one LIKE term per column, joined with OR, and binds the same pattern once for
            // each term. For example, columns {title, name} give "(title LIKE ? ESCAPE '\' OR name
            // LIKE ? ESCAPE '\')" with two arguments.
            for (int i = 0; i < cols.length; ++i) {
                if (i > 0) {
                    selection.append(" OR ");
                }
                selection.append(cols[i]).append(" LIKE ? ESCAPE '\\'");
                args.addElement(pattern);
            }
            selection.append(")");
        }

        // Opens the table lazily. Later calls reuse the open table until close() resets the flag.
        if (!opened) {
            table.open();
            opened = true;
        }
        // Without a label filter the query needs no attached database.
        if (label == null) {
            return query(projection, projectionMap, selection.toString(), args, limit);
        }

        // A label filter on a source without memberships fails here, before anything is attached
        // or opened.
        if (labelMembership == null) {
            throw new IOException("Source of " + table.getName() + " has no labels");
        }
        // ATTACH is SQLite SQL, so label filtering needs both tables to be SQLiteTable; any other
        // Table type fails this cast.
        SQLiteTable metadata = (SQLiteTable) table;
        SQLiteTable membership = (SQLiteTable) labelMembership.getTable();
        // Reads the membership table through the alias, as alias.tableName. The label id is
        // appended last because its placeholder comes last in the selection.
        selection.append(" AND id IN (SELECT item_id FROM ").append(MEMBERSHIP_ALIAS).append('.')
                 .append(membership.getName()).append(" WHERE label_id = ?)");
        args.addElement(String.valueOf(label.getId()));

        // The alias is taken on the metadata connection until the detach, so concurrent queries
        // on the same table must not overlap.
        synchronized (metadata) {
            // Opened before the ATTACH and closed in the outer finally, so it is closed even if
            // the ATTACH or the query throws.
            membership.open();
            try {
                metadata.execSQL("ATTACH DATABASE ? AS " + MEMBERSHIP_ALIAS,
                                 new Object[] { membership.getDbPath() });
                try {
                    return query(projection, projectionMap, selection.toString(), args, limit);
                } finally {
                    // Runs in a finally so the alias is freed even when the query throws. SQLite
                    // rejects an ATTACH under an alias that is still in use, so without this every
                    // later label query would fail.
                    metadata.execSQL("DETACH DATABASE " + MEMBERSHIP_ALIAS, new Object[0]);
                }
            } finally {
                membership.close();
            }
        }
    }

    private Object query(String[] projection, Map<String, String> projectionMap, String selection,
                         Vector<String> args, String limit) throws IOException {
        // Converts the Vector to the String[] that table.query takes; the order matches the
        // placeholders.
        String[] selectionArgs = new String[args.size()];
        args.copyInto(selectionArgs);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Items of " + table.getName() + " where " + selection);
        }
        // The ORDER BY comes from the subclass on every call, and the limit is passed through as
        // given (null means no limit).
        QueryResult qr = table.query(projection, projectionMap, selection, selectionArgs, null,
                                     null, null, getOrderBy(), limit, false);
        // The table's query must return a CursorQueryResult for this cast; the raw cursor it holds
        // is what callers get.
        return ((CursorQueryResult) qr).getCursor();
    }

    /**
     * Releases the table opened by the queries.
     */
    public void close() throws IOException {
        // The flag is cleared before closing, so a failing close still lets the next query open
        // the table again.
        if (opened) {
            opened = false;
            table.close();
        }
    }

    /**
     * Puts a backslash before each backslash, '%' and '_', to match the ESCAPE '\' of the LIKE
     * terms. For example "5%\x" becomes "5\%\\x". Backslashes are escaped too, so a user's
     * backslash is not read as an escape.
     */
    private static String escapeLike(String text) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\\' || c == '%' || c == '_') {
                res.append('\\');
            }
            res.append(c);
        }
        return res.toString();
    }
}
