/*
 * Signs the user in through the server's OAuth2 pages, shown in the screen's embedded browser.
 * initScreen loads the authorize page once and passes it the encoded redirect address.
 * checkWebTitleParams and checkUrlRedirect take the title and address of each page that loads.
 * When an address starts with the redirect address, its query is parsed for the user name and
 * token, and an AuthenticationController created by a subclass logs in with them on a new thread.
 * An error in a page title, or a redirect without credentials, ends in a try-again dialog;
 * destroyWebViewAndRestartFromIntro leaves the flow.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Drives the OAuth2 screen (id 22): the server's authorize page is shown in the screen's
 * embedded browser; once the user has signed in there, the server redirects the browser to the
 * redirect page with the user name and a token in the query, and the user is logged in with them.
 */
public abstract class OAuth2ScreenController {

    private static final String TAG_LOG = OAuth2ScreenController.class.getSimpleName();

    /** The server's authorize page, under the address of the sync URL. */
    private static final String AUTHORIZE_PATH = "/oauth2/authorize";
    /** The page that the server redirects to once the user has signed in. */
    private static final String REDIRECT_PATH = "/oauth2/redirect";
    /** The title of the server's pages that report an error. */
    private static final String ERROR_TITLE_PREFIX = "Error:";

    /** The intro screen, where the flow restarts. */
    private static final int INTRO_SCREEN_ID = 14;

    protected final OAuth2Screen screen;
    protected final Controller controller;
    protected final Configuration configuration;
    protected final Customization customization;
    protected final DisplayManager displayManager;
    protected final Localization localization;

    /**
     * @param screen the OAuth2 screen
     * @param controller the application controller
     */
    public OAuth2ScreenController(OAuth2Screen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * @return the controller that logs the user in with the credentials of the redirect
     */
    protected abstract AuthenticationController createAuthenticationController();

    /**
     * Loads the authorize page, on the first start of the screen only: a restored screen keeps
     * the pages of its browser.
     *
     * @param firstStart true if the screen is not restored from a saved state
     */
    public void initScreen(boolean firstStart) {
        if (firstStart) {
            // The redirect address is URL-encoded so that its own ':' and '/' stay inside the
            // redirect_uri value. For a server address A, the page is
            // A/oauth2/authorize?redirect_uri= followed by the encoded A/oauth2/redirect.
            String url = getServerAddress() + AUTHORIZE_PATH + "?redirect_uri=" + encode(getRedirectUrl());
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Starting the OAuth2 authorization at " + url);
            }
            screen.startOAuth2WebView(url, false);
        }
    }

    /**
     * Tells the user of an error that the server's page reports in its title.
     *
     * @param title the title of the page just loaded
     */
    public void checkWebTitleParams(String title) {
        // Only titles that start exactly with "Error:" count; a null title or any other title is
        // ignored.
        if (title != null && title.startsWith(ERROR_TITLE_PREFIX)) {
            Log.error(TAG_LOG, "The authorization page reports: " + title);
            // The prefix is cut and the rest trimmed, so the title "Error: access denied" adds
            // "access denied" after the localized message.
            screen.tryAgainDialog(localization.getLanguage("oauth2_msg_error") + " "
                    + title.substring(ERROR_TITLE_PREFIX.length()).trim());
        }
    }

    /**
     * Logs the user in when the browser reaches the redirect page, with the user name and token
     * that the server put in its query; a redirect without them is an error.
     *
     * @param url the address of the page just loaded
     */
    public void checkUrlRedirect(String url) {
        // Runs for every loaded page, so any address outside the redirect address is ignored. The
        // prefix match accepts the query that follows the redirect address.
        if (url == null || !url.startsWith(getRedirectUrl())) {
            return;
        }
        Hashtable<String, String> params = getQueryParams(url);
        final String username = params.get("username");
        final String token = params.get("token");
        // Both values must be present and not empty; a redirect that carries only one of them is
        // treated as a failed sign-in.
        if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(token)) {
            Log.error(TAG_LOG, "Redirect without credentials: " + url);
            screen.tryAgainDialog(localization.getLanguage("oauth2_msg_error"));
            return;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Authorization granted for " + username);
        }
        // As in a password login, the check runs on a new thread, with the token passed in place
        // of a password and the OAuth2 credential type.
        final AuthenticationController authenticationController = createAuthenticationController();
        new Thread(new Runnable() {
            public void run() {
                authenticationController.login(username, token, CredentialsProvider.CRED_TYPE_OAUTH2);
            }
        }).start();
    }

    /**
     * Tells the user, once, that the server reported the account as disabled.
     */
    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, screen);
    }

    /**
     * @param url the address of the page shown
     * @return true if it is the terms and conditions page
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {
        // A prefix match, so any page below the terms and conditions address counts; a null
        // address never counts.
        return url != null && url.startsWith(customization.getTermsAndConditionsUrl());
    }

    /**
     * Forgets the browser's pages, closes the screen and restarts the flow from the intro.
     */
    public void destroyWebViewAndRestartFromIntro() {
        // The browser's content is cleared before the screen is hidden, and only then does the
        // intro screen open.
        screen.clearWebViewContent();
        displayManager.hideScreen(screen);
        displayManager.showScreen(INTRO_SCREEN_ID);
    }

    private String getServerAddress() {
        // Derived from the sync URL on every call, so a changed sync URL is picked up by the next
        // call.
        return StringUtil.extractAddressFromUrl(configuration.getSyncUrl());
    }

    private String getRedirectUrl() {
        return getServerAddress() + REDIRECT_PATH;
    }

    private static Hashtable<String, String> getQueryParams(String url) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Only the text after the first '?' is parsed; an address with no query gives an empty
        // table.
        int start = url.indexOf('?');
        if (start == -1) {
            return params;
        }
        String[] pairs = StringUtil.split(url.substring(start + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs without '=', or with an empty name, are skipped, and a repeated name keeps its
            // last value because put replaces it. For ?username=u1&token=a%2Bb the table holds
            // username u1 and token a+b.
            if (eq > 0) {
                params.put(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
            }
        }
        return params;
    }

    private static String encode(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // only rethrown unchecked to keep callers free of it.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        // Turns '+' into a space and %XX escapes into UTF-8 bytes, the reverse of encode.
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
