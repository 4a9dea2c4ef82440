/*
 * Runs the terms-of-service screen. initScreen stores the screen, and nextScreen reads the
 * acceptance flag from the configuration. If the terms were accepted, it hides this screen and
 * shows the next screen in the app flow. If not, it shows a generic localized error and logs out
 * through the controller's logout handler. initScreen should run before nextScreen or exitApp,
 * since both pass the stored screen on.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.util.Log;

public class TermsScreenController implements ScreenController {

    private static final String TAG_LOG = TermsScreenController.class.getSimpleName();
    private final Controller controller;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    /**
     * Null until initScreen stores it.
     */
    private TermsOfServiceScreen termsScreen;

    public TermsScreenController(Controller controller) {
        this.controller = controller;
        // Configuration and display manager are fetched once here and reused for every later call.
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
    }

    public void initScreen(TermsOfServiceScreen termsScreen, String title) {
        this.termsScreen = termsScreen;
    }

    public void onPause() {
    }

    public void onResume(Screen screen) {
    }

    public void onDestroy() {
    }

    public void exitApp() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Exiting application");
        }
        
        // Failures getting the handler or logging out are only logged, so exitApp never throws.
        try {
            LogoutHandler logoutHandler = controller.getLogoutHandler();
            logoutHandler.logoutAccountSettingScreen(termsScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
        }
    }

    public void nextScreen() {
        if (configuration.getTermsAndConditionsAccepted()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Terms accepted");
            }
            // 24 identifies the terms screen in the app flow
            int nextScreenId = controller.getAppFlowNavigator().getNextScreenInFlow(24);
            try {
                // The terms screen is hidden before the next one is shown; if either call throws,
                // the error is only logged.
                displayManager.hideScreen(termsScreen);
                displayManager.showScreen(nextScreenId);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
            }
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Terms not accepted");
            }
            String genericError = controller.getLocalization().
                    getLanguage("share_error_generic_error");
            // Shown on the terms screen before exitApp logs out from it.
            displayManager.showMessage(termsScreen, genericError);
            exitApp();
        }
    }

    public void verifyAcceptance() {
        TermsAndConditionsHandler terms = new TermsAndConditionsHandler(controller);
        // A false status is saved before the check is run.
        terms.saveAcceptanceStatus(false);
        terms.checkAcceptanceStatus(false);
    }
}
