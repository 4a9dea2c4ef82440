/*
 * Logs a user in against the server named by the configuration's sync URL. The single profile
 * request made with the given credentials is the credential check. On success, the credentials and
 * the flags taken from the profile go into the Configuration. performPostLoginTasks then saves it,
 * closes the progress dialog and asks the AppFlowNavigator for the next screen. The dialog id is
 * kept in a field so the failure path and the post-login tasks can both dismiss it, at most once.
 * resetUserData is a separate step that empties per-source and shared tables.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Logs the user in: checks the credentials with the server of the sync URL setting, stores them,
 * runs the post-login tasks and moves on to the next screen of the application flow. Platforms
 * extend the post-login tasks and the reset of the user's data.
 */
public class AuthenticationController {

    private static final String TAG_LOG = AuthenticationController.class.getSimpleName();

    /** The user property that tells when the user accepted the terms and conditions. */
    private static final String PROPERTY_TERMS_ACCEPTED = "accepted-terms-and-conditions";

    /**
     * These status codes get their own texts in getLoginErrorMessage; every other code gets a
     * message derived from the exception.
     */
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;

    protected final Screen screen;
    protected final Controller controller;
    protected final SourcePluginManager sourcePluginManager;
    protected final Configuration configuration;
    protected final DisplayManager displayManager;
    protected final Localization localization;

    /** The id of the progress dialog shown during the login, -1 if none. */
    private int progressDialogId = -1;

    /**
     * @param screen the screen that the login starts from (login or OAuth2)
     * @param controller the application controller
     */
    public AuthenticationController(Screen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Checks the credentials with the server. If it accepts them they are stored, the
     * credentials-pending flag is cleared, the flow flags that the user's profile decides (email
     * request, terms accepted) are set, the server's capabilities are checked, and the post-login
     * tasks run. If it refuses them, or cannot be reached, the user gets the reason. The network
     * calls run on the calling thread, so this must not be called on the UI thread.
     *
     * @param username the account name
     * @param password the password, or the OAuth2 token
     * @param authType the CredentialsProvider.CRED_TYPE_* of the credentials
     * @return true if the server accepted the credentials
     */
    public boolean login(String username, String password, int authType) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logging in " + username + " at " + configuration.getSyncUrl());
        }
        // The id is kept so hideProgressDialog dismisses exactly this dialog on either outcome.
        progressDialogId = displayManager.showProgressDialog(screen,
                localization.getLanguage("logging_in_message"));
        JSONObject profile;
        try {
            // Fetching the profile both checks the credentials and supplies the email and
            // properties read below. A refusal or a network failure arrives as SapiException.
            profile = new SapiHandler(configuration.getSyncUrl(), username, password)
                    .query("GET", "/sapi/profile", null);
        } catch (SapiException ex) {
            Log.error(TAG_LOG, "Login failed", ex);
            hideProgressDialog();
            displayManager.showMessage(screen, getLoginErrorMessage(ex));
            return false;
        }
        // Compared before setUsername overwrites the stored name. A first login with no stored
        // username also counts as changed, since equals(null) is false.
        boolean accountChanged = !username.equals(configuration.getUsername());

        configuration.setUsername(username);
        configuration.setPassword(password);
        configuration.setAuthType(authType);
        configuration.setCredentialsCheckPending(false);

        // isNull is true both for a missing key and for a JSON null, so either case stores a null
        // email.
        String email = profile.isNull("email") ? null : profile.optString("email");
        configuration.setEmail(email);
        // An email that is null or empty leaves the email request pending, for example when the
        // profile has no email.
        configuration.setEmailRequestPending(StringUtil.isNullOrEmpty(email));
        JSONObject properties = profile.optJSONObject("properties");
        // The terms count as accepted only when the properties object has a non-empty value under
        // the terms key. A missing properties object or a missing key leaves them unaccepted.
        configuration.setTermsAndConditionsAccepted(properties != null
                && StringUtil.isNotNullNorEmpty(properties.optString(PROPERTY_TERMS_ACCEPTED, null)));

        // The plans of the server decide whether the subscription screen follows
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
        // Runs after the configuration holds the new credentials, because the post-login tasks
        // save it.
        performPostLoginTasks(username, accountChanged);
        return true;
    }

    /**
     * The tasks that follow a successful login: saves the configuration, closes the screen and
     * shows the next screen of the application flow.
     *
     * @param username the account name
     * @param accountChanged true if the user logged in with another account than the last one
     */
    protected void performPostLoginTasks(String username, boolean accountChanged) {
        configuration.save();
        hideProgressDialog();
        // The next screen is worked out from the current one before that screen is hidden.
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(screen);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Login completed, next screen " + nextScreen);
        }
        displayManager.hideScreen(screen);
        // NO_SCREEN ends the flow here: the screen is hidden and nothing replaces it.
        if (nextScreen != AppFlowNavigator.NO_SCREEN) {
            displayManager.showScreen(nextScreen);
        }
    }

    /**
     * Clears the local data of the last user: what each source knows of the server and its
     * items, the labels, the folders, the notifications and the settings that belong to the user.
     */
    protected void resetUserData() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Resetting the user data");
        }
        Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Every registered source is reset and both of its metadata tables are emptied. A
            // table that a source returns as null is skipped by resetTable.
            source.reset();
            resetTable(source.getMetadataTable());
            resetTable(source.getExcludedMetadataTable());
        }
        resetTable(controller.getLabels().getTable());
        FoldersPlugin folders = sourcePluginManager.getFoldersSource();
        // A folders source may be absent, and then there is no folders table to empty.
        if (folders != null) {
            resetTable(folders.getFoldersTable());
        }
        NotificationStorage.getInstance().reset();

        // Cleared so the next user sees the subscription screen again and starts with no pending
        // error notifications.
        configuration.setSubscriptionScreenAlreadyShown(false);
        configuration.setPendingErrorNotifications(false);
        configuration.save();
    }

    /**
     * Empties one table and skips null. The table is closed even when reset throws, and an
     * IOException from open, reset or close is logged, so the remaining resets still run.
     */
    private void resetTable(Table table) {
        if (table == null) {
            return;
        }
        try {
            table.open();
            try {
                table.reset();
            } finally {
                table.close();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset table " + table.getName(), ex);
        }
    }

    /**
     * Picks the login failure text from the exception's code. For example, 401 gives the
     * invalid-credentials text and 500 falls to the generic message.
     */
    private String getLoginErrorMessage(SapiException ex) {
        switch (ex.getCode()) {
            case HTTP_UNAUTHORIZED:
                return localization.getLanguage("login_msg_invalid_credentials");
            case HTTP_FORBIDDEN:
                return localization.getLanguage("login_msg_user_disabled");
            default:
                return LocalizationUtils.getMessageFromException(ex, localization);
        }
    }

    /**
     * Dismisses the dialog at most once: the id goes back to -1, so a second call does nothing.
     */
    private void hideProgressDialog() {
        if (progressDialogId != -1) {
            displayManager.dismissProgressDialog(screen, progressDialogId);
            progressDialogId = -1;
        }
    }
}
