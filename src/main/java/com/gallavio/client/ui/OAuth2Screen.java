package com.gallavio.client.ui;

/**
 * The screen (id 22) that runs the OAuth2 authorization in an embedded browser.
 */
public interface OAuth2Screen extends Screen {

    /**
     * Loads the given url in the embedded browser.
     * @param url the authorization page
     * @param ignoreSslErrors true to accept pages with certificate errors
     */
    void startOAuth2WebView(String url, boolean ignoreSslErrors);

    /**
     * Shows a wait dialog, if none is shown yet.
     */
    void showProgressDialog();

    /**
     * Hides the wait dialog, if one is shown.
     */
    void hideProgressDialog();

    /**
     * Shows or hides the embedded browser.
     */
    void setWebViewVisibility(boolean visibility);

    /**
     * Clears the cache and the history of the embedded browser.
     */
    void clearWebViewContent();

    /**
     * Tells the user that the page could not be loaded; the dialog's button restarts the flow.
     */
    void tryAgainDialog(String infoMessage);
}
