/*
 * A fragment that lists one source's media items and folders in a grid and swaps the grid for a
 * placeholder when the source is disabled or has nothing to show. onCreate takes shared services
 * from AppInitializer. Creating the view either initializes everything (a subclass-built
 * controller, a folders adapter and a metadata adapter, and a wrapper that joins them) or
 * reattaches the retained objects. The controller then pushes cursors through updateMetadata and
 * updateFolders, which pick the right container content before swapping the cursor on the UI
 * thread. A child label fragment can cover the grid for label filtering, back presses either pop
 * it or go to the controller, and scan-completed bus messages rebuild the view.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.TimeframeBucket;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.CursorQueryResult;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Subclasses provide the controller through createController and must call setSourcePlugin before
 * the view is created, because onCreateView and initialize read sourcePlugin and foldersPlugin
 * without null checks.
 */
public abstract class AndroidFullSourceView extends BasicFragment implements FullSourceView, BusMessageHandler {
    private static final String TAG_LOG = AndroidFullSourceView.class.getSimpleName();

    /**
     * The same name is used to push the label fragment onto the back stack and to pop it
     * inclusively in backPressed, so the two uses must stay equal.
     */
    private static final String LABEL_TRANSACTION_ID = "labeltransaction";

    /*
     * Visible status of the widget.
     */
    protected enum Status {
        /**
         * The grid is attached, but the controller reported zero metadata items when setListView
         * last rebuilt it.
         */
        EMPTY,
        /**
         * The source is disabled and the container holds only the placeholder from
         * setDisabledView.
         */
        DISABLED,
        /**
         * At least one metadata item was counted at the last rebuild, or setEnabled(true) set this
         * directly.
         */
        POPULATED
    }

    /**
     * Objects used as tag for the three possible types of empty view in this
     * widget.
     */
    private final Object NORMAL_EMPTY_VIEW_TAG = new Object();
    /**
     * These sentinels are compared by reference in setListView. Each instance has its own objects,
     * so only empty views built by this fragment's createEmptyView can match.
     */
    private final Object SEARCH_EMPTY_VIEW_TAG = new Object();
    private final Object FOLDER_EMPTY_VIEW_TAG = new Object();

    /**
     * Written both on the calling thread (setEnabled) and inside UI-thread runnables, and read to
     * choose between the disabled view and the list view.
     */
    protected Status status;

    protected FoldersPlugin foldersPlugin;

    protected SourcePlugin sourcePlugin;

    /**
     * Null means initialization is still needed (see requiresInitialization). initialize creates
     * it lazily and onDestroy clears it.
     */
    protected FullSourceViewController controller;

    protected Controller globalController;

    protected DisplayManager displayManager;

    protected Customization customization;

    protected Localization localization;

    /**
     * Receives metadata cursors from updateMetadata. It starts with no cursor.
     */
    protected CursorAdapter metadataAdapter;

    /**
     * Receives folder cursors from updateFolders. Rows are turned into tuples with the folders
     * table schema.
     */
    protected CursorAdapter foldersAdapter;

    /**
     * Joins the folders adapter and then the metadata adapter, in that order, so folder rows come
     * before thumbnails in the grid.
     */
    protected MultipleAdapterWrapper fulldataAdapter;

    /**
     * Holds either the grid together with its empty view, or a single placeholder.
     */
    protected FrameLayout gridViewContainer;

    /**
     * Rebuilt on every onCreateView because the retained fragment outlives its views. It is
     * attached to the container only by setListView.
     */
    protected GridView gridView;

    /**
     * Set only when the menu contains the search item. searchBar is set only in that same case, so
     * a non-null searchBar implies this is non-null.
     */
    private MenuItem searchMenuItem;

    protected SearchView searchBar;

    // Scanner information

    protected final Object lock = new Object();

    /**
     * When true, scanCompleted starts one more scan and then clears the flag, so the extra scan
     * happens only once.
     */
    protected boolean isFirstScan = false;

    /**
     * Volatile so that isScanning can read it without taking the lock that scanCompleted holds
     * while writing it.
     */
    protected volatile boolean scanning = false;

    // Label fragment
    private LabelFragment labelFragment = null;
    /**
     * When true, the label fragment goes onto the back stack and backPressed treats it specially.
     * When false, back presses go straight to the controller.
     */
    private boolean isBackButtonFromLabelToSource = true;

