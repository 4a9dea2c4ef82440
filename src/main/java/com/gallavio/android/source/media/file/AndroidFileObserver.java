package com.gallavio.android.source.media.file;

import android.content.Context;
import android.os.FileObserver;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SelfUpdatesHandler;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is notified on any change within a particular directory (including
 * rename, delete, create) and triggers an update of the metadata for the source
 * the file related to the original event belongs to.
 * 
 * Note that some checks are performed regardless of the source status. This is especially true
 * when dealing with the selective upload scenario in order to prevent that an item
 * is added to the digital life by mistake.
 */
public class AndroidFileObserver extends FileObserver {

    private final static String TAG_LOG = AndroidFileObserver.class.getSimpleName();

    /**
     * This empty array is a sentinel compared by identity in findSource. A source stored with this
     * exact instance acts as the fallback, and because the array is empty the extension loop
     * matches nothing for it.
     */
    private final static String[] ALL_EXTENSIONS = new String[] {};

    private Hashtable<MediaSourcePlugin,String[]> sourcesExtensions =
        new Hashtable<MediaSourcePlugin,String[]>();

    private final SpecialEventsHandler specialEventsHandler = new SpecialEventsHandler();

    private final Hashtable<String, Long> localDeletes = new Hashtable<String, Long>();
    private final Configuration configuration;

    private final String    baseDirectory;

    private final Context   appContext;

    private final Customization customization;

    private final Controller controller;

    // Use to handle renames. Set to non null when a MOVED_FROM event is received
    // and set to null when a MOVED_TO event is received.
    private File lastRenamedFrom = null;

    public AndroidFileObserver(MediaSourcePlugin sourcePlugin, String baseDirectory,
            Context appContext, Controller controller) {
        // Only these five events are delivered. Content changes are seen at CLOSE_WRITE, since
        // plain MODIFY events are not requested.
        super(baseDirectory, (DELETE | CREATE | MOVED_FROM | MOVED_TO | CLOSE_WRITE));
        this.baseDirectory   = baseDirectory;
        this.appContext      = appContext;
        this.controller      = controller;
        this.configuration   = controller.getConfiguration();
        this.customization   = controller.getCustomization();
        add(sourcePlugin);
    }

