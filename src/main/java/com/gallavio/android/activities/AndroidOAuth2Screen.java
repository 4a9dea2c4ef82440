package com.gallavio.android.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidOAuth2ScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.util.Log;

/**
 * This screen requests the OAuth2 authorization during the account creation.<br/>
 * The OAuth2 process is integrated into an embedded web browser ( WebView ).
 */
public class AndroidOAuth2Screen extends AccountAuthenticatorActivity implements OAuth2Screen {

	/*
	 * Tag to identify this class log output
	 */
	private static final String TAG_LOG = AndroidOAuth2Screen.class.getSimpleName();

	/*
	 * The controller of the OAuth2 flow process
	 */
	private Controller controller;

	/*
	 * The screen Controller of the OAuth2 screen.
	 *
	 */
	private com.gallavio.client.controller.OAuth2ScreenController screenController;

	/*
	 * Styled display manager.
	 */
	private AndroidDisplayManager displayManager;

	/*
	 * Localized strings
	 */
	private Localization localization;

	/*
	 * The WebView that will show the authorization web page
	 * of the target host
	 */
	private WebView webView;

	/*
	 * The Webclient manages the events while the target web page
	 * get loaded.
	 */
	private OAuth2WebViewClient oauth2WebViewClient;

	/*
	 * The WebChromeClient shows the progress
	 * load of the web page.
	 */
	private OAuth2WebChromeClient oauth2WebChromeClient;

	/*
	 * Id of the shown progress dialog, -1 if none
	 */
	private static int pDialogId = -1;

