/*
 * Shows a pending logout warning. Each public method checks its own flag in the Configuration,
 * shows an OK dialog with the matching localized text, then clears and saves that flag. The class
 * holds no state and only reads and clears these flags.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * Tells the user why the last session was logged out: the server refused the credentials
 * (HTTP 401) or reported the user as disabled (HTTP 403). Each warning is shown once: its flag
 * in the configuration is cleared when it is shown.
 */
public class AutologoutWarningDisplayer {

    private static final String TAG_LOG = AutologoutWarningDisplayer.class.getSimpleName();

    /**
     * Private, so the class, which has only static members, is never instantiated.
     */
    private AutologoutWarningDisplayer() {
    }

    /**
     * Shows the forced-logout warning if it is pending.
     *
     * @param controller the application controller
     * @param screen the screen that shows the dialog
     */
    public static void forceLogout(Controller controller, Screen screen) {
        Configuration configuration = controller.getConfiguration();
        if (configuration.getForceLogoutDialog()) {
            showWarning(controller, screen, "autologout_msg_invalid_credentials");
            // Cleared and saved right after the dialog is shown, so the warning does not come back
            // on a later call.
            configuration.setForceLogoutDialog(false);
            configuration.save();
        }
    }

    /**
     * Shows the user-disabled warning if it is pending.
     *
     * @param controller the application controller
     * @param screen the screen that shows the dialog
     */
    public static void userDisabled(Controller controller, Screen screen) {
        Configuration configuration = controller.getConfiguration();
        if (configuration.getUserDisabledDialog()) {
            showWarning(controller, screen, "autologout_msg_user_disabled");
            configuration.setUserDisabledDialog(false);
            configuration.save();
        }
    }

    private static void showWarning(Controller controller, Screen screen, String messageKey) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Showing the logout warning " + messageKey);
        }
        Localization localization = controller.getLocalization();
        // Both the message and the button label come from the localization, and the dialog opens
        // on the given screen.
        controller.getDisplayManager().showOkDialog(screen, localization.getLanguage(messageKey),
                localization.getLanguage("dialog_ok"));
    }
}
