/*
 * Logs the user out by clearing the saved password, flagging the credentials for a new check and
 * restarting the screen flow from the splash screen. A refused session first sets one of two
 * dialog flags in the configuration and then takes the same path.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.Log;

/**
 * Logs the user out: the credentials must be given again, and the application goes back to the
 * start of its flow.
 */
public class LogoutHandler implements SapiHandler.SessionListener {

    private static final String TAG_LOG = LogoutHandler.class.getSimpleName();

    /** The splash screen, where the application flow starts. */
    private static final int START_SCREEN_ID = 0;

    private final Configuration configuration;
    private final DisplayManager displayManager;

    /**
     * @param controller the application controller
     */
    public LogoutHandler(Controller controller) {
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Logs out from a screen of the account flow: forgets the password, marks the credentials as
     * to be checked again, closes the screen and restarts the flow, closing every other screen.
     * The user name is kept, so a login with another account is recognized as a change.
     *
     * @param screen the screen the user logs out from
     */
    public void logoutAccountSettingScreen(Screen screen) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logging out " + configuration.getUsername());
        }
        // The password is cleared but the user name is kept. The configuration is saved before any
        // screen changes, so the restarted flow reads the new values.
        configuration.setPassword("");
        configuration.setCredentialsCheckPending(true);
        configuration.save();
        displayManager.hideScreen(screen);
        displayManager.showScreen(START_SCREEN_ID, true);
    }

    /**
     * Logs out because the server refused a call of the session: the welcome screen (or the
     * OAuth2 screen) of the restarted flow tells the user why, once.
     *
     * @param userDisabled true if the server reported the user as disabled (HTTP 403), false if
     *        it refused the credentials (HTTP 401)
     */
    public void sessionRefused(boolean userDisabled) {
        // Only one flag is set for each refusal: 403 sets the user-disabled flag, and 401 sets the
        // force-logout flag.
        if (userDisabled) {
            configuration.setUserDisabledDialog(true);
        } else {
            configuration.setForceLogoutDialog(true);
        }
        // No screen is passed, because the refusal comes from the session rather than from a
        // screen.
        logoutAccountSettingScreen(null);
    }
}