    @Override
    public void onCreate(Bundle inState) {

        super.onCreate(inState);

        // Needed so that the options menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);

        // The fragment survives configuration changes, so the controller and adapters persist. On
        // re-creation onCreateView finds the controller set and skips initialize.
        setRetainInstance(true);

        AppInitializer appInitializer = AppInitializer.getInstance(getContainerActivity());
        globalController = appInitializer.getController();
        displayManager = appInitializer.getDisplayManager();
        customization = appInitializer.getCustomization();
        localization = appInitializer.getLocalization();
    }

    public void showLabelsFragment() {
        // Any active filter is cleared before the label list opens, so the grid underneath shows
        // the unfiltered source.
        if (controller.isFiltered()) {
            controller.cancelFilter();
        }
        createLabelFragment();

    }

    private void createLabelFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();

        //the fragment is already visible, don't do anything
        if (labelFragment != null && labelFragment.isVisibleToUser()) {
            Log.debug(TAG_LOG, "label fragment already visible, nothing to do here!");
            return;
        }

        Log.debug(TAG_LOG, "need to recreate label fragment");

        // A new fragment is built each time. One hidden earlier by hideLabelsFragment is not
        // reused, because isVisibleToUser is false for it.
        labelFragment = new LabelFragment();

        Bundle args = new Bundle();
        // Tells the label fragment which source to list labels for.
        args.putInt("SourcePluginId", sourcePlugin.getId());

