package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Controller for the ServiceAuthenticatorScreen. It is used for those services whose
 * authentication requires user interaction, typically for those services that use OAuth
 * for the authentication.
 */
public class ServiceAuthenticatorScreenController {

    /**
     * Implemented by this controller and called by the platform screen when its authentication
     * flow ends.
     */
    public interface WebAuthenticationListener {

        /**
         * Callback triggered by the platform when the authentication succeeded.
         */
        public void onAuthComplete();

        /**
         * Callback triggered by the platform when the authentication failed.
         *
         * @param message the reason of the failure.
         */
        public void onAuthError(String message);
    }

    /**
     * Receives true on success and false on failure.
     */
    public interface OnAuthenticationCompleteListener {
        public void onAuthComplete(boolean authenticated);
    }

    /**
     * This field is static, so it is shared by all instances. A value of -1 means no progress
     * dialog is open.
     */
    private static int progressDialogId = -1;

    protected Controller controller;
    protected DisplayManager displayManager;
    protected OnAuthenticationCompleteListener listener;
    protected Localization localization;
    protected Service service;
    protected ServiceAuthenticatorScreen screen;

    private static final String TAG_LOG = "ServiceAuthenticatorScreenController";

    /**
     * Create the screen that will be used to let the user authenticate a cloud service.
     * Note that the screen will not be shown until authenticateService() is called.
     *
     * @param controller the global controller
     */
    public ServiceAuthenticatorScreenController(Controller controller) {
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * This method shows the screen for the authentication. Once user has successfully
     * authenticated the service the listener will be called. At this time the screen must
     * be hidden.
     *
     * @param service the service to authenticate
     * @param listener the listener to be called when the authentication is complete or it
     *                 failed
     */
    public void authenticateService(Service service, OnAuthenticationCompleteListener listener) {
        // The service and listener are stored first because the screen reads them later through
        // initScreen, not through this call.
        this.service = service;
        this.listener = listener;
        try {
            // 12: the service authenticator screen
            controller.getDisplayManager().showScreen(12);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show service authenticator screen");
        }
    }

    /**
     * Set the screen that implements this authentication panel.
     *
     * @param screen the screen
     */
    public void setScreen(ServiceAuthenticatorScreen screen) {
        this.screen = screen;
    }

    /**
     * Called by the screen when destroyed
     */
    public void onScreenDestroyed() {
        // Drops the screen and listener so that nothing is held for a destroyed screen.
        this.screen = null;
        this.listener = null;
    }

    /**
     * Called by the screen when it started. The screen is already shown at this time.
     * The screen controller may need information to perform the authentication, so
     * an explicit call from the screen is used and not the creation of the screen.
     */
    public void initScreen(boolean firstStartOfScreen) {
        // Authentication starts only on the first start, so a later start of the same screen does
        // not begin a second flow.
        if (firstStartOfScreen) {
            screen.startAuthentication(service, new WebAuthenticationListener() {
                public void onAuthComplete() {
                    // The authentication is completed we can hide this screen
                    displayManager.hideScreen(screen);
                    String message = localization.getLanguage("service_authentication_succeeded");
                    message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                    displayManager.showMessage(screen, message);
                    // The progress dialog shows while the listener takes over, and is dismissed
                    // once it returns.
                    progressDialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"));
                    listener.onAuthComplete(true);
                    displayManager.dismissProgressDialog(screen, progressDialogId);
                    progressDialogId = -1;
                }
                public void onAuthError(String message) {
                    displayManager.hideScreen(screen);
                    // The platform's message is replaced by the localized failure text.
                    message = localization.getLanguage("service_authentication_failed");
                    message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                    displayManager.showMessage(screen, message);
                    displayManager.dismissProgressDialog(screen, progressDialogId);
                    progressDialogId = -1;
                    listener.onAuthComplete(false);
                }
            });
        }
    }


}
