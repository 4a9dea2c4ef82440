/*
 * Connects an external service for sharing, on behalf of the controller that ShareItemsHandler
 * holds as pending. onCreate takes that controller, registers this screen with it and lets it
 * start. startAuthentication stores the service and listener, which onActivityResult and the
 * worker thread read later, so it must run before either of them. Facebook first goes through a
 * sign-in activity for a result. Its token, account name and expiration time, or nulls for any
 * other service, are then handed to the external service cache on a background thread, which
 * reports the outcome to the listener.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.controller.ShareItemsHandler;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;

/**
 * Screen 12: connects an external service so that items can be shared with it. Facebook signs
 * the user in through AndroidFacebookLoginScreen (with the service's key) and hands the token it
 * gets to the server; the other services are connected on the server directly. The screen is
 * driven by the ServiceAuthenticatorScreenController that asked for it.
 */
public class AndroidServiceAuthenticatorScreen extends BasicActivity implements ServiceAuthenticatorScreen {

    private static final String TAG_LOG = AndroidServiceAuthenticatorScreen.class.getSimpleName();

    /**
     * Request code that lets onActivityResult pick out the result of the Facebook sign-in
     * activity.
     */
    private static final int FACEBOOK_LOGIN_REQUEST = 1;

    private ServiceAuthenticatorScreenController screenController;
    private ExternalServiceCache serviceCache;
    private Service service;
    private ServiceAuthenticatorScreenController.WebAuthenticationListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceCache = AppInitializer.getInstance(this).getController().getExternalServiceCache();
        screenController = ShareItemsHandler.getPendingAuthenticator();
        // With no pending controller the screen has nothing to connect, so it closes at once.
        // screenController stays null, which onDestroy checks.
        if (screenController == null) {
            Log.error(TAG_LOG, "No service to connect");
            finish();
            return;
        }
        screenController.setScreen(this);
        // True only on a fresh creation, false when the activity is recreated from saved state.
        screenController.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate closed the screen early.
        if (screenController != null) {
            screenController.onScreenDestroyed();
        }
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 12;
    }

    /**
     * Facebook signs in on its own screen; the other services are connected at once.
     */
    public void startAuthentication(Service service,
            ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
        this.service = service;
        this.listener = listener;
        // Exact, case-sensitive match on the service name. Any other name takes the direct server
        // path.
        if ("facebook".equals(service.getServiceName())) {
            Intent intent = new Intent(this, AndroidFacebookLoginScreen.class);
            intent.putExtra("apikey", service.getApiKey());
            startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);
        } else {
            authorizeOnServer(null, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other request codes, and any result that arrives while no listener
        // has been set by startAuthentication.
        if (requestCode != FACEBOOK_LOGIN_REQUEST || listener == null) {
            return;
        }
        Bundle result = data != null ? data.getExtras() : null;
        // Success needs all three: RESULT_OK, extras present, and a "success" extra that is true.
        // A missing "success" extra reads as false.
        if (resultCode == Activity.RESULT_OK && result != null && result.getBoolean("success")) {
            authorizeOnServer(result.getString("token"), result.getString("accountname"),
                    result.getString("expirationtime"));
        } else {
            // Only an explicit "usercanceled" flag counts as a cancel. No extras, or no flag,
            // reports a sign-in failure.
            boolean cancelled = result != null && result.getBoolean("usercanceled");
            listener.onAuthError(cancelled ? "cancelled" : "sign-in failed");
        }
    }

    private void authorizeOnServer(final String token, final String accountName,
            final String expirationTime) {
        // The server call runs off the UI thread, so the listener's onAuthComplete and onAuthError
        // are called on this "AuthorizeService" thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // For services other than Facebook, token, accountName and expirationTime are
                    // all null here.
                    serviceCache.authorizeService(service, token, accountName, expirationTime);
                    listener.onAuthComplete();
                } catch (SapiException e) {
                    Log.error(TAG_LOG, "The server did not connect " + service.getServiceName(), e);
                    listener.onAuthError(e.getMessage());
                }
            }
        }, "AuthorizeService").start();
    }
}
