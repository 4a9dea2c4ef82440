/*
 * Manages a screen where the user picks items of one source plugin and uploads them. initScreen
 * obtains the platform view from the subclass, and most methods then delegate to that view's
 * controller. uploadSelectedItems finds the largest selected item and hands a start task and a
 * cancel task to the bandwidth saver. Either task launches an ImportItemsThread, which moves each
 * item from the excluded metadata table into the metadata table and queues thumbnail work on a
 * one-thread executor. Only the start path then triggers the upload and passes the collected
 * tuples to the subclass for monitoring.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Controls a screen that is used for selecting what items to upload
 */
public abstract class SelectiveUploadScreenController implements ScreenController {

    /**
     * Action bar buttons ids for the upload media items menu and upload media
     * folders menu
     */
    public static class ActionBarIds {
        /**
         * The three button ids are distinct small integers, so a handler can tell which action bar
         * button was pressed.
         */
        public static final int SELECT_ALL = 1;
        public static final int UNSELECT_ALL = 2;
        public static final int CANCEL_ALL = 3;
    }
    
    private static final String TAG_LOG = SelectiveUploadScreenController.class.getSimpleName();

    /**
     * Created with one thread in the constructor and used only by ImportItemsThread, so thumbnail
     * tasks run one at a time, in the order items were imported.
     */
    private TaskExecutor taskExecutor;

    //
    // Those variables are protected (instead of private) so that subclasses
    // can access them.
    //
    protected SelectiveUploadScreen screen;
    protected Controller controller;
    protected FullSourceView sourceView;
    protected SourcePlugin sourcePlugin;
    protected Localization localization;
    protected TaskExecutor networkTaskExecutor;
    protected Configuration configuration;

    public SelectiveUploadScreenController(SelectiveUploadScreen screen,
            Controller                    controller,
            SourcePlugin                  sourcePlugin
    ) {
        this.screen        = screen;
        this.sourcePlugin  = sourcePlugin;
        this.controller    = controller;
        // These collaborators are read from the controller once, at construction, and are not
        // refreshed afterwards.
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
        this.localization        = controller.getLocalization();
        this.configuration       = controller.getConfiguration();
        
        // A separate single threaded task executor schedules the thumbnail
        // generation and save operation.
        taskExecutor = new TaskExecutor();
        // With a single thread, scheduled thumbnail tasks are serialized instead of running in
        // parallel.
        taskExecutor.setMaxThreads(1);
    }

    /**
     * Most methods below dereference sourceView without a null check, so they need this call
     * first; the cast requires the subclass's widget to be a FullSourceView, and
     * firstStartOfScreen has no effect here.
     */
    public void initScreen(boolean firstStartOfScreen) {
        // Create platform dependent view and controller
        sourceView = (FullSourceView)showWidgetPlatform();
    }

    protected abstract Widget showWidgetPlatform();

    public SelectiveUploadScreen getSelectiveUploadScreen() {
        return screen;
    }

    protected void setSelectiveUploadScreen(SelectiveUploadScreen selectiveUploadScreen) {
        this.screen = selectiveUploadScreen;
    }

    public void onPause() {
        if(sourceView != null) {
            sourceView.pause();
        }
    }

    public void onResume(Screen resumedScreen) {
        // The resumed screen replaces the stored one, so later messages and hideScreen calls
        // target the live screen instance.
        setSelectiveUploadScreen((SelectiveUploadScreen)resumedScreen);
        if(sourceView != null) {
            sourceView.resume();
        }
        controller.getDisplayManager().showLastCrouton();
    }

    public void onDestroy() {
        // Clearing the screen before destroying the view means a task that runs later passes null
        // as its screen.
        setSelectiveUploadScreen(null);
        if(sourceView != null) {
            sourceView.destroy();
        }
    }

    public void searchPressed() {
        if (sourceView != null) {
            sourceView.searchPressed();
        }
    }

    /**
     * Returns false when either the view or its controller is not there yet, instead of failing.
     */
    public boolean supportsSearchFilter() {
        return (sourceView!=null && sourceView.getController()!= null) ? sourceView.getController().supportsSearchFilter() : false;
    }

    /**
     * The cast requires the view's controller to implement SelectiveUploadViewController; any
     * other controller makes this throw ClassCastException.
     */
    public void selectAllItems() {
        ((SelectiveUploadViewController) sourceView.getController()).selectAllItems();
    }

    public void unselectAllItems() {
        ((SelectiveUploadViewController) sourceView.getController()).unselectAllItems();
    }

    public int countSelectedItems() {
        return sourceView.getController().getSelectedItemsCount();
    }

    public void cancelFilter() {
        sourceView.getController().cancelFilter();
    }

    public boolean isFilteredBySearch() {
        return sourceView.getController().isFilteredBySearch();
    }

