/*
 * Runs the account screens under Robolectric against a sync server started for each test from a
 * stub file, and checks what each screen changes in the configuration, the account manager and the
 * server. Each test builds activities through start, which records their controllers for teardown.
 * It then clicks or types into views and waits for results with nextScreen or nextMessage. Both
 * helpers poll through waitFor, which keeps idling the main looper so posted work and server
 * replies can finish. setUp must run first: it resets the application, points the configuration at
 * the server and clears any leftover message.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.gallavio.android.TestSupport;
import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.sapisync.SapiHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import syncstub.SyncServer;

/**
 * The account flow through its screens, against the sync server stand-in: intro, welcome, login,
 * OAuth2, email request, subscription and terms.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * Replaced in every setUp and stopped in tearDown, so no test sees another test's server
     * state.
     */
    private SyncServer server;
    private Application app;
    private AndroidConfiguration cfg;
    private AndroidDisplayManager displayManager;
    /**
     * Controllers in the order their activities were started; tearDown walks this list backwards,
     * so the newest activity is destroyed first.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here, so the address helpers read the real port back from the server.
        server = SyncServer.start(0, new File("stubs/server/accounts.txt"));
        // A new application for each test
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        AppInitializer appInitializer = AppInitializer.getInstance(app);
        cfg = appInitializer.getConfiguration();
        // Every screen under test talks to this URL, so it has to be set before any activity is
        // started.
        cfg.setSyncUrl(syncUrl());
        displayManager = appInitializer.getDisplayManager();
        // Reading the message also resets it, so a message left over from initialisation cannot
        // satisfy a later nextMessage.
        displayManager.readAndResetLastMessage();
    }

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        // The server is stopped only after every activity has been destroyed, so no screen is
        // still running against it.
        server.stop();
    }

    @Test
    public void firstRunGoesFromIntroToWelcomeToLogin() throws Exception {
        AndroidIntroScreen intro = start(AndroidIntroScreen.class, null);
        intro.findViewById(R.id.intro_btnnext).performClick();
        assertTrue(cfg.isIntroAlreadyShown());
        assertTrue(intro.isFinishing());

        // The started intent is passed on, so the welcome screen gets the same extras the intro
        // screen sent.
        AndroidWelcomeScreen welcome = start(AndroidWelcomeScreen.class, nextScreen("AndroidWelcomeScreen"));
        welcome.findViewById(R.id.welcomescreen_btnlogin).performClick();
        assertTrue(welcome.isFinishing());
        nextScreen("AndroidLoginScreen");
    }

    @Test
    public void loginWithGoodCredentialsAddsAccountAndShowsPlansThenMainScreen() throws Exception {
        // The terms are accepted on the server before the login, and the test later expects the
        // configuration to report them as accepted.
        acceptTermsOnServer();
        AndroidLoginScreen login = start(AndroidLoginScreen.class, null);
        type(login, R.id.login_txtusername, "demo");
        type(login, R.id.login_txtpassword, "demo");
        login.findViewById(R.id.login_btnlogin).performClick();

        // The login asked the server's plans: the first login shows them
        AndroidChooseSubscriptionScreen plans = start(AndroidChooseSubscriptionScreen.class,
                nextScreen("AndroidChooseSubscriptionScreen"));
        assertTrue(cfg.getSubscriptionsEnabled());
        plans.findViewById(R.id.subscription_btncontinue).performClick();
        nextScreen("AndroidMainScreen");
        assertTrue(login.isFinishing());
        assertEquals("demo", AndroidAccountManager.getNativeAccount(app).name);
        assertFalse(cfg.getCredentialsCheckPending());
        assertEquals("demo", cfg.getPassword());
        assertTrue(cfg.getTermsAndConditionsAccepted());
        // A new account: the PIM data of the app's account is deleted
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().toString()
                .contains(ContactsContract.RawContacts.CONTENT_URI.toString()));
    }

    @Test
    public void wrongPasswordAndEmptyUsernameAreRefused() throws Exception {
        AndroidLoginScreen login = start(AndroidLoginScreen.class, null);
        type(login, R.id.login_txtusername, "demo");
        type(login, R.id.login_txtpassword, "wrong");
        login.findViewById(R.id.login_btnlogin).performClick();
        // The wrong password must produce the invalid-credentials text. Such a message comes back
        // through the display manager, not as a new screen.
        assertEquals(text("login_msg_invalid_credentials"), nextMessage());

        // Only the username is cleared and the password stays "wrong", so this message must come
        // from the empty-username check.
        type(login, R.id.login_txtusername, "");
        login.findViewById(R.id.login_btnlogin).performClick();
        assertEquals(text("login_msg_empty_username"), nextMessage());

        assertNull(AndroidAccountManager.getNativeAccount(app));
        assertTrue(cfg.getCredentialsCheckPending());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emailRequestRefusesInvalidAddressAndStoresValidOne() throws Exception {
        // loggedIn only fills the configuration, so no native account exists and no server call is
        // made.
        loggedIn();
        AndroidEmailRequestScreen screen = start(AndroidEmailRequestScreen.class, null);
        type(screen, R.id.emailrequest_txtemail, "not-an-address");
        screen.findViewById(R.id.emailrequest_btnok).performClick();
        assertEquals(text("emailrequestscreen_msgInvalidEmail"), nextMessage());
        // The invalid address is never sent, so the server still holds the e-mail from the stub
        // file.
        assertEquals("demo@example.com", server.getEmail("demo"));

        type(screen, R.id.emailrequest_txtemail, "new@example.com");
        screen.findViewById(R.id.emailrequest_btnok).performClick();
        nextScreen("AndroidTermsOfServiceScreen");
        assertEquals("new@example.com", server.getEmail("demo"));
        assertFalse(cfg.getEmailRequestPending());
    }

    @Test
    public void acceptingTermsStoresThemAndCancellingLogsOut() throws Exception {
        loggedIn();
        AndroidTermsOfServiceScreen terms = start(AndroidTermsOfServiceScreen.class, null);
        terms.findViewById(R.id.terms_btnaccept).performClick();
        nextScreen("AndroidMainScreen");
        assertTrue(cfg.getTermsAndConditionsAccepted());
        // The server side is checked through a handler built from the same configuration the
        // screens use.
        assertTrue(new SapiHandler(cfg).query("GET", "/sapi/profile/terms", null).getBoolean("accepted"));

        // A second terms screen is started after the acceptance, and cancelling it still logs the
        // user out.
        terms = start(AndroidTermsOfServiceScreen.class, null);
        terms.findViewById(R.id.terms_btncancel).performClick();
        Intent splash = nextScreen("AndroidSplashScreen");
        // The splash screen must be started with the task cleared, so the user cannot go back into
        // the logged-in screens.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(terms.isFinishing());
        assertTrue(cfg.getCredentialsCheckPending());
        assertEquals("", cfg.getPassword());
    }

    @Test
    public void termsShownWithOtherExtrasButNoPlanCancelAsWithoutPlan() throws Exception {
        loggedIn();
        // The intent carries an unrelated extra but no plan, and cancelling must behave exactly as
        // with no intent at all.
        AndroidTermsOfServiceScreen terms = start(AndroidTermsOfServiceScreen.class,
                new Intent(app, AndroidTermsOfServiceScreen.class).putExtra("title", "Terms"));
        terms.findViewById(R.id.terms_btncancel).performClick();
        nextScreen("AndroidSplashScreen");
        assertTrue(cfg.getCredentialsCheckPending());
    }

    @Test
    public void userDisabledOnServerIsLoggedOutAndToldOnWelcomeScreen() throws Exception {
        loggedIn();
        AndroidEmailRequestScreen screen = start(AndroidEmailRequestScreen.class, null);
        // The user is disabled on the server only after the screen is up, so the e-mail request
        // itself is what meets the refusal.
        server.updateUser("demo", "demo", false);
        type(screen, R.id.emailrequest_txtemail, "new@example.com");
        screen.findViewById(R.id.emailrequest_btnok).performClick();

        // The flow restarts from the splash screen, logged out
        Intent splash = nextScreen("AndroidSplashScreen");
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(cfg.getCredentialsCheckPending());
        assertEquals("", cfg.getPassword());
        // External storage is reported as mounted before the splash screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(AndroidSplashScreen.class, splash);
        start(AndroidWelcomeScreen.class, nextScreen("AndroidWelcomeScreen"));
        // The welcome screen must show a dialog with the user-disabled text, and afterwards the
        // configuration flag must be cleared.
        TestSupport.dialogView(text("autologout_msg_user_disabled"));
        assertFalse(cfg.getUserDisabledDialog());
    }

    @Test
    public void paidPlanIsAnsweredUnpaid() throws Exception {
        loggedIn();
        cfg.setTermsAndConditionsAccepted(true);
        AndroidChooseSubscriptionScreen screen = start(AndroidChooseSubscriptionScreen.class, null);
        final ListView plans = (ListView) screen.findViewById(R.id.subscription_lstplans);
        // The plan list fills in later from the server, so the test waits until the adapter holds
        // both plans.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return plans.getAdapter() != null && plans.getAdapter().getCount() == 2;
            }
        });
        assertTrue(cfg.isSubscriptionScreenAlreadyShown());
        // Position 1 is the second plan. The server must refuse it as unpaid and keep the user on
        // the free plan.
        shadowOf(plans).performItemClick(1);
        assertEquals(text("status_payment_required"), nextMessage());
        assertEquals("free", server.getPlan("demo"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void oauth2RedirectLogsIn() throws Exception {
        acceptTermsOnServer();
        cfg.setAuthType(1);
        AndroidOAuth2Screen screen = start(AndroidOAuth2Screen.class, null);
        final WebView webView = (WebView) screen.findViewById(R.id.oauth2_webview);
        // The screen loads the authorize page asynchronously, so the test waits until the web view
        // has recorded a URL.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        String authorize = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(serverAddress() + "/oauth2/authorize?redirect_uri="));

        // The user signs in on the authorize page, which redirects the browser
        HttpURLConnection conn = (HttpURLConnection) new URL(serverAddress() + "/oauth2/authorize").openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the token,
        // can be read directly.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(("username=demo&password=demo&redirect_uri="
                + URLEncoder.encode(serverAddress() + "/oauth2/redirect", "UTF-8")).getBytes("UTF-8"));
        out.close();
        assertEquals(302, conn.getResponseCode());
        // This fires the web view client's page-load callbacks before the redirect URL is loaded
        // into the view.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(conn.getHeaderField("Location"));

        nextScreen("AndroidChooseSubscriptionScreen");
        // The account is read straight from the account manager by type, and it has to exist as
        // the first entry.
        Account account = AccountManager.get(app).getAccountsByType(AndroidAccountManager.ACCOUNT_TYPE)[0];
        assertEquals("demo", account.name);
        assertFalse(cfg.getCredentialsCheckPending());
        // The greedy pattern strips everything up to the last "token=". For example,
        // ".../oauth2/redirect?token=abc" leaves "abc", which must be the stored password.
        assertEquals(conn.getHeaderField("Location").replaceAll(".*token=", ""), cfg.getPassword());
    }

    private String serverAddress() {
        // The loopback address plus the port the server actually bound.
        return "http://127.0.0.1:" + server.getPort();
    }

    private String syncUrl() {
        return serverAddress() + "/sync";
    }

    private String text(String key) {
        // Expected messages are looked up through the app's own localization, so the assertions
        // follow whatever language is active.
        return AppInitializer.getInstance(app).getLocalization().getLanguage(key);
    }

    /** The state after a login as demo. */
    private void loggedIn() {
        // Only configuration values are set here. The account manager and the server are left
        // untouched.
        cfg.setUsername("demo");
        cfg.setPassword("demo");
        cfg.setCredentialsCheckPending(false);
        cfg.setIntroAlreadyShown(true);
    }

    private void acceptTermsOnServer() throws Exception {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("accepted-terms-and-conditions", "1");
        // A separate handler with explicit demo credentials posts the terms property, because the
        // configuration has no credentials yet at this point.
        new SapiHandler(syncUrl(), "demo", "demo").query("POST", "/sapi/profile/properties", params);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // With a null intent, Robolectric builds a default intent for the activity class.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls)
                : Robolectric.buildActivity(cls, intent);
        started.add(controller);
        // setup() drives the activity through create, start and resume, so its views exist when
        // this returns.
        return controller.setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the next screen shown and checks that it is the named activity. */
    private Intent nextScreen(String activity) throws Exception {
        // A one-element array lets the anonymous callable hand its result back, since it can only
        // capture final locals.
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes the next intent off the queue. Consecutive nextScreen calls
                // therefore see screens in the order they were started.
                intent[0] = shadowOf(app).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        assertNotNull(intent[0].getComponent());
        // The expected class name is built from the package of AndroidLoginScreen, so every screen
        // checked must live in that package.
        assertEquals(AndroidLoginScreen.class.getPackage().getName() + "." + activity,
                intent[0].getComponent().getClassName());
        return intent[0];
    }

    private String nextMessage() throws Exception {
        final String[] message = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Resetting on every read means each nextMessage call waits for a new message
                // rather than returning the previous one.
                message[0] = displayManager.readAndResetLastMessage();
                return message[0] != null;
            }
        });
        return message[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds from the first check. fail throws an error, which ends the
        // loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Idling runs work posted to the main thread, and the short sleep gives the server and
            // background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