    public void add(MediaSourcePlugin sourcePlugin) {
        if (sourcePlugin != null) {
            GallavioMediaSyncSource source = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
            String[] supportedExtensions = source.getSupportedExtensions();
            // A null or empty extension list means the source accepts any file and serves as the
            // fallback. Calling add again for the same plugin replaces its stored list.
            if (supportedExtensions == null || supportedExtensions.length <= 0) {
                sourcesExtensions.put(sourcePlugin, ALL_EXTENSIONS);
            } else {
                sourcesExtensions.put(sourcePlugin, supportedExtensions);
            }
        } else {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Null source plugin, cannot add file observer for directory " +
                    baseDirectory);
            }
        }
    }

    public void remove(MediaSourcePlugin sourcePlugin) {
        // Removing a plugin that was never added has no effect.
        sourcesExtensions.remove(sourcePlugin);
    }

    public int getRegisteredSourcesCount() {
        return sourcesExtensions.size();
    }

    /**
     * Handles the receipt of CREATE, DELETE, CLOSE_WRITE, MOVED_FROM and MOVED_TO events
     * and updates the metadata of the source the file belongs to.
     *
     * @param event the event type
     * @param fileName the name of the file, relative to the base directory
     */
    @Override
    public void onEvent(int event, String fileName) {

        // Events about the watched directory itself can arrive with a null path.
        if (StringUtil.isNullOrEmpty(fileName)) {
            return;
        }

        //
        // Ignoring temporary files
        //
        if (fileName.startsWith("~.~")) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring temporary file from other apps: " + fileName);
            }
            return;
        }

        //
        // Ignoring hidden files
        //
        if (fileName.startsWith(".")) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring change on hidden file: " + fileName);
            }
            return;
        }

        // The FileAdapter is built from the relative name. An IOException does not stop
        // processing; the event goes on as if the file were visible.
        try {
            FileAdapter file = new FileAdapter(fileName);
            if (file.isHidden()) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Ignoring hidden file: " + fileName);
                }
                return;
            }
        } catch (IOException ex) {
            // ignore
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Detected change type=" + event + " fileName=" + fileName);
        }

        //
        // Handling events related to temporary files
        //
        if (specialEventsHandler.handleEvent(event, fileName)) {
            // A true result means the special handler consumed the event, either as part of a save
            // sequence or as a CREATE. The handler sees every non-hidden event before any source
            // filtering, because its state follows names across events.
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring handled event: " + fileName);
            }
            return;
        }

        //
        // Ignoring change if no listener for this particular file has been registered
        //
        String fileFullPath = getFileFullName(fileName);
        // A specific extension match wins over the fallback source. The lookup uses the full path
        // built from the base directory.
        MediaSourcePlugin sourcePlugin = findSource(fileFullPath);
        if (sourcePlugin == null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find source for file: " + fileName);
            }
            return;
        }

        // f serves both the scan-directory check and the self-update check. For a file that no
        // longer exists, lastModified reports 0 and length reports 0.
        File f = new File(fileFullPath);

        // Make sure that this observer is supposed to handle the update.
        if (!shouldObserverLogicBePerformed(event, f, sourcePlugin)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring update as it's not up to this observer to handle it");
            }
            return;
        }

        //
        // Ignore self changes
        //
        if (SelfUpdatesHandler.getInstance().isSelfUpdate(fileFullPath, f.lastModified())) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring self change on file: " + fileFullPath);
            }
            return;
        }

        Table table = sourcePlugin.getMetadataTable();
        boolean tableExcludedValue = false;

        boolean bandwidthSaverEnabled = configuration.getBandwidthSaverStatus() == 2;
        if (bandwidthSaverEnabled && Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Bandwith saver setting prevents to add item to digital life");
        }

        // For selective-upload sources other than FileSourcePlugin, a non-delete event goes to the
        // excluded table when the source is disabled or bandwidth saver is on. This happens
        // whether or not the source is enabled. Deletes keep the main table so that tracked rows
        // can still be removed.
        if (sourcePlugin.getSupportsSelectiveUpload() && !(sourcePlugin instanceof FileSourcePlugin)
                && (event & DELETE) != DELETE &&
                (!sourcePlugin.getConfig().getEnabled() || bandwidthSaverEnabled)) {

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring incoming change as source is disabled or " +
                        "bandwidth saver is enabled and update only the excluded table");
            }
            // if the source is disabled OR 
            // if bandwidth saver is enabled and content should not be added to digital life
            // the metadata should be stored in the excludedTable.
            table = sourcePlugin.getExcludedMetadataTable();
            tableExcludedValue = true;
        }

        // If the file is a subdirectory, ignore the event
        if (f.isDirectory()) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring change on subdirectory");
            }
            return;
        }

        // Handle renames
        if (((event & MOVED_FROM) == MOVED_FROM || (event & MOVED_TO) == MOVED_TO)
                && processRename(f, event, sourcePlugin)) {
            // A MOVED_FROM always ends here. A MOVED_TO falls through when no MOVED_FROM was
            // recorded or when the name is unchanged, and the file is then treated as new or
            // updated.
            return;
        }


        //
        // Empty files are not allowed unless the source supports them, but if a
        // file has been deleted we need to update the metadata table
        //
        if (f.length() < 0) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignore " + fileFullPath + " because of invalid size: " + f.length());
            }
            return;
        } else if (!sourcePlugin.supportsEmptyItems() && f.length() == 0 &&
                (event & DELETE) != DELETE) {
            // A deleted file reports length 0, so the DELETE check is what lets deletions of
            // empty-looking files through.
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring empty file: " + fileFullPath);
            }
            return;
        } else if(sourcePlugin.getId() == 128
                && (event & CLOSE_WRITE) == CLOSE_WRITE && !f.exists()) {
            // A write event on a file which no longer exists must not insert it
            // again in the metadata table
            if(Log.isLoggable(Log.DEBUG)) {
                Log.trace(TAG_LOG, "Ignore " + fileFullPath +
                        " because it was modified by it doesn't exist. Cannot be true!");
            }
            return;
        }

        updateSourceMetadata(sourcePlugin, table, f, event, tableExcludedValue);
    }

    /**
     * Checks whether this observer should handle the update of the given file. The update
     * is handled only if the parent directory of the file is one of the directories to scan
     * for the source, or if the item is already tracked in the source metadata.
     * @param event - int representing the update event.
     * @param updatedItemFile - File that was updated.
     * @param sourcePlugin - MediaSourcePlugin that manages the file.
     * @return boolean indicating if the file being updated by this observer should be handled
     * by this observer.
     */
    private boolean shouldObserverLogicBePerformed(int event, File updatedItemFile, 
            MediaSourcePlugin sourcePlugin) {
        boolean shouldObserverScan = true;
        // Check if the update should be scanned by this observer.  Only perform the scan
        // if this directory should be scanned or if the item exists within this source.
        boolean isPartDirectoryToScan = false;
        String partFileDir = updatedItemFile.getParent();
        Vector<String> directoriesToScan = sourcePlugin.getDirectoriesToScan();
        for (String dir : directoriesToScan) {
            // The match is exact apart from case. A file in a subdirectory of a scanned directory
            // is handled only if it is already in the main metadata table; the excluded table is
            // not consulted here.
            if (partFileDir.equalsIgnoreCase(dir)) {
                isPartDirectoryToScan = true;
            }
        }
        if (!isPartDirectoryToScan) {
            Tuple itemExistsTuple = MediaMetadata.retrieveItemTupleForLocalFile(updatedItemFile,
                    sourcePlugin.getMetadataTable());
            if (itemExistsTuple == null) {
                shouldObserverScan = false;
            }
        }
        return shouldObserverScan;
    }

    /**
     * Update the metadata table.
     *
     * If the source is disabled or bandwidth saver is enabled, the given table is the
     * one with the excluded items. Items exceeding the maximum allowed size are tracked
     * in the excluded items table too.
     */
    private void updateSourceMetadata(MediaSourcePlugin sourcePlugin, Table table, File f, int event,
            boolean tableExcludedValue) {

        String fileName = f.getName();
        String fullPath = f.getPath();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateSourceMetadata "
                    + sourcePlugin.getLabel() + " " + fileName + " " + fullPath + " " + event + " " + tableExcludedValue);
        }

        // URI of the item on the file system
        String file_path = "file://" + fullPath;

        // If the item has been locally deleted and then restored we restore
        // the actual item path to the one in table localDeletes
        if (localDeletes.containsKey(file_path)) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The item was locally deleted, restoring local path");
            }
            // The path is restored before the lookup below, so that the lookup by local file finds
            // the row that localDelete had pointed at the remote URL. If the update fails, the
            // entry stays in localDeletes.
            try {
                Long id = localDeletes.get(file_path);
                updateItemPath(table, id, file_path);
                localDeletes.remove(file_path);
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Failed to restore item path to local", ioe);
            }
        }

        // Load the metadata related to this item
        Tuple itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(f, table);

        // If at the first check we don't find the item in the metadata
        if (itemTuple == null) {
            // Fallback lookup. An item tracked only as excluded stays in the excluded table.
            Table excludedItemsTable = sourcePlugin.getExcludedMetadataTable();
            itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(f, excludedItemsTable);

            // If found in the excluded items metadata, this is excluded
            if (itemTuple != null) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "This is an excluded item");
                }
                table = excludedItemsTable;
                tableExcludedValue = true;
            }
        }

        boolean firstInsertion = false;
        boolean updated = false;
        boolean deleted = false;

        // Ignore deletion for an item we are not aware about
        if(itemTuple == null && (event & DELETE) == DELETE) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring deletion (item not on DB)");
            }
        } else {
            File itemFile = new File(fullPath);

            // If the file exceeds the size limit(s), we move the metadata to the
            // excludedTable in order to prevent it from yet being uploaded
            long fileSize = itemFile.length();

            long maxItemSize = sourcePlugin.getConfig().getMaxItemSize();
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "File size: " + fileSize);
            }

            // A maxItemSize of 0 or less means no limit. With a limit of 10000000 and a file of
            // 12000000, a notification is sent and the row is written to the excluded table. A
            // deleted file has length 0, so it never trips this check.
            if(maxItemSize > 0 && (fileSize > maxItemSize)) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Ignoring " + fullPath
                            + " because it exceeds max allowed size. " +
                            "Filesize= " + fileSize
                            + " Max allowed=" + maxItemSize);
                }
                // EventBus
                ItemsIgnoredNotification notification = new ItemsIgnoredNotification(controller);
                notification.addItem(sourcePlugin, fullPath, itemFile.length(), 0);
                NotificationMessage message = new NotificationMessage(notification);
                Bus.getInstance().sendMessage(message);
                // The item is not going to be synchronized, so it is tracked in the excluded table
                table = sourcePlugin.getExcludedMetadataTable();
                tableExcludedValue = true;
            }

            try {
                // Open the table
                table.open();

                if (itemTuple == null) {
                    itemTuple = table.createNewRow();

                    // Name of the item file
                    itemTuple.setField(table.getColIndexOrThrow("name"),
                                            fileName);

                    // Initialize preview and thumbnail
                    itemTuple.setField(table.getColIndexOrThrow("thumbnail_path"),
                                            "");
                    itemTuple.setField(table.getColIndexOrThrow("preview_path"),
                                            "");

                    // Path where the file is stored
                    itemTuple.setField(table.getColIndexOrThrow("item_path"),
                                            "file://" + fullPath);
                    // Remote URL (blank)
                    itemTuple.setField(table.getColIndexOrThrow("item_remote_url"),
                                            "");

                    // The initial order date is the file's modification time. The retry loop below
                    // may push it forward.
                    itemTuple.setField(table.getColIndexOrThrow("order_date"),
                                            itemFile.lastModified());
                    // Content not uploaded yet
                    itemTuple.setField(table.getColIndexOrThrow("upload_content_status"),
                                            0L);
                    // Set synchronization status to not synchronized
                    itemTuple.setField(table.getColIndexOrThrow("synchronized"),
                                            0L);

                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileName);
                    String mimeType = MimeTypeMap.getInstance().getMimeTypeFromExtension(fileExt);
                    itemTuple.setField(table.getColIndexOrThrow("mime"),
                            mimeType);

                    // Add item to offline folder
                    Folder offlineFolder = getFolders().retrieveOfflineFolder();
                    // If no offline folder exists, parent_folder_id is left unset.
                    if(offlineFolder != null) {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item " + fileName + " has been associated to the offline folder");
                        }
                        itemTuple.setField(table.getColIndexOrThrow("parent_folder_id"),
                                offlineFolder.getId());
                    }

                    // firstInsertion selects insert rather than update in the retry loop. It also,
                    // together with updated and deleted, decides whether a push is triggered.
                    firstInsertion = true;
                } else {
                    // Check if item file has been updated
                    updated = sourcePlugin.isLocalFileUpdated(fullPath, itemTuple);
                }

                // Set modification with the last modified date
                itemTuple.setField(table.getColIndexOrThrow("last_modified"),
                                        itemFile.lastModified());

                // Set size
                itemTuple.setField(table.getColIndexOrThrow("size"),
                                        itemFile.length());

                // Set order date
                if (updated && sourcePlugin.isLastModifiedDisplayedFirst()) {
                    // The order date is refreshed only when the content changed and the source
                    // orders items by last modification.
                    itemTuple.setField(table.getColIndexOrThrow("order_date"),
                                    itemFile.lastModified());
                }

                // A DELETE takes precedence over any other bit. processDeletion writes its own
                // rows, and the tuple filled in above is not saved on this path.
                if ((event & DELETE) == DELETE) {
                    deleted = true;
                    processDeletion(itemTuple, fullPath, table, sourcePlugin);
                } else if(firstInsertion || updated) {
                    // Set the item dirty so that it gets uploaded
                    itemTuple.setField(table.getColIndexOrThrow("dirty"),
                            1L);
                    itemTuple.setField(table.getColIndexOrThrow("dirty_content"),
                            1L);
                    itemTuple.setField(table.getColIndexOrThrow("deleted"),
                            0L);
                    sourcePlugin.addSpecificMetadata(itemTuple);
                    // On a unique constraint violation the order date is increased
                    // and the operation is retried
                    boolean insertSuccess = false;
                    int retries = 0;
                    // Each unique-constraint violation raises order_date by 1 and retries; for
                    // example, order date 5000 is retried as 5001. There is no retry cap. The loop
                    // ends on success or when another exception escapes to the outer catch.
                    do {
                        try {
                            if (firstInsertion) {
                                table.insert(itemTuple);
                            } else {
                                table.update(itemTuple);
                            }
                            table.save();
                            insertSuccess = true;
                        } catch (Table.ConstraintViolationException e) {
                            retries++;
                            int idx = table.getColIndexOrThrow("order_date");
                            long orderDate = itemTuple.getLongField(idx);
                            itemTuple.setField(idx, orderDate + 1);
                        }
                    } while (!insertSuccess);
                    if (retries > 0) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item violated unique constraint " + retries + "x");
                        }
                    }

                    // Create thumbnail assigned to the correct item.
                    Long itemId = itemTuple.getLongField(itemTuple.getColIndexOrThrow("id"));
                    // A fresh row with only the key and item_path is handed to thumbnail and
                    // preview creation. The second update therefore writes only item_path and
                    // whatever those calls add. The id is read back from itemTuple after the save.
                    Tuple newTuple = table.createNewRow(itemId);
                    int originalUriColumn = table.getColIndexOrThrow("item_path");
                    String originalUriValue = itemTuple.getStringField(originalUriColumn);
                    newTuple.setField(originalUriColumn, originalUriValue);
                    sourcePlugin.createThumbnail(newTuple, tableExcludedValue);
                    sourcePlugin.createPreview(newTuple, tableExcludedValue);
                    table.update(newTuple);
                    table.save();
                } else {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "No changes to track");
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot update metadata table", e);
            } finally {
                try {
                    // The table is closed even when the update failed, and any error on close is
                    // dropped.
                    table.close();
                } catch (java.lang.Exception e) {
                    // Ignore
                }
            }

            // A push is triggered only when the source is enabled, credentials are not pending,
            // auto sync is on, and something was inserted, updated or deleted.
            if (sourcePlugin.getConfig().getEnabled()) {
                if (configuration.getCredentialsCheckPending()) {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
                    }
                } else if (isAutoSyncEnabled()) {
                    // Trigger a C2S push only in case a new item has been added or an old item
                    // has been deleted or updated
                    if(firstInsertion || updated || deleted) {
                        triggerC2SPushSynchronization(sourcePlugin);
                    }
                } else {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is " +
                                "manual or source disabled");
                    }
                }
            }
        }
    }

    protected boolean isAutoSyncEnabled() {

        // Fire a refresh only in automatic sync mode
        return  configuration.getSyncMode() ==  0;
    }

    private  Folders getFolders() {
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }

    /**
     * Handles the rename of a file tracked by a media source related to this observer.
     *
     * Retrieve the ID of the item from the path of the original file. When the item is
     * identified the path is replaced with the path of the renamed file.
     *
     * @param newFile the file after the rename
     * @param event the event type
     * @param sourcePlugin the source plugin related to the media the file belongs to
     * @return true if the rename has been handled, false otherwise
     */
    private boolean processRename(final File newFile, final int event,
                                  final MediaSourcePlugin sourcePlugin) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "processRename [event=" + event + "] [file=" + newFile + "]");
        }

        // This flag indicates if a rename has been handled
        boolean renameHandled = false;

        // The MOVED_FROM is only recorded, and returning true stops onEvent. The recorded file
        // waits, per observer, for the next MOVED_TO that reaches this method.
        if ((event & MOVED_FROM) == MOVED_FROM) {
            // When the original file name is known, store it.
            lastRenamedFrom = newFile;
            // The original name has not yet been updated, so for the moment
            // there's no rename to be handled. Wait for a MOVED_TO event.
            return true;
        }
        if ((event & MOVED_TO) == MOVED_TO) {

            // In this case we start a rename only in case the lastRenamedFrom is not null
            if (lastRenamedFrom != null) {

                final File oldFile = lastRenamedFrom;

                // Now we need to get the tuple from the metadata to update it
                Table table = sourcePlugin.getMetadataTable();
                // The old path is looked up in the main table first, then in the excluded table.
                // tableExcludedValue follows whichever table holds the row.
                Tuple itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(oldFile, table);

                boolean tableExcludedValue = false;
                if (itemTuple == null) {
                    Table excludedItemsTable = sourcePlugin.getExcludedMetadataTable();
                    itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(oldFile, excludedItemsTable);

                    // If found in the excluded items metadata, this is excluded
                    if (itemTuple != null) {
                        table = excludedItemsTable;
                        tableExcludedValue = true;
                    }
                }

                // Update the path of the file in the table
                if(itemTuple != null) {

                    String oldItemName = itemTuple.getStringField(
                            table.getColIndexOrThrow("name"));
                    // Same name: returning false lets onEvent treat the event as an ordinary
                    // update of the file.
                    if (oldItemName.equals(newFile.getName())) {
                        return false;
                    }

                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item has been renamed. Update metadata accordingly");
                    }

                    // Create a new row for the update
                    Tuple newMetadata = table.createNewRow(itemTuple.getKey());

                    // Load current values for thumbnails, last modified and order date
                    String thumbPath = itemTuple.getStringField(
                            table.getColIndexOrThrow("thumbnail_path"));

                    String previewPath = itemTuple.getStringField(
                            table.getColIndexOrThrow("preview_path"));

                    Long orderDate = itemTuple.getLongField(
                            table.getColIndexOrThrow("order_date"));

                    Long lastModifiedDate = itemTuple.getLongField(
                            table.getColIndexOrThrow("last_modified"));

                    newMetadata.setField(table.getColIndexOrThrow("name"),
                            newFile.getName());
                    newMetadata.setField(table.getColIndexOrThrow("item_path"),
                                         "file://" + newFile.getPath());

                    newMetadata.setField(table.getColIndexOrThrow("dirty"),
                            1L);
                    newMetadata.setField(table.getColIndexOrThrow("last_modified"),
                                         newFile.lastModified());
                    newMetadata.setField(table.getColIndexOrThrow("size"),
                                         newFile.length());

                    if (sourcePlugin.isLastModifiedDisplayedFirst() || orderDate < 5000) {
                        newMetadata.setField(table.getColIndexOrThrow("order_date"),
                                         newFile.lastModified());
                    }

                    // The content needs to be set as dirty only if the content has been updated
                    // (that is, the lastModifiedDate value is updated). In that case we want to
                    // set the dirty content only if it was not already set.
                    boolean isContentUpdated = (newFile.lastModified() != lastModifiedDate);
                    if (isContentUpdated &&
                            itemTuple.isUndefined(
                                table.getColIndexOrThrow("dirty_content")))
                    {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG,
                                    "Renamed item has been modified. Set dirty content flag");
                        }
                        newMetadata.setField(table.getColIndexOrThrow("dirty_content"),
                                1L);
                    }

                    // Update the thumbnails only in case they have not been set or if the actual
                    // content is changed.
                    if (StringUtil.isNullOrEmpty(thumbPath) || isContentUpdated) {
                        sourcePlugin.createThumbnail(newMetadata, tableExcludedValue);
                    }
                    if (StringUtil.isNullOrEmpty(previewPath) || isContentUpdated) {
                        sourcePlugin.createPreview(newMetadata, tableExcludedValue);
                    }
                    sourcePlugin.addSpecificMetadata(newMetadata);

                    boolean updateSuccess = false; 
                    int retries = 0; 
                    // The table is opened and closed on every attempt. A constraint violation
                    // raises order_date by 1, as in the insert path. An IOException gives up and
                    // leaves the row unchanged.
                    do {
                        try {
                            table.open();
                            table.update(newMetadata);
                            table.save();
                            updateSuccess = true; 
                        } catch (Table.ConstraintViolationException e) {
                            retries++;
                            int idx = table.getColIndexOrThrow("order_date");
                            long orderDate1 = newMetadata.getLongField(idx);
                            newMetadata.setField(idx, orderDate1 + 1);
                        } catch (IOException ioe) {
                            Log.error(TAG_LOG, "Error while updating metadata for item: " + newFile.getPath(), ioe);
                            break;
                        } finally {
                            try {
                                table.close();
                            } catch (IOException ex) {
                                // Ignore
                            }
                        }
                    } while(!updateSuccess);

                    if (retries > 0) {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item violated unique constraint " + retries + "x");
                        }
                    }
                }
                // Reset lastRenamedFrom
                lastRenamedFrom = null;
                // Also reached when the old file was in neither table. The event counts as
                // handled, and the new name is not inserted.
                renameHandled = true;
            } else {
                // A move to event has been intercepted, but the original file name is unknown
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Stopped processing rename: original file name is unknown");
                }

                return false;
            }
        }
        return renameHandled;
    }

    /**
     * Process a deletion of an item
     *
     * @throws IOException
     */
    private void processDeletion(Tuple itemMetadata, String itemPath, Table table, MediaSourcePlugin sourcePlugin)
    throws IOException {

        // Items known remotely keep their row, which is redirected to the remote URL and possibly
        // marked deleted. Items that were never synchronized lose their row together with their
        // preview and thumbnail files.
        if(MediaMetadata.isRemoteItem(itemMetadata)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Deleted item was synchronized with the cloud");
            }
            localDelete(table, itemMetadata, sourcePlugin);
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Deleted item was never synchronized with the cloud");
            }
            fullDelete(table, itemMetadata);
        }
    }

    /**
     * Triggers a synchronization push for the given source.
     * If the customization option (triggerC2SPushForAllSources) is enabled, all sources
     * are included. Otherwise the push is triggered only for the given source.
     *
     * @param source the source whose content changed
     */
    protected void triggerC2SPushSynchronization(MediaSourcePlugin source) {

        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        // When all sources are pushed, the given source is included only if it is among the
        // enabled and working sources.
        if (customization.getTriggerC2SPushForAllSources()) {
            Enumeration<SourcePlugin> enabledAndWorking =
                    controller.getSourcePluginManager().getEnabledAndWorkingSources();
            while (enabledAndWorking.hasMoreElements()) {
                SourcePlugin enabledSource = enabledAndWorking.nextElement();
                sources.add(enabledSource);
            }
        } else {
            sources.add(source);
        }

        int pushDelay = customization.getC2SPushDelay();

        AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(appContext);
        serviceHandler.startSync("push", sources, pushDelay);
    }

    /**
     * Review all plugins and decides which one may need to be updated.
     */
    private MediaSourcePlugin findSource(String fullPath) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Searching a source to handle " + fullPath);
        }
        // Hashtable key order is unspecified. When two sources match the same extension, or
        // several are fallbacks, which one is chosen is not fixed; the last fallback seen wins.
        Enumeration<MediaSourcePlugin> sources = sourcesExtensions.keys();

        MediaSourcePlugin fallbackSource = null;

        while (sources.hasMoreElements()) {
            MediaSourcePlugin sp = sources.nextElement();
            String[] extensions = sourcesExtensions.get(sp);
            if (extensions == ALL_EXTENSIONS) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Found fallback source " + sp.getLabel());
                }
                fallbackSource = sp;
            }
            for (int i=0;i<extensions.length;++i) {
                String extension = extensions[i];
                if (StringUtil.endsWithIgnoreCase(fullPath, extension)) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Found source " + sp.getLabel());
                    }
                    return sp;
                }
            }
        }
        return fallbackSource;
    }

    /**
     * For example, base "/sdcard/DCIM" and name "a.jpg" give "/sdcard/DCIM/a.jpg".
     */
    private String getFileFullName(String path) {
        StringBuffer fullName = new StringBuffer();
        fullName.append(baseDirectory);
        fullName.append("/");
        fullName.append(path);
        return fullName.toString();
    }

    /**
     * Completely removes an item and all related info from the metadata table.
     *
     * @throws IOException
     */
    private void fullDelete(Table table, Tuple metadata)
    throws IOException {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.info(TAG_LOG, "Removing metadata from the database");
        }
        // Files are removed before the row is deleted. A missing file is only logged and does not
        // stop the row deletion.
        removeFile(table, metadata, "preview_path");
        removeFile(table, metadata, "thumbnail_path");

        table.delete(metadata.getKey());
        table.save();
    }

    /**
     * Removes an item from the folder of the source, but it keeps its metadata in order to
     * allow a reconstruction for a later sync or a manual restore
     */
    private void localDelete(Table table, Tuple metadata, MediaSourcePlugin sourcePlugin)
    throws IOException {

        // Remember that this item has been locally deleted then push it back to remote
        String item_path = metadata.getStringFieldOrNullIfUndefined(
                table.getColIndexOrThrow("item_path"));
        if(item_path != null) {
            localDeletes.put(item_path, metadata.getKey());
        }
        restoreItemToRemote(table, metadata);

        // Mark the item as deleted only if the source propagates deletes
        if (sourcePlugin.propagatesDeletes()) {
            markDeletedItem(table, metadata);
        }
    }

    /**
     * Set dirty and deleted status for metadata
     *
     * @throws IOException
     */
    private void markDeletedItem(Table table, Tuple metadata)
    throws IOException {

        // After the item is restored back to remote set the metadata to deleted and dirty so
        // that the item data is removed from the server also.
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Marking item as deleted");
        }

        Tuple newMetadata = table.createNewRow(metadata.getKey());
        newMetadata.setField(table.getColIndexOrThrow("deleted"),
                1L);
        newMetadata.setField(table.getColIndexOrThrow("dirty"),
                1L);
        try {
            table.open();
            table.update(newMetadata);
            table.save();
        } catch (Table.ConstraintViolationException e) {
            // Constraint violations are turned into IOException, so callers handle one exception
            // type.
            throw new IOException("Constraint violation for field " + e.getFieldIdx());

        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    /**
     * Restores the item path pointing to the remote uri instead of the local.
     *
     * @throws IOException
     */
    private void restoreItemToRemote(Table table, Tuple metadata)
    throws IOException {

        // If the item has been synchronized with the server the original local
        // uri has been lost so we cannot reconstruct it. In this case we restore
        // the remote URI.
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Restoring item path to remote");
        }

        int remote_url_idx = table.getColIndexOrThrow("item_remote_url");
        // With no remote URL, item_path keeps its local value.
        if(!metadata.isUndefined(remote_url_idx)) {
            String item_remote_url = metadata.getStringField(remote_url_idx);
            updateItemPath(table, metadata.getKey(), item_remote_url);
        }
    }

    /**
     * Sets the new path for the item
     *
     * @throws IOException
     */
    private void updateItemPath(Table table, Long key, String item_path)
    throws IOException {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Restoring item path to: " + item_path);
        }
        Tuple newMetadata = table.createNewRow(key);
        newMetadata.setField(table.getColIndexOrThrow("item_path"), item_path);
        try {
            table.open();
            table.update(newMetadata);
            table.save();
        } catch (Table.ConstraintViolationException e) {
            throw new IOException("Constraint violation for field " + e.getFieldIdx());

        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    /**
     * Remove a file pointed by colName from the file system
     * @return true if the file has been removed, false otherwise
     */
    private boolean removeFile(Table table, Tuple row, String colName) {

        boolean ret = true;

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing " + colName);
        }
        try {
            // Never throws. Any failure, including a missing column or a null field, yields false.
            int pathCol = table.getColIndexOrThrow(colName);
            String filePath = row.getStringField(pathCol);

            // Normalize the uri by removing the "file://" prefix.
            if(filePath.startsWith("file://")) {
                filePath = filePath.substring("file://".length());
            }

            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Removed file " + filePath);
                }
            } else {
                Log.error(TAG_LOG, "File " + filePath + " does not exist");
                ret = false;
            }
        } catch(Throwable t) {
            Log.error(TAG_LOG, "Unable to remove file",t);
            ret = false;
        }
        return ret;
    }

    /** Logs information about the instance of the observer for debugging purpose */
    public void logDebugInformation() {

        Log.info(TAG_LOG, "*********** Android File Observer ***********");
        Log.info(TAG_LOG, "Base directory: " + baseDirectory);
        Enumeration<MediaSourcePlugin> sources = sourcesExtensions.keys();
        while (sources.hasMoreElements()) {
            MediaSourcePlugin sp = sources.nextElement();
            Log.info(TAG_LOG, "Source: " + sp.getTag());
        }
    }

    /**
     * Class that handles the logic for the events related to temporary files.
     */
    private class SpecialEventsHandler {

        private final String[] TEMP_MARKERS = {".tmp", ".bak", "_[0-9]+"};

        /**
         * saveInProgress is only ever set together with a non-null tempFileName. The equals calls
         * on tempFileName below rely on that, and saveFinished clears all four fields together.
         */
        private boolean saveInProgress = false;
        private String originalFileName = null;
        private String tempFileName = null;
        private String lastCreated = null;

        /**
         * Handles the receipt of an event. The event id is also passed and compared against
         * some bitmasks to check which special event has been received.
         * @param event the event type
         * @param fileName the file name on which the event occurred
         * @return true if the event has been handled, false otherwise
         */
        public boolean handleEvent(int event, String fileName) {
            /*
             * MOVED_FROM / MOVED_TO
             * ----------------------
             * Triggered with a rename (any kind of rename) but it covers also
             * other cases (instead of renaming it moves the file to a different
             * directory). In case of rename these events are generated in
             * sequence so we can use this to detect renames.
             */
            if ((event & MOVED_FROM) == MOVED_FROM || (event & MOVED_TO) == MOVED_TO) {
                // Bits are tested in a fixed order: rename, then CLOSE_WRITE, then DELETE, then
                // CREATE. An event carrying several bits is handled by the first branch that
                // matches.
                return handleRename(event, fileName);
            }

            /*
             * CLOSE_WRITE
             * Triggered when a save is performed. Writes on the temporary file
             * of a save in progress are filtered.
             */
            if ((event & CLOSE_WRITE) == CLOSE_WRITE) {
                return handleCloseWrite(fileName);
            }

            /*
             * DELETE
             * Normally deletes are not triggered during save. Just in some
             * cases a rename is missed, but we can still detect it because
             * a delete comes after the temporary save file is created and
             * before the original file is deleted.
             */
            if ((event & DELETE) == DELETE) {
                return handleDelete(fileName);
            }

            /*
             * CREATE
             * Keep track of the last created file in order to make it possible
             * to handle a temporary file creation without a preceding original
             * event
             */
            if ((event & CREATE) == CREATE) {
                return handleCreate(fileName);
            }

            return false;
        }

        /**
         * Handles the receipt of a MOVED_FROM / MOVED_TO event, that is when
         * a rename occurred.
         * @param event the event that occurred
         * @param fileName the name of the file on which the event occurred
         * @return true if the event has been handled, false otherwise
         */
        private boolean handleRename(int event, String fileName) {

            // This flag indicates if a rename has been handled
            boolean handled = true;

            // A MOVED_FROM only reaches processRename when it returns false here. During a save,
            // the MOVED_FROM of the temporary file is swallowed instead. A MOVED_FROM of any other
            // name is remembered as the candidate original, and returning false lets onEvent
            // record it in lastRenamedFrom as well.
            if ((event & MOVED_FROM) == MOVED_FROM) {
                // If a save is in progress and the to and from file names
                // match with tempFileName the rename is related to the save
                // so it must not be processed (it will be processed later
                // on DELETE)
                if(saveInProgress && tempFileName.equals(fileName)) {
                    // Simulate that the file has been removed so the metadata
                    // gets updated for the real file, not for the temporary
                    AndroidFileObserver.this.onEvent(DELETE, tempFileName);
                    // The synthetic DELETE goes back through onEvent and handleDelete. If
                    // lastCreated is not a temp name of tempFileName, handleDelete resets the
                    // state and returns false, so the temporary file's metadata is processed as a
                    // deletion. This call then resets the state again, which has no further
                    // effect.
                    saveFinished();
                } else {
                    originalFileName = fileName;
                    // No rename yet done
                    handled = false;
                }
            } else { // (event & MOVED_TO) == MOVED_TO)
                if (originalFileName != null) {
                    // A MOVED_TO whose name is the remembered original plus a temp marker starts a
                    // save. The event is swallowed, so processRename never sees it, and the
                    // metadata update waits for the DELETE that ends the save.
                    if(isTempFileName(fileName, originalFileName)) {
                        // Save in progress
                        tempFileName = fileName;
                        saveInProgress = true;
                    } else {
                        // Rename done!
                        saveFinished();
                        // Rename has not been handled
                        handled = false;
                    }
                } else {
                    // A single move to (due to a file moved from another directory),
                    // so this rename has not been handled
                    handled = false;
                }
            }
            // Return the rename status
            return handled;
        }

        /**
         * Handles a CLOSE_WRITE event.
         * The event is handled only if it refers to the temporary file of a save
         * in progress.
         * @param fileName the file name
         * @return true if the event has been handled, false otherwise
         */
        private boolean handleCloseWrite(String fileName) {
            // A CLOSE_WRITE on any file other than the temporary one of a running save returns
            // false and is processed normally.
            return saveInProgress && tempFileName != null && tempFileName.equals(fileName);
        }

        /**
         * Handles a CREATE event. The name of the created file is stored in order to have
         * the needed info if handling a DELETE.
         * @param fileName
         * @return true if the event has been handled
         */
        private boolean handleCreate(String fileName) {
            lastCreated = fileName;
            // Always true, so a CREATE never reaches the metadata update. New files enter the
            // tables only through CLOSE_WRITE or an unmatched MOVED_TO.
            return true;
        }

        /**
         * Handles a DELETE event.
         * If a save is in progress because a MOVED_FROM has been intercepted but
         * the rename will be done further on MOVED_TO, the save can be considered
         * finished only if the file which has been deleted is tempFileName.
         * @param fileName the name of the file on which a delete event occurred
         * @return true if the event has been handled, false otherwise
         */
        private boolean handleDelete(String fileName) {

            boolean handled = true;


            /*
             * We might not have received the MOVED_FROM, but we have received a CREATE
             * with a file name that is like the deleted file + temp marker. In this case
             * a save is considered in progress.
             */
            if(lastCreated != null && isTempFileName(lastCreated, fileName)) {
                tempFileName = lastCreated;
                saveInProgress = true;
            } else if(saveInProgress && tempFileName.equals(fileName)) {
                // Deletion is considered for processing only if the original
                // file is being deleted (instead that the temporary, which is
                // filtered). This is related to the workflow normally performed
                // on save, which is:
                // ... -> MOVED_FROM (orig) -> MOVED_TO (temp) -> DELETE (orig)
                saveFinished();
                // Deleting the temporary file closes the save, and returning false lets the delete
                // through to the metadata update.
                handled = false;
            } else if(saveInProgress && fileName.equals(originalFileName)) {
                // The deletion of the original file during a save in progress is handled
            } else {
                // A normal delete has occurred, no special events to be processed
                handled = false;
            }

            return handled;
        }

        /**
         * Carries out an internal operation to reset the status, used when the save has finished
         */
        private void saveFinished() {
            originalFileName = null;
            tempFileName = null;
            lastCreated = null;
            saveInProgress = false;
        }

        /**
         * Returns true if fileName is a valid temp file name for originalFileName.
         *
         * A hidden file is considered a temporary file of a non hidden original.
         * Otherwise fileName must be the original name with one of the temporary
         * markers inserted.
         *
         * @param fileName
         * @param originalFileName
         * @return true if fileName is a temp file name for originalFileName
         */
        private boolean isTempFileName(String fileName, String originalFileName) {

            boolean matches = true;

            if(!fileName.startsWith(".") || originalFileName.startsWith(".")) {
                matches = false;
                for(String mark : TEMP_MARKERS) {
                    // Each marker is used as a regex fragment between two greedy groups, and the
                    // name without the marker is compared to the original. For "a_1_2.jpg" with
                    // "_[0-9]+", group 1 is "a_1" and group 2 is ".jpg", giving "a_1.jpg". Only
                    // that one split is compared against the original.
                    String pat = "(.*)" + mark + "(.*)";
                    // The pattern is compiled again on every call for every marker.
                    Pattern p = Pattern.compile(pat);
                    Matcher regexMatcher = p.matcher(fileName);
                    if(regexMatcher.matches()) {
                        String origFileName = regexMatcher.group(1) + regexMatcher.group(2);
                        if(origFileName.equals(originalFileName)) {
                            matches = true;
                            break;
                        }
                    }
                }
            }

            return matches;
        }
    }
}
