package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.Arrays;

/**
 * Logs in to Facebook and returns the outcome through setResult. The result carries the token,
 * success and usercanceled flags, account name, service name and expiration time.
 */
public class AndroidFacebookLoginScreen extends FragmentActivity {

    private static final String TAG_LOG = AndroidFacebookLoginScreen.class.getSimpleName();

    private GraphUser userProfile = null;
    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An "apikey" extra is required. Without it the activity reports failure and finishes at
        // once.
        if( getIntent() != null && getIntent().getExtras()!= null && getIntent().getExtras().containsKey("apikey")) {
            String apikey = getIntent().getExtras().getString("apikey");

            // Set the facebook key
            Utility.FACEBOOK_API_KEY = apikey;

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Received api key from server");
            }

            // We are keeping this method to keep the control of the "onResume".
            // (This will prevent from launching url even when this screen is no longer visible
            uiHelper = new UiLifecycleHelper(this, callback);
            uiHelper.onCreate(savedInstanceState);

            // Activate the cached session
            initializeActiveSessionWithCachedToken();

            // Perform authentication
            performAuthentication(apikey);

        } else {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No api key was received from server");
            }

            // return false to the caller
            // since without api key we won't be able to connect to facebook
            prepareActivityResult(false, false);

            // Close this activity
            finish();

        }
    }

    /**
     * Uses the active session or opens one from the cached token, if one exists.
     */
    private boolean initializeActiveSessionWithCachedToken() {
        Session session = Session.getActiveSession();
        // An existing active session counts only if it is open. Otherwise a session is opened from
        // the cached token, if there is one.
        return session != null ? session.isOpened() : Session.openActiveSessionFromCache(this) != null;
    }

    /**
     * Clean the Session in order to logout
     */
    private void cleanSession() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Cleaning session...");
        }

        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        // With no active session, the next performAuthentication builds a fresh session.
        Session.setActiveSession(null);
    }

    /**
     * Perform the username/password authentication
     */
    private void performAuthentication(String appid) {

        // Check for an open session
        Session session = Session.getActiveSession();

        // Initialize the session if necessary
        if (session == null) {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session is null creating it now");
            }

            session = new Session.Builder(this)
                    .setApplicationId(appid)
                    .build();
            Session.setActiveSession(session);
        }

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Session opened: " + session.isOpened());
        }

        // Check for current session if opened, if yes, verify what kind of permissions
        // we need to obtain, publish_actions or user_photos
        if (!session.isOpened()) {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session is not opened, opening now");
            }

            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            // The first login asks only for user_photos. publish_actions is requested in
            // processOpennedSession once the session is open.
            openRequest.setPermissions(Arrays.asList(new String[] { "user_photos" }));
            // Use single sign-on with a fallback to the login dialog
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            // We don't have a valid session, open the session
            session.openForRead(openRequest);

        } else {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session was opened, requesting read permissions");
            }
            // The outcome of either request arrives through the status callback in
            // onSessionStateChange.
            if (!session.getPermissions().contains("user_photos")) {
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, Arrays.asList(new String[] { "user_photos" })));
            } else {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList(new String[] { "publish_actions" })));
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onSessionStateChange : " + state);
        }

        boolean userCanceled = false;
        // A cancellation exception is how a user cancel is told apart from a plain failure.
        if (exception != null && exception instanceof FacebookOperationCanceledException ) {
            userCanceled = true;
        }

        if (SessionState.CLOSED_LOGIN_FAILED == state) {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session closed. user canceled:" + userCanceled);
            }

            // cleanSession runs before prepareActivityResult, so the result carries an empty token
            // and expiration "0".
            cleanSession();

            // Generate the return parameter for authentication
            prepareActivityResult(false, userCanceled);

            // Destroy the activity
            finish();
        } else {

            if (SessionState.CLOSED == state) {

                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Session closed normaly");
                }

                // A closed session is handled as if the user canceled
                userCanceled = true;
            }

            // If the user canceled we have to close the whole screen
            if (userCanceled) {
                cleanSession();

                // Generate the return parameter for authentication
                prepareActivityResult(false, true);

                // Destroy the activity
                finish();
            } else if (SessionState.OPENED == state || SessionState.OPENED_TOKEN_UPDATED == state) {

                // Update the authentication state
                processOpennedSession(session);
            }
        }
    }


    /**
     * Process the session when it is opened. If the publish_actions permission
     * is granted the user profile is fetched and the result returned, otherwise
     * the permission is requested.
     */
    private void processOpennedSession(final Session session) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Processing current permissions list:" + session.getPermissions());
        }

        // Check premissions
        if (session.getPermissions().contains("publish_actions")) {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Already has all needed permissions");
            }

            // Fetch the user profile to complete the login
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                @Override
                    public void onCompleted(GraphUser user, Response response) {

                    // Store user profile information
                    userProfile = user;

                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Response:" + response);
                    }
                    // A null response or an error is reported as failure; the activity finishes
                    // either way.
                    if (response != null && response.getError() == null) {
                        // Generate the return parameter for authentication (return true)
                        prepareActivityResult(true, false);
                    } else {
                        prepareActivityResult(false, false);
                    }

                    // Close this activity
                    finish();
                } 
            }); 
        } else {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Requesting new publish_actions permissions");
            }

            // Request permissions again
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList(new String[] { "publish_actions" })));
        }
    }

    /**
     * Always sets RESULT_OK; the real outcome is in the "success" extra. With no active session
     * the token is "" and the expiration is "0".
     */
    private void prepareActivityResult(boolean success, boolean usercanceled) {
        Session session = Session.getActiveSession();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        String token = session != null ? session.getAccessToken() : "";
        bundle.putString("token", token);

        bundle.putBoolean("success", success);
        bundle.putBoolean("usercanceled", usercanceled);

        // Obtain user profile information
        bundle.putString("accountname", getFacebookName());

        // Put also the service and the expiration date
        bundle.putString("servicename", "facebook");

        String expirationtimeStr = session != null ? String.valueOf(session.getExpirationDate().getTime()) : "0";
        bundle.putString("expirationtime", expirationtimeStr);

        intent.putExtras(bundle);

        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Builds "First Last", adding the space only when a last name is present. Without a profile it
     * falls back to the configured username.
     */
    private String getFacebookName() {
        String ret = null;
        if (userProfile != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(userProfile != null ? userProfile.getFirstName() : "");
            if ((userProfile != null) && (userProfile.getLastName() != null) && (userProfile.getLastName().length() > 0)) {
                buffer.append(" ");
            }
            buffer.append(userProfile != null ? userProfile.getLastName() : "");
            ret = buffer.toString();
        } else {
            AppInitializer appInitializer = AppInitializer.getInstance(getApplicationContext());
            Controller controller = appInitializer.getController();
            ret = controller.getConfiguration().getUsername();
        }
        return ret;
    }

}
