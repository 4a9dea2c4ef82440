/*
 * Refreshes what the client knows about the server. It queries the SAPI version, stores it when it
 * differs, and clears the old-client exit flag after a successful query. Then it checks for
 * subscription plans and records whether subscriptions are enabled. The work runs either on the
 * caller's thread or on a new thread, and every configuration change is saved at once. The
 * subscription check still runs when the version query fails, unless credentials are pending and
 * the caller asked to respect that.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.Vector;

public class ServerCapsHandler {

    private static final String TAG_LOG = ServerCapsHandler.class.getSimpleName();

    private Controller        controller;
    private Configuration     configuration;

    public ServerCapsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * With runOnThread false, the caller blocks for both network requests. The flag is final
     * because the anonymous Runnable captures it.
     */
    public void startServerCapsCheck(final boolean checkCredentialPending, boolean runOnThread) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startServerCapsCheck");
        }
        if (runOnThread) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    retrieveServerCapabilities(checkCredentialPending);
                }
            });
            t.start();
        } else {
            retrieveServerCapabilities(checkCredentialPending);
        }
    }

    /**
     * The plan lookup is skipped only when the caller asks to honor a pending credentials check
     * and the configuration reports one pending.
     */
    private void checkAvailableSubscriptions(boolean checkCredentialPending) {
        if (!checkCredentialPending || !configuration.getCredentialsCheckPending()) {
            checkAvailableSubscriptions();
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Credentials are not ready to check server caps");
            }
        }
    }

    /**
     * It connects to the remote server and checks if there are subscriptions available. If any,
     * it enables the subscriptions settings in the application.
     */
    private void checkAvailableSubscriptions() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checkAvailableSubscriptions");
        }

        try {
            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(configuration);
            Vector plans = subscriptionHandler.getAvailableSubscriptionPlans(false);
            // Subscriptions are enabled only for a non-null, non-empty plan list.
            setSubscriptionsEnabled(plans != null && plans.size() > 0);
        } catch (NotSupportedCallException e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions are not supported by the server");
            }
            // A server without the call turns subscriptions off, while other failures below leave
            // the stored setting as it was.
            setSubscriptionsEnabled(false);
        } catch (Exception ex) {
            // Just log an error, it might be a network connection
            // error or an authentication error
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot check subscriptions", ex);
            }
        }
    }

    private void retrieveServerCapabilities(boolean checkCredentialPending) {
        Log.trace(TAG_LOG, "retrieveServerCapabilities");
        try {
            SystemInformationHandler systemInformationHandler =
                new SystemInformationHandler(configuration);

            // Any exception from this query leaves both the stored version and the old-client flag
            // unchanged.
            String sapiVersion = systemInformationHandler.getSapiVersion();
            // The server serves this client: it is no longer too old
            if (configuration.getExitAppBecauseOfOldClient()) {
                configuration.setExitAppBecauseOfOldClient(false);
                configuration.save();
            }
            // The configuration is written only when the server's version differs from the stored
            // one.
            if(!sapiVersion.equals(configuration.getSapiVersion())) {
                Log.debug(TAG_LOG, "updating sapi version in configuration: " +
                        configuration.getSapiVersion() + " -> "+ sapiVersion);
                configuration.setSapiVersion(sapiVersion);
                configuration.save();
            } else {
                Log.debug(TAG_LOG, "sapi version from server is the same as the one we have in configuration"
                        + sapiVersion + " " + configuration.getSapiVersion());
            }
        } catch (Exception ex) {
            // Just log an error
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot check sapi version, not changing configuration", ex);
            }
        }
        // Runs after the try block whatever its outcome, so a failed version query does not stop
        // the subscription check.
        checkAvailableSubscriptions(checkCredentialPending);
    }

    /**
     * Each change is persisted immediately instead of being batched with other settings.
     */
    private void setSubscriptionsEnabled(boolean enabled) {
        configuration.setSubscriptionsEnabled(enabled);
        configuration.save();
    }
}