    public void setMultiSelectEnabled(boolean multiSelectEnabled) {
        sourceView.getController().setMultiSelectEnabled(multiSelectEnabled);
    }
    
    /**
     * Exactly one illicit item shows the singular message, and only if its tuple is found in the
     * excluded table. More than one shows the plural message. Zero shows nothing.
     */
    public void onNewSelectedIllicitItems() {
        int illicitItemsCount = ((SelectiveUploadViewController) sourceView.getController()).getSelectedIllicitItemsCount();
        if (illicitItemsCount == 1) {
            Vector illicitItemsIds = ((SelectiveUploadViewController) sourceView.getController()).getSelectedIllicitItemsIds();
            if (!illicitItemsIds.isEmpty()) {
                // retrieve the name of the selected illicit item
                Long illicitItemId = (Long) illicitItemsIds.firstElement();
                Tuple illicitItem = null;
                Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
                illicitItem = MediaMetadata.retrieveItemTuple(illicitItemId, excludedMetadata);
                String errorMessage = "";
                if (illicitItem != null) {
                    int nameColIdx = illicitItem.getColIndexOrThrow("name");
                    illicitItem.getStringFieldOrNullIfUndefined(nameColIdx);
                    errorMessage = localization.getLanguageWithSource("illicit_item_share_error_long", sourcePlugin.getTag());
                    controller.getDisplayManager().showMessage(screen, errorMessage);                      
                }
            }
        } else if (illicitItemsCount > 1) {
            String errorMessage = localization.getLanguageWithSource("illicit_items_share_error_long", sourcePlugin.getTag());
            controller.getDisplayManager().showMessage(screen, errorMessage);
        }
    }    

