/*
 * Keeps which widget fills the main screen's tab container, as one fragment under a fixed tag plus
 * its id. It swaps that fragment synchronously through the support fragment manager, so callers
 * can use the new widget at once. Calls follow the screen's lifecycle in order. Construction
 * registers for the refresh and source status bus messages, and initScreen sets up the roaming bar
 * and the connectivity receiver. saveTabsState and restoreTabsState carry the tab id across
 * re-creation, and onDestroy undoes the registrations. Refresh and navigation actions go to the
 * application controller or start other activities, and action-bar redraws are posted through
 * runOnUiThread.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.ConnectivityIntentReceiver;
import com.gallavio.android.activities.AndroidAboutScreen;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidAllSourcesView;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidNotificationScreen;
import com.gallavio.android.activities.settings.AndroidSettingsScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourceMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The controller of the main screen. It shows one widget at a time in the screen's tab container:
 * the all-contents overview (id -123456) or the full view of a source (its id), switched in
 * completely before the call returns. It starts and cancels the refresh from the server, opens
 * the selective upload, the notifications, the settings, the account settings and the about
 * screen, and drives the roaming bar.
 */
public class AndroidMainScreenController implements MainScreenController, BusMessageHandler {

    private static final String TAG_LOG = AndroidMainScreenController.class.getSimpleName();

    /** The id of the all-contents overview, the home entry of the drawer. */
    public static final int HOME_ID = -123456;

    /**
     * This is the bundle key for currentTabId. A saved 0 means no tab had been shown, and
     * restoreTabsState then builds the overview.
     */
    private static final String STATE_CURRENT_TAB = "currentTabId";
    /**
     * Every tab fragment uses this one tag, so a replace always swaps the fragment in the
     * container. restoreTabsState also uses the tag to find the fragment after re-creation.
     */
    private static final String TAB_FRAGMENT_TAG = "maintab";
    private static final String SELECTIVE_UPLOAD_ACTIVITY =
            "com.gallavio.android.activities.AndroidSelectiveUploadScreen";

    private final Context context;
    private final Controller controller;
    private final Localization localization;
    private AndroidMainScreen mainScreen;

    private Widget currentTab;
    /**
     * The value is 0 until a tab is shown, then HOME_ID or a source id.
     */
    private int currentTabId = 0;
    private NotificationBarController notificationBarController;
    private ConnectivityIntentReceiver connectivityReceiver;

    /**
     * @param context the application context
     * @param controller the application controller
     * @param mainScreen the main screen driven
     */
    public AndroidMainScreenController(Context context, Controller controller, AndroidMainScreen mainScreen) {
        this.context = context;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.mainScreen = mainScreen;
        // These registrations last until onDestroy. Messages that arrive meanwhile go to
        // receiveMessage, which uses whichever screen is bound at that moment.
        BusService.registerMessageHandler(RefreshTrigger.RefreshStatusMessage.class, this);
        BusService.registerMessageHandler(SourceMonitor.StatusMessage.class, this);
    }

    /**
     * Binds the controller to a new instance of the main screen.
     */
    public void setMainScreen(AndroidMainScreen mainScreen) {
        // Only the reference is swapped; the current tab, the roaming bar and the receiver stay as
        // they are. The next initScreen rebuilds the roaming bar.
        this.mainScreen = mainScreen;
    }

    public Screen getMainScreen() {
        return mainScreen;
    }

    /**
     * @return the application controller
     */
    public Controller getController() {
        return controller;
    }

    /**
     * @return the controller of the roaming bar (null before initScreen)
     */
    public NotificationBarController getNotificationBarController() {
        return notificationBarController;
    }

    /**
     * Completes the screen once its layout is set: the roaming bar follows the connectivity, and
     * on the first start the all-contents overview is shown. A re-created screen gets its tab
     * back in restoreTabsState.
     *
     * @param firstStart true unless the screen is re-created from a saved state
     */
    public void initScreen(boolean firstStart) {
        // A repeated call disposes of the earlier roaming bar first, so only one bar follows the
        // connectivity.
        if (notificationBarController != null) {
            notificationBarController.dispose();
        }
        notificationBarController = new RoamingBarController(this);
        // The receiver is registered only once per instance, on the context given at construction,
        // no matter how often initScreen runs. onDestroy unregisters it.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityIntentReceiver();
            context.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A re-created screen is skipped here so that no second fragment is placed over the one
        // the system restored.
        if (firstStart) {
            showDetailedSourceScreen(HOME_ID);
        }
    }

