/*
 * Builds a partial row for one item and lets a subclass fill in its thumbnail and preview paths.
 * The row is written back only if at least one of them was set. The table is opened only for that
 * write and is always closed afterwards. The equality of two tasks depends on the table object and
 * the item key.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.Task;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Creates the thumbnail and the preview of an item of a metadata table, and writes their paths
 * to the item's row. Two tasks for the same item of the same table are equal.
 */
public abstract class CreateThumbnailsTask implements Task {

    private static final String TAG_LOG = CreateThumbnailsTask.class.getSimpleName();

    protected final Table table;
    protected final Tuple item;
    protected final SourcePlugin sourcePlugin;

    /**
     * @param table the metadata table of the item
     * @param item the item's row, with its key and item_path
     * @param sourcePlugin the source of the item
     */
    public CreateThumbnailsTask(Table table, Tuple item, SourcePlugin sourcePlugin) {
        this.table = table;
        this.item = item;
        this.sourcePlugin = sourcePlugin;
    }

    /**
     * Sets thumbnail_path and preview_path on the update for the files created.
     *
     * @param update a row with the item's key and item_path
     * @param isExcluded true if the item is in the excluded items table
     */
    protected abstract void createThumbnails(Tuple update, boolean isExcluded);

    public void run() {
        // Looks the column up by name, which throws if the table has no item_path column.
        int pathIdx = table.getColIndexOrThrow("item_path");
        // The update row starts with only the item's key; only the path copied next and the fields
        // set by the subclass are added to it.
        Tuple update = table.createNewRow(item.getKey());
        update.setField(pathIdx, item.getStringField(pathIdx));
        // Compares object identity: the item counts as excluded only when this table is the very
        // object that the plugin returns as its excluded metadata table.
        boolean isExcluded = table == sourcePlugin.getExcludedMetadataTable();
        createThumbnails(update, isExcluded);
        // When the subclass created neither file, the task returns without opening the table.
        if (update.isUndefined(table.getColIndexOrThrow("thumbnail_path"))
                && update.isUndefined(table.getColIndexOrThrow("preview_path"))) {
            return;
        }
        try {
            // Open, update and save share one try block, so a failure at any step is logged, and
            // the finally block closes the table in every case.
            table.open();
            table.update(update);
            table.save();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot store the thumbnails of item " + item.getKey(), e);
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
    }

    public String getId() {
        // Combines the table name and the key; for example, table "photos" and key 42 give
        // "CreateThumbnails-photos-42".
        return "CreateThumbnails-" + table.getName() + "-" + item.getKey();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CreateThumbnailsTask)) {
            return false;
        }
        CreateThumbnailsTask other = (CreateThumbnailsTask) o;
        // Needs the same table object and an equal, non-null key, so a task whose item key is null
        // is equal to no task, not even to itself.
        return other.table == table && item.getKey() != null && item.getKey().equals(other.item.getKey());
    }

    public int hashCode() {
        return getId().hashCode();
    }
}