    public void uploadSelectedItems() {

        BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaverController();

        // The ids are copied now, so the start task uploads the selection as it was when upload
        // was pressed; the cancel task reads the selection again when it runs.
        final Vector<Long> itemsIds = new Vector<Long>(sourceView.getController().getSelectedItemsIds());

        long maxSize = 0;

        // The excluded table is opened around the loop below and closed in the finally block, even
        // when a lookup fails.
        Table metadata = sourcePlugin.getMetadataTable();
        Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
        try {
            excludedMetadata.open();

            // Each id is looked up in the excluded table first and then in the metadata table; an
            // id found in neither adds no size. For example, sizes 300, 1200 and 50 give maxSize
            // 1200.
            for (long itemId: itemsIds) {
                Log.trace(TAG_LOG, "itemId: " + itemId);
                Tuple itemTuple = MediaMetadata.retrieveItemTuple(itemId, excludedMetadata);
                if (itemTuple == null) {
                    itemTuple = MediaMetadata.retrieveItemTuple(itemId, metadata);
                }
                if (itemTuple != null) {
                    int sizeIdx = itemTuple.getColIndexOrThrow("size");

                    long size = itemTuple.getLongField(sizeIdx);

                    if (size > maxSize) {
                        maxSize = size;
                    }
                }

            }
        } catch (IOException ex) {
            // An IOException ends the loop, so maxSize holds only the largest size read before the
            // failure.
            Log.error(TAG_LOG, "Failed to import items", ex);
        } finally {
            try {
                excludedMetadata.close();
            } catch (IOException ex) {
            }
        }

        // The anonymous task below can only capture a final variable, so the running maximum is
        // copied here.
        final long finalMaxSize = maxSize;

        BandwidthSaverController.ContinueTask startTask = new BandwidthSaverController.ContinueTask() {
            public void run() {
                new ImportItemsThread(true, itemsIds).start();
                controller.getDisplayManager().hideScreen(screen);
            }

            // The comparison is strict: with finalMaxSize 1200, a limit of 1200 returns false and
            // a limit of 1000 returns true.
            public boolean transfersItemsBiggerThan(long size) {
                return finalMaxSize > size;
            }

        };

        // The cancel path still imports the items into the metadata table but passes false, so no
        // upload starts now; the user is told the upload waits for the next wifi connection.
        BandwidthSaverController.CancelTask cancelTask = new BandwidthSaverController.CancelTask() {
            public void run() {

                Vector<Long> selectedIds = new Vector<Long>(sourceView.getController().getSelectedItemsIds());

                new ImportItemsThread(false, selectedIds).start();
                controller.getDisplayManager().showMessage(screen, localization.getLanguage("upload_will_take_place_upon_next_wifi"));
                controller.getDisplayManager().hideScreen(screen);
            }
        };

        // The bandwidth saver decides whether startTask or cancelTask runs; the three flags are
        // passed through unchanged.
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, startTask, cancelTask, false, true, false);
    }

    public void onBackPressed() {
        sourceView.backPressed();
    }

    public boolean areAllItemsFromScreenSelected() {
        // Only the view's controller is checked for null; sourceView itself must already be set by
        // initScreen.
        return (sourceView.getController()==null) ? false : sourceView.getController().areAllItemsSelected();
    }

    public boolean areSomeItemsFromScreenSelected() {
        return (sourceView.getController()==null) ? false : sourceView.getController().areSomeItemsSelected();
    }

    /**
     * Creates the task that generates the thumbnails and saves the item.
     *
     * @param metadataTable the table where the item is saved
     * @param item the tuple that must be processed
     * @param sourcePlugin the source plugin the item belongs to
     */
    protected abstract CreateThumbnailsTask createThumbnailsTask(Table metadataTable, Tuple item, SourcePlugin sourcePlugin);

    
    //
    // To be implemented by derived classes
    //
    public abstract void addItemsToBeMonitored(Set<Tuple> itemsToAddMonitor);
    
    /**
     * Runs the import, and optionally the upload, on its own thread, so the table work does not
     * block the caller that started it.
     */
    private class ImportItemsThread extends Thread {
        
        private boolean performUpload;
        private Vector<Long> itemsIds;
        
        /**
         * Filled by collectItemsToMonitor before the upload starts and read later by the commit
         * callback, so both work on the same set of tuples.
         */
        private Set<com.gallavio.storage.Tuple> itemsToAddMonitor;
        
        public ImportItemsThread(boolean performUpload, Vector<Long> itemsIds) {
            this.performUpload = performUpload;
            this.itemsIds = itemsIds;
            itemsToAddMonitor = new HashSet<com.gallavio.storage.Tuple>();
        }
        
        @Override
        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Starting selective upload");
            }
            Vector<Long> itemsIdsToUpload = importItemsToDigitalLife(itemsIds);
            // Only the ids actually imported are uploaded when there are any. For example, if 2 of
            // 3 selected ids are imported, just those 2 are uploaded; if none are, all 3 original
            // ids are uploaded.
            if(performUpload && (itemsIdsToUpload.size() > 0 || itemsIds.size() > 0)) {
                // If 'itemsIdsToUpload' is empty (e.g. the items were not in the
                // excluded metadata or an error happened) upload the selected items
                if(itemsIdsToUpload.size() <= 0) {
                    itemsIdsToUpload = itemsIds;
                }
                startItemsUpload(itemsIdsToUpload);
            }
        }
        
        /**
         * Both tables are opened once for the whole batch. If one item fails, it is logged and
         * skipped, and the rest keep their input order in the result. If opening fails, nothing is
         * imported. Both tables are always closed.
         */
        private Vector<Long> importItemsToDigitalLife(Vector<Long> itemsIds) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "startItemSelectiveUpload");
            }
            // Move the item from excluded metadata to the metadata table
            Vector<Long> importedItemsIds = new Vector<Long>();
            Table metadata = sourcePlugin.getMetadataTable();
            Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
            try {
                metadata.open();
                excludedMetadata.open();
                for(Long itemId : itemsIds) {
                    try {
                        Long importedItemId = importItemToDigitalLife(itemId, excludedMetadata, metadata);
                        importedItemsIds.add(importedItemId);
                    } catch (IOException ex) {
                        Log.error(TAG_LOG, "Failed to import item: " + itemId, ex);                        
                    }
                }                
            } catch(IOException ex) {
                Log.error(TAG_LOG, "Failed to import items", ex);
            } finally {
                try {
                    metadata.close();
                } catch(IOException ioe) {}
                try {
                    excludedMetadata.close();
                } catch(IOException ioe) {}
            }
            return importedItemsIds;
        }

        /**
         * The item must still be in excludedMetadata: it is read first, inserted into metadata,
         * then deleted from excludedMetadata.
         */
        private Long importItemToDigitalLife(Long itemId, Table excludedMetadata, Table metadata) throws IOException {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Importing item into digital life: " + itemId);
            }
            // Retrieve the item
            Tuple item = MediaMetadata.retrieveItemTuple(itemId, excludedMetadata);
            if (item == null) {
                throw new IOException("Item not in the excluded metadata: " + itemId);
            }
            // Both dates get the same timestamp, so the imported item sorts as the newest. The
            // column indexes come from the metadata table but are applied to a tuple read from the
            // excluded table, so this relies on the two tables sharing column positions.
            int columnIndex = 0;
            if(sourcePlugin.isLastModifiedDisplayedFirst()) {
                long currentTimeMillis = System.currentTimeMillis();
                columnIndex = metadata.getColIndexOrThrow("order_date");
                item.setField(columnIndex, currentTimeMillis);
                // Reset the last modified date to now
                columnIndex = metadata.getColIndexOrThrow("last_modified");
                item.setField(columnIndex, currentTimeMillis);
            }
            // If an offline folder exists, we need to put the picture in the offline folder
            Folder offlineFolder = getFolders().retrieveOfflineFolder();
            if(offlineFolder != null) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + item.getKey() + " has been associated to the offline folder");
                }
                columnIndex = metadata.getColIndexOrThrow("parent_folder_id");
                item.setField(columnIndex, offlineFolder.getId());
            }
            // The loop retries until the insert succeeds, adding one millisecond to order_date
            // after each unique-key clash: 1000 becomes 1001, then 1002. Any other exception
            // leaves the method, and the item stays in the excluded table.
            boolean done = false;
            do {
                try {
                    metadata.insert(item);
                    done = true;
                } catch(Table.ConstraintViolationException e) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item violates unique constraint");
                    }
                    // We have a violation of a unique key, we change the order date
                    // incrementing it by one millisecond and retry.
                    long fieldValue = item.getLongField(metadata.getColIndexOrThrow("order_date"));
                    item.setField(metadata.getColIndexOrThrow("order_date"), (1L + fieldValue));                    
                }
            } while(done == false);
            // The item is in the standard metadata table, so it leaves the excluded one
            excludedMetadata.delete(itemId);
                        
            // Trigger generation of thumbnails
            CreateThumbnailsTask task = createThumbnailsTask(metadata, item, sourcePlugin);
            // The task is only queued here; the thumbnails may be generated after this thread has
            // already started the upload.
            taskExecutor.scheduleTask(task);
            // The key of the inserted tuple is what run collects into the list of ids to upload.
            return item.getKey();
        }
        
        private Folders getFolders() {
            return controller.getSourcePluginManager().getFoldersSource().getFolders();
        }

        /**
         * For media sources, the tuples are collected before the upload starts, so
         * itemsToAddMonitor is already filled when commit hands it to the subclass.
         */
        private void startItemsUpload(Vector<Long> itemsIds) {
            // Collect the items to be monitored after the upload
            if(sourcePlugin.isMedia()) {
                collectItemsToMonitor(itemsIds);
            }
            // Trigger the upload
            UploadAndNotifyTrigger uploadTrigger = new UploadAndNotifyTrigger(controller);
            // The anonymous subclass overrides commit to pass the collected tuples to
            // addItemsToBeMonitored; non-media sources commit without registering anything.
            UploadAndNotifyTrigger.ActionToPerformAfterUpload action = uploadTrigger.new ActionToPerformAfterUpload(sourcePlugin, itemsIds) {
                @Override
                protected void commit() {
                    if(sourcePlugin.isMedia()) {
                        addItemsToBeMonitored(itemsToAddMonitor);
                    }
                }
            };
            uploadTrigger.start(action);
        }

        /**
         * Collects the tuples of the given items into the set of items to be
         * monitored.
         * Since we query the database for the items id, split the given vector into vectors
         * whose size is less than or equal to 100 and perform the query for each of them.
         * This way we will always have at most 100 elements in the "IN" clause.
         * @param itemsIds
         */
        private void collectItemsToMonitor(Vector<Long> itemsIds) {
            // Longer lists are queried in chunks of 100. For example, 250 ids give calls with 100,
            // 100 and 50 ids. With an exact multiple of 100, the final call gets an empty vector.
            if(itemsIds.size() > 100) {
                Vector subkeys = new Vector(100);
                Enumeration elements = itemsIds.elements();
                while (elements.hasMoreElements()) {
                    subkeys.add(elements.nextElement());
                    if(subkeys.size() >= 100) {
                        collectItemsToMonitorLimited(subkeys);
                        subkeys = new Vector(100);
                    }
                }
                // Process the remaining elements (less than 100)
                collectItemsToMonitorLimited(subkeys);
            } else {
                collectItemsToMonitorLimited(itemsIds);
            }
        }

        /**
         * The table is opened and closed for each chunk. Matching tuples, limited to id, name,
         * size and item_path, are added to the shared set. On an IOException, the set keeps
         * whatever tuples were added before the failure.
         */
        private void collectItemsToMonitorLimited(Vector<Long> itemsIds) {
            Table metadata = sourcePlugin.getMetadataTable();
            QueryResult qr = null;
            try {
                metadata.open();
                QueryFilter qf = metadata.createQueryFilter(itemsIds);                
                String[] projection = new String[] {"id", "name", "size", "item_path"};
                // Set the projection
                qf.setProjection(projection);
                qr = metadata.query(qf);
                while(qr.hasMoreElements()) {
                    com.gallavio.storage.Tuple tuple = qr.nextElement();
                    itemsToAddMonitor.add(tuple);
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to compute parent folders for uploading items", ex);
            } finally {
                if(qr != null) {
                    // The query result is closed before the table, whether or not the query failed
                    // part way.
                    qr.close();
                }
                try {
                    metadata.close();
                } catch(IOException ioe) {}
            }
        }
        
        public boolean runOnSeparateThread() {
            return false;
        }
        
    }
}