    /**
     * Saves which tab is shown.
     */
    public void saveTabsState(Bundle outState) {
        outState.putInt(STATE_CURRENT_TAB, currentTabId);
    }

    /**
     * Takes back the tab shown before the screen was re-created: the fragment that the system
     * restored, or a new one.
     */
    public void restoreTabsState(Bundle savedInstanceState) {
        // A missing key gives HOME_ID.
        int id = savedInstanceState.getInt(STATE_CURRENT_TAB, HOME_ID);
        Fragment restored = mainScreen.getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAG);
        // The restored fragment is kept only if it is a Widget and a real id was saved. Otherwise
        // a new widget is built, and a saved 0 becomes the overview.
        if (restored instanceof Widget && id != 0) {
            currentTab = (Widget) restored;
            currentTabId = id;
            // The restored fragment already has its view, so only the screen is notified. The
            // title is not set on this path.
            mainScreen.notifyWidgetDisplayed(id);
        } else {
            showDetailedSourceScreen(id == 0 ? HOME_ID : id);
        }
    }

    /**
     * @return the widget shown, or null
     */
    public Widget getCurrentTab() {
        return currentTab;
    }

    /**
     * @return the id of the widget shown: a source id, or HOME_ID for the overview
     */
    public int getCurrentTabId() {
        return currentTabId;
    }

    /**
     * Shows the all-contents overview (HOME_ID) or the full view of a source.
     */
    public void showDetailedSourceScreen(int id) {
        showDetailedSourceScreen(id, false);
    }

    /**
     * Shows the all-contents overview (HOME_ID) or the full view of a source. The widget is in
     * place, with its view created, when the call returns. Must be called on the UI thread.
     *
     * @param id HOME_ID or a source id
     * @param reload true to show a new widget even if the one asked for is shown already
     */
    public void showDetailedSourceScreen(int id, boolean reload) {
        // Asking for the widget already shown only notifies the screen, unless reload is true. The
        // shown widget keeps its state.
        if (id == currentTabId && currentTab != null && !reload) {
            mainScreen.notifyWidgetDisplayed(id);
            return;
        }
        Fragment fragment;
        String title;
        if (id == HOME_ID) {
            fragment = new AndroidAllSourcesView();
            title = localization.getLanguage("sidemenu_allsources_title");
        } else {
            // A source with no Android full-view class is logged, and the current tab and its id
            // stay as they were.
            SourcePlugin source = controller.getSourcePluginManager().getSource(id);
            Class<?> widgetClass = source instanceof AndroidSourcePlugin
                    ? ((AndroidSourcePlugin) source).getSourceDetailedWidgetClass() : null;
            if (widgetClass == null) {
                Log.error(TAG_LOG, "No full view for source " + id);
                return;
            }
            try {
                // The class is built through its no-argument constructor. Any exception from that
                // or from the Fragment cast is logged, and nothing changes.
                fragment = (Fragment) widgetClass.newInstance();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot create the full view of source " + id, e);
                return;
            }
            title = source.getLabel();
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing widget " + id);
        }
        FragmentManager fm = mainScreen.getSupportFragmentManager();
        // commitAllowingStateLoss lets the swap go ahead even after the screen has saved its
        // state. executePendingTransactions then runs it at once, so the fragment exists with its
        // view before currentTab is set.
        fm.beginTransaction().replace(R.id.home_tabcontainer, fragment, TAB_FRAGMENT_TAG)
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
        currentTab = (Widget) fragment;
        currentTabId = id;
        mainScreen.setTitle(title);
        mainScreen.notifyWidgetDisplayed(id);
        mainScreen.supportInvalidateOptionsMenu();
    }

    /**
     * Shows the labels of a source over its full view.
     */
    public void showLabelsFragment(int sourceId) {
        // This depends on the synchronous swap: right after the call, currentTab is the source's
        // view. If the source has no full view, the old tab stays, and the instanceof check leaves
        // it alone unless it is a full source view.
        showDetailedSourceScreen(sourceId);
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) currentTab).showLabelsFragment();
        }
    }

    /**
     * Hides the labels shown over the current full view, if any.
     */
    public void hideLabelsFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) currentTab).hideLabelsFragment();
        }
    }

    /**
     * Filters the current full view by the label chosen in the labels screen.
     */
    public void selectedLabel(Label label) {
        // A null label, or a tab that is not a FullSourceView, is ignored.
        if (currentTab instanceof FullSourceView && label != null) {
            ((FullSourceView) currentTab).getController().filter(label);
        }
    }

    /**
     * Opens the selective upload of a source.
     */
    public void showSelectiveUpload(int sourceId) {
        Intent intent = new Intent();
        // The activity is resolved by class name within the screen's package, and the source id
        // goes along as an extra.
        intent.setClassName(mainScreen, SELECTIVE_UPLOAD_ACTIVITY);
        intent.putExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, sourceId);
        mainScreen.startActivity(intent);
    }

    /**
     * @return the ids of the enabled sources whose items the user uploads by choice
     */
    public Vector<Integer> getSelectiveUploadDropdownOptions() {
        // The list is built fresh on each call from the enabled and working sources, in their
        // enumeration order.
        Vector<Integer> ids = new Vector<Integer>();
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source.getSupportsSelectiveUpload()) {
                ids.addElement(Integer.valueOf(source.getId()));
            }
        }
        return ids;
    }

    /**
     * @return true if some source can upload by choice
     */
    public boolean isUploadEnabled() {
        // The whole list is built only to test whether it is empty.
        return !getSelectiveUploadDropdownOptions().isEmpty();
    }

    /**
     * @return true while a refresh runs
     */
    public boolean isSynchronizing() {
        return controller.getRefreshTrigger().isRefreshInProgress();
    }

    /**
     * @return true while a refresh is being cancelled
     */
    public boolean isRefreshCancelling() {
        return controller.getRefreshTrigger().isCancelling();
    }

    /**
     * @return false while cancelling; else true if a refresh runs (to cancel it) or an enabled
     *         source has data on the server
     */
    public boolean isRefreshEnabled() {
        // Cancelling is checked first, so refresh is disabled while a cancel is under way even
        // though a refresh is still running.
        if (isRefreshCancelling()) {
            return false;
        }
        if (isSynchronizing()) {
            return true;
        }
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            // A non-null getSapiDataType is enough to enable refresh. The search stops at the
            // first such source.
            if (sources.nextElement().getSapiDataType() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the enabled sources from the server.
     */
    public void startRefresh() {
        // The action bar is redrawn straight away, before any bus message arrives, so the refresh
        // entry changes at once.
        controller.getRefreshTrigger().refreshEnabledSources();
        updateActionBar();
    }

    /**
     * Cancels the refresh in progress.
     */
    public void cancelSync() {
        controller.getRefreshTrigger().cancel();
        updateActionBar();
    }

    /**
     * Opens the notifications.
     */
    public void showNotificationScreen() {
        mainScreen.startActivity(new Intent(mainScreen, AndroidNotificationScreen.class));
    }

    /**
     * Opens the settings.
     */
    public void showSettingsScreen() {
        mainScreen.startActivity(new Intent(mainScreen, AndroidSettingsScreen.class));
    }

    /**
     * Opens the settings at the given section.
     *
     * @param layoutId the id of the section's layout
     */
    public void showSpecificSettingLayout(int layoutId) {
        Intent intent = new Intent(mainScreen, AndroidSettingsScreen.class);
        intent.putExtra(AndroidSettingsScreen.EXTRA_LAYOUT, layoutId);
        mainScreen.startActivity(intent);
    }

    /**
     * Opens the account settings.
     */
    public void showAccountSettingsScreen() {
        mainScreen.startActivity(new Intent(mainScreen, AndroidAccountSettingsScreen.class));
    }

    /**
     * Opens the about screen.
     */
    public void showAboutScreen() {
        mainScreen.startActivity(new Intent(mainScreen, AndroidAboutScreen.class));
    }

    /**
     * Back: an open drawer closes; else the current full view handles it; else a source view
     * goes back to the overview; else the screen is left.
     */
    public void backPressed() {
        // The order matters. An open drawer closes first. Next, the full view may consume the
        // press. Then a source view returns to the overview through menuItemPressed, as the drawer
        // does. The screen finishes only from the overview.
        if (!mainScreen.isDrawerClosed()) {
            mainScreen.getDrawerLayout().closeDrawers();
        } else if (currentTab instanceof FullSourceView && ((FullSourceView) currentTab).backPressed()) {
            return;
        } else if (currentTabId != HOME_ID) {
            mainScreen.menuItemPressed(HOME_ID);
        } else {
            mainScreen.finish();
        }
    }

    /**
     * Search: the current full view handles it.
     */
    public void searchPressed() {
        if (currentTab instanceof FullSourceView) {
            ((FullSourceView) currentTab).searchPressed();
        }
    }

    /**
     * A touch on the balloon help dismisses it.
     */
    public void balloonHelpTouched() {
        mainScreen.hideBalloonHelp();
    }

    /**
     * Redraws the action bar (the refresh entry follows the refresh state).
     */
    public void updateActionBar() {
        if (mainScreen != null) {
            // Posting to the UI thread lets this be called from any thread. mainScreen is checked
            // again when the task runs, because it may have been replaced or set to null by then.
            mainScreen.runOnUiThread(new Runnable() {
                public void run() {
                    if (mainScreen != null) {
                        mainScreen.supportInvalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * The special test of the developers: writes to the log, for each source, the count of its
     * items and whether it is synchronizing.
     */
    public void specialTest() {
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            Table table = source.getMetadataTable();
            // A count of -1 is logged when the table cannot be read.
            int count = -1;
            try {
                table.open();
                QueryResult qr = table.query();
                count = qr.getCount();
                qr.close();
                table.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot read " + table.getName(), e);
            }
            Log.info(TAG_LOG, "Source " + source.getTag() + ": " + count + " items, "
                    + (source.getMonitor().isRunning() ? "synchronizing" : "idle"));
        }
    }

    public void onPause() {
        // Only the widget shown receives pause and resume. Widgets that were replaced earlier are
        // not tracked.
        if (currentTab != null) {
            currentTab.pause();
        }
    }

    public void onResume(Screen screen) {
        if (currentTab != null) {
            currentTab.resume();
        }
    }

    public void onDestroy() {
        // These remove both handler registrations made in the constructor.
        BusService.unregisterMessageHandler(RefreshTrigger.RefreshStatusMessage.class, this);
        BusService.unregisterMessageHandler(SourceMonitor.StatusMessage.class, this);
        if (notificationBarController != null) {
            notificationBarController.dispose();
        }
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            // The field is cleared so that a later initScreen on this instance would register a
            // new receiver.
            connectivityReceiver = null;
        }
        // Only the widget reference is dropped; currentTabId keeps its last value.
        currentTab = null;
    }

    /**
     * Follows the refresh: the action bar and the sync indicator are redrawn, and a refresh that
     * failed tells why.
     */
    public void receiveMessage(BusMessage message) {
        // A local copy keeps the screen from changing between the null check and its uses below.
        final AndroidMainScreen screen = mainScreen;
        if (screen == null) {
            return;
        }
        if (message instanceof RefreshTrigger.RefreshStatusMessage) {
            int errorCode = ((RefreshTrigger.RefreshStatusMessage) message).getErrorCode();
            // An error code of -1 means no error. Any other code is turned into a localized
            // message through a SapiException with empty text, and it is shown only when a display
            // manager exists.
            if (errorCode != -1 && controller.getDisplayManager() != null) {
                controller.getDisplayManager().showMessage(screen, LocalizationUtils
                        .getMessageFromException(new SapiException(errorCode, ""), localization));
            }
            updateActionBar();
        }
        // Messages of both registered types redraw the sync indicator. Only refresh status
        // messages also redraw the action bar.
        screen.updateSyncInProgressIndicator();
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