        labelFragment.setArguments(args);
        // Registers this fragment as the target, so the child can reach it.
        labelFragment.setTargetFragment(this, 0);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added to the same container as the grid, so it is drawn on top of it.
        fragmentTransaction.add(R.id.fullsource_maincontainer, labelFragment);
        if (isBackButtonFromLabelToSource) {
            fragmentTransaction.addToBackStack(LABEL_TRANSACTION_ID);
        }
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle inState) {

        super.onCreateView(inflater, container, inState);

        // The enabled flag from the source configuration decides the starting status. A later
        // metadata count can raise EMPTY to POPULATED.
        status = sourcePlugin.getConfig().getEnabled() ? Status.EMPTY
                : Status.DISABLED;

        // create main view from layout
        View mainView = inflater.inflate(R.layout.frafullsource, container,
                false);

        // get the main container
        gridViewContainer = (FrameLayout) mainView
                .findViewById(R.id.fullsource_maincontainer);

        // Prepare a view to hold bucket
        bucketView = (TextView) mainView.findViewById(R.id.timeframebucket_lbltitle);

        // create the list view with custom appearance
        createListView();

        // The first creation (controller null) runs the full initialize. A retained instance only
        // reattaches the new grid, or shows the disabled placeholder.
        if (requiresInitialization()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,
                        "Initialization required as in onCreateView");
            }
            initialize();
        } else if (status == Status.DISABLED) {
            setDisabledView();
        } else {
            // The new grid goes into the new container
            setListView();
        }

        // After re-creation the previous search text is put back into the search bar without
        // submitting it (false), so no new query is fired.
        if (controller != null && controller.isFiltered() &&
                StringUtil.isNotNullNorEmpty(controller.getSearchFilter()) &&
                searchBar != null) {
            searchBar.setQuery(controller.getSearchFilter(), false);
        }

        // The adapter survives re-creation while the grid is new, so it must be set again on each
        // view.
        gridView.setAdapter(fulldataAdapter);

        gridView.setFastScrollEnabled(true);

        // Disable interaction on the gridview in customizations with timeline
        if (showTimeLine()) {
            // With a timeline the grid takes no focus or clicks. Its only extra behaviour is the
            // bucket label driven by the scroll listener below.
            gridView.setFocusableInTouchMode(false);
            gridView.setSelected(false);
            gridView.setFocusable(false);
            gridView.setClickable(false);

            gridView.setOnScrollListener(new MetadataScrollListener());
        }

        return mainView;
    }

    /**
     * The base class returns false, so the timeline scroll listener is installed only by
     * subclasses that override this.
     */
    public boolean showTimeLine() {
        return false;
    }


    public Adapter getMetadataAdapter() {
        return metadataAdapter;
    }

    public Adapter getFolderAdapter() {
        return foldersAdapter;
    }

    public Adapter getFullDataAdapter() {
        return fulldataAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // UI parameters such as padding are reapplied for the new configuration. The views
        // themselves are kept.
        super.onConfigurationChanged(newConfig);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onConfigurationChanged");
        }
        initUIParams();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fullsource, menu);
        searchMenuItem = menu.findItem(R.id.menuid_mainscreen_search);
        if (searchMenuItem != null) {
            // If the menu lacks the search item, searchBar stays null. getSearchBarConstraint then
            // returns null and setSearchBarActive does nothing.
            searchBar = (SearchView) menu.findItem(R.id.menuid_mainscreen_search).getActionView();
        } else {
            Log.info(TAG_LOG, "unable to find search menu item, not setting up search bar");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.menuid_mainscreen_search) != null) {
            // The search action view is collapsed every time the menu is prepared.
            menu.findItem(R.id.menuid_mainscreen_search).collapseActionView();
        }

        if (controller != null) {

            boolean isFiltered = controller.isFilteredByLabel() || controller.isFilteredByFolder();
            MenuItem uploadMenuItem = menu.findItem(R.id.menuid_mainscreen_upload);

            // Upload is hidden while a label or folder filter is active. This method only ever
            // hides it and never makes it visible again.
            if (uploadMenuItem != null && isFiltered) {
                uploadMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Log.debug(TAG_LOG, " Selected menu item "+item.getTitle());

        switch (item.getItemId()) {
            case R.id.menuid_mainscreen_search:
                searchPressed();
                break;
            case R.id.menuid_enter_multiselect: {
                controller.setMultiSelectEnabled(true);
                break;
            }
            default:
                // Unknown items return false, so the activity or other fragments can still handle
                // them.
                handled = false;
                break;
        }

        return handled;
    }

    abstract protected FullSourceViewController createController();

    protected void createListView() {
        // The shared adapter is detached from the discarded grid before a new grid is created, so
        // it no longer feeds a view that is being thrown away.
        if (gridView != null) {
            // Detach the adapter from the previous grid view
            gridView.setAdapter(null);
        }
        // The grid is built in code rather than inflated. It stays detached until setListView adds
        // it to the container.
        gridView = new GridView(getContainerActivity());
        // A transparent cache color hint keeps the list from painting a solid color behind items
        // while scrolling.
        gridView.setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void initialize() {
        // Each part is created only when null, so calling initialize again only fills in what is
        // missing, for example after onDestroy cleared the adapters.
        if (controller == null) {
            controller = createController();
        }

        if (metadataAdapter == null) {
            metadataAdapter = new MetadataAdapter(getActivity());
        }

        if (foldersAdapter == null) {
            // foldersPlugin must already be set by setSourcePlugin, because its folders table
            // supplies the schema this adapter uses to read rows.
            foldersAdapter =
                    new FoldersAdapter(getActivity(), foldersPlugin.getFoldersTable().getSchema());
        }

        if (fulldataAdapter == null) {
            fulldataAdapter = new MultipleAdapterWrapper();

            fulldataAdapter.addAdapter(foldersAdapter);
            fulldataAdapter.addAdapter(metadataAdapter);

            // By default nothing is active
            fulldataAdapter.setActive(foldersAdapter, false);
            fulldataAdapter.setActive(metadataAdapter, false);
        }

        // UI parameters are applied before the view is set up so the first layout already uses
        // them.
        initUIParams();

        // Now that we have UI params we can set up the view
        if (status == Status.DISABLED) {
            setDisabledView();
        } else {
            controller.initView();
        }
    }

    /*
     * Tells if the widget must be initialized. Classes can override this to
     * provide a behaviour that fit their needs.
     */
    protected boolean requiresInitialization() {
        // True on first creation, and again once onDestroy has cleared the controller.
        return (controller == null);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroy");
        }
        // Release the adapter and the scroll listener
        gridView.setAdapter(null);
        gridView.setOnScrollListener(null);
        gridView = null;
        controller.onDestroy();
        controller = null;
        metadataAdapter = null;

        foldersAdapter = null;

        fulldataAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Covers the case where the controller is still null at resume time, so initialization is
        // not skipped.
        if (requiresInitialization()) {
            initialize();
        }
    }

    @Override
    public boolean backPressed() {
        boolean handled = true;
        Log.debug(TAG_LOG, "back pressed inside full source");
        FragmentManager fragmentManager = getChildFragmentManager();

        // This branch applies only while the label fragment is still held by the child fragment
        // manager, either visible or hidden.
        if (isBackButtonFromLabelToSource && labelFragment != null &&
                fragmentManager.findFragmentById(labelFragment.getId()) != null) {

            if (fragmentManager.findFragmentById(labelFragment.getId()).isVisible()) {

                // Leaving the label list: the filter is cleared, the menu is refreshed, and the
                // back stack entry is popped inclusively, which removes the label fragment. The
                // title is then updated and the main screen is told this source's widget is shown
                // again.
                if (controller.isFiltered()) {
                    controller.cancelFilter();
                }
                getSherlockActivity().supportInvalidateOptionsMenu();
                fragmentManager.popBackStackImmediate(LABEL_TRANSACTION_ID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                controller.updateActionBarTitle();
                ((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());

            } else {

                // The label fragment is hidden, meaning the grid is filtered by a label chosen
                // there. Back reopens a fresh label list, and handled stays true.
                createLabelFragment();
            }
        } else {

            // Forward to the controller

            handled = controller.backPressed();
            if (!handled && controller.isFiltered()) {
                controller.cancelFilter();
                controller.setSearchActive(false);
                ((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
                getSherlockActivity().supportInvalidateOptionsMenu();
                handled = true;
            }
        }
        return handled;
    }

    public void labelSelected(Label label) {
        // The filter is applied first, then the label fragment is hidden rather than removed, so a
        // later back press finds it and reopens the label list.
        controller.filter(label);
        hideLabelsFragment();
    }

    public void hideLabelsFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();

        if (labelFragment != null) {
            Fragment f = fragmentManager.findFragmentById(labelFragment.getId());
            // hide() keeps the fragment in the manager, and no back stack entry is added for this
            // transaction.
            if (f != null) {// the label fragment exists, hide it
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(labelFragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public boolean searchPressed() {
        return controller.searchPressed();
    }

    @Override
    public String getSearchBarConstraint() {
        // Returns null when there is no search bar or it is not VISIBLE. Otherwise it returns the
        // current query, which may be an empty string.
        return (searchBar != null && searchBar.getVisibility() == View.VISIBLE) ? searchBar
                .getQuery().toString() : null;
    }

    @Override
    public void setSearchBarActive(boolean active) {

        if (!controller.supportsSearchFilter() || searchBar == null) {
            return;
        }
        Log.debug(TAG_LOG, "setting search bar active to "+active);
        if (active) {
            // Focus is requested before the soft keyboard is asked for. The action view is then
            // expanded, and searchMenuItem is non-null here because searchBar was found through
            // it.
            searchBar.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getContainerActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchBar, 0);
            }

            searchMenuItem.expandActionView();
        } else {

            // Clearing with submit=false empties the text without firing a query. Focus moves to
            // the grid so the bar loses it.
            searchBar.setQuery("", false);

            gridView.requestFocus(); // Move the focus away from the search bar
        }
    }

    public FullSourceViewController getController() {
        return controller;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * Runs the given runnable on the UI thread of the container activity, if
     * any.
     *
     * @param runnable
     */

    public void runOnUIThread(Runnable runnable) {
        // When the fragment has no activity the runnable is dropped silently. From a background
        // thread, Activity.runOnUiThread posts the work and returns before it runs. On the UI
        // thread it runs immediately.
        Activity activity = getContainerActivity();

        if (activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    protected void setSourcePlugin(int sourceId) {
        AppInitializer appInitializer = AppInitializer.getInstance(getContainerActivity());

        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        // The source is looked up by id, while the folders plugin is the single folders source of
        // the manager, whichever source this fragment shows.
        sourcePlugin = sourcePluginManager.getSource(sourceId);
        foldersPlugin = sourcePluginManager.getFoldersSource();
    }

    /**
     * This method can be overridden to provide custom properties (like padding)
     * if needed.
     */
    protected void initUIParams() {
    }

    /**
     * Create a view that will replace the content of the widget whenever the
     * source is not active or doesn't have content. In case the source is not
     * active the isEmpty parameter is false.
     *
     * @param context
     * @return The view that will be displayed as a placeholder in the widget.
     */
    protected View createPlaceHolderView(Context context, boolean isEmpty) {

        // Create the view that will be shown when no items or source is
        // disabled.

        LinearLayout placeholder = new LinearLayout(context);
        // The layout is inflated into a new LinearLayout, which is returned as the placeholder
        // root.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, placeholder);

        TextView lblTitle = (TextView)placeholder.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView lblText = (TextView)placeholder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView iconImg = (ImageView)placeholder.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        String title;
        String text;
        // isEmpty chooses between the "no content" texts and the "disabled" texts. Under a folder
        // filter, the no-content text uses a folder-specific string.
        if (isEmpty) {
            title = localization.getLanguageWithSource("source_placeholder_fullview_title",
                    sourcePlugin.getTag());
            if (controller.isFilteredByFolder()) {
                text = localization.getLanguageWithSource("source_placeholder_fullview_foldertext",
                        sourcePlugin.getTag());
            } else {
                text = localization.getLanguageWithSource("source_placeholder_fullview_text",
                        sourcePlugin.getTag());
            }
            // Any ${FOLDER} marker in the text is replaced with the default SD card directory from
            // the customization.
            text = StringUtil.replaceAll(text, "${FOLDER}", customization.getDefaultFilesSDCardDir());
        } else {
            title = localization.getLanguageWithSource("source_placeholder_fullview_disabled_title",
                    sourcePlugin.getTag());
            text = localization.getLanguageWithSource("source_placeholder_fullview_disabled_text",
                    sourcePlugin.getTag());
        }

        lblTitle.setText(title);
        lblText.setText(text);

        // The descriptor is cast to Integer and used as a drawable resource id. A descriptor of
        // any other type would throw here.
        int resId = ((Integer)customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getOpaqueDescriptor()).intValue();
        iconImg.setImageResource(resId);

        Display display = getContainerActivity().getWindowManager().getDefaultDisplay();
        // Landscape is inferred from display width against height. For example, 1280x800 lays the
        // icon and labels out horizontally with the text aligned left, while 800x1280 keeps the
        // inflated layout.
        if (display.getWidth() > display.getHeight()) {
            // In landscape mode the placeholder is laid out horizontally and
            // its text is aligned to left.

            LinearLayout container = (LinearLayout)placeholder.findViewById(R.id.sourceviewplaceholder_container);
            container.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;

            lblTitle.setLayoutParams(params);
            lblText.setLayoutParams(params);
            lblText.setGravity(Gravity.LEFT);
        }
        return placeholder;
    }

    /**
     * Create a view that will replace the content of the widget whenever the
     * source is not empty but no items are returned from search.
     *
     * @param context
     * @return The view that will be displayed as a placeholder in the widget.
     */
    protected View createSearchEmptyView(Context context) {
        LinearLayout emptySearch = new LinearLayout(context);
        // Inflation uses the container activity rather than the passed context. The context only
        // builds the wrapping layout.
        View.inflate(getContainerActivity(), R.layout.vwemptysearch, emptySearch);
        return emptySearch;
    }

    protected void setDisabledView() {
        runOnUIThread(new Runnable() {
            public void run() {
                // Put the empty view
                View placeholder = createPlaceHolderView(getContainerActivity(), false);
                // The whole container is replaced, so the grid is detached. The next setListView
                // sees its parent differ from the container and reattaches it.
                gridViewContainer.removeAllViews();
                gridViewContainer.addView(placeholder, getFillParentLayoutParams());
                status = Status.DISABLED;
            }
        });
    }

    protected void setListView() {
        // Not forced: the grid is rebuilt only when it is detached or its empty view no longer
        // fits the filter state.
        setListView(false);
    }

    /**
     * Changes the GUI so that the source and items are visible.
     *
     * @param force Force to setup the view even if it's already in this status.
     *              This forces the view to be created again.
     */
    protected void setListView(final boolean force) {
        runOnUIThread(new Runnable() {
            public void run() {
                boolean updateView = true;
                View emptyView = null;

                // The grid is null after onDestroy. In that case nothing is rebuilt.
                if (gridView != null) {
                    emptyView = gridView.getEmptyView();
                }

                if (emptyView != null) {
                    // Check if the update is really required
                    Object emptyViewTag = emptyView.getTag();

                    // The setup is required in all the case unless we are
                    // already showing the view with the right configuration

                    // Normal empty view is only shown when not filtered
                    // Search view is only shown when filtered by search
                    // Folder empty view is only shown when filterned by folder
                    boolean alreadyShowingCorrectView =
                            ((emptyViewTag == NORMAL_EMPTY_VIEW_TAG && !controller.isFiltered()) ||
                                    (emptyViewTag == SEARCH_EMPTY_VIEW_TAG && controller.isFilteredBySearch()) ||
                                    (emptyViewTag == FOLDER_EMPTY_VIEW_TAG && controller.isFilteredByFolder()));

                    // Example: the attached empty view carries the search tag, but the controller
                    // is now filtered by folder. No clause matches, so updateView becomes true and
                    // a folder placeholder replaces it.
                    updateView = !alreadyShowingCorrectView;
                }

                // Rebuild when the grid is not in the container (new grid, or after the disabled
                // view), when the empty view is wrong, or when forced.
                if (gridView != null && (gridView.getParent() != gridViewContainer || updateView || force)) {

                    emptyView = createEmptyView();
                    // AdapterView toggles the grid and the empty view by adapter emptiness, so
                    // both can live in the container and only one shows.
                    gridView.setEmptyView(emptyView);

                    // Force set the fulldata adapter active as in this view we
                    // always want to show metadata
                    fulldataAdapter.setActive(metadataAdapter, true);

                    // Apply the new content to the gridview
                    gridView.setAdapter(fulldataAdapter);

                    gridViewContainer.removeAllViews();
                    gridViewContainer.addView(gridView);
                    gridViewContainer.addView(emptyView);
                    // The status is recomputed from the controller's metadata count each time the
                    // view is rebuilt.
                    status = controller.getMetadataSize() > 0 ? Status.POPULATED : Status.EMPTY;
                }
            }
        });
    }

    /**
     * Create an empty view to be showed according to current situation
     * (filtered or not)
     */
    private View createEmptyView() {
        View emptyView;

        // Search takes priority: when filtered by search, the search empty view is used even if a
        // folder filter is also active.
        if (controller.isFilteredBySearch()) {
            emptyView = createSearchEmptyView(getContainerActivity());
            emptyView.setTag(SEARCH_EMPTY_VIEW_TAG);
        } else {
            emptyView = createPlaceHolderView(getContainerActivity(), true);
            if (controller.isFilteredByFolder()) {
                emptyView.setTag(FOLDER_EMPTY_VIEW_TAG);
            } else {
                emptyView.setTag(NORMAL_EMPTY_VIEW_TAG);
            }
        }

        // Always starts hidden
        emptyView.setVisibility(View.GONE);

        return emptyView;
    }

    public void setEnabled(boolean enable) {
        if (!enable) {
            setDisabledView();
            // setDisabledView sets the same status only when its runnable runs. Setting it here
            // makes it take effect at once on the calling thread.
            status = Status.DISABLED;
        } else {
            // POPULATED is provisional. If setListView rebuilds, it replaces this with a value
            // from the metadata count.
            status = Status.POPULATED;
            setListView();
        }
    }

    private ViewGroup.LayoutParams getFillParentLayoutParams() {
        // Placeholder layout parameters that fill the container and ask for centered gravity.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    public void updateMetadata(Object metadata) {
        // Anything that is not a Cursor, including null, is logged and ignored.
        if (!(metadata instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid metadata: " + metadata);
            return;
        }

        updateMetadata((Cursor) metadata);
    }

    private void updateMetadata(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A closed cursor is rejected because the adapter could not read from it.
        if (data != null && data.isClosed()) {
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
            return;
        }

        // The container content is settled before the cursor swap, so a disabled source keeps its
        // placeholder.
        if (status == Status.DISABLED) {
            setDisabledView();
        } else {
            setListView();
        }

        runOnUIThread(new Runnable() {
            public void run() {
                if (metadataAdapter != null) {
                    try {
                        // CursorAdapter.changeCursor closes the previous cursor, so callers hand
                        // ownership of each cursor to this adapter. Any failure is logged rather
                        // than allowed to crash the UI thread.
                        metadataAdapter.changeCursor(data);
                        metadataAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.error(TAG_LOG, "Error while updating metadata", t);
                    }
                }
            }
        });
    }

    public void updateFolders(Object folders) {
        // Same contract as updateMetadata: only Cursor objects are accepted, and null is logged
        // and ignored.
        if (!(folders instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid folders: " + folders);
            return;
        }

        updateFolders((Cursor) folders);
    }

    private void updateFolders(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateFolders");
        }

        // Same closed-cursor check, so the folders adapter never receives a dead cursor.
        if (data != null && data.isClosed()) {
            Log.error(TAG_LOG, "Folders data cursor is closed, view will not be updated");
            return;
        }

        if (status == Status.DISABLED) {
            setDisabledView();
        } else {
            setListView();
        }

        runOnUIThread(new Runnable() {
            public void run() {
                if (foldersAdapter != null) {
                    try {
                        // As with metadata, the old folders cursor is closed by changeCursor when
                        // the new one is installed.
                        foldersAdapter.changeCursor(data);
                        foldersAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.error(TAG_LOG, "Error while updating metadata", t);
                    }
                }
            }
        });
    }

    public void setMetadataActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setMetadataActive: " + active);
        }

        // Unlike setFoldersActive, this only posts the toggle and does not rebuild the view.
        runOnUIThread(new Runnable() {
            public void run() {
                fulldataAdapter.setActive(metadataAdapter, active);
            }
        });
    }

    public void setFoldersActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setFoldersActive: " + active);
        }

        // Acts only on a real change. The check reads the wrapper on the calling thread, while the
        // toggle itself is posted to the UI thread.
        if (fulldataAdapter.isActive(foldersAdapter) != active) {
            // Change here the active status anyway
            runOnUIThread(new Runnable() {
                public void run() {
                    fulldataAdapter.setActive(foldersAdapter, active);
                }
            });

            // A rebuild follows so the empty view and status match the new content, unless the
            // source is disabled.
            if (status != Status.DISABLED) {
                setListView();
            }
        }
    }

    /**
     * This class synchronizes the scrolling event with the current data to
     * display the appropriate time bucket while the user is scrolling the list.
     * Time Bucket info will be available only by thumbnail views. Fodlers views
     * will not be considered.
     */
    private class MetadataScrollListener implements AbsListView.OnScrollListener {
        /**
         * The last bucket computed. It is reused while later items fall strictly inside its range.
         */
        private TimeframeBucket currentBucket;
        private boolean isScrolling = false;
        // Last scroll state received
        private int scrollType = -1;

        /**
         * Starts at -1, so the first onScroll call always counts as a view type change and updates
         * the label.
         */
        private int previousViewType = -1;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int firstVisibleItem = view.getFirstVisiblePosition();

            // Keeps the previous flag so the label is refreshed only when scrolling actually
            // starts or stops.
            boolean currentIsScrolling = isScrolling;

            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    isScrolling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    isScrolling = true;
                    break;
                default:
                    break;
            }

            if (currentIsScrolling != isScrolling) {
                updateView(firstVisibleItem);
            }

            // Before Android 3.0, a fling that reaches the top of the list
            // (first visible position == 0) or the bottom of the list
            // (first visible position == itemCount - visibleItemsNumber)
            // is treated as finished: the flag isScrolling is set to false
            // and the view is updated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isScrolling &&
                    scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING &&
                    (firstVisibleItem == 0 || view.getFirstVisiblePosition() ==
                            view.getCount() - countVisibleItems(view))) {
                // Example: with 100 items and positions 90 to 99 visible, countVisibleItems gives
                // 10, and 100 − 10 = 90 matches the first visible position, so the fling counts as
                // ended at the bottom.
                isScrolling = false;
                updateView(firstVisibleItem);
            }

            scrollType = scrollState;
        }

        private int countVisibleItems(AbsListView view) {
            // Inclusive count: positions 4 through 11 give 11 − 4 + 1 = 8.
            return view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // The wrapper's view type tells folder rows from thumbnail rows at the first visible
            // position, so crossing from one kind to the other refreshes the label even when the
            // list is not scrolling.
            if (fulldataAdapter.getItemViewType(firstVisibleItem) != previousViewType) {
                // Here we consider change view only when there is a change in
                // view type between metadata and folder on first visible item position
                previousViewType = fulldataAdapter.getItemViewType(firstVisibleItem);
                updateView(firstVisibleItem);
            } else if (isScrolling) {
                // Companion method to the one above to grant updating when
                // scrolling starts between two items of the same kind
                updateView(firstVisibleItem);
            }
        }

        private void updateView(int firstVisibleItem) {
            if (isScrolling == false) {
                // When idle the label is hidden. The bucket text below is still recomputed, so it
                // is current when the label reappears.
                showBucketViewContainer(false);
            } else {
                ListAdapter adapter = fulldataAdapter.getAdapterContainginItem(firstVisibleItem);
                // The label is shown only when the first visible item comes from an adapter other
                // than the folders adapter.
                showBucketViewContainer(!(adapter instanceof FoldersAdapter));
            }

            long id = fulldataAdapter.getItemId(firstVisibleItem);
            // The wrapper's item id is looked up in the controller's data table. When no tuple
            // comes back, the label text is left unchanged.
            Tuple tuple = MediaMetadata.retrieveItemTuple(id, controller.getDataTable());
            if (tuple != null) {
                Long orderDate =
                        tuple.getLongField(tuple
                                .getColIndexOrThrow("order_date"));
                // A new bucket is built only when the date falls outside the current one, so
                // consecutive items in the same range reuse it.
                if (!belongToCurrentBucket(orderDate)) {
                    currentBucket = new TimeframeBucket(localization, orderDate);
                }
                bucketView.setText(currentBucket.getLabel().toUpperCase());
            }
        }

        private void showBucketViewContainer(boolean show) {
            bucketView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Tells whether the timestamp belongs to the CurrentBucket or not.
         *
         * @param orderDate the date we want to check
         * @return true if the date belong to the current bucket, false
         * otherwise.
         */
        private boolean belongToCurrentBucket(long orderDate) {
            if (currentBucket == null) {
                return false;
            }

            // Both bounds are exclusive. With start 100 and end 200, a date of 150 stays in the
            // bucket, while exactly 100 or 200 causes a new bucket to be built.
            return orderDate > currentBucket.getStart() && orderDate < currentBucket.getEnd();
        }
    }

    /**
     * Found in onCreateView. Only the timeline scroll listener changes its visibility and text.
     */
    private TextView bucketView;

    protected class MetadataAdapter extends CursorAdapter implements MediaBaseThumbnailView.FileMissingListener {

        public MetadataAdapter(Context context) {
            // Starts without a cursor. Rows appear once updateMetadata passes one through
            // changeCursor.
            super(context, null);
        }

        public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
            // The controller supplies the thumbnail view, which is bound to the current row
            // straight away.
            View newView = (View) controller.createThumbnailView();
            bindView(newView, context, cursor);
            return newView;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            if (view instanceof ThumbnailView) {
                Tuple item = null;
                try {
                    // Column 0 must hold the item id, which is used to load the full tuple from
                    // the controller's data table. A failure is logged and leaves item null.
                    item =
                            MediaMetadata.retrieveItemTuple(cursor.getLong(0),
                                    controller.getDataTable());
                } catch (Exception e) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Error while trying to access the cursor " + e);
                    }
                }

                if (view instanceof MediaBaseThumbnailView) {
                    ((MediaBaseThumbnailView) view).setFileMissingListener(this);
                }

                // With no tuple the view is not bound, so it keeps whatever it showed before.
                if (item != null) {
                    controller.bindThumbnailViewWithItem((ThumbnailView) view, item);
                }
            }
        }

        /**
         * Submit a new thumbnail creation job
         */
        public void createThumbnail(final Tuple item) {
            // Only in the selective upload screen is a job started, each call on its own new
            // thread, and that screen's plugin must be a MediaSourcePlugin. In any other activity
            // this does nothing.
            if (getActivity() instanceof AndroidSelectiveUploadScreen) {
                new Thread(new Runnable() {
                    public void run() {
                        ((MediaSourcePlugin) (((AndroidSelectiveUploadScreen) getActivity())
                                .getSourcePlugin()))
                                .createThumbnail(item, true);
                    }
                }).start();
            }
        }
    }

    protected class FoldersAdapter extends CursorAdapter {

        private TableSchema tableSchema = null;

        public FoldersAdapter(Context context, TableSchema tableSchema) {
            super(context, null);
            // The folders table schema is kept so that each cursor row can be turned into a tuple
            // for binding.
            this.tableSchema = tableSchema;
        }

        public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
            View newView = (View) controller.createFolderView();
            bindView(newView, context, cursor);
            return newView;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            if (view instanceof FolderView) {
                // The tuple is built from the cursor's current row with the stored schema before
                // being bound by the controller.
                Tuple item = CursorQueryResult.createTuple(cursor, tableSchema);
                controller.bindFolderViewWithItem((FolderView) view, item);
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");

        // The lock serializes completion handling, including the one-time rescan decided by
        // isFirstScan.
        synchronized (lock) {
            scanning = false;
            Activity act = (Activity) getContainerUiScreen();
            if(act!=null){
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SelectiveUploadViewController) controller).notifyScanCompleted();
                    }
                });

            }

            // Forced, so the grid, empty view and status are rebuilt from the newly scanned data
            // even if the same empty view is already attached.
            setListView(true);

            if (isFirstScan) {
                MediaSourcePlugin plugin = (MediaSourcePlugin) sourcePlugin;
                // After the first completed scan, a second scan(true) is started once, and the
                // flag is cleared so later completions do not repeat it.
                plugin.getMediaDirectoryScanner().scan(true);
                isFirstScan = false;
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof MediaDirectoryScanner.ScanMessage) {
            MediaDirectoryScanner.ScanMessage sm =
                    (MediaDirectoryScanner.ScanMessage) message;

            // Only completion messages for this exact plugin instance, compared by reference, are
            // handled. All other bus messages are ignored.
            if (sm.getSourcePlugin() == sourcePlugin) {
                if (sm.getCode() == MediaDirectoryScanner.ScanMessage.SCAN_COMPLETED) {
                    scanCompleted();
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    public void setSearchBarText(String filter) {
        if (searchBar != null) {
            // Unlike the restore in onCreateView, this submits the query (true).
            searchBar.setQuery(filter, true);
        }
    }

    @Override
    public void setSyncInProgress(final boolean synchronizing) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setSyncInProgress " + synchronizing + " sourcePlugin=" + sourcePlugin.getTag());
        }

        runOnUIThread(new Runnable() {
            public void run() {
                SherlockFragmentActivity activity = getSherlockActivity();
                if (activity != null) {
                    // Both the compatibility and the platform indeterminate progress calls are
                    // made with the same flag, so the indicator follows it whichever action bar
                    // implementation is active.
                    activity.setSupportProgressBarIndeterminateVisibility(synchronizing);
                    activity.setProgressBarIndeterminateVisibility(synchronizing);

                }
            }
        });
    }
}
