package com.gallavio.android.source.media;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Table.BulkOperation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Fixes the metadata of media sources: local item paths and last modified
 * dates of local items.
 */
public class NebbioloUpgrader {

    private static final String TAG_LOG = NebbioloUpgrader.class.getSimpleName();

    private SourcePlugin sourcePlugin;
    
    public NebbioloUpgrader(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public void upgrade() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Upgrading source " + sourcePlugin.getTag());
        }
        
        // Plugins that are not media sources are left untouched.
        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin source = (MediaSourcePlugin)sourcePlugin;

            // 1. Fix the local items path: set it to file:// + the path of
            // the matching file in the scanned directories
            fixLocalItemsPath(source);
            
            // 2. Fix the last modified date of each local item whose size
            // matches the file on disk
            fixItemsLastModifiedDate(source);
        }
    }
    
    
    private void fixLocalItemsPath(MediaSourcePlugin source) {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing local items path for source " + source.getTag());
        }
        
        Table metadata = source.getMetadataTable();
        
        // Get all the columns once for all
        int metadataNameIdx = metadata.getColIndexOrThrow("name");
        // Resolved once and handed to every per-file query.
        int metadataSizeIdx = metadata.getColIndexOrThrow("size");
        int metadataLocalPathIdx = metadata.getColIndexOrThrow("item_path");

        Vector<String> directoriesToScan = source.getDirectoriesToScan();

        try {
            metadata.open();
            
            // Updates from all directories are written in a single bulkOperations call; if
            // anything throws before it, none are written.
            Vector<BulkOperation> operations = new Vector<BulkOperation>();
            for(String directoryPath : directoriesToScan) {
                File directory = new File(directoryPath);
                // Paths that are missing or not directories are logged and skipped, and the other
                // directories are still processed.
                if(!directory.isDirectory()) {
                    Log.error(TAG_LOG, directory + " is not a directory");
                    continue;
                }
                
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Fixing local items path from directory: " + directoryPath);
                }

                // Only direct children are examined; subdirectories are not descended into.
                File[] list = directory.listFiles();
                if (list == null) {
                    // The directory cannot be listed
                    continue;
                }
                for(File file : list) {
                    fixLocalItemPath(file, metadata, operations, metadataNameIdx, metadataSizeIdx, metadataLocalPathIdx);
                }
            }
            
            if (!operations.isEmpty()) {
                metadata.bulkOperations(operations);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to fix local items path", e);
        } finally {
            // close the table
            try {
                // Close failures are swallowed so they do not mask the outcome logged above.
                metadata.close();
            } catch (Exception e) {}
        }
    }
    
    private void fixLocalItemPath(File file, Table metadata, Vector<BulkOperation> operations,
                                  int metadataNameIdx, int metadataSizeIdx, int metadataLocalPathIdx)
    throws Exception {
        QueryResult qr = null;
        try {
            // Look for an item with this name and size whose local path
            // differs from file:// + the file path
            QueryFilter filter = metadata.createQueryFilter();
            // Name and size must match exactly (mode 0); the path test uses mode 1, the "differs"
            // test the comment above describes, so rows already pointing at this file are not
            // returned.
            filter.setValueFilter(metadataNameIdx, true, 0, file.getName());
            filter.setValueFilter(metadataSizeIdx, true, 0, file.length());
            filter.setValueFilter(metadataLocalPathIdx, true, 1, "file://" + file.getPath());
            qr = metadata.query(filter);
            // Only the first matching row is updated for each file.
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG , "Found local item with wrong metadata " + file.getPath());
                }
                
                Long key = item.getKey();
                // The new row carries the existing key and only the item_path field, which is all
                // this operation writes.
                Tuple newItemMetadata = metadata.createNewRow(key);
                newItemMetadata.setField(metadataLocalPathIdx, "file://" + file.getPath());
                
                BulkOperation bulk = metadata.new BulkOperation(1, newItemMetadata);
                operations.add(bulk);
            }
        } finally {
            // The query result is closed even when the query or row building throws.
            if( qr != null ) {
                qr.close();
            }
        }
    }
    
    private void fixItemsLastModifiedDate(MediaSourcePlugin source) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing items last modified date for source " + source.getTag());
        }

        Table metadata = source.getMetadataTable();

        QueryResult cursor = null;
        try {
            metadata.open();
            Vector<BulkOperation> operations = new Vector<BulkOperation>();

            StringBuffer selectionBuffer = new StringBuffer();
            selectionBuffer.append("item_path");
            selectionBuffer.append(" LIKE 'file://%'");
            cursor = metadata.query(
                    null,
                    null,
                    selectionBuffer.toString(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
            );
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    Tuple item = cursor.nextElement();
                    fixItemLastModifiedDate(item, metadata, operations);
                }
            }

            // As in the path pass, all date updates go out together in one batch.
            if (!operations.isEmpty()) {
                metadata.bulkOperations(operations);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to upgrade metadata", e);
        } finally {
            try {
                metadata.close();
            } catch (Exception e) { }

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void fixItemLastModifiedDate(Tuple item, Table metadata, Vector<BulkOperation> operations) throws Exception {

        int localPathIdx = item.getColIndexOrThrow("item_path");
        String localPath = item.getStringFieldOrNullIfUndefined(localPathIdx);

        localPath = localPath.substring("file://".length());

        File f = new File(localPath);
        // Rows whose file no longer exists are left unchanged.
        if (f.exists()) {
            int lastModifiedDateIdx = item.getColIndexOrThrow("last_modified");
            int sizeIdx = item.getColIndexOrThrow("size");
            long localLastModifiedDate = f.lastModified();
            long localSize = f.length();
            long metadataLastModifiedDate = item.getLongField(lastModifiedDateIdx);
            long metadataSize = item.getLongField(sizeIdx);

            // Only the date is repaired, and only when the size still matches: stored 1000 bytes
            // at 5000 with a file of 1000 bytes at 7000 becomes 7000, while a 1200-byte file
            // leaves the row unchanged.
            if (localLastModifiedDate != metadataLastModifiedDate && localSize == metadataSize) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Updating last modified date for item: "+localPath);
                }
                Long key = item.getKey();
                Tuple newItemMetadata = metadata.createNewRow(key);
                newItemMetadata.setField(lastModifiedDateIdx, localLastModifiedDate);
                
                BulkOperation bulk = metadata.new BulkOperation(1, newItemMetadata);
                operations.add(bulk);
            }
        }
    }
}
