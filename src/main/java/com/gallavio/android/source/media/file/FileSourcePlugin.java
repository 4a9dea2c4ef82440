/*
 * Configures the generic-file media source and records shared files in a metadata table. init
 * registers localized messages and the UI classes with the base plugin. setupSyncSource builds a
 * sync source that stores into, and monitors, one directory. setupSourcePluginConfig loads the
 * config, may move an older folder into that directory, and makes sure the directory exists.
 * saveOnTable adds a shared local file as a dirty row; if the file is already present and has
 * changed, it first refreshes the old row through updateOriginalTuple and then inserts a copy with
 * a number from getFileNumber. Both table writers retry on unique-constraint errors by raising
 * order_date.
 */
package com.gallavio.android.source.media.file;

import android.os.Environment;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.ChronologicalOrderedView;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaOrderedView;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A source plugin for generic files
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = FileSourcePlugin.class.getSimpleName();

    /**
     * Creates a new instance of FileSourcePlugin
     */
    public FileSourcePlugin() {
        super(256, "files");
    }

    /**
     * Initialize the source
     */
    @Override
    public void init(Controller controller) {
        // The base init runs before the inherited localization and customization fields are read
        // below.
        super.init(controller);

        setSapiDataType("file");

        // Setup label for the "Save in device" option
        setSaveOptionLabel(localization.getLanguage("share_option_save_to_device"));

        // The hint text holds a ${FOLDER} placeholder, which is replaced with the customized
        // default files directory. For example, "Put files in ${FOLDER}" with directory X becomes
        // "Put files in X".
        String emptyHint = localization.getLanguageWithSource("placeholder_empty_view",getTag());
        emptyHint = StringUtil.replaceAll(emptyHint, "${FOLDER}", customization.getDefaultFilesSDCardDir());
        setEmptyHint(emptyHint);

        setSavingItemsUserMessageKey("share_option_save_to_device_user_message");
        setSaveItemsCompletedUserMessageKey("share_option_save_to_device_completed_user_message");
        setSaveItemsFailedUserMessageKey("share_option_save_to_device_failed_user_message");

        // Registers the classes the base plugin uses for the source bar, settings screen,
        // thumbnails, item opening, detailed widget and selective upload.
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSettingsUIClass(FileSourceSettingsView.class);
        setSummaryThumbnailViewClass(FileThumbnailView.class);
        setDetailedThumbnailViewClass(FileThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenFileScreenController.class);
        setSourceDetailedWidgetClass(FileChronologicalView.class);
        setSelectiveUploadWidgetClass(FileSelectiveUploadView.class);

        // Setup is marked complete only after every message key and class above has been set.
        getConfig().sourceSetupCompleted();
    }

    /**
     * Creates the sync source
     */
    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        
        // The tracker works on this plugin's metadata table. The same directory is passed as the
        // store directory and as the only entry in the monitored list.
        MediaTracker tracker = new MediaTracker(getMetadataTable());
        String storeToDirectory = getStoreToDirectory();
        Vector<String> monitorDirectories = new Vector<String>();
        monitorDirectories.add(storeToDirectory);

        GallavioMediaSyncSource syncSource = new GallavioMediaSyncSource(sc,
                tracker,
                getDataDirectory(),
                getTempDirectory(),
                storeToDirectory,
                monitorDirectories,
                getMediaMetadata(),
                controller.getLabels(),
                getLabelMembership(),
                getFolders(),
                controller);

        syncSource.setDataTag(getTag());

        // Updates also change an item's order date, which matters because items are shown in
        // chronological order (see createMediaOrderedView).
        syncSource.setChangeOrderDateOnUpdates(true);

        // Thumbnail dimensions come from this plugin's thumbnail properties.
        syncSource.setThumbWidth(getThumbnailProperties().pixelsWidth);
        syncSource.setThumbHeight(getThumbnailProperties().pixelsHeight);

        return syncSource;
    }

    /**
     * Creates the source plugin configuration
     */
    @Override
    protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        // This one path is used as the rename target, is created if missing, and becomes the
        // config's base directory.
        String filesDirectory = getStoreToDirectory();

        FileSourcePluginConfig sourceConfig = new FileSourcePluginConfig(getAppContext(), this, customization, configuration);

        // load reads the stored settings first. The max item size is set afterwards, so the
        // customized limit from getMaxItemSize is the value kept.
        sourceConfig.load(sc);
        sourceConfig.setMaxItemSize(getMaxItemSize());

        // When the config reports a pending upgrade, a folder with a fixed name at the external
        // storage root is renamed to the current files directory.
        if (sourceConfig.isTestarossaUpgradePending()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start Testarossa upgrade for files source");
            }
            // Move the old MediaHub-Files folder to the new files directory

            String sdCardRoot = Environment.getExternalStorageDirectory().toString();
            // Builds the older folder path as the external storage root plus the fixed folder
            // name.
            StringBuffer oldFilesDir = new StringBuffer();
            oldFilesDir.append(sdCardRoot);
            oldFilesDir.append("/MediaHub-Files");

            try {
                FileAdapter oldDir = new FileAdapter(oldFilesDir.toString());
                if (oldDir.exists()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found MediaHub-Files directory, renaming to: " + filesDirectory);
                    }
                    // A false return from rename is only logged. Execution carries on, so the
                    // directory check below still runs.
                    if (!oldDir.rename(filesDirectory) ) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Failed to rename MediaHub-Files directory");
                        }
                    }
                }
                // The adapter is closed whether or not the folder existed. An IOException from any
                // step is logged, and the config is still built.
                oldDir.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to rename MediaHub-Files directory", ex);
            }
        }

        // Makes sure the files directory exists, whether or not the rename above produced it.
        // Failures are logged, not thrown, so a config is always returned.
        try {
            FileAdapter dir = new FileAdapter(filesDirectory);
            if (!dir.exists()){
                dir.mkdirs();
            }
            dir.close();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot create directory: " + filesDirectory, ex);
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Path for files sync is " + filesDirectory);
        }

        // The settings view shows the last segment of this base directory.
        sourceConfig.setBaseDirectory(filesDirectory);

        return sourceConfig;
    }

    @Override
    public int getNumberOfItemsToImportOnVeryFirstSync() {
        // No items are imported on the very first sync.
        return 0;
    }

    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        // Older items are not skipped on the first sync.
        return false;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    /**
     * The four thumbnail and preview hooks do nothing: FileThumbnailView draws a file from its
     * name and extension, and its provider bitmap is null.
     */
    @Override
    public void createThumbnail(Tuple item, boolean isExcluded) {
    }

    @Override
    public void createThumbnailUsingNativeProvider(Tuple item, boolean isExcluded, long providerItemId) {
    }

    @Override
    public void createPreview(Tuple item, boolean isExcluded) {
    }

    @Override
    public void createPreviewUsingNativeProvider(Tuple item, boolean isExcluded, long providerItemId) {
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        // The full-source view uses the chronological controller, which matches the chronological
        // ordered view below.
        return AndroidChronologicalFullViewController.class;
    }

    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        return uri.contains("file://");
    }

    @Override
    public MediaOrderedView createMediaOrderedView(Table table) {
        // Items are ordered by date over the given table, using this plugin's label membership.
        return new ChronologicalOrderedView(table, getLabelMembership());
    }

    /**
     * Adds the file to the metadata table
     * @param sourcePlugin the sourcePlugin to which we are trying to share
     * @param file the absolute file name of the file that needs to be added
     * @param screen the screen from which share has been called
     */
    @Override
    public void saveOnTable(AndroidSourcePlugin sourcePlugin, File file, Screen screen){
        // filename starts as the file's own name and becomes the numbered copy name when an
        // existing row has changed. metadata may be switched to the excluded table for an
        // oversized file.
        String filename = null;
        Table metadata = sourcePlugin.getMetadataTable();
        Tuple itemTuple;
        FileAdapter fa = null;

        try {
            // The metadata table belongs to the target sourcePlugin, not to this plugin. Only the
            // offline folder and the localization come from this plugin.
            fa = new FileAdapter(file);
            filename = fa.getName();

            //check if the item is already present on the table or if it is a new one.
            itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, metadata);

            // A matching row means the file was added before. If the file has changed, the old row
            // is refreshed and a numbered row is added. If not, the user sees an already-added
            // message and nothing is written.
            if (itemTuple != null){
                if (Log.isLoggable(Log.DEBUG)){
                    Log.debug(TAG_LOG, "Found the tuple on the table: " + itemTuple.getStringField(metadata.getColIndexOrThrow("name")) + ", next step is to see if is an update");
                    }
                if (((MediaSourcePlugin)sourcePlugin).isLocalFileUpdated(file.getPath() , itemTuple)){
                    //Changes have been detected
                    if (Log.isLoggable(Log.DEBUG)){
                        Log.debug(TAG_LOG, "Found an update of " + itemTuple.getStringField(metadata.getColIndexOrThrow("name")));
                    }
                    // The number is computed before the original row is updated. For example, for
                    // report.pdf with two matching non-deleted rows, getFileNumber returns "3" and
                    // the new row is named report(3).pdf.
                    String fileNumber = getFileNumber(metadata, fa);
                    //update the original tuple
                    updateOriginalTuple(itemTuple, metadata, fa, sourcePlugin, file);
                    //create a duplicate
                    filename = fa.getNameWithoutExtension() + "(" + fileNumber + ")." + fa.getFileExtension();
                } else {
                    //no changes detected
                    if (Log.isLoggable(Log.DEBUG)){
                        Log.debug(TAG_LOG, "Tuple already present on the tables: " + itemTuple.getStringField(metadata.getColIndexOrThrow("name")));
                    }
                    //the file already exists and has already been added to the table
                    Localization localization = controller.getLocalization();
                    AndroidDisplayManager manager = new AndroidDisplayManager(getAppContext());
                    manager.showMessage(screen, localization.getLanguage("share_error_file_already_added"));
                    // The adapter is closed here because this early return skips the finally block
                    // of the write below.
                    fa.close();
                    return;
                }
            }

            // A max size of zero or less turns the check off. An oversized file is still recorded,
            // but in the excluded table, after an ignored-items notification has been posted on
            // the bus. For example, with a limit of 10 MB a 12 MB file goes to the excluded table.
            if (sourcePlugin.getConfig().getMaxItemSize() > 0 && file.length() > sourcePlugin.getConfig().getMaxItemSize()) {

                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Ignoring " + file.getPath() + " because it exceeds max allowed size " + file.length());
                }

                ItemsIgnoredNotification notification = new ItemsIgnoredNotification(controller);
                notification.addItem(sourcePlugin, file.getPath(), file.length(), 0);
                NotificationMessage msg = new NotificationMessage(notification);

                Bus.getInstance().sendMessage(msg);

                metadata = sourcePlugin.getExcludedMetadataTable();

            }
        }catch (Exception ex){
            // Any failure up to this point returns before a new row is written.
            Log.error(TAG_LOG, "Cannot add " + file.getPath(), ex);
            return;
        }


        try {
            metadata.open();
            itemTuple = metadata.createNewRow();

            itemTuple.setField(metadata.getColIndexOrThrow("name"),           filename);
            itemTuple.setField(metadata.getColIndexOrThrow("thumbnail_path"), "");
            itemTuple.setField(metadata.getColIndexOrThrow("preview_path"),   "");
            itemTuple.setField(metadata.getColIndexOrThrow("item_path"),      "file://" + file.getPath());
            itemTuple.setField(metadata.getColIndexOrThrow("item_remote_url"),"");
            itemTuple.setField(metadata.getColIndexOrThrow("order_date"),     fa.lastModified());
            itemTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), 0L);  // not uploaded
            itemTuple.setField(metadata.getColIndexOrThrow("synchronized"), 0L); // not synchronized
            // The MIME type is looked up from the file extension only.
            String mimeType = MimeTypeMap.getInstance().getMimeTypeFromExtension(fa.getFileExtension());
            itemTuple.setField(metadata.getColIndexOrThrow("mime"),           mimeType);
            itemTuple.setField(metadata.getColIndexOrThrow("last_modified"),           fa.lastModified());
            itemTuple.setField(metadata.getColIndexOrThrow("size"),           file.length());

            ((MediaSourcePlugin)sourcePlugin).addSpecificMetadata(itemTuple);

            // These flags are set after addSpecificMetadata, so these values are the ones stored
            // for the new row.
            itemTuple.setField(metadata.getColIndexOrThrow("dirty"),            1L);
            itemTuple.setField(metadata.getColIndexOrThrow("dirty_content"),    1L);
            itemTuple.setField(metadata.getColIndexOrThrow("deleted"),          0L);

            // If the offline folder has been created, we add the item to this folder
            Folder folder = getFolders().retrieveOfflineFolder();
            // The row is linked to the offline folder only when that folder exists; otherwise
            // parent_folder_id is left unset.
            if (folder != null) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + filename + " has been associated to the offline folder");
                }
                itemTuple.setField(metadata.getColIndexOrThrow("parent_folder_id"), folder.getId());
            }

            // More than one item could end up with the same order_date, violating the unique constraint on the
            // order_date. In order to avoid this problem, we add items, increasing the order_date value by one if a
            // unique constraint violation occurs.
            boolean insertOK = false;
            int violationCounts = 0;

            // Each constraint violation raises order_date by one and retries. For example, if 1000
            // and 1001 are taken, the attempts use 1000 and 1001, then 1002 succeeds, and
            // violationCounts ends at 2. Any other exception leaves the loop and reaches the outer
            // catch.
            do {
                try {
                    metadata.insert(itemTuple);
                    metadata.save();
                    insertOK = true;
                } catch (Table.ConstraintViolationException cve) {
                    violationCounts++;
                    // We have found a unique constraint violation. Now increase the order date by one and retry
                    int columnIndex = metadata.getColIndexOrThrow("order_date");
                    long orderDate = itemTuple.getLongField(columnIndex);
                    itemTuple.setField(columnIndex, orderDate + 1);
                }
            } while (!insertOK);

            if (violationCounts > 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item violated unique constraint");
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update metadata table", ex);
        } finally {
            // Closes both the table and the file adapter; errors while closing are ignored.
            try {
                metadata.close();
                fa.close();
            }catch (Exception ex){
            }
        }
    }

    //Update the size and modification fields of a file and set the dirty ones
    private void updateOriginalTuple(Tuple itemTuple, Table metadata, FileAdapter fa, AndroidSourcePlugin sourcePlugin, File file){
        // Runs on an existing row whose file has changed. It refreshes last_modified and size from
        // the file and marks the row dirty and not deleted. The name is left unchanged, and
        // order_date changes only on a constraint clash. The table is opened and closed here, and
        // saveOnTable opens it again for its insert.
        try {
            metadata.open();
            itemTuple.setField(metadata.getColIndexOrThrow("last_modified"),fa.lastModified());
            itemTuple.setField(metadata.getColIndexOrThrow("size"),         file.length());
            itemTuple.setField(metadata.getColIndexOrThrow("dirty"),            1L);
            itemTuple.setField(metadata.getColIndexOrThrow("dirty_content"),    1L);
            itemTuple.setField(metadata.getColIndexOrThrow("deleted"),          0L);
            ((MediaSourcePlugin)sourcePlugin).addSpecificMetadata(itemTuple);

            // If we get a unique constraint violation, we increase the order_date until the update
            // operation succeeds.
            boolean updateOK = false;
            int violationCounts = 0;

            // Uses the same order_date bump-and-retry as the insert in saveOnTable, but calls
            // update.
            do {
                try {
                    metadata.update(itemTuple);
                    metadata.save();
                    updateOK = true;
                } catch (Table.ConstraintViolationException cve) {
                    violationCounts++;
                    // We have found a unique constraint violation. Now increase the order date by one and retry
                    int columnIndex = metadata.getColIndexOrThrow("order_date");
                    long orderDate = itemTuple.getLongField(columnIndex);
                    itemTuple.setField(columnIndex, orderDate + 1);
                }
            } while (!updateOK);

            if (violationCounts > 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item violated unique constraint");
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update metadata table", ex);
        } finally {
            try {
                metadata.close();
            }catch (Exception ex){
            }
        }
    }

    /**
     * Get the number to append to a duplicate of the given file
     * @param metadata the table which contains the items
     * @param fa the file to consider: we look for names made of its base name, a number in parentheses and its extension
     * @return one more than the number of non deleted files in the table with such a name
     */
    private String getFileNumber(Table metadata, FileAdapter fa){
        QueryResult qr = null;
        // Stays "0" if the query throws an IOException or returns null. Otherwise it is the match
        // count plus one, so with no matches the result is "1".
        String numberOfFiles = "0";
        try {
            metadata.open();
            QueryFilter filter = metadata.createQueryFilter();
            //get all the files with the same name and a number added to it
            String name = fa.getNameWithoutExtension() + "(%)." + fa.getFileExtension();
            filter.setValueFilter(metadata.getColIndexOrThrow("name"), true, 6, name);
            //Get only non deleted items
            filter.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, 0, 0);
            // Only the row count is used; the projection keeps the query to three columns.
            String properties[] = new String[3];
            properties[0] = "id";
            properties[1] = "name";
            properties[2] = "deleted";
            filter.setProjection(properties);
            qr = metadata.query(filter);
            if (qr != null){
                numberOfFiles = (qr.getCount() + 1) + "";
            }
        } catch (IOException ex) {
            // nothing to do
        } finally{
            try {
                if (qr != null) qr.close();
                metadata.close();
            } catch (Exception ex) {
            }
        }
        return numberOfFiles;
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        // Selective upload and multi-select are both offered for files.
        return true;
    }

    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    protected long getMaxItemSize() {
        // The limit comes from customization. setupSourcePluginConfig copies it into the config,
        // and saveOnTable checks against the target plugin's config value.
        return customization.getMaxAllowedFileSizeForItems();
    }
}
