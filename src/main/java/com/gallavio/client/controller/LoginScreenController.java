/*
 * Checks the user name and password typed on the login screen and the data connection. It then
 * hands the credentials to an AuthenticationController that a subclass creates, and runs that
 * login on a new thread so the caller returns at once. Each failed check shows one message on the
 * screen and stops. hasChanges compares the typed user name with the one saved in the
 * configuration.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Drives the login screen: checks what the user typed and the network, then logs in through the
 * authentication controller on a separate thread.
 */
public abstract class LoginScreenController {

    private static final String TAG_LOG = LoginScreenController.class.getSimpleName();

    protected final Controller controller;
    protected final LoginScreen screen;
    protected final DisplayManager displayManager;
    protected final Localization localization;
    protected final Configuration configuration;

    private final NetworkStatus networkStatus;

    /**
     * @param controller the application controller
     * @param screen the login screen
     * @param networkStatus the state of the data connection
     */
    public LoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = screen;
        this.networkStatus = networkStatus;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
    }

    /**
     * @return the controller that checks the credentials and runs the post-login tasks
     */
    protected abstract AuthenticationController createAuthenticationController();

    /**
     * Logs in with the typed credentials. An empty user name or password, or no data connection,
     * ends in a message and no login.
     */
    public void login() {
        // Both values are read once, before any check, and these final copies are what the login
        // thread uses even if the screen's fields change later.
        final String username = screen.getUsername();
        final String password = screen.getPassword();
        if (StringUtil.isNullOrEmpty(username)) {
            displayManager.showMessage(screen, localization.getLanguage("login_msg_empty_username"));
            return;
        }
        // Checks run in order and stop at the first failure, so when both fields are empty only
        // the user name message is shown.
        if (StringUtil.isNullOrEmpty(password)) {
            displayManager.showMessage(screen, localization.getLanguage("login_msg_empty_password"));
            return;
        }
        // Checked before any thread starts, so no login is attempted while offline.
        if (!networkStatus.isConnected()) {
            displayManager.showMessage(screen, localization.getLanguage("status_network_error"));
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting the login of " + username);
        }
        // A new authentication controller is created for each login.
        final AuthenticationController authenticationController = createAuthenticationController();
        // The login runs off the calling thread, so login() returns before the credentials are
        // checked.
        new Thread(new Runnable() {
            public void run() {
                authenticationController.login(username, password, CredentialsProvider.CRED_TYPE_BASIC);
            }
        }).start();
    }

    /**
     * @return true if the typed account is not the one the application last logged in with
     */
    protected boolean hasChanges() {
        String username = screen.getUsername();
        // A null user name counts as no change. User names are compared exactly, so a different
        // letter case counts as another account.
        return username != null && !username.equals(configuration.getUsername());
    }
}
