package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Controller of the screen that shows one media item at a time. It drives the item player,
 * downloads missing previews and thumbnails, and keeps the title, info bar and action bar in step
 * with bus messages.
 */
public abstract class OpenItemScreenController implements BusMessageHandler,
        OpenItemScreen.OnPlayListener {

    private static final String TAG_LOG = OpenItemScreenController.class
            .getSimpleName();

    /**
     * Specifies a timeout in milliseconds after which the actionbar is hidden.
     */
    private static final int HIDE_ACTIONBAR_TIMEOUT = 7000;

    /**
     * Specifies a timeout in milliseconds after which the neater open item view should be loaded
     */
    private static final int SHOW_NEATER_OPEN_ITEM_TIMEOUT = 2000;

    public static class ActionBarIds {
        public static final int INFO = 1;
        public static final int SHARE = 2;
        public static final int ALL_SOURCES = 3;
    }

    public interface ActionBarListener {
        /**
         * Called when the action bar changes visibility
         */
        public void onActionBarVisibilityChanged(boolean active);
    }

    protected OpenItemScreen screen;

    // it holds the current loaded item
    protected ItemPlayer player;

    // The table with the item metadata. It is set during the initialization.
    protected Table metadata;

    protected Controller controller;
    protected SourcePlugin sourcePlugin;
    protected DisplayManager displayManager;
    protected Configuration configuration;
    protected Localization localization;

    // Used by the subclasses to mark an action that must be executed when the user
    // cancel the current operation.
    protected Runnable onCancelAction;

    // The tuple of the current item
    protected Tuple currentItemTuple;

    // The timestamp, name and size of the current displayed item. These are cached and
    // refreshed each time the UI is loaded
    protected Long currentTimestamp;
    protected String name;
    protected Long size;

    // keep in memory the previewId for which the previews have been preloaded
    // -1 means that they have not be preloaded yet
    private long previewsItemId = -1;

    // When true the previews of the adjacent items are preloaded
    protected boolean previewsPreloading = true;
    // true while the preview of the current item is being downloaded
    private boolean isDownloading = false;

    // false when the counters in the title must be refreshed
    protected boolean countersValid = false;
    // true while waiting for the preview of the current item
    protected boolean waitingForPreview;
    // true when the preview download failed with no screen attached: the next screen tells it
    private boolean previewFailedWithoutScreen = false;
    // lock guarding waitingForPreview and isDownloading
    protected final Object downloadPreviewLock = new Object();
    private InfoBarController infoBarController;

    private Timer hideActionBarTimer;

    private Vector<Runnable> onScreenReady;

    protected ActionBarListener actionBarListener;

    // explicit flag to be used when the user press play while the item is being prepared on the
    // current position (which we can't be sure at presentation time of concurrence)
    private boolean stickyPrepareUntilNext = false;

    private Playback getPlayback() {
        return player.getPlayback();
    }

    abstract protected void pasteItemOnto(Playback.Position position);

    abstract protected boolean isPreviewImageZoomable();

    abstract protected void setDetails(Tuple currentItemTuple);

    /**
     * Every instance registers for these four message types on the shared bus and hears them for
     * all sources. receiveMessage therefore filters by source and by current item.
     */
    public OpenItemScreenController() {
        //  The controller register the listener to BusMessage
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class,
                this);
        Bus.getInstance().registerMessageHandler(
                DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(
                UploadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(
                ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
    }

    /**
     * This metods is called before the screen setOpenItemScreen the screen so to allow necessary
     * initializazion required when the screen is on
     */
    public void initScreen(boolean firstStartOfScreen) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen="
                    + firstStartOfScreen);
        }

        // Both neighbours are pasted so the pager can be swiped either way from the first frame.
        Log.debug(TAG_LOG, "Pasting next item into pager");
        pasteItemOnto(getPlayback().getPosition().getNext());
        Log.debug(TAG_LOG, "Pasting previous item into pager");
        pasteItemOnto(getPlayback().getPosition().getPrevious());
    }

    public void setSourcePlugin(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        this.player = sourcePlugin.getItemPlayer();

        metadata = sourcePlugin.getMetadataTable();
    }

    public void setController(Controller controller) {
        this.controller = controller;

        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        this.configuration = controller.getConfiguration();

        // sourcePlugin is passed to the new info bar controller here, so setSourcePlugin should be
        // called before setController.
        setInfoBarController(new InfoBarController(sourcePlugin, controller));
    }

    public void setOpenItemScreen(OpenItemScreen screen) {
        this.screen = screen;
        // Detaching drops the info bar controller and any queued ready actions.
        // getInfoBarController builds a new info bar controller the next time one is needed.
        if (this.screen == null) {
            setInfoBarController(null);

            onScreenReady = null;
        } else {
            getInfoBarController().setInfoScreen(this.screen);
            // A new screen needs its title redrawn, so the counters are marked stale.
            countersValid = false;

            // If a preview download was already running before this screen was attached, the
            // progress bar is shown again on the new screen.
            synchronized (downloadPreviewLock) {
                if (waitingForPreview && isDownloading && screen != null) {
                    this.screen.setProgressBarVisible(true);
                }
                // If it failed before any screen was attached, its message is shown on this one
                if (previewFailedWithoutScreen) {
                    previewFailedWithoutScreen = false;
                    displayManager.showMessage(screen, localization.getLanguage("open_item_download_failed"));
                }
            }

            // This method is called when we attach this controller to an actual screen but it's also called
            // when we attach the controller to a new one. In the second case make sure to create the subelements
            // only when the screen is actually ready, otherwise they will be wiped out later
            onCreateScreen();

            this.screen.setImageZoomable(isPreviewImageZoomable());

            // loadUI comes last, after the player is attached and zooming is set, so the first
            // draw uses the new screen.
            loadUI();
        }
    }

    /**
     * The runnable is run once by the next screenReady call and then removed. Detaching the screen
     * discards anything still queued.
     */
    public void postponeUntilScreenReady(Runnable toDoOnce) {
        if (onScreenReady == null) {
            onScreenReady = new Vector<Runnable>();
        }
        onScreenReady.add(toDoOnce);
    }

    /**
     * Call this method when the actual screen implementation for this controller
     * is ready and all its subelements are created so to unblock the execution
     * of anything in queue
     */
    public void screenReady() {
        if (onScreenReady != null) {
            // iterate over a copy, since the executed actions are removed from the queue
            for (Runnable r : new Vector<Runnable>(onScreenReady)) {
                r.run();
                onScreenReady.remove(r);
            }
        }
    }

    public OpenItemScreen getOpenItemScreen() {
        return screen;
    }

    /**
     * get the current playing item ID
     *
     * @return null when no item is available
     */
    public Long getId() {
        return getCurrentItemLocation() == null ? null : getCurrentItemLocation().getId();
    }

    /**
     * loads the item and refresh the UI if values are changed. It regenerates only the UI that
     * is changed.
     */
    protected void loadItem() {
        Long id = player.getCurrentItem().getId();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "loadItem with ID " + id);
        }

        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);

            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                // Only a changed tuple triggers a preview download at priority 9 and a full
                // redraw. An unchanged tuple just refreshes the title when the counters are stale.
                if (hasTupleChanged(item, currentItemTuple)) {
                    Log.trace(TAG_LOG,
                            "Current item has changed, refresh UI");
                    currentItemTuple = item;
                    startDownloadIfRequired(item, 9, 1);
                    loadUI();
                } else {
                    if (!countersValid) {
                        updateCounters();
                    }
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This id ("
                            + id
                            + ") does not correspond to any item");
                }

                // This is not really an exception, it could be a valid
                // situation due to the fact that when we open this screen, it
                // is possible that the item was being deleted. In any case, we
                // clear the old item local data.
                getCurrentItemLocation().forgetPreviewAndThumbnail();
                currentTimestamp = null;
                name = null;
                size = null;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot get item meta information", ioe);

            // Same as above: clear the old item local data.
            getCurrentItemLocation().forgetPreviewAndThumbnail();
            currentTimestamp = null;
            name = null;
            size = null;
        } finally {
            // The query result is closed before the table, and errors while closing the table are
            // ignored so they cannot hide the outcome of the query.
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    /**
     * download the image preview of the next and previous item
     */
    private void downloadSideItems() {
        // The neighbours are queried and queued on their own thread so this handler returns at
        // once. They use priority 2, below the 9 used for the current item, and a side without an
        // id is skipped.
        Thread preloaderThread = new Thread(new Runnable() {
            public void run() {
                Playback.Position nextPosition = getPlayback().getPosition().getNext();
                Playback.Position previousPosition = getPlayback().getPosition().getPrevious();


                Long next = getPlayback().getItemAt(nextPosition).getId();
                Long previous = getPlayback().getItemAt(previousPosition).getId();

                if (next != null) {
                    preloadPreview(next, 2, 1);
                }

                if (previous != null) {
                    preloadPreview(previous, 2, 1);
                }
            }
        });
        preloaderThread.start();
    }

    /**
     * Sets the playback
     * 
     * @param mediaSetView
     * @param id
     */
    public void setMediaSetView(MediaSetView mediaSetView, Long id) {
        if (player == null) {
            player = new NoItemPlayer(sourcePlugin, configuration);
        }

        // The existing playback is kept only when the player has status 2 and its current item id
        // equals id. In every other case, including a fresh NoItemPlayer or a null current id, a
        // new playback is built from the media set.
        if (player.getCurrentItem().getId() == null
                || (!player.getCurrentItem().getId().equals(id) && player.getStatus() == ItemPlayer.STATUS_PLAYING)
                || player.getStatus() != ItemPlayer.STATUS_PLAYING) {
            player.setPlayback(createPlayback(mediaSetView, id));
        }
    }

    private Playback createPlayback(MediaSetView mediaSetView, Long id) {
        Playback playback = new Playback();

        /*
         * We need to add all items of the mediaset to the playback so that when we move next or previous
         * we have all items inside.
         * We need to scroll playback until we find the item that corresponds to the given id
         * In case the mediaset does not contain the id, we log it and we start from the
         * position 0
         */
        int position = -1;
        // Every item of the media set is added, so next and previous can reach the whole set. The
        // loop does not stop at a match, so if id occurs more than once the last occurrence
        // becomes the start position. id must not be null, because equals is called on it.
        for (int i=0;i<mediaSetView.getCount();i++) {
            Long itemId = mediaSetView.getItemAt(i);
            if (id.equals(itemId)) {
                position = i;
            }
            ItemLocation itemLocation = new ItemLocation(mediaSetView.getItemAt(i), sourcePlugin);
            playback.add(itemLocation);
        }

        // default is the first position
        if (position == -1) {
            Log.info(TAG_LOG, "Unable to find given id "+ id + " in the mediaset passed (sized " + mediaSetView.getCount() + ") starting from position 0");
            position = 0;
        }

        playback.moveTo(playback.new Position(position));
        return playback;
    }

    private void loadCurrentItemTuple() {
        currentItemTuple = MediaMetadata.getTuple(metadata, getCurrentItemLocation().getId());
    }

    public synchronized void next() {
        /*
         * When preparing for an item, it is much more natural to press next and move to the
         * next item while you are quickening. So that if you do press the play button to the next
         * item, you typically expect that when you just pressed play, at the cost of being a bit
         * longer you get what you are looking for.
         */
        if(player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            // While the player reports status 1, moving on arms the sticky flag. The first status
            // -2 that follows is then ignored in receiveMessage instead of reloading the UI.
            stickyPrepareUntilNext = true;
        }
        player.next();
    }

    public synchronized void previous() {
        player.previous();
    }

    /**
     * Manages the constant button at the right of the screen. It opens a
     * contextual menu of options.
     */
    public void moreButtonSelected() {
        Vector items = new Vector();
        items.addElement(getCurrentItemLocation().getId());
        OpenItemDialogController dialog = new ShareDialogController(items,
                sourcePlugin, screen, controller, false, MediaMetadata.isCopyrighted(currentItemTuple));
        dialog.promptOptions();
    }

    /**
     * Provides the list of dropdown menu items that are usually contained in the
     * more button.
     */
    public DialogOption[] shareButtonDropdownOptions() {
        Vector items = new Vector();
        items.addElement(getCurrentItemLocation().getId());
        OpenItemDialogController dialog = new ShareDialogController(items,
                sourcePlugin, screen, controller, false, MediaMetadata.isCopyrighted(currentItemTuple));
        return dialog.getDropdownShareOptions();
    }

    public void downloadButtonSelected() {
        Vector items = new Vector();
        items.addElement(getCurrentItemLocation().getId());
        SaveItemsTrigger trigger = new SaveItemsTrigger(sourcePlugin,
                controller);
        trigger.saveItems(screen, items);
    }

    public void deleteButtonSelected() {
        Vector items = new Vector();
        items.addElement(getCurrentItemLocation().getId());
        // Evaluated now, before the dialog is shown, so it holds the item count from before
        // anything is removed.
        final boolean onlyItem = (getPlayback().size() == 1);
        DeleteDialogController deleteDialog = new DeleteDialogController(items,
                sourcePlugin, screen, controller);
        deleteDialog.promptItemDeletion(new Runnable() {
            public void run() {
                if (onlyItem) {
                    // only one item. Let's pause it and return back to the grid
                    if (player != null) {
                        player.pause();
                    }
                    if (screen != null) {
                        screen.close();
                    }
                } else {
                    reload();
                }
            }
        });
    }

    private void reload() {
        if(screen != null) {
            Playback.Position p = getPlayback().getPosition();
            // After a removal the old track index can be past the end. In that case the screen is
            // told to show index 0 instead.
            if(p.getTrack().intValue() >= getPlayback().size()) {
                p = getPlayback().new Position(0);
            }
            screen.onFileDeleted(p.getTrack());
        }
    }

    protected GallavioMediaSyncSource getGallavioMediaSyncSource() {
        // Every download path depends on this cast; any other source type fails here with
        // IllegalStateException.
        if(!(sourcePlugin.getSyncSource() instanceof  GallavioMediaSyncSource)) {
            throw new IllegalStateException("Invalid source type: "
                    + sourcePlugin.getSyncSource());
        }
        return (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
    }

    // ---------------------------------------------- BusMessageHandler methods
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }

        if (message instanceof MetadataBusMessage) {
            // This logic (the screen == null check) is required to avoid exception in a border line
            // situation where the screen has not been initialized yet but the media has started
            // uploading. In that situation the notification would arrive while the screen has not
            // been initialized and a NPE would be thrown
            if (screen != null) {
                MetadataBusMessage metadataMessage = (MetadataBusMessage)message;

                if (Log.isLoggable(Log.DEBUG)) {
                    String sourceLabel = (sourcePlugin == null ? null : sourcePlugin.getLabel());
                    Log.debug(TAG_LOG, "Detected metadata message about source " + sourceLabel);
                }

                if (metadataMessage.getSource() == this.sourcePlugin) {
                    // Actions 0 and 2 both invalidate the counters and reload the item. Only
                    // action 2 also drops the key from the playback.
                    if(metadataMessage.getAction() == 0
                            || metadataMessage.getAction() == 2) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                        }
                        countersValid = false;
                        if (metadataMessage.getAction() == 2) {
                            itemRemoved(metadataMessage.getKey());
                        }
                        // FIXME: That's a very heavy way for doing, fix it using the updated Row @ metadataMessage.getTuple()
                        loadItem();
                    } else if (metadataMessage.getAction() == 1) {
                        Tuple modification = metadataMessage.getTuple();
                        // For action 1 the row's "deleted" field decides. Any non-zero value is
                        // handled as a removal, while null or 0 is treated as an ordinary update.
                        Long deleted = modification.getLongFieldOrNullIfUndefined(metadata.getColIndexOrThrow("deleted"));
                        if (deleted != null && deleted.longValue() != 0) {
                            itemRemoved(modification.getKey());
                            // FIXME: That's a very heavy way for doing, fix it using the updated Row @ metadataMessage.getTuple()
                            loadItem();
                        } else if (getCurrentItemLocation().getId() != null
                                && getCurrentItemLocation().getId().equals(modification.getKey())) {
                            // If this is the currently displayed item, then the exports info
                            // may have changed. So be sure to update the details
                            String exports = modification.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("exported"));
                            // The details are refreshed only when the new exports value is
                            // non-empty. An update that clears the exports leaves the old details
                            // on screen.
                            if (StringUtil.isNotNullNorEmpty(exports)) {
                                if (Log.isLoggable(Log.DEBUG)) {
                                    // 0x1F characters are written as '#' in the log.
                                    Log.debug (TAG_LOG, "The exports info for current item was updated to "+exports.replace((char)0x1F,'#'));
                                }
                                loadCurrentItemTuple();
                                setDetails(currentItemTuple);
                            }
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            DownloadTaskMessage downloadMessage = (DownloadTaskMessage)message;

            // Both the sync source and the item must match; messages about other items are
            // ignored. getItemId() must not return null here, because equals is called on it.
            if (downloadMessage.getSyncSource() == this.sourcePlugin.getSyncSource()
                    && downloadMessage.getItemId().equals(getCurrentItemLocation().getId())) {

                if(downloadMessage.isDeviceFull()){
                    controller.notifyClientFull();
                }
                if ("item_path".equals(downloadMessage.getColumnName())) {
                    // download item
                    if(downloadMessage.getMessageCode() == DownloadTaskMessage.DOWNLOAD_STARTED){
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download begins for " + downloadMessage.getFullName());
                        }
                        attachItemToInfoBar();
                        // download item ends
                    } else if (downloadMessage.getMessageCode() == DownloadTaskMessage.DOWNLOAD_ENDED) {
                        // A cancelled download is reported in the same way as a failed one, and
                        // the play control is redrawn with status -2.
                        if (downloadMessage.isFailed() || downloadMessage.isCancelled()) {
                            // download item failed
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item download failed for " + downloadMessage.getFullName());
                            }
                            loadCurrentItemTuple();
                            showPlayControl(ItemPlayer.STATUS_PAUSED);
                        } else {
                            // download item succeeded
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item download succeeded for " + downloadMessage.getFullName());
                            }
                            loadCurrentItemTuple();
                            // Notifications can arrive out of sync with the stored tuple, so
                            // set the downloaded path on the tuple here
                            int fullIdx = currentItemTuple.getColIndexOrThrow("item_path");
                            currentItemTuple.setField(fullIdx, downloadMessage.getFullName());
                            loadItem();
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Playing item after download");
                            }
                            // The item is played automatically only when the download was started
                            // with auto-open. Otherwise the user presses play again.
                            if(downloadMessage.isAutoOpen()) {
                                onPlay();
                            }
                        }
                    }
                }

                // these are both used to add preview
                boolean reload = false;
                synchronized (downloadPreviewLock) {
                    // Completion of the preview is acted on only once: the first end message
                    // clears waitingForPreview, so later preview messages fall through to the else
                    // branch.
                    if (waitingForPreview
                            && "preview_path".equals(downloadMessage.getColumnName())) {
                        if (downloadMessage.getMessageCode() == DownloadTaskMessage.DOWNLOAD_ENDED) {
                            // preview download completed
                            waitingForPreview = false;
                            // if the previews needs to be preloaded
                            // we can pre-load the left and right items
                            if (previewsPreloading) {
                                // Side previews are preloaded as soon as the current preview ends,
                                // whether it succeeded or failed, so they never compete with it.
                                downloadSideItems();
                            }

                            // check if the download failed
                            if (downloadMessage.isFailed() || downloadMessage.isCancelled()) {
                                // preview download failed
                                if (Log.isLoggable(Log.INFO)) {
                                    Log.info(TAG_LOG, "Item download failed for "+downloadMessage.getFullName());
                                }
                                if (screen != null) {
                                    String errMsg = localization.getLanguage("open_item_download_failed");
                                    displayManager.showMessage(screen, errMsg);
                                } else {
                                    previewFailedWithoutScreen = true;
                                }
                                isDownloading = false;
                                getInfoBarController().onDownloadError();
                            } else {
                                if (Log.isLoggable(Log.TRACE)) {
                                    Log.trace(TAG_LOG, "Setting preview path after downloading at "+downloadMessage.getFullName());
                                }
                                int fieldIdx = currentItemTuple.getColIndexOrThrow("preview_path");
                                currentItemTuple.setField(fieldIdx, downloadMessage.getFullName());
                                if(screen != null) {
                                    OpenItemRepresentation representation = new OpenItemRepresentation(downloadMessage.getFullName());
                                    screen.setImage(representation, getCurrentPosition().getTrack());
                                }
                                isDownloading = false;
                                getInfoBarController().onDownloadSuccess("item_path".equals(downloadMessage.getColumnName()));
                            }
                        }
                    } else if (downloadMessage.getMessageCode() == DownloadTaskMessage.DOWNLOAD_ENDED && !downloadMessage.isFailed()) {
                        isDownloading = false;
                        getInfoBarController().onDownloadSuccess("item_path".equals(downloadMessage.getColumnName()));
                        reload = true;
                    }
                }
                // Reloaded outside the lock: the UI refresh takes the controller's own lock,
                // which moveTo holds while it waits for this one
                if (reload) {
                    loadItem();
                }
            }

        } else if (message instanceof UploadTaskMessage) {
            UploadTaskMessage uploadMessage = (UploadTaskMessage)message;

            // Upload messages are filtered the same way as downloads: same sync source and current
            // item only.
            if (uploadMessage.getSyncSource() == this.sourcePlugin.getSyncSource()
                    && uploadMessage.getItemId().equals(getCurrentItemLocation().getId())) {
                if(uploadMessage.getMessageCode() == UploadTaskMessage.UPLOAD_STARTED) {
                    // start uploading
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload begins");
                    }
                    attachItemToInfoBar();
                }else if(uploadMessage.getMessageCode() == UploadTaskMessage.UPLOAD_ENDED) {
                    // upload ends
                    if(uploadMessage.isFailed()) {
                        // error uploading
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload failed");
                        }
                        getInfoBarController().onUploadError();
                    } else {
                        // upload ok
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload succeeded");
                        }
                        getInfoBarController().onUploadSuccess();
                    }
                    // The tuple is reloaded after every upload end, whether it failed or not, so
                    // the details reflect the stored upload state.
                    loadCurrentItemTuple();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
            // Sources are compared by identity. The bus delivers status changes of every player to
            // every controller.
            if (sourcePlugin == msg.getSourcePlugin()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Status of player changed " + msg);
                }
                int newStatus = msg.getStatus();
                // This is necessary to avoid a NPE that occurs in a border line situation where a
                // status change message is propagated after the screen has been closed
                if (screen == null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                    }
                } else if(stickyPrepareUntilNext && newStatus == ItemPlayer.STATUS_PAUSED) {
                    Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                } else {
                    stickyPrepareUntilNext = false;
                    switch (newStatus) {
                        case ItemPlayer.STATUS_STOPPED:
                            // This is a special event that requires an intervention.
                            Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");
                            showCorrectDialog();
                            break;
                        case ItemPlayer.STATUS_PAUSED:
                        case ItemPlayer.STATUS_PREPARING:
                        case ItemPlayer.STATUS_PLAYING:
                            loadUI();
                            // Records the id of the item just shown. A null current id keeps the
                            // previous value. While this is still -1, showCorrectDialog offers the
                            // compatible-player dialog for unsupported codecs instead of skipping
                            // to the next item.
                            previewsItemId = getCurrentItemLocation().getId() != null ? getCurrentItemLocation().getId().longValue() : previewsItemId;

                            break;
                        case ItemPlayer.STATUS_MOVING:
                            // Status -1 only pastes the item at the track carried by the
                            // message, so the pager is filled ahead of the move.
                            pasteItemOnto(getPlayback().new Position(msg.getTrack()));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void itemRemoved(Object itemKey) {
        Long id = null;
        if(itemKey instanceof Long) {
            id = (Long)itemKey;
        } else if (itemKey instanceof String) {
            // String keys are parsed as decimal numbers. A non-numeric key throws
            // NumberFormatException to the caller.
            id = Long.valueOf((String)itemKey);
        } else {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Unknown key type " + itemKey);
            }
        }
        if (id != null && id.equals(getCurrentItemLocation().getId())) {
            // The current item has been deleted: as a consequence, we just move to the next
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The current item has been deleted!");
            }
            // Moving to the next item before the removal keeps the player from sitting on a
            // position that is about to disappear.
            next();
        }

        // removeItem is called even when the key could not be turned into an id, in which case
        // null is passed.
        countersValid = false;
        getPlayback().removeItem(id, sourcePlugin);
        // If no item is left, we exit immediately
        if (getCurrentItemLocation() == ItemLocation.NO_ITEM_LOCATION || getPlayback().size() == 0) {
            screen.close();
        }
    }

    private void showCorrectDialog() {
        // The player is paused before any dialog is shown, so playback does not run on behind the
        // alert.
        player.pause();

        NetworkStatus networkStatus = new NetworkStatus();
        // The codec comes from the current tuple, so currentItemTuple must be loaded before status
        // 0 can be handled.
        String codec = currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("trackCodec"));
        boolean isSupported = sourcePlugin.isCodecSupported(codec);
        if (MediaMetadata.isLocalItem(currentItemTuple)) {
            // a) If the item is a local item :
            // 1. if it's supported -> something wrong on the player, move on
            // 2. if it's not supported-> the device does not contain a compatible player
            //   for this item. You should look for other apps.
            if (previewsItemId == -1 && !isSupported) {
                DialogController dialog = new DialogController(displayManager, controller);
                dialog.showOkDialog(screen, localization.getLanguage("open_item_music_compatible_player"));
            } else {
                // The item cannot be played by the native player: notify the user
                // and move to the next item
                if (player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    player.setStatus(ItemPlayer.STATUS_STOPPED);
                    next();
                } else {
                    // Unforeseen exception
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }
        } else {
            // b) If the item is a remote item:
            // 1. If there is no connection -> error, retry later
            // 2. If there is connection but the file is not supported -> ask to download
            // 3. If there is connection and the file is supported -> application critical error
            if (networkStatus.isConnected()) {
                // For a connected remote item the same -1 rule decides between offering a download
                // and skipping. The offer is left out while a download task for this item is
                // already queued, so the user is not asked twice.
                if (previewsItemId == -1 && !isSupported) {
                    player.pause();
                    if (!isDownloadingCurrentItem()) {
                        showDownloadDialog();
                    }
                } else {
                    if (player != null) {
                        displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                        player.setStatus(ItemPlayer.STATUS_STOPPED);
                        next();
                    } else {
                        Log.error(TAG_LOG, "Severe player failure, closing the screen");
                        screen.close();
                    }
                }
            } else {
                // Without a connection the player stays paused on the same item and its metadata
                // is reloaded. Unlike the other branches, nothing moves to the next item.
                displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                loadItem();
            }
        }
    }

    private void showDownloadDialog() {
        //ask the user if it wants to try to play it by downloading it
        displayManager.askGeneralTwoAnswersQuestion(screen, localization
                .getLanguage("open_item_music_download_player"),
                //Yes
                new Runnable() {
            public void run() {
                Vector itemsIds = new Vector();
                itemsIds.add(getCurrentItemLocation().getId());
                SaveItemsTrigger trigger = new SaveItemsTrigger(
                        sourcePlugin, controller);
                trigger.saveItems(screen, itemsIds);
            }
        }, localization.getLanguage("dialog_download"), null, localization
                .getLanguage("dialog_cancel"), -1);
    }

    public boolean isCurrentItemDownloadingToGallery() {
        return isDownloadingToGallery(getCurrentItemLocation().getId());
    }

    public boolean isDownloadingCurrentItem() {
        return isDownloading(getCurrentItemLocation().getId());
    }

    /**
     * Linear scan of the executor's tasks. itemId must not be null, because it is unboxed.
     */
    private boolean isDownloadingToGallery(Long itemId) {
        TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
        Vector tasks = taskExecutor.getTasks();

        for ( int i=0; i<tasks.size(); ++i) {
            Task task = (Task)tasks.elementAt(i);
            if (task instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask downloadTask = (ItemDownloadToGalleryTask)task;
                if (itemId.longValue() == downloadTask.getItemId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also matches OpenItemDownloadTask, so preview and thumbnail downloads of the item count as
     * downloading. itemId must not be null.
     */
    private boolean isDownloading(Long itemId) {
        TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
        Vector tasks = taskExecutor.getTasks();

        for ( int i=0; i<tasks.size(); ++i) {
            Task task = (Task)tasks.elementAt(i);
            if (task instanceof ItemDownloadTask) {
                ItemDownloadTask downloadTask = (ItemDownloadTask)task;
                if (itemId.longValue() == downloadTask.getItemId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Use this method to force the controller to change thread and display the screen, in this
     * case return false
     * @return true when the controller needs to be executed into a separate thread
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Start a download task with the received priority if required.
     */
    protected void startDownloadIfRequired(Tuple item, int priority, int taskType) {
        /*
         * Load the preview image
         */
        FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(item);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startDownloadIfRequired for previewLocation " + previewLocation);
        }
        if (previewLocation.isRemoteOnly()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Requesting preview download");
            }

            // Download a new preview.
            Task downloadTask = downloadRequestedPreview(previewLocation, priority, taskType);
            if (downloadTask != null) {
                synchronized(downloadPreviewLock) {
                    if(screen != null) {
                        screen.setProgressBarVisible(true);
                    }
                    isDownloading = true;
                    waitingForPreview = true;
                }
            }
        }

        /*
         * Load the thumbnail
         */
        FileLocation thumbnailLocation = FileLocation.createThumbnailLocationFromTuple(item);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startDownloadIfRequired for thumbnailLocation " + thumbnailLocation);
        }
        if (thumbnailLocation.isRemoteOnly()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Requesting thumbnail download");
            }
            downloadRequestedThumbnail(thumbnailLocation, priority, taskType);
        }
    }

    protected void updateCounters() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateCounters with countersValid = " + countersValid);
        }
        if (!countersValid) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Updating counters using position "
                        + getPlayback().getPosition());
            }
            // The title is rebuilt on every call; the flag only records that the counters have
            // been recomputed.
            countersValid = true;
        }
        String title = createScreenTitle();
        setTitle(title);
    }

    protected String createScreenTitle() {
        return createScreenTitleWithCounter();
    }

    public String createScreenTitle(int itemNumber) {
        return createScreenTitleWithCounter(itemNumber);
    }

    /**
     * Returns the text to be shown on the screen title. The title is computed by replacing the
     * ${I} parameter in the localized text containing the i of n expression.
     */
    protected String createScreenTitleWithCounter(int position) {
        int total = getPlayback().size();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createScreenTitle " + (position + 1) + "/" + total);
        }
        String result;
        if (position == -1) {
            // Nothing to browse: a default title
            result = "";
        } else {
            String title = localization.getLanguageWithNumber("open_item_i_of_n", sourcePlugin.getTag(), total);
            result = StringUtil.replaceAll(title, "${I}", String.valueOf(position+1));
        }
        return result;
    }

    protected String createScreenTitleWithCounter() {
        return createScreenTitleWithCounter(getPlayback().getPosition().getTrack().intValue());
    }

    /**
     * Returns the text to be shown on the screen title. The title is name of
     * the item represented by this controller
     */
    protected String createScreenTitleWithName() {
        return name;
    }

    /**
     * Download a preview starting from the preview remote url. Starting from
     * the preview remote url the file name is computed and the download
     * is registered to the download manager that track the downloads and
     * updates the UI when done.
     */
    protected Task downloadRequestedPreview(FileLocation fileLocation, int priority, int taskType) {
        // Prepare a file name.
        // ChangeThis: here we use the id of the item as part of filename, this is fixed to
        // address the problem about having different items with the same title, but it
        // generates problem when the item is uploaded and it does not have any id hold locally
        // by the device. One possible improvement is introduce something like
        // processing the title to replace the non-allowed characters and making it friendly
        // to be used in a file name.
        String fileName = composePreviewFileName(String.valueOf(getCurrentItemLocation().getId()));

        return downloadRequestedImage(fileLocation, "preview_remote_url",
                "preview_path", "preview_remote_dirty",
                fileName, getCurrentItemLocation().getId(), priority, taskType);
    }

    /**
     * Download a thumbnail starting from the thumbnail remote url. Starting from
     * the thumbnail remote url the file name is computed and the download
     * is registered to the download manager that track the downloads and
     * updates the UI when done.
     */
    protected Task downloadRequestedThumbnail(FileLocation fileLocation, int priority, int taskType) {
        // Prepare a file name.
        // ChangeThis: here we use the id of the item as part of filename, this is fixed to
        // address the problem about having different items with the same title, but it
        // generates problem when the item is uploaded and it does not have any id hold locally
        // by the device. One possible improvement is introduce something like
        // processing the title to replace the non-allowed characters and making it friendly
        // to be used in a file name.
        String fileName = composeThumbnailFileName(String.valueOf(getCurrentItemLocation().getId()));

        return downloadRequestedImage(fileLocation, "thumbnail_remote_url",
                "thumbnail_path", "thumbnail_remote_dirty",
                fileName, getCurrentItemLocation().getId(), priority, taskType);
    }

    protected Task downloadRequestedImage(FileLocation fileLocation,
            String remoteUrlColumn, String localPathColumn, String remoteDirtyColumn, String fileName,
            Long itemId, int priority, int taskType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Requested download for item "+ itemId + " with name "+fileName);
        }

        QueryResult itemRows = null;
        ItemDownloadTask downloadTask = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(itemId);
            itemRows = metadata.query(qf);
            if (itemRows.hasMoreElements()) {
                Tuple item = itemRows.nextElement();
                // A file that is already local yields no task, so the caller shows no progress.
                if (fileLocation.isLocal()) {
                    // Nothing to do, the file is already local
                    return null;
                }
                if (fileLocation.isRemote()) {
                    // Ok, let's try to download it from the server.
                    int guidIdx = item.getColIndexOrThrow("guid");
                    String guid = item.getStringFieldOrNullIfUndefined(guidIdx);
                    downloadTask = new OpenItemDownloadTask(
                            fileLocation.getRemoteUrl(),
                            fileName,
                            itemId,
                            guid,
                            getGallavioMediaSyncSource().getDirectory(),
                            getGallavioMediaSyncSource().getTempDirectory(),
                            metadata,
                            remoteUrlColumn,
                            localPathColumn,
                            remoteDirtyColumn,
                            false);
                    downloadTask.setSyncSource(sourcePlugin.getSyncSource());

                    TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();

                    // Check if the task is already running
                    Task existingTask = networkTaskExecutor.findTask(downloadTask);
                    if (existingTask == null) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Scheduling a task with priority: "
                                    + priority
                                    + " to get item thumb or preview, item: "
                                    + item.getStringField(item
                                    .getColIndexOrThrow("name")));
                        }
                        networkTaskExecutor.scheduleTaskWithPriority(downloadTask,
                                priority, taskType);
                    } else {
                        // The task is already running, we only change the priority:
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG,
                                    "Changing the priority of an existing task to: "
                                            + priority);
                        }
                        networkTaskExecutor.changePriority(existingTask,
                                priority);
                        // The task already exist
                        return existingTask;
                    }
                    return downloadTask;
                } else {
                    // Failure situation: we have no way to download this item from the
                    // server, we simply report the error
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Item " + itemId + " cannot be located");
                    }
                    return null;
                }
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
            String errMsg = localization.getLanguage("open_item_download_failed");
            displayManager.showMessage(screen, errMsg);
            // Any I/O error reading the table tells the user the download failed and returns null.
            // The finally block still closes the query and the table.
            return null;
        } finally {
            if (itemRows != null) {
                itemRows.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
        // Reached when the table has no row for itemId.
        return null;
    }

    private void refreshFieldsFromCurrentItemTuple() {
        // The tuple held by the player is preferred. currentItemTuple is the fallback and must not
        // be null here.
        Tuple t = player.getCurrentItem().getTuple();
        if(t != null) {
            currentItemTuple = t;
        }
        // Cache the values for future use
        int currentTSIdx = currentItemTuple
                .getColIndexOrThrow("order_date");
        int nameIdx = currentItemTuple
                .getColIndexOrThrow("name");
        int sizeIdx = currentItemTuple
                .getColIndexOrThrow("size");
        currentTimestamp = currentItemTuple.getLongField(currentTSIdx);
        name = currentItemTuple.getStringField(nameIdx);
        size = currentItemTuple.getLongField(sizeIdx);
    }

    /**
     * Loads the current item to be shown onto the screen.
     */
    public void loadUI() {
        Log.trace(TAG_LOG, "loadUI begin");
        if (screen != null && currentItemTuple != null) {
            // The cached name must be refreshed before showPlayControl, because isAudio reads it
            // to choose the control.
            refreshFieldsFromCurrentItemTuple();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing representation of item named " + name);
                Log.debug(TAG_LOG, getCurrentItemLocation().toString());
            }
            if (sourcePlugin.isSourcePlayable() && getCurrentItemLocation().isPlayable()) {
                showPlayControl(player.getStatus());
            } else {
                hidePlayControl();
            }

            pasteItemOnto(getCurrentPosition());
            attachItemToInfoBar();
            updateCounters();
            setDetails(currentItemTuple);
        }
        // The countdown is restarted even when there is no screen or tuple to draw.
        restartHideActionBarCountdown();
        Log.trace(TAG_LOG, "loadUI end");
    }

    protected void attachItemToInfoBar() {
        // calculate if the item is being downloaded or not
        defineDownloadingStatus();
        getInfoBarController().attachToItem(currentItemTuple, isDownloading);
    }

    private void defineDownloadingStatus() {
        // Checks whether a preview download task for the current item
        // is already registered in the network task executor.
        if (currentItemTuple != null) {
            int keyIdx = currentItemTuple.getColIndexOrThrow("id");
            Long id = currentItemTuple.getLongFieldOrNullIfUndefined(keyIdx);

            int itemRemoteUrlIdx = currentItemTuple.getColIndexOrThrow("item_remote_url");
            String itemRemoteUrl = currentItemTuple.getStringFieldOrNullIfUndefined(itemRemoteUrlIdx);

            int guidIdx = currentItemTuple.getColIndexOrThrow("guid");
            String guid = currentItemTuple.getStringFieldOrNullIfUndefined(guidIdx);

            // Prepare a file name.
            // ChangeThis: here we use the id of the item as part of filename, this is fixed
            // to address the problem about having different items with the same title, but it
            // generates problem when the item is uploaded and it does not have any id hold
            // locally by the device. One possible improvement is introduce something like
            // processing the title to replace the non-allowed characters and making it
            // friendly to be used in a file name.
            String fileName = composePreviewFileName(String.valueOf(id));

            // Check if the file is already being downloaded.
            OpenItemDownloadTask downloadTask = new OpenItemDownloadTask(
                    itemRemoteUrl,
                    fileName,
                    id,
                    guid,
                    getGallavioMediaSyncSource().getDirectory(),
                    getGallavioMediaSyncSource().getTempDirectory(),
                    metadata,
                    "preview_remote_url",
                    "preview_path",
                    "preview_remote_dirty",
                    false);
            downloadTask.setSyncSource(sourcePlugin.getSyncSource());

            TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();
            Task existingTask = networkTaskExecutor.findTask(downloadTask);
            if (existingTask != null) {
                isDownloading = true;
            } else {
                isDownloading = false;
            }
        }
    }

    /**
     * Shows the play control for the supplied status.
     *
     * @param playbackStatus the status of the player
     */
    protected void showPlayControl(int playbackStatus) {
        if (screen != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + playbackStatus);
            }
            // Status 1 maps to control 5 and status 2 to control 4. Any other status shows control
            // 6 for a local audio item with a saved position above 0 ms, control 1 for other audio
            // and control 2 otherwise.
            switch (playbackStatus) {
                case ItemPlayer.STATUS_PREPARING:
                    screen.showPlayControl(this, OpenItemScreen.PREPARE);
                    break;

                case ItemPlayer.STATUS_PLAYING:
                    screen.showPlayControl(this, OpenItemScreen.PAUSE);
                    break;

                default:
                    if (isAudio()) {
                        Playback playback = getPlayback();
                        boolean canResume = playback.getCurrentItemLocation().getFullItem().isLocal();
                        if (canResume && playback.getPosition().getMilliseconds() > 0l) {
                            screen.showPlayControl(this, OpenItemScreen.RESUME);
                        } else {
                            screen.showPlayControl(this, OpenItemScreen.PLAY);
                        }
                    } else {
                        screen.showPlayControl(this, OpenItemScreen.OPEN);
                    }
                    break;
            }
        }
    }

    protected void hidePlayControl() {
        if (screen != null) {
            screen.hidePlayControl(null);
        }
    }

    protected void hidePlayControlWithMessage() {
        String message = localization.getLanguageWithSource("open_item_unplayable", sourcePlugin.getTag());
        if (screen != null) {
            screen.hidePlayControl(message);
        }
    }

    protected boolean isAudio() {
        // Audio is detected from the extension of the cached name, so the name must be loaded
        // first.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        return controller.getCustomization().isAudio(extension);
    }

    public abstract void updateMenu();

    /**
     * The file name to be used to store the media item preview.
     */
    private String composePreviewFileName(String key) {
        SyncSource syncSource = sourcePlugin.getSyncSource();
        if (syncSource instanceof GallavioMediaSyncSource) {
            GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)syncSource;
            key = mediaSyncSource.getPreviewFileName(key);

        } else {
            // Here we do not know the source type, so we cannot ask for a
            // proper preview name. In such a case we fall back to the item key
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot get a preview file name for an unknown source, fallback to item key");
            }
        }
        return key;
    }

    /**
     * The file name to be used to store the media item thumbnail.
     */
    private String composeThumbnailFileName(String key) {
        SyncSource syncSource = sourcePlugin.getSyncSource();
        if (syncSource instanceof GallavioMediaSyncSource) {
            GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)syncSource;
            key = mediaSyncSource.getThumbnailFileName(key);
        } else {
            // Here we do not know the source type, so we cannot ask for a
            // proper thumbnail name. In such a case we fall back to the item key
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot get a thumbnail file name for an unknown source, fallback to item key");
            }
        }
        return key;
    }


    public void toggleDetails() {
        screen.toggleDetails();
    }

    protected Bitmap getDefaultImage() {
        return controller.getCustomization().getSourcePlaceHolderIcon(sourcePlugin.getId());
    }

    /**
     * restore all the missing files (locally)
     */
    protected void restoreLocallyMissingFiles() {
        if (sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
            ((GallavioMediaSyncSource)sourcePlugin.getSyncSource())
                    .restoreLocallyMissingFiles(currentItemTuple);
        }
    }

    public void setTitle(String title) {
        if (screen != null) {
            screen.setTitle(title);
        }
    }

    protected void addFileSizeToDetails(Vector labels, Vector values) {
        if (size != null) {
            String fileSizeValue;
            // Sizes are shown with one decimal by counting tenths of a unit; 107374182 is a tenth
            // of 1073741824 bytes. For 1610612736 bytes this gives 15 tenths, so ${N} becomes 1
            // and ${D} becomes 5.
            long gigabytesTenths = size / 107374182;
            // Gigabytes are used only from ten tenths, about 1073741820 bytes, upwards. Smaller
            // sizes fall through, so a file of 900 megabytes is shown in megabytes.
            if (gigabytesTenths != 0 && gigabytesTenths >= 10) {
                fileSizeValue = localization.getLanguage("open_item_file_size_value_in_gigabytes");
                fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${N}",
                        String.valueOf(gigabytesTenths / 10));
                fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${D}",
                        String.valueOf(gigabytesTenths % 10));
            } else {
                // 104857 is a tenth of 1048576 bytes. 5000000 bytes gives 47 tenths, shown with
                // ${N} as 4 and ${D} as 7.
                long megabytesTenths = size / 104857;
                if (megabytesTenths != 0) {
                    fileSizeValue = localization.getLanguage("open_item_file_size_value_in_megabytes");
                    fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${N}",
                            String.valueOf(megabytesTenths / 10));
                    fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${D}",
                            String.valueOf(megabytesTenths % 10));
                } else {
                    // 102 is the whole part of a tenth of 1024 bytes. 1500 bytes gives 14 tenths,
                    // shown as 1 and 4. Below 102 bytes the plain byte count is used.
                    long kilobytesTenths = size / 102;
                    if (kilobytesTenths != 0) {
                        fileSizeValue = localization.getLanguage("open_item_file_size_value_in_kilobytes");
                        fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${N}",
                                String.valueOf(kilobytesTenths / 10));
                        fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${D}",
                                String.valueOf(kilobytesTenths % 10));
                    } else {
                        fileSizeValue = localization.getLanguage("open_item_file_size_value_in_bytes");
                        fileSizeValue = StringUtil.replaceAll(fileSizeValue, "${N}",
                                String.valueOf(size));
                    }
                }
            }
            // Value and label are added together so both vectors keep the same length and order.
            values.add(fileSizeValue);
            labels.add(localization.getLanguage("open_item_file_size"));
        }
    }

    protected void addLastModToDetails(Vector labels, Vector values) {
        try {
            // A timestamp of 0 adds no row. If formatting throws IllegalArgumentException, neither
            // the value nor the label is added, so the two vectors stay aligned.
            if (currentTimestamp != 0) {
                values.add(localization.getDate(currentTimestamp));
                labels.add(localization.getLanguage("open_item_date_modified"));
            }
        } catch (IllegalArgumentException e)  { }
    }

    /**
     * Returns null when the exports column is undefined or empty.
     */
    protected String[] getExportsInfoForDetails(Tuple item) {
        String[] servicesValues = null;
        if (item.isUndefined(item.getColIndexOrThrow("exported"))) {
            // Nothing to do, no exported info available
        } else {
            String exported = item.getStringField(item.getColIndexOrThrow("exported"));

            if (exported == null || exported.length() == 0) {
                // Nothing to do, no exports have been done
            }  else {
                servicesValues = ExportsInfoHandler.decodeServices(exported);
            }
        }
        return servicesValues;
    }

    private void preloadPreview(Long previewId, int priority, int taskType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Preloading preview " + previewId);
        }
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(previewId);
            qr = metadata.query(qf);

            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                FileLocation previewLocation = FileLocation
                        .createPreviewLocationFromTuple(item);

                // Only previews that exist solely on the server are requested. This runs on the
                // preloader thread.
                if (previewLocation.isRemoteOnly()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Preview is not available for adjacent item, start downloading it");
                    }
                    String fileName = composePreviewFileName(String
                            .valueOf(previewId));

                    downloadRequestedImage(previewLocation,
                            "preview_remote_url",
                            "preview_path",
                            "preview_remote_dirty",
                            fileName, previewId, priority, taskType);
                }
            }
            qr.close();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item position", ioe);
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
            }
        }
    }

    private boolean hasTupleChanged(Tuple oldTuple, Tuple newTuple) {
        return !MediaMetadata.areTheSameTuple(oldTuple, newTuple);
    }

    /**
     * Perform any action needed when the screen is destroyed: the player
     * is quit and the screen is detached
     */
    public void onDestroyScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyScreen");
        }
        if (player != null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Player status is " + player.getStatus()
                        + ", quitting the player");
            }
            player.quit(screen);
        }
        setOpenItemScreen(null);
    }

    public void onCreateScreen () {
        Log.debug(TAG_LOG, "onCreateScreen");
        if (player != null) {
            player.attach(this.screen);
        }
        if (actionBarListener != null) {
            actionBarListener.onActionBarVisibilityChanged(true);
        }
    }

    /**
     * open the player and load the item. Implement update menu also.
     * @param mediaSet
     * @param targetItemId
     */
    public void open(MediaSetView mediaSet, Long targetItemId) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "open method called with mediaset of size "
                    + mediaSet.getCount() + " and id " + targetItemId);
        }
        setMediaSetView(mediaSet, targetItemId);
        updateMenu();
        loadItem();
    }

    /**
     * get the pointer of the location of the current loaded item
     * @return
     */
    public ItemLocation getCurrentItemLocation() {
        return player.getCurrentItem();
    }

    /**
     * Attaches the item player to the current screen and refreshes the UI.
     */
    public void attach() {
        player.attach(getOpenItemScreen());
        // Refresh the UI: this is useful when there was a change and the view
        // needs to be notified about it
        loadUI();
    }

    public void onUserInteraction() {
        Log.trace(TAG_LOG, "onuserinteraction! ");
        // ensure UI is shown
        if(screen != null) {
            screen.showActionBar(actionBarListener);

            // Wait one second before restarting the countdown that hides the action bar
            new Thread() {
                public void run() {
                    try {
                        Log.trace(TAG_LOG, "waiting one second to catch force " +
                                "persistent change before restart the countdown");
                        sleep(1000);
                        restartHideActionBarCountdown();
                    } catch (Exception e){}
                }
            }.start();
        } else {
            Log.info(TAG_LOG, "No open-item screen, cannot show action bar");
        }
    }

    protected synchronized void restartHideActionBarCountdown() {

        // A cancelled Timer cannot schedule again, so a fresh one is created each time. Only one
        // pair of pending tasks exists at once. The method is synchronized because the UI thread
        // and the delayed thread in onUserInteraction both call it.
        if (hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }

        Log.debug(TAG_LOG,
                "Creating timer for displaying neater open item and hiding action bar");
        hideActionBarTimer = new Timer();
        TimerTask hideActionBarTask = getHideActionBarTask();
        TimerTask showNeaterOpenItemTask = getShowNeaterOpenItemTask();
        try {
            // The neater view task fires at 2000 ms, before the action bar is hidden at 7000 ms.
            hideActionBarTimer.schedule(showNeaterOpenItemTask,
                    SHOW_NEATER_OPEN_ITEM_TIMEOUT);
            hideActionBarTimer.schedule(hideActionBarTask,
                    HIDE_ACTIONBAR_TIMEOUT);
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Error scheduling task", e);
        }
    }

    abstract protected TimerTask getHideActionBarTask();

    protected TimerTask getShowNeaterOpenItemTask() {
        return new TimerTask() {
            public void run() {
                Log.debug(TAG_LOG, "Nothing to do, current open-item view is the neatest one");
            }
        };
    }

    protected InfoBarController getInfoBarController() {
        // Created lazily, because detaching the screen sets the info bar controller to null.
        if(this.infoBarController == null) {
            this.infoBarController = new InfoBarController(sourcePlugin, controller);
        }
        return this.infoBarController;
    }

    protected void setInfoBarController(InfoBarController infoBarController) {
        this.infoBarController = infoBarController;
    }

    public Playback.Position getCurrentPosition() {
        return getPlayback().getPosition();
    }

    /**
     * Jumps by the step passed in
     * @param milliseconds
     */

    public synchronized void jump(int milliseconds) {

        // Only forward jumps arm the sticky flag. A backward jump during status 1 is handled like
        // any other.
        if (milliseconds > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }
        player.jump(milliseconds);
    }

    /**
     * Moves to the position passed in
     * @param position
     */
    public synchronized void moveTo(int position) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "moveTo " + position);
        }

        // This tests the target index, not the direction. Any target other than index 0 arms the
        // sticky flag while the player has status 1.
        if (position > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }

        // We paste the item on the pager based on the direction of the move
        Log.debug(TAG_LOG, "Looking ahead for pasting");
        // The direction must be decided before player.moveTo changes the current position. Only a
        // target equal to the current next track counts as forward; any other jump, however far,
        // pastes the item before the target.
        boolean forward = false;
        if(getCurrentPosition().getNext().getTrack().intValue() == position) {
            forward = true;
        }

        player.moveTo(position);

        if(forward) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ahead = forward, pasting the item after " + position);
            }
            pasteItemOnto(getPlayback().new Position(position).getNext());
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ahead = backward, pasting the item before " + position);
            }
            pasteItemOnto(getPlayback().new Position(position).getPrevious());
        }

        /*
         * Because the user moves onto another item, it is probable that we have to download it.
         * So here we need to startDownloadIfRequired with a high priority.
         */
        startDownloadIfRequired(currentItemTuple, 9, 1);

        if (previewsPreloading) {
            downloadSideItems();
        }
    }

    public boolean isPlaying() {
        // A missing player counts as not playing.
        return player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING;
    }

    public void replay() {
        player.replay();
    }


    /**
     * @return true if the current item is a cloud only item (it doesn't exist on the device)
     */
    public boolean isCloudOnlyItem() {
        // An item without a tuple is reported as not cloud-only.
        boolean cloudOnly = false;
        Tuple t = player.getCurrentItem().getTuple();
        if (t != null) {
            String itemPath = t.getStringField(t.getColIndexOrThrow("item_path"));
            if (!controller.getMediaUtils().itemExists(itemPath)) {
                cloudOnly = true;
            }
        }
        return cloudOnly;
    }

    /**
     * @return true if the current item is a device only item (it has not been uploaded yet)
     */
    public boolean isDeviceOnlyItem() {
        Tuple t = player.getCurrentItem().getTuple();
        if (t != null) {
            int syncStatusIdx =  t.getColIndexOrThrow("upload_content_status");
            if(!t.isUndefined(syncStatusIdx)){
                long status = t.getLongField(syncStatusIdx);
                // Any status other than 2 or 6 counts as device-only. An undefined status or a
                // missing tuple gives false.
                if (status != 2 && status != 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the number of displayed element.
     */
    public int getNumberOfDisplayedElements() {
        return player.getPlayback().size();
    }

    public void setActionBarListener(ActionBarListener actionBarListener) {
        this.actionBarListener = actionBarListener;
    }

    /**
     * It returns the class which is supposed to be the actual OpenItemScreen
     * for this controller. It is used to distinguish what is presented on the
     * screen to decide what to show and what not
     */
    abstract public Class getOpenItemScreenClass ();

    private class OpenItemDownloadTask extends ItemDownloadTask {

        private String guid;
        public OpenItemDownloadTask(String url, String fileName, Long id, String guid, String directory,
                                    String tempDirectory, Table metadata, String remoteUrlColumn,
                                    String localPathColumn, String remoteDirtyColumn, boolean keepExisting) {
            super(url, fileName, id, directory, tempDirectory, metadata, remoteUrlColumn, localPathColumn, remoteDirtyColumn, keepExisting);
            this.guid = guid;
        }

        /**
         * The id depends only on the destination path. Two tasks writing the same file give the
         * same string whatever their URL or columns.
         */
        public String getId() {
            StringBuffer res = new StringBuffer("ItemDownloadTask from ");
            res.append("OpenItemDownloadTask downloading to ").append(fullName);
            return res.toString();
        }

        public void run() {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshing remote url");
            }
            // Before downloading, the metadata is refreshed and the URL is read again from
            // remoteUrlColumn. Any failure, including a source that is not a media sync source,
            // leaves the URL given at construction.
            try {
                GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
                mediaSyncSource.refreshMetadataTemporaryInfo(id, guid);
                QueryResult qr = null;
                try {
                    metadata.open();
                    QueryFilter qf = metadata.createQueryFilter(id);
                    qr = metadata.query(qf);

                    if (qr.hasMoreElements()) {
                        Tuple item = qr.nextElement();
                        url = item.getStringField(metadata.getColIndexOrThrow(remoteUrlColumn));
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Remote url refreshed to " + url);
                        }
                    }
                } finally {
                    if (qr != null) {
                        qr.close();
                    }
                    try {
                    metadata.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
                // Here we can only try, nothing to do in case of failure, move on with the old url.
                Log.error(TAG_LOG, "Cannot refresh metadata, try using the old one", e);
            }
            // The download runs whether or not the refresh succeeded.
            super.run();
        }
    }


}
