/*
 * Base class of a kind of user item source, fixed by an id and a tag. init takes the
 * configuration, customization and localization from the controller before running the hooks. It
 * then calls createSourceConfig, passes the same SourceConfig to setupSyncSource and
 * setupSourcePluginConfig, and finally calls createExternalAppManager. The item player and the
 * open-item screen controller are built lazily under the object's lock. The many boolean defaults
 * describe a plain source, and each subclass overrides those that differ. Methods that read the
 * controller or the localization need init to have run first.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * A source of the user's items (pictures, videos, files, music). It is identified by an id and a
 * tag; once registered, {@link #init(Controller)} builds its sync source and its configuration
 * through the hooks that each kind of source implements.
 */
public abstract class SourcePlugin {

    private static final String TAG_LOG = SourcePlugin.class.getSimpleName();

    /**
     * The columns whose change shows on an item's view: its image, name, date, place and state.
     */
    private static final String[] VIEW_COLUMNS = {
        "name", "item_path", "item_remote_url", "thumbnail_path", "preview_path",
        "order_date", "synchronized", "upload_content_status", "deleted"
    };

    /**
     * Fixed at construction and shown by toString.
     */
    private final int id;
    private final String tag;

    /**
     * Null until init sets them. The hooks run after they are set, so subclasses may read them
     * there.
     */
    protected Controller controller;
    protected Customization customization;
    protected Localization localization;
    protected Configuration configuration;

    /**
     * Null until init, and the getters return null before it.
     */
    private SyncSource syncSource;
    private SourcePluginConfig config;
    private ExternalAppManager externalAppManager;
    private ItemPlayer itemPlayer;
    private OpenItemScreenController openItemScreenController;
    /**
     * Built with the plugin itself; the monitor only keeps the reference and reads its tag when it
     * reports a change.
     */
    private final SourceMonitor monitor = new SourceMonitor(this);

    private String sapiDataType;
    private String defaultMimeType;
    private String emptyHint;
    private String saveOptionLabel;
    private String savingItemsUserMessageKey;
    private String saveItemsCompletedUserMessageKey;
    private String saveItemsFailedUserMessageKey;

    /**
     * @param id the source id (16 pictures, 128 videos, 256 files, 512 music)
     * @param tag the source tag, which names its data
     */
    public SourcePlugin(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    /**
     * Binds the source to the application and builds its sync source and its configuration.
     *
     * @param controller the application controller
     */
    public void init(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();

        // One SourceConfig is shared by both setup hooks. The sync source is built before the
        // plugin configuration.
        SourceConfig sc = createSourceConfig();
        syncSource = setupSyncSource(sc);
        config = setupSourcePluginConfig(sc);
        externalAppManager = createExternalAppManager();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Source " + tag + " initialized with " + sc);
        }
    }

    /**
     * Forgets what the source knows of the server: its next sync starts from scratch.
     */
    public void reset() {
        // Before init there is no sync source and nothing happens. Otherwise a new SapiSyncAnchor
        // replaces the one in the sync source's configuration.
        if (syncSource != null) {
            syncSource.getConfig().setSyncAnchor(new SapiSyncAnchor());
        }
    }

    /**
     * @return the configuration of the source's sync
     */
    protected abstract SourceConfig createSourceConfig();

    /**
     * @param sc the configuration created by createSourceConfig
     * @return the sync source of this source
     */
    protected abstract SyncSource setupSyncSource(SourceConfig sc);

    /**
     * @param sc the configuration created by createSourceConfig
     * @return the configuration of this source, loaded from the storage
     */
    protected abstract SourcePluginConfig setupSourcePluginConfig(SourceConfig sc);

    /**
     * @return the manager of the external applications that handle this source's items
     */
    protected abstract ExternalAppManager createExternalAppManager();

    /**
     * Creates a table of this source's data in the platform's storage.
     *
     * @param name the table's name, unique in the application
     * @param schema the table's columns
     * @return the table
     */
    protected abstract Table createTable(String name, TableSchema schema);

    /**
     * @return the table of the items of the user's digital life
     */
    public abstract Table getMetadataTable();

