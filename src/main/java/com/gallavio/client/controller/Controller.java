/*
 * Gathers the application's shared services and hands them to the screen controllers, which all
 * receive this object and read from it. The fixed services come in through the constructor. The
 * display manager is attached later through its setter. The other helpers are built on the first
 * call to their synchronized getters, so each is created at most once even when screens on several
 * threads ask at the same time. Platform subclasses supply the media utilities and may replace the
 * refresh trigger, and those hooks run only after the subclass constructor has finished.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.bus.BusService;

/**
 * The controller of the general application flow. It holds the application's configuration,
 * customization, localization, source plugins, display manager and the helpers that the screen
 * controllers share. The helpers are created on first use, so a platform subclass may complete
 * its own construction before its hooks (createMediaUtils, createRefreshTrigger) run.
 */
public abstract class Controller {

    /**
     * Tag that marks this class's log lines.
     */
    private static final String TAG_LOG = Controller.class.getSimpleName();

    /**
     * Used only by getAppFlowNavigator and getLabels, each of which calls it at most once.
     */
    protected final ControllerDataFactory factory;
    protected final Configuration configuration;
    protected final Customization customization;
    protected final Localization localization;
    protected final SourcePluginManager sourcePluginManager;
    protected final SyncModeHandler syncModeHandler;
    protected final TaskExecutor networkTaskExecutor;

    /**
     * Not synchronized and set after construction: classes that copy it in their own constructors,
     * such as DeleteDialogController and IntroScreenController, must be built after it is attached
     * or they keep null.
     */
    private DisplayManager displayManager;
    /**
     * This and the lazily built helpers below are guarded by this object's monitor, and null means
     * not yet created.
     */
    private AppFlowNavigator appFlowNavigator;
    private MediaUtils mediaUtils;
    private RefreshTrigger refreshTrigger;
    private Labels labels;
    private ExternalServiceCache externalServiceCache;
    private LogoutHandler logoutHandler;
    private BandwidthSaverController bandwidthSaverController;
    /**
     * Unlike the helpers above, never created here: only the setter fills and clears it.
     */
    private MainScreenController mainScreenController;

    /**
     * @param factory creates the helpers that the controller shares
     * @param configuration the user's settings and state
     * @param customization the product's fixed choices
     * @param localization the user-visible texts
     * @param sourcePluginManager the source plugins
     * @param syncModeHandler applies the sync mode on the platform
     * @param networkTaskExecutor the executor of the tasks that use the network
     */
    public Controller(ControllerDataFactory factory, Configuration configuration,
            Customization customization, Localization localization, SourcePluginManager sourcePluginManager,
            SyncModeHandler syncModeHandler, TaskExecutor networkTaskExecutor) {
        this.factory = factory;
        this.configuration = configuration;
        this.customization = customization;
        this.localization = localization;
        this.sourcePluginManager = sourcePluginManager;
        this.syncModeHandler = syncModeHandler;
        this.networkTaskExecutor = networkTaskExecutor;
    }

    /**
     * Creates the media utilities, which need the platform.
     */
    protected abstract MediaUtils createMediaUtils();

    /**
     * Creates the refresh trigger. Platforms may return a subclass.
     */
    protected RefreshTrigger createRefreshTrigger() {
        // Passes this controller so the trigger can reach the other shared helpers.
        return new RefreshTrigger(this);
    }

    /**
     * Attaches the display manager through which the controllers show screens and dialogs.
     */
    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    /**
     * @return the display manager, or null before one is attached
     */
    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * @return the user's settings and state
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return the product's fixed choices
     */
    public Customization getCustomization() {
        return customization;
    }

    /**
     * @return the user-visible texts
     */
    public Localization getLocalization() {
        return localization;
    }

    /**
     * @return the source plugins
     */
    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    /**
     * @return the executor of the tasks that use the network
     */
    public TaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    /**
     * @return the navigator that picks the next screen of the application flow
     */
    public synchronized AppFlowNavigator getAppFlowNavigator() {
        // The check and the creation happen under the same lock, so two first callers can never
        // get two different navigators.
        if (appFlowNavigator == null) {
            appFlowNavigator = factory.createAppFlowNavigator(configuration, customization);
        }
        return appFlowNavigator;
    }

    /**
     * @return the media utilities (created by the createMediaUtils hook on first use)
     */
    public synchronized MediaUtils getMediaUtils() {
        if (mediaUtils == null) {
            // Calls the subclass hook at first use, when the subclass's own fields are already
            // set, which a call from this constructor could not promise.
            mediaUtils = createMediaUtils();
        }
        return mediaUtils;
    }

    /**
     * @return the refresh trigger (created by the createRefreshTrigger hook on first use)
     */
    public synchronized RefreshTrigger getRefreshTrigger() {
        if (refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    /**
     * @return the labels that the user puts on the items of the sources
     */
    public synchronized Labels getLabels() {
        if (labels == null) {
            labels = factory.createLabels();
        }
        return labels;
    }

    /**
     * @return the cache of the external services that items can be shared with
     */
    public synchronized ExternalServiceCache getExternalServiceCache() {
        if (externalServiceCache == null) {
            // The cache, the logout handler and the bandwidth saver controller each receive this
            // controller when they are built.
            externalServiceCache = new ExternalServiceCache(this);
        }
        return externalServiceCache;
    }

    /**
     * @return the handler of the user's logout
     */
    public synchronized LogoutHandler getLogoutHandler() {
        if (logoutHandler == null) {
            logoutHandler = new LogoutHandler(this);
        }
        return logoutHandler;
    }

    /**
     * @return the controller of the transfers that the bandwidth saver restricts
     */
    public synchronized BandwidthSaverController getBandwidthSaverController() {
        if (bandwidthSaverController == null) {
            bandwidthSaverController = new BandwidthSaverController(this);
        }
        return bandwidthSaverController;
    }

    /**
     * @return the controller of the main screen, or null while there is no main screen
     */
    public synchronized MainScreenController getMainScreenController() {
        // Synchronized with the setter, so a reader on another thread sees the latest main screen
        // controller or the null left when it went away.
        return mainScreenController;
    }

    /**
     * Sets the controller of the main screen; null when the main screen goes away.
     */
    public synchronized void setMainScreenController(MainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    /**
     * Tells the user that the device storage is full, as a failure notification that takes the
     * place of the error notification of the operation that filled it.
     */
    public void notifyClientFull() {
        // The level check skips building the log call when INFO is off.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "The device storage is full");
        }
        // Builds the notification from three localized texts (action, title and details) and a
        // permanent persistency; the first argument 2 is passed as it stands.
        Notification notification = new Notification(2,
                localization.getLanguage("notification_action_client_full"),
                localization.getLanguage("notification_client_full"),
                localization.getLanguage("notification_client_full_details"),
                Notification.PersistencyType.PERMANENT.getValue());
        // Posted on the message bus instead of being shown directly: whatever listens for
        // NotificationMessage shows it.
        BusService.sendMessage(new NotificationMessage(notification));
    }
}
