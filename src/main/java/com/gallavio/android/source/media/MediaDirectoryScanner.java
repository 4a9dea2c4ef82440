package com.gallavio.android.source.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Table.BulkOperation;
import com.gallavio.storage.Table.BulkOperationException;
import com.gallavio.storage.Table.ConstraintViolationException;
import com.gallavio.storage.Tuple;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MediaDirectoryScanner {

    private static final String TAG_LOG = MediaDirectoryScanner.class.getSimpleName();

    /**
     * Maximum date to handle creation date
     * Timestamps before this value should be discarded
     */
    private final long INVALID_CREATION_DATE_LIMIT = 5000;

    /**
     * Flag to indicate if old items have to be ignored
     */
    private boolean ignoreOldItems;

    /**
     * The array to contain the ignored items previously found during the scan
     */
    private ArrayList<IgnoredItem> ignoredItems = new ArrayList<IgnoredItem>();

    /**
     * The source plugin to scan the directory for
     */
    protected MediaSourcePlugin sourcePlugin;

    private ScannerThread scannerThread;

    /**
     * The controller
     */
    protected Controller controller;

    /**
     * The application configuration
     */
    protected Configuration configuration;

    /**
     * The application context
     */
    private Context appContext;

    /**
     * A file skipped for exceeding the max item size. alreadyNotified marks files already present
     * in the excluded table, which are left out of the end-of-scan notification.
     */
    private class IgnoredItem {

        private String fullPath;
        private long size;
        private boolean alreadyNotified;

        public IgnoredItem(String fullPath, long size) {
            this.fullPath = fullPath;
            this.size = size;
        }

        public String getFullPath(){
            return this.fullPath;
        }

        public long getSize(){
            return this.size;
        }

        public void setAlreadyNotified(boolean value) {
            this.alreadyNotified = value;
        }

        public boolean getAlreadyNotified(){
            return this.alreadyNotified;
        }
    }

    /**
     * Creates a new instance of the MediaDirectoryScanner.
     * @param sourcePlugin
     * @param controller
     * @param appContext
     * @param ignoreOldItems
     */
    public MediaDirectoryScanner(MediaSourcePlugin sourcePlugin, Controller controller, Context appContext, boolean ignoreOldItems) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.appContext = appContext;
        this.ignoreOldItems = ignoreOldItems;
    }

    /**
     * Trigger a full scan of the source directories. A full scan is a
     * scan of all the files in the source directories in no particular order.
     */
    public void fullScan() {
        // -1 imports no item as it is detected. Ignored items are still reported when the scan
        // ends.
        fullScan(-1, true);
    }

    /**
     * Trigger a full scan of the source directories with the given parameters
     * See {@link MediaDirectoryScanner#scan(boolean, int, boolean ensureThumbnailsOnImported)}
     * for a description of the last two parameters
     * A full scan is a scan of all the files in the source directories in no
     * particular order.
     */
    public void fullScan(int numItemsToImport, boolean notifyIgnoredItems) {
        // Full scans always force thumbnail creation and never use the media provider.
        scan(true, true, numItemsToImport, true, notifyIgnoredItems);
    }

    /**
     * Scan the source directories and update metadata in the table.
     * A regular scan is done in the same order as the one used by the media
     * provider.
     *
     * @param ensureThumbnailsCreation forces the generation of thumbnails on
     *                                 the scan operation.
     */
    public void scan(boolean ensureThumbnailsCreation) {
        scan(ensureThumbnailsCreation, -1, false, true);
    }

    /**
     * Scan the source directories and update metadata in the table.
     * A regular scan is done in the same order as the one used by the media
     * provider.
     *
     * @param ensureThumbnailsCreation forces the generation of thumbnails on
     *                                 the scan operation.
     *
     * @param numItemsToImport the number of items to import as they are
     *                         detected
     *                         -1 means no item
     *                          0 means all items as they are detected
     *                          n means n items
     *
     * @param ensureThumbnailsPreviewsOnImported force the generation of previews
     *              on imported items
     */
    public void scan(boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported) {
        scan(false, ensureThumbnailsCreation, numItemsToImport, ensureThumbnailsPreviewsOnImported, true);
    }

    /**
     * Scan the source directories and update metadata in the table.
     * A regular scan is done in the same order as the one used by the media
     * provider.
     *
     * @param ensureThumbnailsCreation forces the generation of thumbnails on
     *                                 the scan operation.
     *
     * @param numItemsToImport the number of items to import as they are
     *                         detected
     *                         -1 means no item
     *                          0 means all items as they are detected
     *                          n means n items
     *
     * @param ensureThumbnailsPreviewsOnImported force the generation of previews
     *              on imported items
     */
    public void scan(boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported, boolean notifyIgnoredItems) {
        scan(false, ensureThumbnailsCreation, numItemsToImport, ensureThumbnailsPreviewsOnImported, notifyIgnoredItems);
    }

    private void scan(boolean isFullScan, boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported, boolean notifyIgnoredItems) {
        // Only one ScannerThread runs per scanner. A request that arrives before the previous
        // thread reaches scanCompleted is dropped, not queued.
        if(scannerThread != null && !scannerThread.isDone()) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Scan is already in progress for source: " + sourcePlugin.getLabel());
            }
        } else {
            startNewScan(isFullScan, ensureThumbnailsCreation, numItemsToImport, ensureThumbnailsPreviewsOnImported, notifyIgnoredItems);
        }
    }

    private void startNewScan(boolean isFullScan, boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported, boolean notifyIgnoredItems) {
            Vector<String> monitoredDirectories =
                sourcePlugin.getDirectoriesToScan();
            scannerThread = createScannerThread(isFullScan, monitoredDirectories,
                    ensureThumbnailsCreation, numItemsToImport, ensureThumbnailsPreviewsOnImported, notifyIgnoredItems);
            scannerThread.start();
    }

    protected ScannerThread createScannerThread(boolean isFullScan, Vector<String> monitoredDirectories, boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported, boolean notifyIgnoredItems) {
        // isFirstScan is read once here, so the flag stays fixed for the whole run even though
        // scanCompleted later marks the first scan done.
        return new ScannerThread(sourcePlugin, monitoredDirectories, getIsFirstScan(), isFullScan,
                ensureThumbnailsCreation, numItemsToImport, ensureThumbnailsPreviewsOnImported, notifyIgnoredItems);

    }

    public boolean getIsFirstScan() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig)sourcePlugin.getConfig();
        return !config.isFirstScanDone();
    }

    /**
     * Committing the config makes getIsFirstScan return false for every later scan. From then on,
     * the import branch in handleLocalFile runs only on full scans.
     */
    private void firstScanCompleted() {
        MediaSourcePluginConfig config = (MediaSourcePluginConfig)sourcePlugin.getConfig();
        config.setFirstScanDone(true);
        config.commit();
    }

    /**
     * Apply the bulk operations vector to the metadata table. The applyOperation method of the table
     * will throw a constraint exception in case of conflict. At this point we can solve the confict
     * and apply the remaining vector
     * @param metadata the metadata table
     * @param operations the vector of operations
     * @return the number of operations performed. The num performed is less if a conflict is raised and the order date
     *      had to be reassigned to another item
     * @throws IOException
     */
    private int applyOperations(Table metadata, Vector operations) throws IOException, BulkOperationException {
        int opsPerformed = 0;
        try {
            metadata.bulkOperations(operations);
            opsPerformed = operations.size();
        } catch (BulkOperationException boe) {
            opsPerformed = boe.getNumSuccess();
            Exception rootException = boe.getRootException();
            if(rootException instanceof ConstraintViolationException) {
                //
                // We have an item with a date that was already assigned to
                // another item.
                //
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Received an item violating unique constraint " + operations.size() + "," + opsPerformed);
                }
                // getNumSuccess counts the operations applied before the failure, so this index is
                // the operation that hit the unique constraint on order_date.
                BulkOperation offendingOperation = (BulkOperation) operations.elementAt(opsPerformed);
                Tuple offendingTuple = offendingOperation.getTuple();
                if(Log.isLoggable(Log.INFO)) {
                    int nameIdx = offendingTuple.getColIndexOrThrow("name");
                    String name  = offendingTuple.getStringField(nameIdx);
                    Log.info(TAG_LOG, "Offending item is named " + name);
                }
                //
                // Finding a slot for the date of the offending item
                //
                if(offendingTuple != null) {
                    int orderDateIdx = offendingTuple.getColIndexOrThrow("order_date");
                    long offendingDate = offendingTuple.getLongField(orderDateIdx);
                    long newDate = offendingDate;

                    QueryFilter qf = metadata.createQueryFilter();
                    qf.setValueFilter(orderDateIdx, true, 5, new Long(offendingDate));
                    QueryResult qr = metadata.query(qf, orderDateIdx, false, -1);
                    // Each row whose date equals the current candidate moves the candidate one
                    // step lower. The first row with a different date marks a free slot and ends
                    // the walk. With an offending date of 100 and rows dated 100, 99, 98, 95, the
                    // new date is 97.
                    while(qr.hasMoreElements()) {
                        Tuple tuple = qr.nextElement();
                        if(tuple.getLongField(orderDateIdx).longValue() != newDate) {
                            // Holes in the date allocation
                            break;
                        } else {
                            newDate--;
                        }
                    }
                    if(newDate != offendingDate) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found new slot for confliting date " + newDate);
                        }
                    } else {
                        //
                        // No new slot could be found, let's try with offending - 1
                        //
                        newDate = offendingDate - 1;
                        Log.error(TAG_LOG, "Cannot resolve unique constraint for date: " + offendingDate + ". trying with: " + newDate);
                    }
                    qr.close();
                    // The offending tuple is changed in place. It is the first of the remaining
                    // operations, so the retry writes it with the new date.
                    offendingTuple.setField(orderDateIdx, newDate);
                    // Apply the remaining operations
                    Vector remainingOperations = new Vector();
                    // Copying starts at opsPerformed, not after it, because the failed operation
                    // was not applied and must be retried.
                    for(int i=opsPerformed; i<operations.size(); ++i) {
                        remainingOperations.addElement(operations.elementAt(i));
                    }
                    //
                    // Fix the date of the item with duplicate date. This is a fix
                    // since each item in the bulk operation could have the same date as
                    // the offending date
                    //
                    disambiguateOrderDate(metadata, remainingOperations);
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Applying remaining operations " + remainingOperations.size());
                    }
                    // Each further conflict recurses once more. The returned count only adds the
                    // operations that succeeded at each level.
                    opsPerformed += applyOperations(metadata, remainingOperations);
                }
            } else {
                // Failures other than a unique-constraint violation reach the caller, and nothing
                // is retried.
                throw boe;
            }
        }
        return opsPerformed;
    }

    /**
     * Resolve all the dates in the bulk operations vector. Each item in the
     * vector should have a unique date value assigned. Once an item is found
     * with an equal/lower value of the date compared to the previous instance,
     * the new date is assigned to the new item.
     * @param metadata the metadata table
     * @param operations the vector of operations
     */
    private void disambiguateOrderDate(Table metadata, Vector operations) {
        // Dates are forced strictly descending in vector order: any date equal to or above the
        // previous one becomes the previous one minus one. Dates 100, 100, 105, 50 become 100, 99,
        // 98, 50. Delete operations are skipped and leave the previous date unchanged.
        int orderDateIdx = metadata.getColIndexOrThrow("order_date");
        Long previousDate = null;
        Long date;
        for(int i=0; i<operations.size(); ++i) {
            BulkOperation op = (BulkOperation) operations.elementAt(i);
            // Only add (0) and modify (1) operations carry a date
            if(op.getType() == 0 || op.getType() == 1) {
                Tuple tuple = op.getTuple();
                date = tuple.getLongField(orderDateIdx);
                if(previousDate != null && (date >= previousDate)) {
                    // Assign a new date
                    date = new Long(previousDate.longValue() - 1);
                    tuple.setField(orderDateIdx, date);
                }
                previousDate = date;
            }
        }
    }

    /**
     * This background thread scans all the directories looking for new files and
     * inserts them into the metadata table.
     *
     */
    protected class ScannerThread extends Thread {

        private final String TAG_LOG = ScannerThread.class.getSimpleName();

        private final int BULK_OPERATION_SIZE_NORMAL = 50;

        /**
         * In case of thumbnails creation, determines the size for bulk operation
         */
        private final int BULK_OPERATION_SIZE_WITH_THUMB_CREATION = 3;

        /**
         * Keyed by directory path. The value lists the extensions whose files are dropped from
         * that directory.
         */
        private final Hashtable<String, Vector<String>> excludedDirectories = new Hashtable<String, Vector<String>>();

        private boolean done = false;

        private boolean changesDetected = false;

        private final Object lock = new Object();

        /**
         * Pending bulk operations for the digital life table. exOperations holds those for the
         * excluded table.
         */
        private Vector dlOperations = new Vector();

        private Vector exOperations = new Vector();

        private Collection<String> cachedIncludedPaths = new ArrayList<String>();

        private Collection<String> cachedIncludedNames = new ArrayList<String>();

        private Collection<String> cachedExcludedPaths = new ArrayList<String>();

        private final MediaSourcePlugin sourcePlugin;
        private final ContentResolver contentResolver;
        private final boolean isFirstScan;
        private final boolean isFullScan;
        private final Vector<String> monitoredDirectories;
        private final GallavioMediaSyncSource fileSyncSource;
        private final boolean ensureThumbnailsCreation;
        private int numItemsToImport;
        // The flag to indicate the detection of item explicitely shared to be
        // put in preview
        private final boolean ensureThumbnailsPreviewsOnImported;
        private final boolean notifyIgnoredItems;
        private DeviceInfo devInfo;

        /**
         * Creates a new instance of the ScannerThread.
         * @param monitoredDirectories
         * @param isFirstScan
         * @param isFullScan determines if the scan is a big folder scan or only
         *          some directories
         * @param numItemsToImport the number of items to import as they are detected
         *                           -1 means no item
         *                            0 means all items as they are detected
         *                            n means n items
         */
        public ScannerThread(MediaSourcePlugin sourcePlugin, Vector<String> monitoredDirectories, boolean isFirstScan, boolean isFullScan, boolean ensureThumbnailsCreation, int numItemsToImport, boolean ensureThumbnailsPreviewsOnImported, boolean notifyIgnoredItems) {
            this.sourcePlugin = sourcePlugin;
            contentResolver = appContext.getContentResolver();
            this.isFirstScan = isFirstScan;
            this.isFullScan = isFullScan;
            this.monitoredDirectories = monitoredDirectories;
            fileSyncSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
            this.ensureThumbnailsCreation = ensureThumbnailsCreation;
            this.numItemsToImport = numItemsToImport;
            this.ensureThumbnailsPreviewsOnImported = ensureThumbnailsPreviewsOnImported;
            this.notifyIgnoredItems = notifyIgnoredItems;
            devInfo = new DeviceInfo(appContext);
            // The scan runs at minimum priority so that other threads get the CPU first.
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * The main entry point
         *  - checks for validity of the monitored folders
         *  - detects changes in folders
         *  - checks for the max item size value for each detected item
         *  - starts the scan algorithm defined by this class
         */
        public void run() {
            try {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Starting media scan for source: " + sourcePlugin.getTag() + " [isFirstScan=" + isFirstScan + ",isFullScan=" + isFullScan + ",numItemsToImport=" + numItemsToImport + "]");
                }

                scanStarted();

                dlOperations.removeAllElements();
                exOperations.removeAllElements();

                fillExcludedDirectories();

                // Deletions are computed only on full scans and before detection, so rows for
                // missing files are removed or rewritten before new files are matched against the
                // tables.
                if (isFullScan){
                    //
                    // Delete all deleted items, first from the digital life, then from the excluded items table
                    //
                    computeDeletions(sourcePlugin.getMetadataTable());
                    computeDeletions(sourcePlugin.getExcludedMetadataTable());
                }

                // The filesystem walk runs only when the media provider scan did not run or found
                // no rows.
                boolean scanPerformed = scanFromMediaProvider();
                if(!scanPerformed) {
                    scanFromFileSystem();
                }
            } finally {
                // scanCompleted runs even if the scan throws, so done is always set and later scan
                // requests are not blocked.
                scanCompleted();
            }
        }
        
        /**
         * This method will look throughout the specified table for items whose local file no longer exists.
         * If such an item is already sync then it will patch the entry to restore the remote path.
         * If item is not sync, then it will perform full deletion from database.
         * @param metadata the metadata table
         */
        private void computeDeletions(Table metadata) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Computing deletions for table: " + metadata.getName());
            }
            QueryResult res = null;
             try {
                metadata.open();
                QueryFilter filter = metadata.createQueryFilter();
                filter.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, 0, 0);
                res = metadata.query(filter);
                while (res.hasMoreElements()) {
                    Tuple row = res.nextElement();
                    checkItemDeletion(metadata, row);
                }
            } catch(Exception e) {
                // Any failure stops the walk, including the IOException that localDelete raises on
                // a constraint violation. Rows not yet visited wait for the next full scan.
                Log.error(TAG_LOG, "Cannot update metadata table to record deletion", e);
            } finally {
                if (res != null) {
                    res.close();
                }
                try {
                    metadata.close();
                } catch (Exception e) {
                }
            }
        }

        private void checkItemDeletion(Table metadata, Tuple row) throws IOException {
            String filePath = row.getStringField(metadata.getColIndexOrThrow("item_path"));
            if ((filePath.startsWith("file://")) || (filePath.startsWith("/"))) {
                if (filePath.startsWith("file://"))
                    filePath = filePath.substring("file://".length());
                File file = new File(filePath);

                if (!file.exists()) {

                    // Item was deleted either remotely or locally.
                    // If item is sync then we restore its remote path,
                    // otherwise, remove metadata entry from database.
                    if (row.getLongField(row.getColIndexOrThrow("synchronized")).longValue() == 1) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Deleted item was synchronized with the cloud");
                        }
                        localDelete(metadata, row);
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Deleted item was never synchronized with the cloud");
                        }
                        fullDelete(metadata, row);
                    }
                }
            }
        }

        private void localDelete(Table metadata, Tuple row) throws IOException {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Restoring item path to remote");
            }

            // The update row is keyed by the existing id, so the update targets the same record.
            Long id = row.getLongField(metadata.getColIndexOrThrow("id"));
            Tuple updateRow = metadata.createNewRow(id);

            String itemRemoteUrl = row.getStringField(metadata.getColIndexOrThrow("item_remote_url"));

            // Set original item_path into new tuple (try to restore it)
            updateRow.setField(metadata.getColIndexOrThrow("item_path"), itemRemoteUrl);

            try {
                metadata.update(updateRow);
                changesDetected = true;
            } catch (ConstraintViolationException cv) {
                throw new IOException("Constraint violation for field " + cv.getFieldIdx());
            }
            metadata.save();
        }

        private void fullDelete(Table metadata, Tuple row) throws IOException {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.info(TAG_LOG, "Removing metadata from the database");
            }

            //Delete preview and thumbnail
            removeFile(metadata, row, "preview_path");
            removeFile(metadata, row, "thumbnail_path");

            //Delete entry in database
            metadata.delete(row.getKey());
            metadata.save();
            changesDetected = true;
        }
        
        /**
         * Returns true only when the file existed. A null path column or any other error is logged
         * and gives false.
         */
        private boolean removeFile(Table metadata, Tuple row, String colName) {
           boolean res = true;
           if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Removing " + colName);
            }
           try {
                int colIdx = metadata.getColIndexOrThrow(colName);
                String path = row.getStringField(colIdx);
                if (path.startsWith("file://"))
                    path = path.substring("file://".length());
                File file = new File(path);

                if (file.exists()) {
                    file.delete();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Removed file " + path);
                    }
                    return true;
                } else {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "File " + path + " does not exist");
                    }
                    res = false;
                }
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Unable to remove file: " + t.getMessage());
                res = false;
            }

            return res;
        }

        /**
         * Scan the media provider database and synchronize our database with the
         * its content and the filesystem.
         * @return true if the scan is done using the media provider, false
         *         otherwise
         */
        private boolean scanFromMediaProvider() {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromMediaProvider");
            }
            if(isFullScan) {
                //
                // Won't use the media provider
                //
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot scan from media provider in full scan");
                }
                return false;
            }
            if("ADR6300".equalsIgnoreCase(devInfo.getDeviceModel())) {
                // The media provider scan is not used on HTC Incredible, fall back to
                // the scan from filesystem
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot scan media provider on HTC Incredible");
                }
                return false;
            }
            Uri providerUri = sourcePlugin.getProviderUri();
            if(providerUri != null) {
                MediaUtils mediaUtils = new MediaUtils(appContext);
                // Rows come newest-modified first, so when numItemsToImport limits the import, the
                // most recently modified items are the ones taken.
                Cursor items = mediaUtils.getAllMediaItemsFromProvider(providerUri, Images.ImageColumns.DATE_MODIFIED +" DESC");
                if(items != null) {
                    boolean scanned = false;
                    if(items.moveToFirst()) {
                        long id;
                        String fullPath;
                        File f;

                        // at least one element
                        scanned = true;
                        List<String> files = new ArrayList<String>();

                        // Cache the data to improve speed
                        fillCaches();

                        do {
                            // Column 0 is read as the provider id and column 1 as the file path.
                            // The id is later used to look up the provider thumbnail.
                            id = items.getLong(0);
                            fullPath = items.getString(1);
                            f = new File(fullPath);
                            if(f.exists() && supports(f.getName())) {
                                handleLocalFile(id, fullPath);
                            }
                            // Every name is recorded, even for missing or unsupported files, so
                            // deleteEntries keeps their excluded rows.
                            files.add(f.getName());
                        } while (items.moveToNext() && !configuration.getCredentialsCheckPending());

                        // remove files removed from galery, once every row has been walked
                        if(items.isAfterLast()) {
                            deleteEntries(files);
                        }

                        applyRemainingBulkOperations();
                        clearCaches();
                    }
                    items.close();
                    // An empty cursor returns false, so run falls back to the filesystem scan. A
                    // null cursor or a missing provider URI does the same.
                    return scanned;
                }
            }
            return false;
        }

        /**
         * Scan the file system to find media to be synchronized
         */
        private void scanFromFileSystem() {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromFileSystem");
            }
            //
            // Caching data from the metadata table to speed up scan
            //
            fillCaches();
            // Only the top level of each directory is scanned. Subdirectories that reach
            // handleLocalFile are ignored there.
            for(String baseDirectory : monitoredDirectories) {
                File directory = new File(baseDirectory);
                if(!directory.isDirectory()) {
                    //
                    // This must be a configuration error!
                    //
                    Log.error(TAG_LOG, directory + " is not a directory");
                    // An entry that is not a directory is skipped, the directories listed after
                    // it are still scanned.
                    continue;
                }
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Scanning from directory: " + baseDirectory);
                }
                File[] files = getFilesFromDirectory(directory);
                if (files == null) {
                    // The directory cannot be listed
                    continue;
                }
                for (File file : files) {
                    String fileName = file.getName();
                    if (supports(fileName)) {
                        handleLocalFile(getFileFullName(baseDirectory, fileName));
                    }
                }
                // Pending operations are written after each directory.
                applyRemainingBulkOperations();
            }
            clearCaches();
        }

        // Clear the caches
        private void clearCaches() {
            cachedIncludedPaths.clear();
            cachedExcludedPaths.clear();
        }

        // Fill the caches
        private void fillCaches() {
            // Paths are cached for both tables but names only for the digital life table, so
            // findItemByName answers only for the digital life.
            fillCache(sourcePlugin.getMetadataTable(), cachedIncludedPaths, cachedIncludedNames);
            fillCache(sourcePlugin.getExcludedMetadataTable(), cachedExcludedPaths, null);
        }

        private void fillCache(Table table, Collection<String> cacheForPaths, Collection<String> cacheForNames) {
            QueryResult res = null;
            try {
                table.open();
                QueryFilter filter = table.createQueryFilter();
                filter.setProjection(new String[]{ "item_path", "name" });
                res = table.query(filter);
                while (res.hasMoreElements()) {
                    Tuple tuple = res.nextElement();
                    if (cacheForPaths != null) {
                        String path = tuple.getStringField(tuple.getColIndexOrThrow("item_path"));
                        if(path != null) {
                            if(path.startsWith("file://")) {
                                cacheForPaths.add(path.substring("file://".length()));
                            } else {
                                cacheForPaths.add(path);
                            }
                        }
                    }
                    if (cacheForNames != null) {
                        String name = tuple.getStringField(tuple.getColIndexOrThrow("name"));
                        if (name != null) {
                            cacheForNames.add(name);
                        }
                    }
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to retrieve and cache item name", ex);
            } finally {
                if(table != null) {
                    try { table.close(); } catch (Exception e) {}
                }
                if(res != null) {
                    try { res.close(); } catch (Exception e) {}
                }
            }
        }

        /**
         * Check if the excluded metadata table contains items that were not scanned
         * Then delete them
         * @param files - files scanned from filesystem or gallery
         */
        private void deleteEntries(List<String> files) {
            // Rows are matched by file name only, so an excluded row survives if any scanned file
            // shares its name.
            Table excludedTable = sourcePlugin.getExcludedMetadataTable();
            QueryResult qr = null;
            try {
                excludedTable.open();
                QueryFilter queryFilter = new QueryFilter();
                queryFilter.setProjection(new String[]{"id", "name"});
                qr = excludedTable.query(queryFilter);

                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    String itemName = item.getStringField(item.getColIndexOrThrow("name"));
                    if (!files.contains(itemName)) {
                        excludedTable.delete(item.getLongField(item.getColIndexOrThrow("id")));
                        excludedTable.save();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (qr != null) {
                    qr.close();
                }
                if (excludedTable != null) {
                    try {
                        excludedTable.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        protected File[] getFilesFromDirectory(File directory) {
            return directory.listFiles();
        }

        /**
         * Check if the extension is supported
         * @param path
         * @return
         */
        private boolean supports(String path) {
            return fileSyncSource.isSupportedExtension(path);
        }

        /**
         * Return the item's full path
         * @param baseDirectory
         * @param fileName
         * @return
         */
        private String getFileFullName(String baseDirectory, String fileName) {

            StringBuffer fullName = new StringBuffer();
            fullName.append(baseDirectory);
            fullName.append("/");
            fullName.append(fileName);

            return fullName.toString();
        }

        /**
         * Handles an item discovered during the scan of the filesystem:
         * - checks if it was identified to not be considered
         * - checks if the file was previously discovered and perform any
         * necessary action to keep the metadata table in sync with the changes
         * of that item.
         * @param fullPath
         */
        private void handleLocalFile(String fullPath) {
            handleLocalFile(-1, fullPath);
        }

        /**
         * itemProviderId is -1 when the file comes from the filesystem walk. It is only used to
         * fetch a media provider thumbnail.
         */
        private void handleLocalFile(long itemProviderId, String fullPath) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "handleLocalFile: " + fullPath);
            }

            //
            // Determine for which table this item must be considered (if it is excluded, it has to be added in the excluded items table
            // in case it will change directory in the future. It will then be moved in the dl items table.
            //

            boolean ignored = false;
            try {
                FileAdapter fa = new FileAdapter(fullPath);
                String itemFolder = fa.getDirectoryPath();

                Enumeration excDirs = excludedDirectories.keys();
                while (excDirs.hasMoreElements()) {
                    String excludedDir = (String) excDirs.nextElement();
                    // Folder and extension matches ignore case. An item is dropped only when its
                    // folder equals an excluded directory and its name ends with one of the
                    // extensions listed for that directory, or that list is empty.
                    if (itemFolder.equalsIgnoreCase(excludedDir)) {
                        boolean discardItem = false;
                        Vector<String> excludedExtensions = excludedDirectories.get(excludedDir);
                        if(excludedExtensions != null && !excludedExtensions.isEmpty()) {
                            for(String excludedExtension : excludedExtensions) {
                                if(fullPath.toLowerCase().endsWith(excludedExtension.toLowerCase())) {
                                    discardItem = true;
                                }
                            }
                        } else {
                            // An empty list means that we will never import files in this directory
                            discardItem = true;
                        }
                        if(discardItem) {
                            if(Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Item discarded because in excluded directory " + excludedDir);
                            }
                            return;
                        }
                    }
                }

                // Hidden files and names starting with a dot are skipped in every case.
                if (fa.isHidden() || fa.getName().startsWith(".")) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Ignoring hidden file: " + fa.getName());
                    }
                    return;
                }
                if(fa.isDirectory()) {
                    //
                    // Just ignore this...
                    //
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Ignoring directory: " + fullPath);
                    }
                    return;
                }
                //
                // Checking the size of the item...
                //
                long size = fa.getSize();
                // Zero-byte files are skipped unless the source accepts empty items.
                if(!sourcePlugin.supportsEmptyItems() && size == 0) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Ignoring empty file: " + fullPath);
                    }
                    return;
                }
                // A max item size of 0 or less disables the limit. An oversized file is not
                // dropped: ignored forces it into the excluded table, and it is queued for the
                // end-of-scan notification.
                if(sourcePlugin.getConfig().getMaxItemSize() > 0 &&
                        size > sourcePlugin.getConfig().getMaxItemSize())  {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Ignoring change for item exceeding max item size " + fullPath + "," + size);
                    }
                    ignored = true;

                    IgnoredItem ignoredItem = new  IgnoredItem(fullPath, size);
                    // This item exceeds max file size. If it has been added to the excluded items list,
                    // then make sure it is considered as if it has been reported already to de user.
                    Table excludedMediaMetadataTable = sourcePlugin.getExcludedMetadataTable();
                    QueryResult qr = null;
                    try {
                        excludedMediaMetadataTable.open();
                        QueryFilter qf = excludedMediaMetadataTable.createQueryFilter();
                        qf.setValueFilter(excludedMediaMetadataTable.getColIndexOrThrow("item_path"), true, 0, "file://" + fullPath);
                        qf.setProjection(new String[]{"item_path"});
                        qr = excludedMediaMetadataTable.query(qf);
                        if (qr.hasMoreElements()) {
                            if(Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Found an item that has already been reported as ignored, Skip it" + fullPath);
                            }
                            ignoredItem.setAlreadyNotified(true);
                        }
                    } catch (IOException ioe) {
                        Log.error(TAG_LOG, "Error accessing ignored items table", ioe);
                    } finally {
                        if(qr != null) {
                            qr.close();
                        }
                        try {
                            excludedMediaMetadataTable.close();
                        } catch(IOException ioe) {}
                    }

                    ignoredItems.add(ignoredItem);
                }
            } catch(IOException ioe) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Cannot check item size " + fullPath, ioe);
                }
            }

            //
            //
            // Looking for the item in the metadata table. If found, determine if it
            // has been updated...
            //
            //
            Tuple itemTuple = null;
            boolean insert = false;
            boolean update = false;

            boolean signalEndOfImport = false;

            boolean isDigitalLifeItem = true;
            boolean isInitialImportItem = false;

            boolean ensureThumbnailPreview = false;


             // Check if we are in an initial scan process
            File file = new File(fullPath);
            // Do import of items only if this is a full or first scan
            if (isFullScan || isFirstScan) {
                // Check if this item is already part of the user's digital life (either a digital life
                // item or an excluded item)
                Table dlTable = sourcePlugin.getMetadataTable();
                Tuple dlTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, dlTable);
                if (dlTuple != null) {
                    itemTuple = dlTuple;
                    isDigitalLifeItem = true;
                } else {
                    Table exTable = sourcePlugin.getExcludedMetadataTable();
                    Tuple exTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, exTable);
                    if (exTuple != null) {
                        itemTuple = exTuple;
                        isDigitalLifeItem = false;
                    }
                }
                
                if (itemTuple == null) {
                    // Items counted toward the initial import are written to the excluded table
                    // and also collected in the plugin's initial import list below.
                    if (numItemsToImport > 0) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item will be imported to digital life: " + fullPath);
                        }
                        isDigitalLifeItem = false;
                        ensureThumbnailPreview = ensureThumbnailsPreviewsOnImported;
                        isInitialImportItem = true;
                    } else if (ignoreOldItems) {
                        // With ignoreOldItems set, files modified before the first run timestamp
                        // go to the excluded table and newer ones to the digital life.
                        boolean isOldItem = ((file.lastModified() < configuration.getFirstRunTimestamp()) ? true : false);
                        if(isOldItem && Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Old item will be excluded from digital life: " + fullPath);
                        }
                        isDigitalLifeItem = !isOldItem;
                    } else {
                        isDigitalLifeItem = true;
                    }
                    // numItemsToImport is 0 either because the caller passed 0 or because the
                    // initial import list just filled. The next new item then flushes the queues
                    // and sends FIRST_IMPORT_COMPLETED. Setting it back to -1 makes this happen
                    // once per scan.
                    if(numItemsToImport == 0) {
                        signalEndOfImport = true;
                    }
                }
            } else {
                isDigitalLifeItem = false;
            }

            // Bandwidth saver status 2 keeps new items out of the digital life
            if(isDigitalLifeItem && itemTuple == null && configuration.getBandwidthSaverStatus() == 2) {
                isDigitalLifeItem = false;
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Bandwidth saver setting prevents to add item to digital life");
                }
            }

            // An ignored (oversized) new item is kept out of the digital life
            if(ignored && itemTuple == null) {
                isDigitalLifeItem = false;
            }

            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "isDigitalLifeItem: " + isDigitalLifeItem);
            }

            // An ignored (oversized) item always goes to the excluded table, whatever
            // isDigitalLifeItem says.
            Table metadata = getMetadataTable(isDigitalLifeItem, ignored);

            if(itemTuple != null) {
                update = isUpdated(fullPath, itemTuple);
            } else {
                if(isFirstScan || isFullScan) {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Creating new item tuple for first/full scan");
                    }
                    itemTuple = metadata.createNewRow();
                    insert = true;
                } else {
                    // This is the situation of an import by import from local folder
                    // check if the item is already part of the user's digital life
                    if(!findItemByPath(metadata, fullPath)) {

                        // The item is new

                        if(!isDigitalLifeItem) {
                            // A new excluded item whose name already exists in the digital life is
                            // skipped, so one file name is not tracked in both tables.
                            if(findItemByName(file.getName())) {
                                if(Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Item is already part of the user's digital life");
                                }
                                return;
                            }
                        }
                        if(Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Creating new item tuple");
                        }
                        itemTuple = metadata.createNewRow();
                        insert = true;
                    } else {
                        // The item is not new, let's see if it has been updated
                        itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, metadata);
                        if (itemTuple == null) {
                            // An error has occurred. Return.
                            return;
                        }
                        if(!isDigitalLifeItem) {
                            if(findItemByName(file.getName())) {
                                // The item is now part of the digital life, let's remove it
                                // from the excluded items table
                                if(Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Item became part of the user's digital life, removing from excluded items");
                                }
                                // An excluded row whose name has since appeared in the digital
                                // life is deleted, and nothing else is done for this file.
                                singleDelete(metadata, itemTuple);
                                return;
                            }
                        }
                        update = isUpdated(fullPath, itemTuple);
                    }
                }
            }

            if(insert || update) {
                if(insert) {
                    // We need a new thumbnail
                    itemTuple.setField(metadata.getColIndexOrThrow("name"), file.getName());
                    itemTuple.setField(metadata.getColIndexOrThrow("thumbnail_path"), "");
                    itemTuple.setField(metadata.getColIndexOrThrow("preview_path"), "");
                    itemTuple.setField(metadata.getColIndexOrThrow("item_path"), "file://" + fullPath);
                    itemTuple.setField(metadata.getColIndexOrThrow("item_remote_url"), "");
                    itemTuple.setField(metadata.getColIndexOrThrow("order_date"), getOrderDate(fullPath, file));
                    // New rows start as not uploaded, not synchronized and not deleted.
                    itemTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), 0L);
                    itemTuple.setField(metadata.getColIndexOrThrow("synchronized"), 0L);
                    itemTuple.setField(metadata.getColIndexOrThrow("deleted"), 0L);

                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    itemTuple.setField(metadata.getColIndexOrThrow("mime"), MimeTypeMap.getInstance().getMimeTypeFromExtension(extension));
                }
                itemTuple.setField(metadata.getColIndexOrThrow("size"), file.length());
                // Both dirty flags are raised on insert and on update, so the item is picked up
                // for sync again.
                itemTuple.setField(metadata.getColIndexOrThrow("dirty"), 1L);
                itemTuple.setField(metadata.getColIndexOrThrow("dirty_content"), 1L);
                itemTuple.setField(metadata.getColIndexOrThrow("last_modified"), file.lastModified());
                if (update) {

                    // If needed update the order date
                    if(sourcePlugin.isLastModifiedDisplayedFirst()) {
                        long lastModified = file.lastModified();
                        itemTuple.setField(metadata.getColIndexOrThrow("order_date"), lastModified);
                    }

                }

                // Add here source specific metadata before thumbnail creation to take them into account
                sourcePlugin.addSpecificMetadata(itemTuple);

                //
                // Create the thumbnails if needed. If the item has already been
                // inserted in the table, the operation becomes a modification.
                //
                if(createItemThumbnails(itemTuple, metadata, fullPath, itemProviderId, insert, isDigitalLifeItem, ensureThumbnailPreview)) {
                    // A row already written by createItemThumbnails is queued as a modify (1)
                    // rather than another add (0).
                    insert = false;
                }

                // Operation type 0 adds a row, 1 modifies it
                BulkOperation operation = metadata.new BulkOperation(
                        insert ? 0 : 1, itemTuple);
                if(isDigitalLifeItem) {
                    dlOperations.addElement(operation);
                } else {
                    exOperations.addElement(operation);
                }

                // The list is capped at getNumberOfItemsToImportOnVeryFirstSync(), and
                // numItemsToImport is recomputed as the number of slots left.
                if(isInitialImportItem
                   && sourcePlugin.getInitialImportItems().size() < sourcePlugin.getNumberOfItemsToImportOnVeryFirstSync()) {
                    sourcePlugin.getInitialImportItems().add(itemTuple);
                    // With 3 items to import on the very first sync and an empty list,
                    // numItemsToImport becomes 2, 1, then 0 as the first three new items are
                    // collected.
                    numItemsToImport = sourcePlugin.getNumberOfItemsToImportOnVeryFirstSync() - sourcePlugin.getInitialImportItems().size();
                }
                if(signalEndOfImport) {
                    // The forced flush writes the queued rows before FIRST_IMPORT_COMPLETED is
                    // sent, so they are already in the tables when the message goes out.
                    applyBulkOperationsIfNeeded(true);
                    BusService.sendMessage(new ScanMessage(ScanMessage.FIRST_IMPORT_COMPLETED, sourcePlugin));
                    numItemsToImport = -1;
                } else {
                    applyBulkOperationsIfNeeded();
                }
            } else {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "No changes to track");
                }
            }
        }

        private boolean findItemByName(String fileName) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Looking for " + fileName + " in digital life");
            }
            Collection<String> cache = cachedIncludedNames;
            boolean found = cache.contains(fileName);
            if(found) {
                Log.debug(TAG_LOG, "Found");
            } else {
                Log.debug(TAG_LOG, "Not found");
            }
            return found;
        }

        private boolean findItemByPath(Table metadata, String fullPath) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Looking for " + fullPath + " in table " + metadata.getName());
            }
            Collection<String> cache;
            if(metadata == sourcePlugin.getMetadataTable()) {
                cache = cachedIncludedPaths;
            } else {
                cache = cachedExcludedPaths;
            }
            boolean found = cache.contains(fullPath);
            if(found) {
                Log.debug(TAG_LOG, "Found");
            } else {
                Log.debug(TAG_LOG, "Not found");
            }
            return found;
        }

        /**
         * order_date prefers the EXIF capture time and falls back to the file's modification time.
         * The value is returned boxed as a Long.
         */
        private Object getOrderDate(String fullPath, File file) {
            long creationDate = file.lastModified();
            try {
                ExifInterface exif = new ExifInterface(fullPath);
                if(exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                    // EXIF text in the form YYYY:MM:DD hh:mm:ss becomes YYYYMMDDThhmmss before
                    // parsing. Colons and quotes are removed and the space becomes T.
                    Calendar cal = DateUtil.parseDateTime(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(exif.getAttribute(ExifInterface.TAG_DATETIME),":", ""), "'", ""), " ", "T"));
                    creationDate = cal.getTime().getTime();
                }
            } catch (Exception e) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Cannot parse EXIF creation date " + file.lastModified());
                }
            }
            // Dates are milliseconds since the epoch. A parsed date inside the first 5000 ms, such
            // as zero, is replaced by the modification time.
            if (creationDate < INVALID_CREATION_DATE_LIMIT) {
                // in some cases some images may return a wrong creation date, so we check if creationdate is less or equals
                // a limit value to set last modification date as creation date
                creationDate = file.lastModified();
            }
            return creationDate;
        }

        /**
         * Create the item thumbnails if needed.
         * @return true if the item has been inserted in the metadata table
         */
        protected boolean createItemThumbnails(Tuple item, Table metadata, String fullPath, long itemProviderId, boolean insert, boolean isDigitalLife, boolean ensureThumbnailPreview) {
            // Returns true when this method wrote the row itself, so the caller queues a modify
            // instead of a second add.
            int thumbIdx = metadata.getColIndexOrThrow("thumbnail_path");
            boolean itemAdded = false;

            if(ensureThumbnailsCreation || ensureThumbnailPreview) {
                boolean created = false;
                // Always use media provider thumbnail on creation
                if(insert) {
                    // A provider thumbnail needs no row id, so it is tried before anything is
                    // inserted.
                    created = setThumbnailFromMediaProvider(itemProviderId, item, thumbIdx);
                }
                if(!created) {
                    if(insert) {
                        //
                        // We also insert the item in case we are creating the thumbnail in advance.
                        // This is needed because we have to create the database row and then create
                        // the thumbnail using the item's id. If for some reason the thumbnail cannot
                        // be created, we still insert the item in the metadata table.
                        //
                        item.setField(thumbIdx, "");
                        // The row goes in before thumbnail generation because the generated
                        // thumbnail needs the item's id. If generation then fails, the row still
                        // exists with an empty thumbnail_path.
                        if(!singleInsert(metadata, item)) {
                            // The row could not be written: it stays queued as an add
                            return false;
                        }
                        itemAdded = true;

                        // Excluded items get only a thumbnail. Previews are made for digital life
                        // items.
                        sourcePlugin.createThumbnail(item, !isDigitalLife);
                        if(isDigitalLife) {
                            sourcePlugin.createPreview(item, !isDigitalLife);
                        }
                    } else {
                        // This is an update. If the old thumbnail does not exist, creates it.
                        // If it does exist, check if the new thumbnail has changed
                        String thumbnailPath = item.getStringField(thumbIdx);
                        if(StringUtil.isNullOrEmpty(thumbnailPath)) {
                            sourcePlugin.createThumbnail(item, !isDigitalLife);
                        } else {
                            // For pictures and videos, an existing thumbnail is regenerated on
                            // update and the method reports true. Other sources keep the old
                            // thumbnail.
                            if(sourcePlugin.getTag().equals("videos") || sourcePlugin.getTag().equals("pictures")) {
                                sourcePlugin.createThumbnail(item, !isDigitalLife);
                                if(isDigitalLife) {
                                    sourcePlugin.createPreview(item, !isDigitalLife);
                                }
                                itemAdded = true; // item is already added afterwards
                            }
                        }
                    }
                }

                if(ensureThumbnailPreview) {
                    int previewIdx = item.getColIndexOrThrow("preview_path");
                    String previewPath = item.getStringField(previewIdx);
                    if(StringUtil.isNullOrEmpty(previewPath)) {
                        if(Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Generating preview for item " + fullPath);
                        }
                        int idIdx = item.getColIndexOrThrow("id");
                        // A preview also needs the id, so a row that has not been inserted yet is
                        // written first.
                        if(item.isUndefined(idIdx)) {
                            if(!singleInsert(metadata, item)) {
                                return false;
                            }
                            itemAdded = true;
                        }
                        sourcePlugin.createPreview(item, !isDigitalLife);
                    }
                }
            } else {
                if (insert) {
                    // Without thumbnail generation, only the provider thumbnail is tried. If that
                    // fails, thumbnail_path stays empty as set for new rows.
                    setThumbnailFromMediaProvider(itemProviderId, item, thumbIdx);
                }
            }
            return itemAdded;
        }

        private Table getMetadataTable(boolean isDigitalLife, boolean ignored) {
            return (isDigitalLife && !ignored)?sourcePlugin.getMetadataTable():sourcePlugin.getExcludedMetadataTable();
        }

        /**
         * Check if the item has been updated.
         * @param itemPath
         * @param existingTuple
         * @return
         */
        private boolean isUpdated(String itemPath, Tuple existingTuple) {
            return sourcePlugin.isLocalFileUpdated(itemPath, existingTuple);
        }

        /**
         * Sets the thumbnail in the tuple given using the thumbnails provided by
         * the rom.
         * @param itemProviderId
         * @param itemTuple
         * @param thumbIdx
         * @return true if the thumbnail was set from media provider,
         *         false otherwise
         */
        private boolean setThumbnailFromMediaProvider(long itemProviderId, Tuple itemTuple, int thumbIdx) {
            boolean added = false;
            // Items from the filesystem walk carry -1 and never use provider thumbnails. One
            // device model is excluded as well.
            if ((!"LT15i".equalsIgnoreCase(devInfo.getDeviceModel())) &&
                (itemProviderId != -1L)) {
                String mediaProviderThumbnailPath = getMediaProviderThumbnailPath(itemProviderId);
                if ((mediaProviderThumbnailPath !=null) && (mediaProviderThumbnailPath.endsWith(".jpg"))) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Using media provider thumbnail");
                    }
                    mediaProviderThumbnailPath = "provider://" + itemProviderId;
                    itemTuple.setField(thumbIdx, mediaProviderThumbnailPath);
                    added = true;
                }
            }
            return added;
        }

        /**
         * @return false if the table could not be written, the row is then left out
         */
        protected boolean singleInsert(Table metadata, Tuple itemTuple) {
            boolean insertDone = false;
            int retries = 0;
            // On a unique-constraint violation, order_date is raised by one and the insert is
            // retried until it succeeds. With 1000 and 1001 taken, the row is stored at 1002. This
            // moves the date up, while the bulk path moves conflicting dates down. Any other I/O
            // error ends the attempt.
            do {
                try {
                    metadata.open();
                    metadata.insert(itemTuple);
                    metadata.save();
                    insertDone = true;
                    changesDetected = true;
                } catch (ConstraintViolationException cv) {
                    retries++;
                    int fieldIdx = metadata.getColIndexOrThrow("order_date");
                    long fieldValue = itemTuple.getLongField(fieldIdx);
                    itemTuple.setField(fieldIdx, fieldValue+1);
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "Cannot update metadata table", ex);
                    break;
                } finally {
                    try {
                       metadata.close();
                    } catch(IOException ioe) {
                    }
                }
            } while (!insertDone);

            if (retries > 0) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item violated unique constraint " + retries + "x");
                }
            }
            return insertDone;
        }

        /**
         * Delete one item from the metatable. This happens when a file that was excluded
         * becomes part of the digital life.
         * @param metadata
         * @param itemTuple
         */
        private void singleDelete(Table metadata, Tuple itemTuple) {
            try {
                metadata.open();
                metadata.delete(itemTuple.getKey());
                metadata.save();
                changesDetected = true;
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot delete item from metadata table", ex);
            } finally {
                try {
                    metadata.close();
                } catch(IOException ioe) { }
            }
        }

        /**
         * Gets the full path of the media provider thumbnail (if any) for
         * the given itemProviderId.
         * @param itemProviderId
         * @return null if thumbnail could not be found
         */
        private String getMediaProviderThumbnailPath(long itemProviderId) {
            Cursor cursor = null;
            try {
                Uri providerUri = sourcePlugin.getThumbnailsProviderUri();
                if(providerUri == null) {
                    Log.debug(TAG_LOG, "Cannot find thumbnails provider for source: " + sourcePlugin.getLabel());
                    return null;
                }
                String itemIdColumn = sourcePlugin.getThumbnailsProviderItemIdColumn();
                String dataColumn = sourcePlugin.getThumbnailsProviderDataColumn();
                cursor = contentResolver.query(providerUri,
                                               new String[] { dataColumn },
                                               itemIdColumn + "=" + itemProviderId, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    File thumbFile = new File(path);
                    if ((thumbFile != null) && (thumbFile.exists())) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found thumbnail from media provider: " + path);
                        }
                        return "file://" + path;
                    }
                }
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Connot find thumbnail from media provider");
                }
                return null;
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Apply the bulk operations to the metadata table only if needed.
         */
        private void applyBulkOperationsIfNeeded() {
            applyBulkOperationsIfNeeded(false);
        }

        private void applyBulkOperationsIfNeeded(boolean force) {
            applyBulkOperationsIfNeeded(dlOperations, sourcePlugin.getMetadataTable(), force);
            applyBulkOperationsIfNeeded(exOperations, sourcePlugin.getExcludedMetadataTable(), force);
        }

        private void applyBulkOperationsIfNeeded(Vector ops, Table metadata, boolean force) {
            // Queues flush once they reach 3 operations when thumbnails are being created, 50
            // otherwise, or at once when forced.
            if(ops.size() >= getBulkOperationsSize() || force) {
                applyBulkOperations(ops, metadata);
                ops.removeAllElements();
            }
        }

        private void applyRemainingBulkOperations() {
            applyBulkOperations(dlOperations, sourcePlugin.getMetadataTable());
            applyBulkOperations(exOperations, sourcePlugin.getExcludedMetadataTable());
            dlOperations.removeAllElements();
            exOperations.removeAllElements();
        }

        /**
         * Returns the desired size for the bulk operations larger than which
         * operations are actually applied.
         * @return
         */
        private int getBulkOperationsSize() {
            return ensureThumbnailsCreation
                   ? BULK_OPERATION_SIZE_WITH_THUMB_CREATION
                   : BULK_OPERATION_SIZE_NORMAL;
        }

        /**
         * Apply the bulk operations to the metadata table.
         * @param ops
         * @param metadata
         */
        private void applyBulkOperations(Vector ops, Table metadata) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "applyBulkOperations: " + ops.size());
            }
            if(!ops.isEmpty()) {
                // Only writes to the digital life table count as changes. The flag is raised
                // before the writes, so it stays set even if they fail.
                if(metadata == sourcePlugin.getMetadataTable()) {
                    // The change has been detected if we add or update an item in the digital life table
                    changesDetected = true;
                }

                try {
                    metadata.open();
                    applyOperations(metadata, ops);
                    metadata.save();
                } catch (Exception ex) {
                    // Errors are logged and the batch is not retried.
                    Log.error(TAG_LOG, "Failed to apply bulk operations", ex);
                } finally {
                   try {
                       metadata.close();
                   } catch(IOException ioe) {
                   }
                }
            }
        }

        /**
         * ignoredItems belongs to the enclosing scanner and is cleared at the start of every scan,
         * so a notification covers only the current scan.
         */
        private void scanStarted() {
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_STARTED, sourcePlugin);
            BusService.sendMessage(msg);
            changesDetected = false;
            ignoredItems.clear();
        }

        private void scanCompleted() {
            // The ignored items are taken before done is set, as a new scan clears the list
            ArrayList<IgnoredItem> scanIgnoredItems = new ArrayList<IgnoredItem>(ignoredItems);
            // done and the first-scan flag are set under the lock that isDone reads. A new scan
            // therefore cannot start before the first-scan state has been committed.
            synchronized (lock) {
                done = true;
                if(isFirstScan) {
                    firstScanCompleted();
                }
            }
            ScanMessage msg = new ScanMessage(ScanMessage.SCAN_COMPLETED, sourcePlugin);
            BusService.sendMessage(msg);
            // One notification lists every ignored item not already reported. None is sent when
            // all were reported or when notifyIgnoredItems is false.
            if(scanIgnoredItems.size() > 0 && notifyIgnoredItems) {
                ItemsIgnoredNotification itemsIgnoredNotification = null;
                for(IgnoredItem ignoredItem : scanIgnoredItems) {
                    if(!ignoredItem.getAlreadyNotified()) {
                        if(itemsIgnoredNotification == null) {
                            itemsIgnoredNotification = new ItemsIgnoredNotification(MediaDirectoryScanner.this.controller);
                        }
                        itemsIgnoredNotification.addItem(sourcePlugin,
                                                         ignoredItem.getFullPath(),
                                                         ignoredItem.getSize(),
                                                         0);                    }
                }
                if(itemsIgnoredNotification != null) {
                    if(Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Sending message to report ignored items");
                    }
                    NotificationMessage nm = new NotificationMessage(itemsIgnoredNotification);
                    Bus.getInstance().sendMessage(nm);
                }
            }
        }

        public boolean isDone() {
            synchronized(lock) {
                return done;
            }
        }

        /**
         * Determines the directories that must be excluded for this source:
         * It is only necessary to exclude other source paths not already included
         * in this source.
         */
        private void fillExcludedDirectories() {
            // Builds excludedDirectories from the other working media sources. This source and
            // non-media sources are skipped.
            boolean monitorConflict;
            excludedDirectories.clear();
            Vector selfMonitoredDirectories =
                ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getMonitoredDirectories();
            String[] supportedExtensions = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getSupportedExtensions();
            Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getWorkingSources();
            while(sourcesEnum.hasMoreElements()) {
                SourcePlugin aSourcePlugin = sourcesEnum.nextElement();
                // Checking if it is a different source plugin and it is a media source
                if(aSourcePlugin.getId() == sourcePlugin.getId() || !aSourcePlugin.isMedia()) {
                    continue;
                }
                GallavioMediaSyncSource otherSyncSource = (GallavioMediaSyncSource)aSourcePlugin.getSyncSource();

                for (int i = 0; i < otherSyncSource.getMonitoredDirectories().size(); i++) {
                    String aMonitoredDirectory = otherSyncSource.getMonitoredDirectories().get(i);
                    monitorConflict = false;
                    for (int j = 0; j < selfMonitoredDirectories.size(); j++) {
                        if (aMonitoredDirectory.equals(selfMonitoredDirectories.get(j))) {
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Found monitor conflict on directory: " + aMonitoredDirectory);
                            }
                            monitorConflict = true;
                            break;
                        }
                    }

                    // Without a monitor conflict, the directory gets an entry with an empty
                    // extension list, so none of its files is imported.
                    if (!monitorConflict) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Excluding directory: " + aMonitoredDirectory);
                        }
                        // We exclude all the directories
                        excludedDirectories.put(aMonitoredDirectory, new Vector<String>());
                    } else if(supportedExtensions == null || supportedExtensions.length == 0) {
                        // This means that this scanner is monitoring all files!
                        // We just exclude extensions handled by the other scanner.
                        Vector<String> excludedExtensions;
                        // When this source accepts every extension, a shared directory collects
                        // the extensions of each other source that monitors it, so those files
                        // stay with the other source.
                        if(excludedDirectories.containsKey(aMonitoredDirectory)) {
                            excludedExtensions = excludedDirectories.get(aMonitoredDirectory);
                        } else {
                            excludedExtensions = new Vector<String>();
                        }
                        // We add the extensions currently handled by the other scanner
                        String[] aSupportedExtensions = otherSyncSource.getSupportedExtensions();
                        if(aSupportedExtensions != null && aSupportedExtensions.length > 0) {
                            for(String extension : aSupportedExtensions) {
                                excludedExtensions.add(extension);
                            }
                        }
                        excludedDirectories.put(aMonitoredDirectory, excludedExtensions);
                    }
                }
            }
        }
    }
    
    /**
     * Sent on the bus with code SCAN_STARTED, SCAN_COMPLETED or FIRST_IMPORT_COMPLETED. The source
     * plugin tells listeners which scanner sent it.
     */
    public static class ScanMessage extends BusMessage {

        public static final int SCAN_STARTED = 0;
        public static final int SCAN_COMPLETED = 1;
        public static final int FIRST_IMPORT_COMPLETED = 2;

        private int code;
        private MediaSourcePlugin sourcePlugin;

        public ScanMessage(int code, MediaSourcePlugin sourcePlugin) {
            super(null);
            this.code = code;
            this.sourcePlugin = sourcePlugin;
        }

        public int getCode() {
            return code;
        }

        public MediaSourcePlugin getSourcePlugin() {
            return sourcePlugin;
        }

    }
}