    /**
     * @param table a metadata table of the source
     * @return a view of the table's items in the order the source shows them; by default the
     *         timeline, newest first
     */
    public MediaOrderedView createMediaOrderedView(Table table) {
        // Uses getLabelMembership, which is null by default, so filtering this default view by
        // label throws an IOException in getRawItems.
        return new ChronologicalOrderedView(table, getLabelMembership());
    }

    /**
     * @return the player of the source's items, created on first use; null for a source whose
     *         items are only shown
     */
    public synchronized ItemPlayer getItemPlayer() {
        // Built once and then reused; the method is synchronized so concurrent callers get the
        // same instance. A null result is not stored, so createItemPlayer runs again on each call.
        if (itemPlayer == null) {
            itemPlayer = createItemPlayer();
        }
        return itemPlayer;
    }

    /**
     * Creates the player of the source's items.
     *
     * @return the player, or null for a source whose items are only shown (the default)
     */
    protected ItemPlayer createItemPlayer() {
        return null;
    }

    /**
     * @return the controller of the screen that opens the source's items, created on first use
     *         and bound to this source and the application controller; null if the source has none
     */
    public synchronized OpenItemScreenController getOpenItemScreenController() {
        // Same lazy pattern as getItemPlayer: a null result makes every later call try
        // createOpenItemScreenController again.
        if (openItemScreenController == null) {
            openItemScreenController = createOpenItemScreenController();
            if (openItemScreenController != null) {
                // The source first: the controller's info bar needs it
                openItemScreenController.setSourcePlugin(this);
                openItemScreenController.setController(controller);
            }
        }
        return openItemScreenController;
    }

    /**
     * @return a new controller of the screen that opens the source's items, or null (the default)
     */
    protected OpenItemScreenController createOpenItemScreenController() {
        return null;
    }

    /**
     * Creates the task that saves a cloud item into the gallery or the device folder. Its
     * network failures are retried with the strategy, on the application's network executor.
     *
     * @param url the item's remote URL
     * @param name the item's name
     * @param id the item's id
     * @param directory the gallery or device directory
     * @param tempDirectory the directory of the file while it is downloaded
     * @param metadata the table of the item
     * @param autoOpen true to have the item opened once saved
     * @param localization the texts (unused by the default task)
     * @param rescheduleStrategy when to try again after a network error; null for never
     * @return the task, not scheduled
     */
    public ItemDownloadTask createDownloadItemToGalleryTask(String url, String name, Long id,
            String directory, String tempDirectory, Table metadata, boolean autoOpen,
            Localization localization, RescheduleStrategy rescheduleStrategy) {
        // The task runs on the controller's network executor, so this needs init to have run. The
        // localization argument is not passed to it.
        ItemDownloadToGalleryTask task = new ItemDownloadToGalleryTask(url, name, id, directory,
                tempDirectory, metadata, autoOpen, rescheduleStrategy,
                controller.getNetworkTaskExecutor(), 9);
        // The sync source is null before init, in which case the task gets null.
        task.setSyncSource(getSyncSource());
        return task;
    }

    /**
     * @return the table of the items kept out of the user's digital life
     */
    public abstract Table getExcludedMetadataTable();

    /**
     * @return the source id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the source tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the source's name for the user
     */
    public String getLabel() {
        // Needs init, because localization is null before it.
        return localization.getLanguageWithSource("source_label", tag);
    }

    /**
     * @return the configuration of the source, set by init
     */
    public SourcePluginConfig getConfig() {
        return config;
    }

    /**
     * @return the sync source, set by init
     */
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * @return the folders of the user's items
     */
    public Folders getFolders() {
        // The folders come from the shared folders source of the controller's plugin manager, not
        // from this source, so this needs init.
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }

    /**
     * @return the labels used on the source's items, none by default
     */
    public Vector<Label> getLabelsForSource() {
        // Returns a new empty Vector on each call, so a caller may change it freely.
        return new Vector<Label>();
    }

