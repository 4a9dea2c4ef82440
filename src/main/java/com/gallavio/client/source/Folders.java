/*
 * Reads single folders out of the folders table. Each public lookup picks a column and a value.
 * The private retrieveFolder then opens the table, filters on that column and walks the matches.
 * It turns the first row not marked deleted into a Folder through createFolderFromTuple. The table
 * is opened and closed around every lookup, so nothing but the Table itself is kept between calls.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The folders of the user's items, kept in the folders table. Among them the magic folder (type
 * 1) and the offline folder (type 2), which holds the items added on the device.
 */
public class Folders {

    private static final String TAG_LOG = Folders.class.getSimpleName();

    /** The columns of the folders table. */
    public static final TableSchema SCHEMA = new TableSchema(
            new String[] { "_id", "name", "parent_id", "type", "deleted" },
            new int[] { TableSchema.TYPE_LONG, TableSchema.TYPE_STRING, TableSchema.TYPE_LONG,
                        TableSchema.TYPE_LONG, TableSchema.TYPE_LONG },
            0, null);

    private static final long TYPE_MAGIC = 1;
    private static final long TYPE_OFFLINE = 2;

    private final Table table;

    /**
     * @param table the folders table, with the columns of {@link #SCHEMA}
     */
    public Folders(Table table) {
        this.table = table;
    }

    /**
     * @param item a row of the folders table
     * @return the folder of the row
     */
    public static Folder createFolderFromTuple(Tuple item) {
        // A missing parent_id becomes -1 in the Folder, so top-level folders read back with parent
        // id -1.
        Long parentId = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("parent_id"));
        return new Folder(item.getKey().longValue(),
                          parentId != null ? parentId.longValue() : -1,
                          item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name")));
    }

    /**
     * @param id a folder id
     * @return the folder with this id, or null if there is none or it was deleted
     */
    public Folder retrieveFolder(long id) {
        return retrieveFolder(table.getColIndexOrThrow("_id"), Long.valueOf(id));
    }

    /**
     * @return the magic folder, or null
     */
    public Folder retrieveMagicFolder() {
        return retrieveFolder(table.getColIndexOrThrow("type"), Long.valueOf(TYPE_MAGIC));
    }

    /**
     * @return the offline folder, where the items added on the device go, or null
     */
    public Folder retrieveOfflineFolder() {
        return retrieveFolder(table.getColIndexOrThrow("type"), Long.valueOf(TYPE_OFFLINE));
    }

    /**
     * On an IOException the error is logged and null is returned, the same as when nothing
     * matches, so callers cannot tell the two cases apart.
     */
    private Folder retrieveFolder(int colIdx, Long value) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(colIdx, true, 0, value);
            qr = table.query(filter);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                // A null or 0 deleted flag counts as live, and a row with any other value is
                // skipped while the search goes on. With two rows of type 1, the first live one in
                // query order wins.
                Long deleted = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("deleted"));
                if (deleted == null || deleted.longValue() == 0) {
                    return createFolderFromTuple(item);
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the folders table", e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
        return null;
    }
}
