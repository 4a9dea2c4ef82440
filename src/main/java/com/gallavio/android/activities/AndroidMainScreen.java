package com.gallavio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.activities.view.BalloonHelpView;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.source.pim.PimTestRecorder;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.SourceView;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * This will implement the Main screen for the android app.
 */
public class AndroidMainScreen extends BasicFragmentActivity implements MainScreen,  NotificationStorage.NotificationStorageObserver, NotificationStorage.NotificationHistoryCounterListener {

    private static final String TAG_LOG = AndroidMainScreen.class.getSimpleName();

    private final String TAG_INTENT = TAG_LOG + "Intent";


    private View mainPanel;
    private BalloonHelpView balloonHelpView;
    private boolean pendingError = false;
    private SlidingMenuHelper slidingMenuHelper;

    private AndroidMainScreenController mainScreenController;

    // The controller used to finalize the application
    private Controller controller;
    private Localization localization;

    private ExpandableListView navigationDrawerListView = null;
    private boolean slidingMenuAvailable = true;

    private enum RefreshMenuState {Refresh, Cancel, Cancelling}
    private RefreshMenuState refreshMenuButtonState;
    private static final int MENUID_START_TEST = 9;
    private static final int MENUID_END_TEST = 10;
    private static final int MENUID_SPECIAL_TEST = 101;
    private static final int MENUID_REFRESH = R.id.menuid_mainscreen_refresh;
    private static final int MENUID_UPLOAD = R.id.menuid_mainscreen_upload;
    private static final int MENUID_NOTIFICATIONS = R.id.menuid_mainscreen_notification;
    private static final int MENUID_ACCOUNT = R.id.menuid_mainscreen_account;
    private static final int MENUID_SETTINGS = R.id.menuid_mainscreen_settings;
    private static final int MENUID_ABOUT = R.id.menuid_mainscreen_about;

    /**
     * A Shared preference key used to store the timestamp of last opening notification screen
     * The notification screen will basically empty the notification sign
     */
    public static final String RESET_HISTORY_COUNTER_TIMESTAMP = "reset_history_counter_time_stamp";