    /**
     * @param item a row added to the metadata table, or an update of one (its key and the fields
     *        written)
     * @return true if the change shows on the item's view
     */
    public boolean isItemViewUpdated(Tuple item) {
        // True as soon as one view column is defined in the tuple. For example, an update writing
        // only "name" returns true on the first column, while one writing only other columns
        // returns false. Every listed column must be known to the tuple's schema.
        for (int i = 0; i < VIEW_COLUMNS.length; i++) {
            if (!item.isUndefined(item.getColIndexOrThrow(VIEW_COLUMNS[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the items are ordered by their last modification
     */
    public boolean isLastModifiedDisplayedFirst() {
        return false;
    }

    /**
     * @return true for the sources of media files
     */
    public boolean isMedia() {
        return false;
    }

    /**
     * @return true if the source's items can be played
     */
    public boolean isSourcePlayable() {
        return false;
    }

    /**
     * @return true if the items selected in multi-select mode can be played
     */
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    /**
     * @return true if the source's items can be shared
     */
    public boolean isSourceSharable() {
        return true;
    }

    /**
     * @param codec the codec of an item, or null
     * @return true if the device can play items with this codec
     */
    public boolean isCodecSupported(String codec) {
        // By default every codec counts as playable, null included.
        return true;
    }

    /**
     * @return true if several items can be selected at once
     */
    public boolean supportsMultiSelect() {
        return false;
    }

    /**
     * @return true if empty files are items of this source
     */
    public boolean supportsEmptyItems() {
        return true;
    }

    /**
     * @return true if the user chooses which items to upload
     */
    public boolean getSupportsSelectiveUpload() {
        return false;
    }

    /**
     * @param sapiDataType the type of the source's data on the server
     */
    public void setSapiDataType(String sapiDataType) {
        this.sapiDataType = sapiDataType;
    }

    /**
     * @return the type of the source's data on the server (its SAPI data type), or null
     */
    public String getSapiDataType() {
        // Null until setSapiDataType is called.
        return sapiDataType;
    }

    /**
     * @return the monitor that tells whether a synchronization of the source is running
     */
    public SourceMonitor getMonitor() {
        return monitor;
    }

    /**
     * Creates a thumbnail for the source's bar in the all-contents overview.
     *
     * @param screen the screen that shows the bar
     * @return the thumbnail, or null for a source whose items have no thumbnails
     */
    public ThumbnailView createSummaryThumbnailView(Screen screen) {
        return null;
    }

    /**
     * @return which items of the source carry which labels, or null for a source without labels
     */
    public LabelMembership getLabelMembership() {
        // Null means no label filtering: a MediaOrderedView built with it rejects label queries.
        return null;
    }

    /**
     * @param defaultMimeType the MIME type that the source's items are converted to
     */
    public void setDefaultMimeType(String defaultMimeType) {
        this.defaultMimeType = defaultMimeType;
    }

    /**
     * @param emptyHint the text shown while the source has no item
     */
    public void setEmptyHint(String emptyHint) {
        this.emptyHint = emptyHint;
    }

    /**
     * @return the text shown while the source has no item
     */
    public String getEmptyHint() {
        return emptyHint;
    }

    /**
     * @param saveOptionLabel the label of the option that saves items on the device
     */
    public void setSaveOptionLabel(String saveOptionLabel) {
        this.saveOptionLabel = saveOptionLabel;
    }

    /**
     * @return the label of the option that saves items on the device
     */
    public String getSaveOptionLabel() {
        return saveOptionLabel;
    }

    /**
     * @param key the key of the text shown while items are saved on the device
     */
    public void setSavingItemsUserMessageKey(String key) {
        this.savingItemsUserMessageKey = key;
    }

    /**
     * @return the key of the text shown while items are saved on the device
     */
    public String getSavingItemsUserMessageKey() {
        return savingItemsUserMessageKey;
    }

    /**
     * @param key the key of the text shown when items have been saved on the device
     */
    public void setSaveItemsCompletedUserMessageKey(String key) {
        this.saveItemsCompletedUserMessageKey = key;
    }

    /**
     * @param key the key of the text shown when items could not be saved on the device
     */
    public void setSaveItemsFailedUserMessageKey(String key) {
        this.saveItemsFailedUserMessageKey = key;
    }

    public String toString() {
        // For example, id 16 with tag t gives "SourcePlugin[16,t]".
        return "SourcePlugin[" + id + "," + tag + "]";
    }
}
