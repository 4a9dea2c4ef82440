package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.NotificationScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * A generic controller of a notification screen.
 * This controller doesn't implement any actual platform specific feature or
 *  visualization.
 */
public class NotificationScreenController {

    private final static String TAG_LOG = NotificationScreenController.class.getSimpleName();

    // The associated screen
    protected NotificationScreen screen;

    // The application controller
    protected Controller controller;
        
    // The localization of the application
    protected Localization localization;

    // The display manager
    protected DisplayManager displayManager;

    // The notification storage
    protected NotificationStorage storage;

    // The NotificationObserver observer
    protected NotificationObserver notificationObserver;
    
    /**
     * The observer is registered here and removed only in screenDestroyed, so the storage keeps
     * this controller reachable until that call.
     */
    public NotificationScreenController(NotificationScreen screen,
                                        Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.storage = NotificationStorage.getInstance();
        notificationObserver = new NotificationObserver();
        storage.registerObserver(notificationObserver);
    }
    
    /**
     * Init the screen when the screen is activated
     * @param firstStartOfScreen true if it is the first time the screen was shown.
     * Note that this is false when you return from an higher screen.
     */
    public void initScreen(boolean firstStartOfScreen) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }
        // This is a good place to clear the icon showing that there are
        // notifications
        controller.getConfiguration().setPendingErrorNotifications(false);
        // Saving persists the cleared pending-error flag, so the indicator stays off if the
        // application restarts.
        controller.getConfiguration().save();

        reloadNotifications();
    }

    /**
     * This is the screen destroy method. 
     * Override it to do proper clean up
     */
    public void screenDestroyed() {
        // The screen is cleared first, so a change notification that arrives during teardown meets
        // the null check in reloadNotifications and does nothing.
        screen = null;
        storage.removeObserver(notificationObserver);
    }

    /**
     * Clean all notifications
     */
    public void clearAll() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Clear all notifications");
        }
        controller.getConfiguration().setPendingErrorNotifications(false);
        controller.getConfiguration().save();
        // This uses the screen without a null check, so it must run before screenDestroyed.
        screen.invalidateOptionsMenu();
        storage.reset();
    }

    /**
     * Load all the notifiations and refresh the screen.
     * The method always call storage.getAllNotifications(true) which only
     * will return the notification that are destined for the end user.
     * Notifications that have the isUserNotification attribute set to false
     * are hidden
     */
    protected void reloadNotifications() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Loading notifications");
        }
        // The screen can be null once screenDestroyed has run.
        if(screen != null) {
            Vector notifications = storage.getAllNotifications(true);
            screen.setNotifications(notifications);
        }
    }

    public void notificationPressed(Notification notification) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notificationPressed");
        }
        String message = notification.getDetailedMessage();
        // A notification with a null or empty detailed message opens no dialog when pressed.
        if(StringUtil.isNotNullNorEmpty(message)) {
            String ok = localization.getLanguage("dialog_ok");
            displayManager.showOkDialog(screen, message, ok, null, true);
        }
    }
    
    /**
     * Reloads the whole list on every storage change, whatever the kind of change.
     */
    private class NotificationObserver implements NotificationStorage.NotificationStorageObserver {

        private final String TAG_LOG = NotificationObserver.class.getSimpleName();
        
        public void notifyChange() {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "notifyChange");
            }
            reloadNotifications();
        }
    }
}
