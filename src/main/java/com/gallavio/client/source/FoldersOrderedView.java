/*
 * Lists the folders of one level for display. getFolders opens the table on its first call and
 * leaves it open for the queries that follow, tracked by the opened flag. close releases it once
 * and resets the flag, so a later getFolders opens it again.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;

import java.io.IOException;

/**
 * The folders of the folders table as a view lists them: the subfolders of a folder that are
 * not deleted, by name. The table stays open from the first query until close().
 */
public class FoldersOrderedView {

    private final Table table;
    private boolean opened = false;

    /**
     * @param table the folders table, with the columns of {@link Folders#SCHEMA}
     */
    public FoldersOrderedView(Table table) {
        this.table = table;
    }

    /**
     * @param parent the folder whose subfolders are listed, or null for the top folders
     * @return the subfolders, all columns, sorted by name
     */
    public QueryResult getFolders(Folder parent) throws IOException {
        if (!opened) {
            table.open();
            opened = true;
        }
        String selection;
        String[] args;
        if (parent != null) {
            // The parent id is passed as a bound argument in text form, e.g. parent 12 gives args
            // {"12"}.
            selection = "parent_id = ? AND (deleted IS NULL OR deleted = 0)";
            args = new String[] { String.valueOf(parent.getId()) };
        } else {
            // Top folders are the rows with no parent_id at all; the -1 that Folder reports for
            // them is never used as a filter.
            selection = "parent_id IS NULL AND (deleted IS NULL OR deleted = 0)";
            args = null;
        }
        // COLLATE NOCASE makes the sort ignore ASCII case, so "apple" comes before "Banana".
        return table.query(null, null, selection, args, null, null, null,
                           "name COLLATE NOCASE ASC", null, false);
    }

    /**
     * Releases the table opened by the queries.
     */
    public void close() throws IOException {
        if (opened) {
            opened = false;
            table.close();
        }
    }
}
