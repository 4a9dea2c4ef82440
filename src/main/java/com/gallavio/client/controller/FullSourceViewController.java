package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.FullSourceViewContainer;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class contains the general controller logic of the full source views.
 * This controller is intended to provide all the main items that are shared
 * between different views that have similar features, for example the photo and
 * video views or the logical folders which show thumbnails of the medias.
 */
public abstract class FullSourceViewController implements WidgetController {

    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();

    /**
     * Definition of action bar ids used for multi-select option
     *
     */
    public static class MultiSelectActionBarIds {
        public static final int CANCEL  = 1;
    }

    /**
     * The associated fullSourceView
     */
    protected FullSourceView view;

    /**
     * The controller
     */
    protected Controller controller;

    /**
     * The localization manager
     */
    protected Localization localization;

    /**
     * The customization manager
     */
    protected Customization customization;

    /**
     * The display manager
     */
    protected DisplayManager displayManager;

    /**
     * The source plugin used to actually get the data for this source.
     */
    protected SourcePlugin sourcePlugin;

    /**
     * The items currently selected (the vector contains item ids)
     */
    protected final Vector<Long> selectedItems = new Vector();

    /**
     * The owned items currently selected (the vector contains item ids).
     * These items are also present in selectedItems.
     */
    protected final Vector<Long> selectedCopyrightedItems = new Vector();

    /*
     * Multi select mode flag
     */
    protected boolean multiSelectEnabled = false;

    // Handler for the metadata events notified on the bus
    private MetadataTableEventHandler metadataTableEventHandler;

    // Listener for events on the metadata table
    private BasicTableEventListener metadataTableEventListener;

    // Handler for the folders events notified on the bus
    private FoldersTableEventHandler foldersTableEventHandler;

    // Listener for events on the folders table
    private BasicTableEventListener foldersTableEventListener;

    private boolean registeredOnBus = false;

    // Listener for changes on the configuration (on the bus)
    private ConfigurationChangeListener configurationChangeListener;

    // Listener for changes on the ItemPlayer status
    private ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener;

    private int numberOfSelectedCloudOnlyItems = 0;

    // Data
    private Object metadata;
    private Object foldersData;

    private boolean marksLayerOverThumbnailsEnabled = true;

    // Filter support - for folders - on label and for the search string
    private Folder    filterByFolder;
    private FolderTree filterByFolderTree;
    private Label     filterByLabel;
    private String    filterBySearch;

    public FullSourceViewController(FullSourceView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        // Must be assigned before registerBusListenerIfNeeded, which reads the plugin and its
        // metadata table.
        this.sourcePlugin = view.getSourcePlugin();
        registerBusListenerIfNeeded();
    }

    public void initView() {
        // Disable folder panel by default
        view.setMetadataActive(true);
        view.setFoldersActive(false);
        refreshAll();
    }