    private boolean isResponsiveLayout = false;
    private int[] viewSize = new int[2];

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            /*
             * catching this exception to avoid a crash, hopefully we'll be able to go on
             */
            Log.error(TAG_LOG, "an error occurred in onCreate, " + e.toString() + " "
                    + "catching the exception to avoid a crash, hopefully we'll"
                    + " be  able to proceed. If this error is displayed often or if issues are present reopen bug 17273");
        }

        //needed to enable the progress dialog (indeterminate progress feature).
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();

        mainScreenController = (AndroidMainScreenController) controller.getMainScreenController();
        // The controller outlives the activity and is created only when none is registered;
        // setMainScreen rebinds an existing one to this instance.
        if (mainScreenController == null) {
            // Instantiate the controller
            mainScreenController = new AndroidMainScreenController(getApplicationContext(), controller, this);
            controller.setMainScreenController(mainScreenController);
        }
        mainScreenController.setMainScreen(this);
        screenController = mainScreenController;

        //android-support-v4
        setContentView(R.layout.drawerlayout);

        // At this point there is usually no current tab yet, so this normally just hides the
        // indicator.
        updateSyncInProgressIndicator();

        // Get all the UI widgets
        mainPanel = findViewById(R.id.home_mainpanel);

        // Setup the balloon help on click
        balloonHelpView = (BalloonHelpView)findViewById(R.id.home_balloonhelp);
        balloonHelpView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mainScreenController.balloonHelpTouched();
                return true;
            }
        });
        //Setup the balloon help
        balloonHelpView.setTextSize(getResources().getDimension(R.dimen.help_fontsize));
        balloonHelpView.setTextColor(getResources().getColor(R.color.darkGray1));
        balloonHelpView.hide();

        // Now finish initializing the controller
        mainScreenController.initScreen(savedInstanceState == null);

        // Enable the navigation drawer button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This method enables a menu button that triggers the navigation drawer menu.
        slidingMenuHelper = new SlidingMenuHelper(this, getNavigationDrawerListView(), controller.getSourcePluginManager(), getDrawerLayout());
        Menu m = slidingMenuHelper.getMenu();

        // Tell the list view to use our expandable adapter and set listeners
        ExpandableMenuAdapter adapter = new ExpandableMenuAdapter(this, m);
        getNavigationDrawerListView().setAdapter(adapter);
        getNavigationDrawerListView().setOnChildClickListener(slidingMenuHelper);
        getNavigationDrawerListView().setOnGroupClickListener(slidingMenuHelper);
        getNavigationDrawerListView().setOnGroupExpandListener(slidingMenuHelper);
        getDrawerLayout().setDrawerListener(slidingMenuHelper);

        // Update the home button on layout change
        if(isResponsiveLayout) {
            getDrawerLayout().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isSlidingMenuAvailable(true));
                }
            });
        }

        // Register the Activity as an observer of the NotificationStorage instance
        NotificationStorage.getInstance().registerObserver(this);
        NotificationStorage.getInstance().setNotificationHistoryCounterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mainScreenController is null after onDestroy, so state is saved and restored only while
        // it exists.
        if (mainScreenController != null) {
            mainScreenController.saveTabsState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mainScreenController != null) {
            mainScreenController.restoreTabsState(savedInstanceState);
        }
    }

    public DrawerLayout getDrawerLayout() {
        return (DrawerLayout)findViewById(R.id.drawer_layout);
    }

    /**
     * Called when the history counter changes, stores the current time
     */
    public void onCounterChanged() {

        //Saving current time stamp, so that badge counter can be evaluated
        SharedPreferences sharedPreferences
        = getSharedPreferences("fnblPref", MODE_PRIVATE);
        // commit() writes synchronously, so the timestamp is stored before this method returns.
        SharedPreferences.Editor editor = sharedPreferences.edit()
        .putLong(RESET_HISTORY_COUNTER_TIMESTAMP, System.currentTimeMillis());
        editor.commit();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.trace(TAG_INTENT, "got new intent, setting it as intent");
        // onResume reads getIntent(), so the new intent must replace the old one here for its
        // extras to be handled on the next resume.
        setIntent(intent);
    }

    private void handleIntentExtras(Intent intent){
        //check if some extra where specified in the intent
        final Bundle extras = intent.getExtras();
        // id stays null unless the extras hold a non-zero "id". Bundle.getLong returns 0 for a
        // missing key, so 0 and absent are treated the same.
        Long id = null;
        int sourceId = -1;
        if (extras != null) {
            // SourcePluginId is removed and written back into the intent because onResume handles
            // getIntent() on every resume. Without this, returning to the screen would reopen the
            // same source page.
            sourceId = extras.getInt("SourcePluginId", -1);
            //now we have to remove this value from the extras, because else when the user will navigate away
            //and return in the same activity, this id will be passed again.
            extras.remove("SourcePluginId");
            //now set again the extras
            intent.replaceExtras(extras);
            id = intent.getExtras().getLong("id");
            intent.removeExtra("id");
            if (id == 0) {
                Log.trace(TAG_INTENT, "id is 0 or missing,  setting it to null");
                id = null;
            }
            Log.trace(TAG_INTENT, "getting id from intent , value is " + id);
        }

        if(id != null){
            Log.trace(TAG_INTENT, "ready to launch openitemscreencontroller");
            launchOpenTrackIntent(id, sourceId);
        } else {
            // 512 is the music source plugin id
            Log.trace(TAG_LOG, "need to open the music page? " + (sourceId == 512));
            if(sourceId == 512){
                mainScreenController.showDetailedSourceScreen(512);

                if (mainScreenController.getCurrentTab() == null){
                    Log.trace(TAG_INTENT, "after showindget current tab is set to null");
                } else {
                    Log.trace(TAG_INTENT, "after showindget current tab is not null and has follwing controller: " + ((FullSourceView)mainScreenController.getCurrentTab()).getController());
                }
            }
        }
    }

    private void launchOpenTrackIntent(Long id, int sourceId){
        Intent intent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        intent.putExtra("id", id);
        intent.putExtra("SourcePluginId", sourceId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check if the sdcard is mounted
        if(!FileSystemInfo.isSDCardAvailable()){
            Log.error(TAG_LOG, "SD Card is not mounted. The application cannot work properly.");
            final String title = localization.getLanguage("message_sd_card_unmounted");
            final String okLabel = localization.getLanguage("dialog_ok");
            mainScreenController.getController().getDisplayManager().showOkDialog(this, title, okLabel, new Runnable() {
                public void run() {
                    finish();
                }
            }, false);
        }
        //handle the extras received with the intent
        Log.trace(TAG_INTENT, "handling extras on resume");
        handleIntentExtras(getIntent());
        mainScreenController.getNotificationBarController().refresh();
        if(isResponsiveLayout) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isSlidingMenuAvailable(true));
        }
        updateSyncInProgressIndicator();
    }

    /**
     * Update the progress indicator that appears in title bar showing that a sync is in progress or not. The
     * widget always shown but here updated according to the fact that an upload/download is in progress
     */
    public void updateSyncInProgressIndicator() {
        SourceView sourceView = getCurrentSourceView();
        // With no source view yet, both the ActionBarSherlock and the platform indeterminate
        // indicators are turned off on the UI thread.
        if(sourceView == null) {
            // at the moment there is a really quick time when we don't have the sourceView set,
            // to avoid accessing it we set the indicator to false to avoid the animation

            runOnUiThread(new Runnable() {
                public void run() {
                    AndroidMainScreen.this.setSupportProgressBarIndeterminateVisibility(false);
                    AndroidMainScreen.this.setProgressBarIndeterminateVisibility(false);
                }
            });
        } else {
            SourcePlugin sourcePlugin = sourceView.getSourcePlugin();
            // The indicator follows whether the current source's monitor reports a running sync.
            sourceView.setSyncInProgress(sourcePlugin.getMonitor().isRunning());
        }
    }

    /**
     * Returns true if the Sliding Menu helper is activated
     */
    protected boolean isSlidingMenuAvailable(boolean forceRecheck){
        if(forceRecheck) {
            try {
                // The call is only a probe: any exception from it means the current layout has no
                // left drawer, and the cached flag is set to false.
                getDrawerLayout().isDrawerOpen(Gravity.LEFT);
                slidingMenuAvailable = true;
            } catch (Exception e) {
                slidingMenuAvailable = false;
            }
        }

        return slidingMenuAvailable;
    }

    /**
     * Returns True if the Sliding menu has been activated, false otherwise
     */
    private boolean isSlidingMenuAvailable(){
        return isSlidingMenuAvailable(false);
    }

    /**
     * Handle the back pressed of a key on the device
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Take care of calling onBackPressed for pre-Eclair platforms.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle the back pressed of a key on the device
     */
    @Override
    public void onBackPressed() {
        // Back is fully delegated to the controller; super is not called, so the activity does not
        // finish by default.
        mainScreenController.backPressed();
    }

    @Override
    public boolean onSearchRequested() {
        mainScreenController.searchPressed();
        // Returning true consumes the search key so the platform search dialog is not shown.
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Make sure the main screen controller has no reference to this screen any more.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Nullifying home screen controller reference");
        }
        // Both references are cleared so that the next onCreate builds a fresh controller. Code
        // that may run after destruction, such as the Runnable in setPendingError and the state
        // save and restore methods, checks mainScreenController for null.
        mainScreenController = null;
        controller.setMainScreenController(null);

        // Unregister its observations of the notification storage
        NotificationStorage.getInstance().removeObserver(this);
        NotificationStorage.getInstance().setNotificationHistoryCounterListener(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_mainscreen, menu);

        //Disable upload in case of PIM Only app (ex Contact backup)
        if(controller.getCustomization().isPIMOnlyAvailable()) {
            // PIM-only apps never offer upload; onPrepareOptionsMenu also keeps it out of the
            // visibility reset.
            menu.findItem(MENUID_UPLOAD).setVisible(false);
        }

        return true;
    }

    //Set menu state based on screen
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem refreshMenu = menu.findItem(MENUID_REFRESH);
        MenuItem uploadMenu = menu.findItem(MENUID_UPLOAD);

        if(refreshMenu != null){
            syncRefreshMenu(refreshMenu);
        }

        //Handle menu state for PIM Only app (ex Contact backup)
        if(!controller.getCustomization().isPIMOnlyAvailable()) {
            if(uploadMenu != null) {
                boolean uploadEnabled = mainScreenController.isUploadEnabled();
                uploadMenu.setEnabled(uploadEnabled);

                //Rebuild the selective dropdown
                uploadMenu.getSubMenu().clear();
                Vector<Integer> sourceIdsAvailableToSelectiveUpload = mainScreenController.getSelectiveUploadDropdownOptions();
                if (sourceIdsAvailableToSelectiveUpload.size() > 0) {
                    for(int i = 0; i < sourceIdsAvailableToSelectiveUpload.size(); i++) {
                        SourcePlugin sp = controller.getSourcePluginManager().getSource(sourceIdsAvailableToSelectiveUpload.get(i));
                        // The group id is the source id, and the item id comes from
                        // getSelectiveUploadMenuId. A source not listed there gets the generic id,
                        // which menuItemPressed does not match, so it returns false.
                        uploadMenu.getSubMenu().addSubMenu(sp.getId(), getSelectiveUploadMenuId(sp), 0, sp.getLabel());
                    }
                }
            }
        }

        // Reset menu properties
        Set<MenuItem> menuItems = new HashSet<MenuItem>();
        for(int i = 0; i < menu.size(); ++i){
            menuItems.add(menu.getItem(i));
        }

        // Hide the menu items specified
        if(controller.getCustomization().isPIMOnlyAvailable()) {
            menuItems.remove(uploadMenu);
        }
        menuItems.remove(refreshMenu);
        setMenuItemsVisible(isDrawerClosed(), menuItems);

        return super.onPrepareOptionsMenu(menu);
    }

    private void syncRefreshMenu(MenuItem refreshMenu) {
        if(mainScreenController.isSynchronizing()){
            if(mainScreenController.isRefreshCancelling()) {
                refreshMenu.setTitle(localization.getLanguage("menu_cancel_refresh_in_progress"));
                refreshMenu.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                refreshMenu.setEnabled(false);
                // Cancelling is the only state where the button is explicitly disabled, so a
                // second cancel cannot be sent.
                refreshMenuButtonState = RefreshMenuState.Cancelling;
            } else {
                refreshMenu.setTitle(localization.getLanguage("menu_cancel_refresh"));
                refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                refreshMenu.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                refreshMenuButtonState = RefreshMenuState.Cancel;
            }
        } else {
            refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            refreshMenu.setTitle(localization.getLanguage("menu_refresh"));
            refreshMenu.setIcon(R.drawable.ic_menu_refresh);
            refreshMenuButtonState = RefreshMenuState.Refresh;
        }

        boolean refreshEnabled = mainScreenController.isRefreshEnabled();
        refreshMenu.setEnabled(refreshEnabled);
    }

    private void setMenuItemsVisible(boolean visible, Set<MenuItem> menuItems) {
        for(MenuItem item : menuItems) {
            item.setVisible(visible);
        }
    }

    /**
     * Maps a source id to its selective-upload menu id, using the ids from the case comments. Any
     * other id returns the generic menuid_selective_upload.
     */
    private static int getSelectiveUploadMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_selective_upload;
        switch (sourcePlugin.getId()) {
            case 512: // music
                id = R.id.menuid_selective_upload_music;
                break;
            case 16: // pictures
                id = R.id.menuid_selective_upload_pictures;
                break;

            case 128: // videos
                id = R.id.menuid_selective_upload_videos;
                break;

            case 256: // files
                id = R.id.menuid_selective_upload_files;
                break;
        }
        return id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = menuItemPressed(item.getItemId());
        if(!handled){
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when a menu item is pressed
     */
    public boolean menuItemPressed(int menuItemId) {
        Log.trace(TAG_LOG, "Menu id pressed is: " + Integer.toString(menuItemId));
        boolean result = false;
        switch (menuItemId) {
            // HOME_ID is the id of the virtual header item in the menu drawer that opens the "all contents" view
            case AndroidMainScreenController.HOME_ID:
                slidingMenuHelper.collapseAllGroups();
                // Show "all contents" screen
            case 1:
            case 2:
            case 16:
            case 128:
            case 256:
            case 512:
                mainScreenController.hideLabelsFragment();
                mainScreenController.showDetailedSourceScreen(menuItemId);
                getDrawerLayout().closeDrawers();
                result = true;
                break;
            case android.R.id.home:
                // This is when the hamburger icon is pressed in the action bar
                if(isSlidingMenuAvailable()) {
                    toggleDrawer();
                } else {
                    // If the navigation drawer is not available we use default action for it which is
                    // open "all contents"
                    result = menuItemPressed(AndroidMainScreenController.HOME_ID);
                }
                break;
            case R.id.menuid_set_pictures:
            case R.id.menuid_set_videos:
            case R.id.menuid_set_music:
            case R.id.menuid_set_files:
                // When tapping on an album dropdown with labels, import only option is available
                mainScreenController.showLabelsFragment(SlidingMenuHelper.getSourcePluginIdFromMenuItemId(menuItemId));
                getDrawerLayout().closeDrawers();
                result = true;
                break;
            case R.id.menuid_folder_pictures:
            case R.id.menuid_folder_videos:
            case R.id.menuid_folder_music:
            case R.id.menuid_folder_files:
                // Show "all contents" screen with "magic folder" filter applied
                int sourceId = SlidingMenuHelper.getSourcePluginIdFromMenuItemId(menuItemId);
                mainScreenController.hideLabelsFragment();
                mainScreenController.showDetailedSourceScreen(sourceId, true);
                // The magic-folder filter applies only if the tab shown after the switch is a
                // FullSourceView. Otherwise the drawer stays open and false is returned.
                FullSourceView currentSourceView = getCurrentFullSourceView();
                if(currentSourceView != null) {
                    currentSourceView.getController().filterFromMagicFolder();
                    getDrawerLayout().closeDrawers();
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.menuid_selective_upload_pictures:
            case R.id.menuid_selective_upload_videos:
            case R.id.menuid_selective_upload_music:
            case R.id.menuid_selective_upload_files:
                mainScreenController.showSelectiveUpload(SlidingMenuHelper.getSourcePluginIdFromMenuItemId(menuItemId));
                result = true;
                break;
            case MENUID_START_TEST:
                PimTestRecorder.getInstance().startTestPressed(this);
                result = true;
                break;
            case MENUID_END_TEST:
                PimTestRecorder.getInstance().endTestPressed();
                result = true;
                break;
            case MENUID_SPECIAL_TEST:
                mainScreenController.specialTest();
                result = true;
                break;
            case MENUID_REFRESH:
                // The press acts only when the controller state and the button state from the last
                // onPrepareOptionsMenu agree, so a tap on a stale label (e.g. "Refresh" shown
                // while a sync has since started) does nothing; the press is still reported as
                // handled.
                if (mainScreenController.isSynchronizing()) {
                    if (mainScreenController.isRefreshCancelling()) {
                        if (RefreshMenuState.Cancelling == refreshMenuButtonState) {

                        }
                    } else {
                        if (RefreshMenuState.Cancel == refreshMenuButtonState) {
                            mainScreenController.cancelSync();
                        }
                    }
                } else {
                    //button touched when is startRefresh
                    if (RefreshMenuState.Refresh == refreshMenuButtonState) {
                        mainScreenController.startRefresh();
                    }
                }
                result = true;
                break;
            case MENUID_UPLOAD:
                if(!controller.getCustomization().isPIMOnlyAvailable()
                        && getCurrentFullSourceView() != null) {
                    // Upload opens selective upload for the source of the current tab and does
                    // nothing when that tab is not a FullSourceView.
                    mainScreenController.showSelectiveUpload(getCurrentFullSourceView().getSourcePlugin().getId());
                }

                result = true;
                break;
            case MENUID_NOTIFICATIONS:

                mainScreenController.showNotificationScreen();

                //Saving current time stamp, so that badge counter can be evaluated
                SharedPreferences sharedPreferences
                = getSharedPreferences("fnblPref", MODE_PRIVATE);

                // Same key and preferences file as onCounterChanged. The stored time marks when
                // the notification badge was last reset.
                SharedPreferences.Editor editor = sharedPreferences.edit()
                .putLong(RESET_HISTORY_COUNTER_TIMESTAMP, System.currentTimeMillis());
                editor.commit();

                // Update the dropdown menu
                ((ExpandableMenuAdapter)getNavigationDrawerListView().getExpandableListAdapter()).notifyDataSetChanged();

                result = true;
                break;
            case MENUID_SETTINGS:
                mainScreenController.showSettingsScreen();
                result = true;
                break;
            case MENUID_ACCOUNT:
                mainScreenController.showAccountSettingsScreen();
                result = true;
                break;
            case MENUID_ABOUT:
                mainScreenController.showAboutScreen();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * This method opens or closes the drawer, depending on the state of the drawer.
     */
    protected void toggleDrawer() {
        try {
            // An IllegalArgumentException here means the layout has no left drawer; the cached
            // flag is cleared so later home presses open "all contents" instead.
            if (isDrawerClosed()) {
                getDrawerLayout().openDrawer(Gravity.LEFT);
                ((ExpandableMenuAdapter)getNavigationDrawerListView().getExpandableListAdapter()).notifyDataSetChanged();
            } else {
                getDrawerLayout().closeDrawers();
            }
        } catch (IllegalArgumentException e) {
            // The drawer is not available in the current layout
            slidingMenuAvailable = false;
        }
    }

    /**
     * Getter for the navigation list view. If navigation list view hasn't been initialized
     * yet, use findViewbById.
     */
    private ExpandableListView getNavigationDrawerListView(){
        // Looked up once and cached; it stays null if the layout has no navigation_list.
        if(navigationDrawerListView == null) {
            navigationDrawerListView = (ExpandableListView) findViewById(R.id.navigation_list);
        }
        return navigationDrawerListView;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20 is the request code of the label selection
        if (requestCode == 20 && data != null) {
            Label label = (Label)data.getSerializableExtra("com.gallavio.android.labels.Label");
            mainScreenController.selectedLabel(label);
        }
    }

    /**
     * Sets the state of the pending error on the screen.
     *
     * @param value the value of the error
     */
    public void setPendingError(boolean value) {
        this.pendingError = value;
        // The flag is stored at once, but the action bar is updated on the UI thread because this
        // may be called from another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mainScreenController != null) {
                    mainScreenController.updateActionBar();
                }
            }
        });
    }

    /**
     * Show the balloon with the given help string near the given
     * actionbar item. This method can be called from a non ui thread
     * @param actionBarId the id of the action bar item
     * @param help the string to display.
     */
    public void showBalloonHelp(int actionBarId, final String help) {
        int resourceId;
        switch (actionBarId) {
            // Only action bar id 3 is mapped. Any other id leaves -1, which the check below turns
            // into a log message.
            case 3: // upload action
                resourceId = R.id.menuid_mainscreen_upload;
                break;
            default:
                resourceId = -1;
                break;
        }
        if (resourceId > 0) {
            final int viewId = resourceId;
            runOnUiThread(new Runnable() {
                public void run() {
                    int[] viewCoords = new int[2];
                    View v = findViewById(viewId);
                    v.getLocationInWindow(viewCoords);

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // In this path viewSize is filled with the full display size. viewSize is a
                    // shared field, also overwritten by the widget variant.
                    viewSize[0] = displaymetrics.widthPixels;
                    viewSize[1] = displaymetrics.heightPixels;
                    showBalloonHelp(viewCoords, viewSize, help);
                }
            });
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Unable to convert from actionbarid " + actionBarId + " to corresponding item");
            }
        }
    }

    /**
     * Returns if the navigation drawer is closed or not
     */
    public boolean isDrawerClosed() {
        return !getDrawerLayout().isDrawerVisible(Gravity.LEFT);
    }

    /**
     *
     * Notifies the activity that a widget with index {@param widgetId} has just been displayed.
     */
    public void notifyWidgetDisplayed(int widgetId) {
        ExpandableListView lv = getNavigationDrawerListView();
        if(lv != null) {
            ExpandableMenuAdapter adapter  = (ExpandableMenuAdapter)lv.getExpandableListAdapter();
            if(adapter != null) {

                MenuItem item = adapter.getItem(widgetId);
                // Items whose group id is Menu.NONE are top-level entries, so no group expansion
                // is attempted for them.
                if(item != null && item.getGroupId() != Menu.NONE ) {
                    SourcePlugin s = null;
                    if(controller.getSourcePluginManager().getSource(item.getItemId()) != null) {
                        s = controller.getSourcePluginManager().getSource(item.getItemId());
                    }
                    // The group is expanded only for an enabled source; otherwise all groups
                    // collapse. The checked item is set in either case.
                    if(s != null && s.getConfig().getEnabled()) {
                        lv.expandGroup(adapter.getGroupPositionOfMenuItem(item.getGroupId()));
                    } else {
                        slidingMenuHelper.collapseAllGroups();
                    }
                }
                adapter.setCheckedMenuId(widgetId);
            }
        }
    }

    /**
     * Show the balloon with the given help string near the given
     * widget. This method can be called from a non ui thread.
     */
    public void showBalloonHelp(final Widget widget, final String help) {
        runOnUiThread(new Runnable() {
            public void run() {
                final int[] viewCoords = new int[2];
                final View view = (View)widget;
                view.getLocationInWindow(viewCoords);
                ViewTreeObserver vto = view.getViewTreeObserver();
                // The balloon is first shown with whatever viewSize holds from the previous call,
                // then shown again once layout gives the view its measured size. The listener
                // removes itself on the first callback, so the second show happens once.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16; older platforms
                        // need the deprecated removeGlobalOnLayoutListener.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        viewSize[0] = view.getMeasuredWidth();
                        viewSize[1] = view.getMeasuredHeight();
                        showBalloonHelp(viewCoords, viewSize, help);
                    }
                });

                showBalloonHelp(viewCoords, viewSize, help);
            }
        });
    }

    private void showBalloonHelp(final int[] viewCoords, final int[] viewSize, final String help) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG,"Show balloon for target view " + viewCoords[0] + "," + viewCoords[1] + "x" + viewSize[0] + "," + viewSize[1]);
                }

                // Get the coordinates of the parent item to determine
                // where the upper left corner is located.
                int[] parentCoords = new int[2];
                mainPanel.getLocationOnScreen(parentCoords);

                // Get the coordinates of the child item with respect of the parent
                int startingX = viewCoords[0] - parentCoords[0];
                int startingY = viewCoords[1] - parentCoords[1];

                // Calculate the x coordinate that is in horizontal the target view
                // at the middle of its width
                int x = startingX + viewSize[0] / 2;

                // Determine the best flow direction:
                // - if the view is in the upper part of the screen: the help is flowing below
                // - if the view is in the lower part: the help is flowing above

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                boolean below;
                int y;
                // A target in the upper half gets the balloon below it, overlapping by 15dp;
                // otherwise the balloon sits above, 10dp below the target's top. With heightPixels
                // 800, a view at y 100 is under 400, so it goes below.
                if(viewCoords[1] < displaymetrics.heightPixels / 2) {
                    // Force the balloon to appear below the view item.
                    y = startingY + viewSize[1] - AndroidUtils.dipToPx(15, getBaseContext());
                    below = true;
                } else {
                    y = startingY + AndroidUtils.dipToPx(10, getBaseContext());
                    below = false;
                }

                // Balloon positions: 0 top center, 1 bottom center, 2 top left,
                // 3 top right, 4 bottom left, 5 bottom right
                int preferredPosition;
                // The screen is split into thirds: with widthPixels 720, x under 240 is left, x
                // from 480 is right, and the rest is middle.
                if (x < displaymetrics.widthPixels / 3) {
                    // The item is on the left side of screen
                    preferredPosition = below?5:3;
                } else if (x >= displaymetrics.widthPixels / 3 * 2) {
                    // The item is on the right side of screen
                    preferredPosition = below?4:2;
                } else {
                    // The item is in the middle of the screen
                    preferredPosition = below?1:0;
                }

                balloonHelpView.show(x, y, help, preferredPosition);
            }
        });
    }

    /**
     * Hides the current visible balloon, if any.
     */
    public void hideBalloonHelp() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (balloonHelpView != null) {
                    balloonHelpView.hide();
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.ui.Container#isBalloonHelpVisible()
     */
    public boolean isBalloonHelpVisible() {
        // INVISIBLE still counts as visible here; only GONE means hidden.
        return (balloonHelpView != null && balloonHelpView.getVisibility() != View.GONE);
    }

    /**
     * Set the screen title.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);

        // Make sure the progress indicator is updated with the proper values
        updateSyncInProgressIndicator();
    }

    /**
     * Closes the current screen.
     */
    public void close() {
        // Close the screen
        finish();
    }

    /**
     * Gets the Screen ID
     */
    public int getScreenId() {
        return 4;
    }

    /**
     * Notification listener interface.
     * This interface method must be called by other classes to notify the component that a change has
     * occurred in the model.
     */
    public void notifyChange() {
        // While the drawer is closed the adapter is not refreshed; toggleDrawer calls
        // notifyDataSetChanged when opening the drawer, which picks up any changes skipped here.
        final ExpandableMenuAdapter adapter = (ExpandableMenuAdapter)getNavigationDrawerListView().getExpandableListAdapter();
        // When the menu drawer is closed do not update the expandablemenuadapter
        // because the offscreen menu won't need to be updated.
        if(adapter != null && !isDrawerClosed()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.ui.MainScreen#getCurrentFullSourceView()
     */
    public FullSourceView getCurrentFullSourceView() {
        if(mainScreenController != null) {
            Widget currentTab  = mainScreenController.getCurrentTab();
            // instanceof is false for a null tab, so null is returned whenever no full source view
            // is current.
            if (currentTab  instanceof FullSourceView) {
                return (FullSourceView)currentTab ;
            }
        }
        return null;
    }

    public SourceView getCurrentSourceView(){
        if(mainScreenController != null) {
            Widget currentTab  = mainScreenController.getCurrentTab();
            if (currentTab  instanceof SourceView) {
                return (SourceView)currentTab ;
            }
        }
        return null;
    }

    public void pause(){
        // not implemented
    }

    public void resume(){
        // not implemented
    }

    public void destroy(){
        // not implemented
    }

    public Object getContainerUiScreen() {
        return this;
    }

}