	/*
	 * The progress bar that show the status of a page loading
	 */
	private ProgressBar loadingProgressBar;
	/*
	 * Contains the last url loaded in the Webview
	 */
	private String lastUrl;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onCreate");
		}

		AppInitializer appInitializer = AppInitializer.getInstance(this);
		controller = appInitializer.getController();
		displayManager = (AndroidDisplayManager) controller.getDisplayManager();
		localization = controller.getLocalization();

		// Check if the account is already present
		// If a user is already logged in and the credential are valid you shouldn't be able to add another account
		Account existingAccount = AndroidAccountManager.getNativeAccount(this);
		// The one-account rule is waived while a credentials check is pending, so an existing
		// account can go through OAuth2 again. Setup below still runs after hideScreen, so the
		// layout and WebView exist on both paths.
		if(existingAccount != null && !controller.getConfiguration().getCredentialsCheckPending()) {
			String localizationMessage = getString(R.string.alert_one_account_supported_1)
											+ " " + getString(R.string.account_label) + " "
											+ getString(R.string.alert_one_account_supported_2);
			Toast.makeText(this, localizationMessage, Toast.LENGTH_LONG).show();

			// Hide the screen
			displayManager.hideScreen(this);
		}

		// Set the main layout
		this.setContentView(R.layout.actoauth2);

		// Set the progress bar
		loadingProgressBar = (ProgressBar) findViewById(R.id.oauth2_progressbar_Horizontal);

		/** Set up the WebView */
		webView = (WebView) findViewById(R.id.oauth2_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// Disabled savePassword and fromData
		webView.getSettings().setSavePassword(false);
		// Keeping both off stops the WebView from storing credentials typed into the login form of
		// the authorization page.
		webView.getSettings().setSaveFormData(false);

		// initialize the Screen controller. it will manage all the logic of the flow.
		screenController = new AndroidOAuth2ScreenController(this, controller, this.getApplicationContext());
		// initialize the screen.
		// if savedInstanceState is not null it means that the onCreate is called because
		// of a savedInstanceState and we need to restore the status of the screen
		screenController.initScreen( savedInstanceState == null );

		// Check at first startup if the user has been disabled
		boolean userDisabled = controller.getConfiguration().getUserDisabledDialog();
		if(userDisabled) {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.");
			}

			// Display error message
			screenController.checkUserDisabled();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so this activity is on the display manager's stack
		// only between resume and pause.
		displayManager.addActivityOnStack(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		displayManager.removeActivityFromStack(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog from the display manager takes precedence; the framework default is used only
		// when there is no manager or it returns null for this id.
		Dialog d = null;
		if (displayManager != null) {
			d = displayManager.createDialog(id );
		}
		if (d == null) {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#startOAuth2WebView(java.lang.String, boolean)
	 */
	@Override
	public void startOAuth2WebView( final String url, boolean ignoreSslErrors ) {
		// First of all clear the CookieJar to prevent the keep of logged user into a web page
		// and log In
		CookieSyncManager.createInstance(getApplicationContext());
		// On older platform versions CookieSyncManager must exist before CookieManager is used,
		// hence the call above.
		CookieManager.getInstance().removeAllCookie();

		// create the webViewClient
		oauth2WebViewClient = new OAuth2WebViewClient(ignoreSslErrors);
		// New clients on every start, so the error flag and SSL setting of an earlier attempt do
		// not carry over.
		oauth2WebChromeClient = new OAuth2WebChromeClient();
		webView.setWebViewClient( oauth2WebViewClient );
		webView.setWebChromeClient(oauth2WebChromeClient);

		// Start the Thread of the WebView
		OAuth2Thead thread = new OAuth2Thead( webView, url );
		thread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.Screen#getUiScreen()
	 */
	@Override
	public Object getUiScreen() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.Screen#getScreenId()
	 */
	@Override
	public int getScreenId() {
		return 22;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Finally clean the web view object
		this.destroyWebView();
		super.onDestroy();
	}

	/**
	 * Destroy the webview object and free resources used.
	 * It shouldn't be used if you want to reuse the webview during the process
	 * (e.g . if you want to revert to the intro screen )
	 */
	private void destroyWebView() {
		// Nulling the field makes a second call do nothing and lets the null checks in the clear
		// helpers and tryAgainDialog skip a destroyed view.
		if(webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onSaveInstanceState");
		}

		// Store the state of the web view
		webView.saveState(outState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onRestoreInstanceState");
		}

		// Restore the state of the web view
		webView.restoreState(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#showProgressDialog()
	 */
	@Override
	public void showProgressDialog() {
		// pDialogId is static, so a single progress dialog is tracked across instances of this
		// screen and repeated page starts never stack dialogs.
		if(pDialogId == -1) {
			String msg = localization.getLanguage("message_please_wait");
			pDialogId = displayManager.showProgressDialog(this, msg);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#hideProgressDialog()
	 */
	@Override
	public void hideProgressDialog() {
		// -1 means no dialog is shown; resetting it lets the next page start show a new one.
		if(pDialogId != -1) {
			displayManager.dismissProgressDialog((Activity) this, pDialogId);
			pDialogId = -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#setWebViewVisibility(boolean)
	 */
	@Override
	public void setWebViewVisibility(boolean visibility) {
		// GONE rather than INVISIBLE also releases the layout space the WebView took.
		if (visibility) {
			webView.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#clearWebViewContent()
	 */
	@Override
	public void clearWebViewContent() {
		// Remove the cached pages and the history
		this.clearWebViewCache();
		this.clearWebViewHistory();
	}

	/**
	 * Clear the whole history of the webview
	 */
	private void clearWebViewHistory() {
		if (webView != null) {
			// clear the history
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "clear history");
			}
			webView.clearHistory();
		}
	}

	/**
	 * Clear all the pages cached into the webview
	 */
	private void clearWebViewCache() {
		if (webView != null) {
			// clear the cache
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "clear cache");
			}
			// true also deletes the cached files on disk, not only the in-memory cache.
			webView.clearCache(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.gallavio.client.ui.OAuth2Screen#tryAgainDialog(java.lang.String)
	 */
	@Override
	public void tryAgainDialog( String infoMessage ) {

		String btnlabel = localization.getLanguage("dialog_ok");
		// Confirming restarts the whole flow from the intro instead of retrying the failed page.
		displayManager.showOkDialog(this, infoMessage, btnlabel, new Runnable() {
			@Override
			public void run() {
				// restart the flow from the intro
				screenController.destroyWebViewAndRestartFromIntro();
			}
		}, false);

		// An error may arrive while the WebView is hidden; it is shown again so the screen behind
		// the dialog is not left empty.
		if( webView!= null && webView.getVisibility() == View.GONE ) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Manage the onBackPressed event so if the user is into a Sign Up phase,
		// is linked from a page to another of the web view and button back is clicked,
		// return the webview to the landing page

		// if the web view linked a new page
		if (webView.canGoBack()) {
			// On the terms and conditions landing page, back restarts from the intro instead of
			// stepping back in history; with no history the activity handles back as usual.
			if (screenController.userIsIntoTermsAndConditionLandingPage(webView.getUrl())) {
				// If the user is in the terms and conditions landing page redirect to the OAuth2Intro screen
				if (Log.isLoggable(Log.TRACE)) {
					Log.trace(TAG_LOG, "T&C webview onBackPressed");
				}
				screenController.destroyWebViewAndRestartFromIntro();
			} else {
				//go back
				if (Log.isLoggable(Log.TRACE)) {
					Log.trace(TAG_LOG, "random webview onBackPressed");
				}
				webView.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Custom WeviewClient extension.
	 */
	private class OAuth2WebViewClient extends WebViewClient {

		/**
		 * receivedError is set by onReceivedError and cleared by the next onPageFinished, so only
		 * the failed page skips the title and redirect checks.
		 */
		private final String TAG_LOG = OAuth2WebViewClient.class.getSimpleName();
		private boolean receivedError = false;
		private boolean ignoreSslErrors = false;

		public OAuth2WebViewClient( boolean ignoreSslErrors ) {
			super();
			this.ignoreSslErrors = ignoreSslErrors;
		}

		@Override
		public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
			// The default handling cancels the load, so a page with a certificate error is not
			// shown.
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "onReceivedSslError: " + error);
			}
			// Call the super method in order to manage the errors on ssl
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
			}
			receivedError = true;

			tryAgainDialog(description);

			// An empty document replaces the platform error page behind the try-again dialog.
			String summary = "<html></html>";
			view.loadData(summary, "text/html", null);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "onPageStarted: " + url);
			}

			// If the user has just pressed the logout button into the Terms&conditions page,
			// the webview need to be reset in order to not show the logged in profile
			if ( lastUrl != null && lastUrl.equals(controller.getCustomization().getOAuth2LoggedOutUrl()) ) {
				clearWebViewContent();
			}
			// lastUrl is read at the next page start, so the reset happens for the page that
			// follows the logged-out URL, not for that URL itself.
			lastUrl = url;

			// Does nothing if a progress dialog is already shown.
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "onPageFinished: " + url);
			}

			// Title and URL are checked only for pages loaded without error; the flag is then
			// cleared and the progress dialog hidden in either case.
			if( !receivedError ) {
				// Check the title for login or error key words on the current page
				final String pageTitle = webView.getTitle();
				if(Log.isLoggable(Log.TRACE)) {
					Log.trace(TAG_LOG, "Title of the web view is: " + pageTitle);
				}
				// controller checkPageTitleParams
				screenController.checkWebTitleParams(pageTitle);

				// let the controller check the loaded url
				screenController.checkUrlRedirect(url);
			}

			receivedError = false;
			hideProgressDialog();
		}

		/*
		 *  <p>Handles resending of POST data when application
		 *  tries to restore previously stored application. When method posts message
		 *  with <code>resend</code> message, POST data
		 *  will be resend. When method posts message
		 *  with <code>dontResend</code>, POST request will be cancelled. </p>
		 */
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// POST data is always resent without asking the user, so restoring the WebView state
			// repeats the form submission.
			resend.sendToTarget();
		}
	}

	/**
	 * This class is used to provide a progressbar during the loading of every
	 * web page.
	 */
	private class OAuth2WebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			loadingProgressBar.setProgress(newProgress);

			// The bar hides only at exactly 100, which WebView reports when a load completes; any
			// lower value shows it again.
			if (newProgress == 100) {
				loadingProgressBar.setVisibility(View.GONE);
			} else {
				loadingProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * This class is an extension of Thread that asks the WebView
	 * to load the requested page.
	 */
	private class OAuth2Thead extends Thread {

		private WebView webViewThread;

		private String url;

		public OAuth2Thead( WebView webView, String requestedURL ) {
			this.webViewThread = webView;
			this.url = requestedURL;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// A WebView may be used only on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webViewThread.loadUrl(url);
				}
			});
		}
	}

}