    /**
     * Enables or disables the multiselect mode
     * @param enabled
     */
    public boolean setMultiSelectEnabled(final boolean enabled) {
        // Ensure we are always on UI thread when updating the view
        view.runOnUIThread(new Runnable() {
            // The flag is only read and written on the UI thread. The enter and exit hooks run
            // once per real change, and setting the same value again does nothing.
            public void run() {
                if (multiSelectEnabled != enabled) {
                    multiSelectEnabled = enabled;
                    if (isMultiSelectEnabled()) {
                        enterMultiSelectMode();
                    } else {
                        exitMultiSelectMode();
                    }
                }
            }
        });
        // Always true, even though the change may not have been applied yet.
        return true;
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    public boolean isMultiSelectSupported() {
        return sourcePlugin.supportsMultiSelect();
    }

    public Table getDataTable() {
        return sourcePlugin.getMetadataTable();
    }

    protected void enterMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "enterMultiSelectMode");
        }

        // Refresh the folders view in order to reset the view state. This
        // has to be done also when the folder filter is not set to support
        // the case when folders are used for the "place into" action and
        // the folder section should not be enabled
        refreshFoldersDataView();
    }

    protected void exitMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exitMultiSelectMode");
        }

        // If the search is active the search bar should be disabled
        if (isSearchActive()) {
            cancelFilterBySearch();
            setSearchActive(false);
        }

        unselectAllItems();
    }

    public void unselectAllItems() {
        selectedItems.clear();
        selectedCopyrightedItems.clear();
        numberOfSelectedCloudOnlyItems = 0;
        selectedItemsChanged();
        // Update the view so that checkboxes aren't selected anymore
        refreshMetadataView();
    }

    public void selectAllItems() {
        selectedItems.clear();
        selectedCopyrightedItems.clear();
        numberOfSelectedCloudOnlyItems = 0;
        MediaSetView mediaSetView = getMetadataMediaSetView();
        for (int i=0;i<mediaSetView.getCount();++i) {
            Long itemId = mediaSetView.getItemAt(i);
            Tuple item = getTupleForItemId(itemId);

            // Add to the set only if the size of the item respects the max size constraint (a
            // limit of 0 or less means none)
            if (sourcePlugin.getConfig().getMaxItemSize() <= 0
                    || sourcePlugin.getConfig().getMaxItemSize() > item.getLongField(item.getColIndexOrThrow("size"))) {
                selectedItems.add(mediaSetView.getItemAt(i));
                if (isCopyrighted(item)) {
                    selectedCopyrightedItems.add(itemId);
                } else if (isCloudOnly(item)) {
                    ++numberOfSelectedCloudOnlyItems;
                }
            }
        }

        // alert if not all the items have been selected
        if (mediaSetView.getCount() != selectedItems.size()) {
            String errorMsg = localization.getLanguageWithSource("multiselect_all_cannot_select_for_size", sourcePlugin.getTag());
            String maxSizeFormatted = StringUtil.getFormattedSize(sourcePlugin.getConfig().getMaxItemSize(),
                                           localization.getLanguage("accountsettings_unitsMB"),
                                           localization.getLanguage("accountsettings_unitsGB"));
            errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            displayManager.showMessage((Screen)view.getContainerUiScreen(), errorMsg);
        }

        selectedItemsChanged();
        // Update the view so that checkboxes are actually selected
        refreshMetadataView();
    }

    /**
     * Return the subset of selected items that are part of the local dataset
     * @return a vector containing local items selected by the used
     */
    protected Vector<Long> localItems(Vector<Long> selectedItemsIds) {
        Vector<Long> localItems = new Vector<Long>();
        for (Long itemId : selectedItemsIds) {
            // isCloudOnly returns false for a null tuple, so an id with no row in the table is
            // kept as local.
            if (!isCloudOnly(MediaMetadata.retrieveItemTuple(itemId, getDataTable()))) {
                localItems.add(itemId);
            }
        }
        return localItems;
    }

    /**
     * Called by the thumbnail views, when they are clicked. This may open a new
     * screen since at this moment this is the tipical behaviour on a mobile
     * device. As soon the user interface is completed a more appropriate
     * mechanism should be implemented.
     * @param tv the thumbnail view representing the item
     */
    public void onThumbnailClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailClicked - id: "+tv.getItemId());
        }
        if (isMultiSelectEnabled()) {
            if (tv.isItemSelected()) {
                unselectItem(tv);

                // Disable multi select menu if the last element has been unselected on SelectiveUploadScreen
                if(view.getContainerUiScreen() instanceof SelectiveUploadScreen && getSelectedItemsCount() == 0) {
                    setMultiSelectEnabled(false);
                    updateActionBarTitle();
                }

            } else {
                checkAndSelectItem(tv);
            }
        } else {
            Previewer previewer = new Previewer(tv.getItemId(), getMetadataMediaSetView(), sourcePlugin, controller);
            previewer.open();
        }
    }

    /**
     * Called by the folder views, when they are clicked.
     * @param fv the folder view representing the folder
     */
    public void onFolderClicked(FolderView fv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onFolderClicked: "+fv.getFolder());
        }

        // When multi select is enabled the folders should not alter the view
        // so nothing is done. As soon as the multi select is enabled the
        // folders should be automatically disabled, see that method for the
        // details
        if (isMultiSelectEnabled() == false) {
            filter(fv.getFolder());
        }
    }

    protected String computeActionBarTitle(boolean isMultiselectEnabled) {
        // Precedence is label, then folder, then plain multi-select, then enabled, then disabled.
        // Multi-select replaces the label and folder titles. Returns null when this view is not
        // current and not a selective upload view.
        String title = null;
        if (isCurrentFullSourceView()) {
            if (filterByLabel != null) {
                Log.debug(TAG_LOG, "We are in label mode");
                title = localization.getLanguageWithSource("actionbar_items_filtered_with_label", sourcePlugin.getTag());
                title = StringUtil.replaceAll(title, "${LABEL}", filterByLabel.getDescription());

                // update item count
                title = updatePreviewablesCount(title, String.valueOf(getMetadataSize()));

                // multi-select mode into label mode
                if (isMultiSelectEnabled()) {
                    Log.debug(TAG_LOG, "We are in multi-select mode into label mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }
            } else if (filterByFolder != null) {
                Log.debug(TAG_LOG, "We are in folder mode");
                title = localization.getLanguageWithNumber("actionbar_items_filtered_with_folder", getMetadataSize());
                title = StringUtil.replaceAll(title,
                        "${FOLDER}", filterByFolder.getName());

                // multi-select mode into folder mode
                if (isMultiSelectEnabled()) {
                    Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }
            } else if (isMultiSelectEnabled()) {
                Log.debug(TAG_LOG, "We are in multi-select mode");
                // multi-select mode into normal mode
                title = getActionBarTitleStringWithMultiSelectEnabled();

            } else if (sourcePlugin.getConfig().getEnabled()) {
                Log.debug(TAG_LOG, "We are in normal mode and source is enabled");
                // normal mode
                title = localization.getLanguageWithNumber("actionbar_items",
                        sourcePlugin.getTag(), getMetadataSize());
            } else {
                Log.debug(TAG_LOG, "We are in normal mode but source is disabled");
                // if the source is disabled and no filter has been activated, show
                // the name of the source
                title = sourcePlugin.getLabel();
            }
        } else if (this instanceof SelectiveUploadViewController) {
            Log.debug(TAG_LOG, "We are in selective upload view");
            // SelectiveUpload Screen
            title = getActionBarTitleStringWithMultiSelectEnabled();
        }
        return title;
    }

    /**
     * Keeps the text up to and including the first '(' and appends the count and ')'. Example:
     * "Photos (12)" with "5" gives "Photos (5)". Text after the ')' is dropped, and a title
     * without '(' is returned unchanged.
     */
    private String updatePreviewablesCount(String title, String number) {
           String newTitle = title;

           if (title.contains("(")) {
            newTitle = title.substring(0, title.indexOf('(')+1) + number + ")";
        }

           return newTitle;
    }

    private String getActionBarTitleStringWithMultiSelectEnabled() {
        String titleMultiSelect = null;

        int count = getSelectedItemsCount();
        // Example: 3 selected replaces ${N} with "3". With none selected, the prompt to select
        // items is shown instead.
        if (count > 0) {
            titleMultiSelect = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                    "${N}", String.valueOf(count));
        } else {
            titleMultiSelect = localization.getLanguage("actionbar_select_items");
        }
        return titleMultiSelect;
    }

    public abstract void updateActionBarTitle();

    /**
     * Called by the thumbnails view, when they are long clicked. This will
     * activate the selection mode with this item selected.
     * @param tv the thumbnail view representing the item
     */
    public void onThumbnailLongClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailLongClicked");
        }
        // If multi select is not supported, return without doing anything
        if (isMultiSelectSupported()) {
            // Selection happens right away, even if enabling multi-select is still pending on the
            // UI thread.
            if (!isMultiSelectEnabled()) {
                setMultiSelectEnabled(true);
            }
            if (!tv.isItemSelected()) {
                checkAndSelectItem(tv);
            }
        }
    }

    /**
     * Checks and selects the (thumbnail view) item if it is in a priori selectable state
     * and is currently in a selectable state.
     * It displays a message if an item is not selectable
     * @param tv
     */
    protected void checkAndSelectItem(ThumbnailView tv) {
        // The local-only check comes before the subclass hook. A null from isItemSelectable means
        // the item can be selected.
        if (isLocalItemSelectable() == false && MediaMetadata.isLocalOnlyItem(tv.getItem())) {
            String message = localization.getLanguage("multiselect_msgLocalItems");
            displayManager.showMessage((Screen)view.getContainerUiScreen(), message);

        } else {
            String errorMsg = isItemSelectable(tv.getItem());

            // If some error message is present, show a message to the user
            if (errorMsg != null) {
                displayManager.showMessage((Screen)view.getContainerUiScreen(), errorMsg);
            } else {
                selectItem(tv);
            }
        }
    }

    /**
     * Indicates if local items can be selected or not.
     */
    public boolean isLocalItemSelectable() {
        return true;
    }

    /**
     * Tells if an specific item is in a selectable state
     * and returns an appropriate error message if the item is not selectable
     * @param item
     */
    protected String isItemSelectable(Tuple item) {
        return null;
    }

    private void selectItem(ThumbnailView tv) {
        tv.setItemSelected(true);
        selectItem(tv.getItemId());
    }

    private void selectItem(Long itemId) {
        selectedItems.add(itemId);
        Tuple tupleItem = getTupleForItemId(itemId);
        if (isCopyrighted(tupleItem)) {
            selectedCopyrightedItems.add(itemId);
        } else if (isCloudOnly(tupleItem)) {
            ++numberOfSelectedCloudOnlyItems;
        }
        selectedItemsChanged();
    }

    private void unselectItem(ThumbnailView tv) {
        tv.setItemSelected(false);
        unselectItem(tv.getItemId());
    }

    private void unselectItem(Long itemId) {
        Tuple tupleItem = getTupleForItemId(itemId);
        if (isCloudOnly(tupleItem)) {
            --numberOfSelectedCloudOnlyItems;
        }
        // itemId is a Long, so this calls remove(Object) and removes by value. With a primitive
        // long it would be taken as an index.
        selectedItems.remove(itemId);
        selectedCopyrightedItems.remove(itemId);
        selectedItemsChanged();
    }

    public void selectedItemsChanged() {
       updateActionBarTitle();
       updateActionBarActions();
    }

    protected abstract boolean updateActionBarActions();

    public boolean isItemSelected(ThumbnailView tv) {
        return selectedItems.contains(tv.getItemId());
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live vector, so changes made by the caller change the selection directly.
     */
    public Vector getSelectedItemsIds() {
        return selectedItems;
    }

    public int getSelectedCopyrightedItemsCount() {
        return selectedCopyrightedItems.size();
    }

    public Vector getSelectedCopyrightedItemsIds() {
        return selectedCopyrightedItems;
    }

    public boolean areAllItemsSelected() {
        // With no items and nothing selected this is true.
        return (getSelectedItemsCount() == getMetadataSize());
    }

    public boolean areSomeItemsSelected() {
        // False when nothing or everything is selected.
        return (getSelectedItemsCount() > 0 && getSelectedItemsCount() < getMetadataSize());
    }

    /**
     * Handle back pressed event
     */
    public boolean backPressed() {
        boolean handled = false;
        // If multi select is enabled, cancel it
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else if ((isFiltered() || isSearchActive()) && isFilteredByFolder()) {
            // back key filtered a folder subfolders
            Folder folderFilter = getFolderFilter();
            handled = filterOnFirstAvailableParent(folderFilter);
        }

        // Update the title on the action bar as it may change with the code above.
        updateActionBarTitle();

        // Return the handler result
        return handled;
    }

    public boolean searchPressed() {
        boolean handled = true;
        // Toggles the bar only while no search text is set. A view without search support reports
        // the key as not handled.
        if (supportsSearchFilter() && !isFilteredBySearch()) {
            setSearchActive(!isSearchActive());
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Tells if the search filter is active
     */
    public boolean isSearchActive() {
        boolean active = false;
        // Driven by the search text, not by the bar. Showing an empty bar leaves this false.
        if (supportsSearchFilter()) {
            String constraint = filterBySearch;
            if (!StringUtil.isNullOrEmpty(constraint)) {
                active = true;
            }
        }
        return active;
    }

    public void setSearchActive(boolean active) {
        if (supportsSearchFilter()) {
            view.setSearchBarActive(active);
            if (!active) {
                // Hiding the bar clears every filter, including label and folder, not just the
                // search.
                cancelFilter();
            }
        } else {
            // If no search on this view, make sure it is not active
            view.setSearchBarActive(false);
        }
    }

    /**
     * Return true if current full source view is part of a container.
     * If container is not FullSourceViewContainer or view is not part of
     * it, return false.
     */
    protected boolean isCurrentFullSourceView() {
        boolean current = false;
        Object container = view.getContainerUiScreen();
        // The same view instance must be the container's current view; any other container type
        // gives false.
        if(container instanceof FullSourceViewContainer) {
            FullSourceView currentView = ((FullSourceViewContainer) container).getCurrentFullSourceView();
            if(currentView == view) {
                current = true;
            }
        }
        return current;
    }

    /*
     *
     * VIEW TYPE CALLBACKS
     *
     */


    /**
     * Creates a new item thumbnail view used to display items (usually photos
     * and videos). At this time only one type of thumbnail item view should be
     * returned by thos method.
     * @return a new thumbnails view
     */
    public abstract ThumbnailView createThumbnailView();

    /**
     * Binds an existing thumbnail view to the given item, so that view
     * objects can be reused instead of creating new ones for each item.
     * @param view the thumbnail view to bind
     * @param item the item to show in the view
     */
    public void bindThumbnailViewWithItem(ThumbnailView view, Tuple item) {
        // Apply common settings for all items
        view.setMarksEnabled(isMarksLayerOverThumbnailsEnabled());
        view.setCloudMarkEnabled(isCloudMarkOverThumbnailsEnabled());
        view.setDeviceMarkEnabled(isDeviceMarkOverThumbnailsEnabled());

        // setItem runs first because isItemSelected reads the id back from the view. Selection is
        // re-applied on every bind because views are reused, and a reused view would otherwise
        // keep the previous item's checkbox state.
        view.setItem(item);
        view.setItemSelected(isItemSelected(view));
    }

    /**
     * Return a new folder view used to display items folders in the folders
     * tab when navigation through logical folders is enabled. This can also
     *  return null if tab switching is used to navigate logical folders.
     * @return a new folders view
     */
    public abstract FolderView createFolderView();

    /**
     * See bindThumbnailViewWithItem for an explanation.
     * @param view
     * @param item
     */
    public void bindFolderViewWithItem(final FolderView view, Tuple item) {
        // Apply common settings for all items
        Folder folder = Folders.createFolderFromTuple(item);

        view.setFolder(folder);
        // Folders are disabled during multi-select so clicks cannot change the filter. The
        // listener is reset on each bind for reused views.
        view.setViewEnabled(!isMultiSelectEnabled());
        view.setOnClickListener(new OnClickListener() {
            public void onClick() {
                FullSourceViewController.this.onFolderClicked(view);
            }
        });
    }

    /*
     * Implementations have to return the action mode for the current view.
     * This is not very nice since the interface requires a generic Object but
     * this is the cleanest way till now to handle actions on the action bar
     *
     * @returns the implementation action mode or null if not supported
     */
    public abstract Object getActionMode();

    /*
     *
     * End VIEW TYPE CALLBACKS
     *
     */

    public boolean runOnSeparateThread() {
        return false;
    }

    public void onDestroy() {
        // Handlers are unregistered from the bus before their listeners are detached and the
        // daemon threads are stopped. The fields are nulled afterwards, so a second call would
        // fail on the null handlers.
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
        BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, configurationChangeListener);
        BusService.unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
        registeredOnBus = false;
        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;

        metadataTableEventListener.onDestroy();
        metadataTableEventListener = null;

        foldersTableEventHandler.setListener(null);
        foldersTableEventHandler = null;

        foldersTableEventListener.onDestroy();
        foldersTableEventListener = null;
    }

    public void onPause() {

    }

    public void onResume(Widget widget) {
        // The widget passed in replaces the current view. Registering again does nothing while the
        // handlers are still on the bus.
        view = (FullSourceView)widget;
        registerBusListenerIfNeeded();
    }

    protected FoldersPlugin getFoldersPlugin() {
        return controller.getSourcePluginManager().getFoldersSource();
    }

    protected Folders getFolders() {
        return getFoldersPlugin().getFolders();
    }

    protected void registerBusListenerIfNeeded() {
        // The flag prevents double registration when onResume repeats. Handlers are created once
        // and reused, and are only rebuilt after onDestroy has nulled them.
        if (!registeredOnBus) {
            // Register a message handler on the bus in order to notify async table modifications

            if (metadataTableEventHandler == null) {
                // Built from getDataTable(), so sourcePlugin must be set first; the constructor
                // assigns it before calling this.
                metadataTableEventHandler = new MetadataTableEventHandler(getDataTable(), sourcePlugin);
                metadataTableEventListener = new BasicTableEventListener(new Runnable() {
                    public void run() {
                        reloadMetadata();
                    }
                });
                metadataTableEventHandler.setListener(metadataTableEventListener);
            }
            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);

            if (foldersTableEventHandler == null) {
                foldersTableEventHandler = new FoldersTableEventHandler();
                foldersTableEventListener = new BasicTableEventListener(new Runnable() {
                    public void run() {
                        reloadFoldersData();
                    }
                });
                foldersTableEventHandler.setListener(foldersTableEventListener);
            }
            BusService.registerMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);

            // Register on configuration changes
            if (configurationChangeListener == null) {
                configurationChangeListener = new ConfigurationChangeListener(sourcePlugin);
            }
            BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, configurationChangeListener);

            if (itemPlayerStatusChangeListener == null) {
                itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();
            }
            
            // Selective upload views don't listen to item player status changes
            if (!(this instanceof SelectiveUploadViewController)) {
                BusService.registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
            }

            registeredOnBus = true;
        }
    }

    /**
     * Convenience methods which reloads the metadata list, update the content
     * in the view and refresh the action bar title.
     */
    public void reloadMetadata() {
        invalidateMetadata();
        refreshMetadataView();
    }

    public void reloadFoldersData() {
        // Re-reads the filter folder so the view uses its current state rather than the stale
        // object.
        Folder currentFolder = getFolderFilter();
        if (currentFolder != null) {
            filterByFolder = getFolders().retrieveFolder(currentFolder.getId());
            if (filterByFolder == null) {
                // When the existing folder is deleted, check if there is an available parent
                if (filterOnFirstAvailableParent(currentFolder) == false) {
                    // filter by the current folder has been canceled: it is set back so that
                    // the cancel sees it and reloads everything
                    filterByFolder = currentFolder;
                    cancelFilterByFolder();
                }
                // filter() or the cancel already reloads everything, so the folder reload below is
                // skipped.
                return;
            }
            // Rebuilt from the fresh folder so later parent lookups follow the current hierarchy.
            filterByFolderTree = new FolderTree(filterByFolder);
        }
        invalidateFoldersData();
        refreshFoldersDataView();
    }

    private boolean filterOnFirstAvailableParent(Folder folder) {
        if (filterByFolderTree != null && folder != null) {
            Folder parent = filterByFolderTree.getFirstAvailableParent(folder.getId());
            if (parent != null) {
                filter(parent);
                return true;
            }
        }
        return false;
    }

    public void reloadAll() {
        // Update the folders view state
        setFoldersActive(isFilteredByFolder());

        // Reload the data
        reloadMetadata();
        reloadFoldersData();
    }

    /**
     * Updates the metadata view in order to reflect changes in the
     * metadata (usually changes the list of items to show)
     */
    public void refreshMetadataView() {
        // The title is updated even when there is no view.
        if(view != null) {
            view.updateMetadata(getMetadata());
        }

        updateActionBarTitle();
    }

    /**
     * Same as for the metadata, updates the folders view in order to
     * reflect changes in the visualized information (usually the list
     * of folders)
     */
    public void refreshFoldersDataView() {
        if(view != null) {
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    public void refreshAll() {
        if(view != null) {
            view.updateMetadata(getMetadata());
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    public Object getMetadata() {
        // Lazy cache cleared by invalidateMetadata. A null result from computeMetadata is
        // recomputed on every call.
        if (metadata == null ) {
            metadata = computeMetadata();
        }
        return metadata;
    }

    public Object getFoldersData() {
        if (foldersData == null) {
            foldersData = computeFoldersData();
        }
        return foldersData;
    }

    public abstract Object computeMetadata();
    public abstract Object computeFoldersData();
    public abstract int getMetadataSize();

    protected void invalidateMetadata() {
        metadata = null;
    }

    protected void invalidateFoldersData() {
        foldersData = null;
    }

    protected void setMetadataActive(boolean active) {
        view.setMetadataActive(active);
    }

    protected void setFoldersActive(boolean active) {
        view.setFoldersActive(active);
    }

    /**
     * Helper method implement common actions on the methods that have more
     * than one selected item (this is used for example for multi selective actions).
     * @param ids item ids to save
     */
    protected void saveItems(Vector ids) {
        Screen screen = (Screen)view.getContainerUiScreen();
        SaveItemsTrigger trigger = new SaveItemsTrigger(sourcePlugin, controller);
        trigger.saveItems(screen, ids);
    }


    /**
     * Helper method implement common actions on the methods that have more
     * than one selected item (this is used for example for multi selective actions).
     * @param ids item ids to share
     * @return the share options for the dropdown
     */
    protected DialogOption[] shareItemsDropdown(Vector ids, boolean hasCopyrightedItems) {
        Screen screen = (Screen)view.getContainerUiScreen();
        Vector items = new Vector();
        // Copied so that later selection changes do not alter the list given to the dialog.
        items.addAll(ids);

        OpenItemDialogController dialog = new ShareDialogController(items, sourcePlugin, screen,
                                                                controller, false, hasCopyrightedItems);
        return dialog.getDropdownShareOptions();
    }

    private Tuple getTupleForItemId(Long itemId) {
        return MediaMetadata.retrieveItemTuple(itemId, getDataTable());
    }

    private boolean isCopyrighted(Tuple item) {
        return MediaMetadata.isCopyrighted(item);
    }

    /**
     * Tells if the item is a cloud only, i.e. a file which is available only
     * on the cloud.
     * @param item the item to check
     * @return true if the item is a cloud item only
     */
    protected boolean isCloudOnly(Tuple item) {
        boolean cloudOnly = false;
        if (item != null) {
            int mediaSyncStatusCol      = item.getColIndexOrThrow("sync_status");
            int uploadContentStatusCol  = item.getColIndexOrThrow("upload_content_status");
            // An item counts as cloud only when three things hold. sync_status is undefined or not
            // 2. upload_content_status is undefined or equal to 2. The path is empty, undefined or
            // starts with "http". A null tuple gives false.
            if ((item.isUndefined(mediaSyncStatusCol) || item.getLongField(mediaSyncStatusCol).longValue() != 2L) &&
                ( item.isUndefined(uploadContentStatusCol) || item.getLongField(uploadContentStatusCol).longValue() == 2L)) {
                // Check if the item has a path set, if not then this is a cloud
                // only item. In case it is undefined we also assume it's a cloud item.
                // It is very important for local items to return the path!!
                int itemPathIdx = item.getColIndexOrThrow("item_path");
                String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIdx);
                if (StringUtil.isNullOrEmpty(itemPath) || itemPath.startsWith("http")){
                    cloudOnly = true;
                }
            }
        }
        return cloudOnly;
    }

    public boolean isMarksLayerOverThumbnailsEnabled() {
        return marksLayerOverThumbnailsEnabled;
    }

    public void setMarksLayerOverThumbnailsEnabled(boolean marksLayerOverThumbnailsEnabled) {
        this.marksLayerOverThumbnailsEnabled = marksLayerOverThumbnailsEnabled;
    }

    public boolean isCloudMarkOverThumbnailsEnabled() {
        return controller.getConfiguration().isCloudMarkDisplayed();
    }

    public boolean isDeviceMarkOverThumbnailsEnabled() {
        return controller.getConfiguration().isDeviceMarkDisplayed();
    }

    /**
     * Filter the view based on a search string
     * @param filterBySearch
     */
    public void filter(String filterBySearch) {
        this.filterBySearch = filterBySearch;
        reloadAll();
    }

    /**
     * Filter the view base on a label
     * @param label the label to limit data to
     */
    public void filter(Label label) {
        filterByLabel = label;
        reloadAll();
    }

    /**
     * Filter the view base on a folder
     * @param folder the folder to limit data to
     */
    public void filter(Folder folder) {
        filterByFolder = folder;
        filterByFolderTree = new FolderTree(folder);
        reloadAll();
    }

    /**
     * Filter the view by the magic folder.
     */
    public void filterFromMagicFolder() {
        Folder magicFolder = getFolders().retrieveMagicFolder();
        filter(magicFolder);
    }

    /**
     * Cancel the filter based on label, folder or search
     */
    public void cancelFilter() {
        // Fields are always cleared. The reload happens only if some filter was set.
        boolean doReload = true;
        if (isFilteredByFolder() == false && isFilteredByLabel() == false &&
                isFilteredBySearch() == false) {
            doReload = false;
        }
        filterBySearch   = null;
        filterByLabel    = null;
        filterByFolder   = null;
        filterByFolderTree = null;

        if (doReload) {
            reloadAll();
        }
    }

    public void cancelFilterBySearch() {
        boolean doReload = isFilteredBySearch();
        filterBySearch   = null;
        if (doReload) {
            reloadAll();
        }
    }

    public void cancelFilterByLabel() {
        boolean doReload = isFilteredByLabel();
        filterByLabel   = null;
        if (doReload) {
            reloadAll();
        }
    }

    /**
     * Cancel the filter by folder
     */
    public void cancelFilterByFolder() {
        boolean doReload = isFilteredByFolder();
        filterByFolder   = null;
        filterByFolderTree = null;
        if (doReload) {
            reloadAll();
        }
    }

    /**
     * @return true if view is currently filtered on at least one thing.
     */
    public boolean isFiltered() {
        return isFilteredByLabel() || isFilteredByFolder() || isFilteredBySearch();
    }

    /**
     * @return true if view is currently filtered by a label
     */
    public boolean isFilteredByLabel() {
        return getLabelFilter() != null;
    }

    /**
     * Return the current label bound to the view
     * @return the current label, null if not label is set
     */
    public Label getLabelFilter() {
        return filterByLabel;
    }

    /**
     * @return true if view is currently filtered by a folder
     */
    public boolean isFilteredByFolder() {
        return getFolderFilter() != null;
    }

    /**
     * Return the current folder bound to the view
     * @return the current folder, null if not folder is set
     */
    public Folder getFolderFilter() {
        return filterByFolder;
    }

    /**
     * @return true if view is currently filtered by at least one search
     * constraints.
     */
    public boolean isFilteredBySearch() {
        // An empty search string counts as no search filter.
        return StringUtil.isNotNullNorEmpty(getSearchFilter());
    }

    /**
     * @return returns the search string used as a filter
     */
    public String getSearchFilter() {
        return filterBySearch;
    }

    protected abstract MediaSetView getMetadataMediaSetView();

    /**
     * Tells if folder filter can be used.
     */
    public abstract boolean supportsFolderFilter();

    /**
     * Tells if label filter can be used.
     */
    public abstract boolean supportsLabelFilter();

    /**
     * Tells if search filter can be used.
     */
    public abstract boolean supportsSearchFilter();

    /**
     * Refreshes the thumbnails when an item player reports a status change for this source.
     */
    private class ItemPlayerStatusChangeMessageListener implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                }

                ItemPlayer.ItemPlayerStatusChangeMessage m = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
                // Identity comparison: only messages for this controller's own plugin refresh the
                // view.
                if (sourcePlugin == m.getSourcePlugin()) {
                    refreshMetadataView();
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!");
                }
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }

    }

    /**
     * Applies configuration changes to this view's enabled state and content.
     */
    private class ConfigurationChangeListener implements BusMessageHandler {
        private SourcePlugin sourcePlugin;

        public ConfigurationChangeListener(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        public void receiveMessage(BusMessage message) {
            if (message instanceof Configuration.ConfigurationChangeMessage) {
                Configuration.ConfigurationChangeMessage changeMessage = (Configuration.ConfigurationChangeMessage)message;

                // Only changes of type 4 for this exact plugin instance touch the enabled state.
                // Data is reloaded only when the source is enabled.
                if (changeMessage.getType() == 4
                    && changeMessage.getSource() == sourcePlugin) {

                    boolean enabled = sourcePlugin.getConfig().getEnabled();

                    // re-enable the view according to the new status
                    view.setEnabled(enabled);

                    // reload the data
                    if (enabled) {
                        reloadAll();
                    }

                    // update the action bar text according to the new source enabling status
                    updateActionBarTitle();
                } else if (changeMessage.getType() == 5) {
                    refreshMetadataView();
                }
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Snapshot of a folder's ancestry, mapping each folder id to its parent id. It is built while
     * the folders still exist, so it can still walk up after some of them are deleted.
     */
    private class FolderTree {
        HashMap<Long, Long> map = new HashMap<Long, Long>();

        public FolderTree(Folder folder) {
            // Walks up until retrieveFolder returns null. The top folder's parent id is still
            // stored as a key's value.
            while (folder != null) {
                long folderId = folder.getId();
                long parentId = folder.getParentId();
                map.put(folderId, parentId);
                folder = getFolders().retrieveFolder(parentId);
            }
        }

        public Folder getFirstAvailableParent(long folderId) {
            Folder folder = null;
            // Skips ancestors that no longer exist. Example: chain 7 -> 4 -> 1 with 7 and 4
            // deleted. From 7 it maps to 4, which is not found. It then maps to 1, which is
            // returned. It returns null once the walk leaves the map.
            while (map.containsKey(folderId)) {
                folderId = map.get(folderId).longValue();
                folder = getFolders().retrieveFolder(folderId);
                if (folder != null) {
                    return folder;
                }
            }
            return null;
        }
    }

    /**
     * This class implements a deamon thread, that looks for changes on a
     * table. Chagnes have to be notified to this thread, which tweak this
     * information using the NOTIFICATION_DELAY timeout. After the timeout
     * the table changes are actually notified to the registered interested
     * entities.
     */
    private static class ChangesDaemonThread extends Thread {

        private final static long NOTIFICATION_DELAY = 1000;

        private volatile boolean cancelled = false;

        private final Object lock = new Object();

        private Runnable notification;

        /**
         * Constructor
         */
        public ChangesDaemonThread(Runnable notification) {
            // Daemon, so a listener that is never destroyed does not keep the process alive.
            setDaemon(true);
            this.notification = notification;
        }

        /**
         * Coalesces bursts of table changes into one callback. The first wake-up only marks a
         * change as pending. The thread then sleeps NOTIFICATION_DELAY and runs the notification
         * on the next pass. Example: changes at 0, 200 and 700 ms give one notification at about
         * 1000 ms. The callback runs on this thread, not on the UI thread.
         */
        public void run() {
            boolean pendingChanges = false;
            while (cancelled == false) {
                try {
                    synchronized(lock) {
                        // A notify() that arrives while the thread sleeps finds no waiter and is
                        // lost. That change is still covered because the pending notification runs
                        // right after the sleep.
                        if (pendingChanges) {
                            notification.run();
                        }
                        // The lock is held while the notification runs, so notifyLocalChange
                        // blocks until this wait() releases it. A change made during the callback
                        // therefore always wakes the thread again.
                        lock.wait();
                        pendingChanges = true;
                    }
                    Thread.sleep(NOTIFICATION_DELAY);
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Exception, while handling pending changes", t);
                }
            }
        }

        /**
         * Wakes up the thread to signal a table change
         */
        public void notifyLocalChange() {
            synchronized(lock) {
                lock.notify();
            }
        }

        public void cancel() {
            // Only sets the flag. The caller must also interrupt the thread to break out of wait()
            // or sleep(), as BasicTableEventListener.onDestroy does.
            cancelled = true;
        }
    }

    /**
     * Each instance starts its own ChangesDaemonThread in the constructor. onDestroy must be
     * called to stop it.
     */
    private static class BasicTableEventListener implements TableEventListener {

        private ChangesDaemonThread changesDaemonThread;

        public BasicTableEventListener(Runnable changeNotification) {
            changesDaemonThread = new ChangesDaemonThread(changeNotification);
            changesDaemonThread.start();
        }

        public void itemAdded(Tuple item) {
            changeReceived();
        }

        public void itemUpdated(Tuple item) {
            changeReceived();
        }

        public void itemRemoved(Long id) {
            changeReceived();
        }

        public void tableReset() {
            changeReceived();
        }

        private void changeReceived() {
            // Null after onDestroy, so late table events are ignored rather than failing.
            if (changesDaemonThread != null) {
                changesDaemonThread.notifyLocalChange();
            }
        }

        public void onDestroy() {
            // Cancel must be set before the interrupt so the loop exits once the interrupt lands.
            changesDaemonThread.cancel();
            changesDaemonThread.interrupt();
            changesDaemonThread = null;
        }

    }
}
