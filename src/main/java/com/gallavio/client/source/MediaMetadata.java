package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * The metadata of a media source's items, in two tables with the same columns: the digital life
 * table (the items that are synchronized) and the excluded items table (the items kept out of
 * it). Subclasses add the columns of their kind of media.
 */
public class MediaMetadata {

    private static final String TAG_LOG = MediaMetadata.class.getSimpleName();

    /**
     * Prefix of item_path values for files on the device; both the lookup by file and isLocalItem
     * depend on it.
     */
    private static final String FILE_PROTOCOL = "file://";

    private static final String[] COMMON_COLS = {
        "id", "name", "item_path", "item_remote_url", "thumbnail_path", "preview_path",
        "thumbnail_remote_url", "preview_remote_url", "item_remote_dirty",
        "thumbnail_remote_dirty", "preview_remote_dirty", "order_date", "last_modified", "size",
        "mime", "upload_content_status", "synchronized", "sync_status", "dirty", "dirty_content",
        "deleted", "parent_folder_id", "guid", "exported"
    };

    /**
     * Short aliases so COMMON_TYPES lines up column by column with COMMON_COLS: entry i is the
     * type of column i, and both arrays hold 24 entries.
     */
    private static final int L = TableSchema.TYPE_LONG;
    private static final int S = TableSchema.TYPE_STRING;

    private static final int[] COMMON_TYPES = {
        L, S, S, S, S, S,
        S, S, L,
        L, L, L, L, L,
        S, L, L, L, L, L,
        L, L, S, S
    };

    protected final SourcePlugin source;
    private Table metadataTable;
    private Table excludedMetadataTable;

    /**
     * @param source the source of the items
     */
    public MediaMetadata(SourcePlugin source) {
        this.source = source;
    }

    /**
     * @return the digital life table, named "&lt;tag&gt;_metadata"
     */
    public synchronized Table getMetadataTable() {
        if (metadataTable == null) {
            // Created once and reused, and synchronized so two threads cannot each create the
            // table. The schema comes from the overridable createSchema, called here on a fully
            // constructed object rather than in the constructor.
            metadataTable = source.createTable(source.getTag() + "_metadata", createSchema());
        }
        return metadataTable;
    }

    /**
     * @return the excluded items table, named "&lt;tag&gt;_excluded_metadata"
     */
    public synchronized Table getExcludedMetadataTable() {
        if (excludedMetadataTable == null) {
            excludedMetadataTable = source.createTable(source.getTag() + "_excluded_metadata",
                                                       createSchema());
        }
        return excludedMetadataTable;
    }

    /**
     * @return the names of the columns that the subclass adds
     */
    protected String[] getExtraColumnNames() {
        return new String[0];
    }

    /**
     * @return the types of the columns that the subclass adds
     */
    protected int[] getExtraColumnTypes() {
        return new int[0];
    }

    /**
     * Both arrays are filled with the common columns first, so the extra names and types must come
     * in the same order and length. For example, 24 common plus 2 extra columns give 26 entries,
     * with the extras at 24 and 25.
     */
    protected TableSchema createSchema() {
        String[] extraNames = getExtraColumnNames();
        int[] extraTypes = getExtraColumnTypes();
        String[] names = new String[COMMON_COLS.length + extraNames.length];
        int[] types = new int[names.length];
        System.arraycopy(COMMON_COLS, 0, names, 0, COMMON_COLS.length);
        System.arraycopy(extraNames, 0, names, COMMON_COLS.length, extraNames.length);
        System.arraycopy(COMMON_TYPES, 0, types, 0, COMMON_TYPES.length);
        System.arraycopy(extraTypes, 0, types, COMMON_TYPES.length, extraTypes.length);
        // The order date orders the items and must be unique
        return new TableSchema(names, types, 0, new String[] { "order_date" });
    }

    /**
     * @param file a file on the device
     * @param table a metadata table
     * @return the row of the table whose item is the file, or null
     */
    public static Tuple retrieveItemTupleForLocalFile(File file, Table table) {
        return retrieveItem(table, table.getColIndexOrThrow("item_path"), FILE_PROTOCOL + file.getPath());
    }

    /**
     * @param id the id of an item
     * @param table a metadata table
     * @return the item's row, or null
     */
    public static Tuple retrieveItemTuple(Long id, Table table) {
        return retrieveItem(table, table.getColIndexOrThrow("id"), id);
    }

    /**
     * @param table a metadata table
     * @param id the id of an item
     * @return the item's row, or null
     */
    public static Tuple getTuple(Table table, Long id) {
        // A null id short-circuits to null without opening the table.
        return id == null ? null : retrieveItemTuple(id, table);
    }

    /**
     * @return true if both rows are null, or have the same key and the same values
     */
    public static boolean areTheSameTuple(Tuple a, Tuple b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null against a row is not.
            return a == b;
        }
        // Keys are compared with equals, and two null keys count as equal.
        if (a.getKey() == null ? b.getKey() != null : !a.getKey().equals(b.getKey())) {
            return false;
        }
        // The text of a row lists all its defined values in column order
        return a.toString().equals(b.toString());
    }

    /**
     * @return true if the item is protected by copyright: the server keeps it (upload status 6)
     *         but it cannot be shared
     */
    public static boolean isCopyrighted(Tuple item) {
        if (item == null) {
            return false;
        }
        Long status = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
        return status != null && status.longValue() == 6L;
    }

    /**
     * Returns the first row matching the value, or null on no match or on an IOException, which is
     * logged. The finally block closes the result and the table even on the early return, so each
     * call leaves the table closed.
     */
    private static Tuple retrieveItem(Table table, int colIdx, Object value) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(colIdx, true, 0, value);
            qr = table.query(filter);
            if (qr.hasMoreElements()) {
                return qr.nextElement();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read " + table.getName(), e);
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

    /**
     * @return true if the item is stored on the server
     */
    public static boolean isRemoteItem(Tuple item) {
        // Any non-empty item_remote_url marks the item as stored on the server.
        return StringUtil.isNotNullNorEmpty(
                item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url")));
    }

    /**
     * @return true if the item's file is on the device
     */
    public static boolean isLocalItem(Tuple item) {
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        return path != null && path.startsWith(FILE_PROTOCOL);
    }

    /**
     * @return true if the item is on the device and not on the server
     */
    public static boolean isLocalOnlyItem(Tuple item) {
        return isLocalItem(item) && !isRemoteItem(item);
    }

    /**
     * Gives the form that paths of the emulated primary storage had before Android 4.3:
     * "/storage/emulated/0/DCIM" becomes "/storage/emulated/legacy/DCIM". Other paths are
     * returned as they are.
     *
     * @param path a canonical path
     * @return the path in the legacy form
     */
    public static String convertToLegacyEmulatedPath(String path) {
        String prefix = "/storage/emulated/";
        // /storage/emulated/0/DCIM gives /storage/emulated/legacy/DCIM, and /storage/emulated/0
        // with no further slash gives /storage/emulated/legacy. /storage/emulated/legacy/DCIM
        // comes back unchanged because legacy is not all digits, and null is returned as is.
        if (path != null && path.startsWith(prefix)) {
            int end = path.indexOf('/', prefix.length());
            String user = end < 0 ? path.substring(prefix.length()) : path.substring(prefix.length(), end);
            // An empty segment, as in /storage/emulated//x, fails the length check and leaves the
            // path unchanged.
            if (user.length() > 0 && isDigits(user)) {
                return prefix + "legacy" + (end < 0 ? "" : path.substring(end));
            }
        }
        return path;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit accepts any Unicode digit, not only ASCII 0 to 9.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
