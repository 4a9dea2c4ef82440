/*
 * Reads whether the terms are accepted from the server and caches the answer in the persisted
 * configuration. The check can run on the caller's thread or on a new thread. On that thread the
 * caller gets no signal when it finishes and must read the configuration later. A failed query
 * leaves the stored flag unchanged.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.Log;

/**
 * Keeps the configuration's "terms and conditions accepted" flag, which the server decides: the
 * terms count as accepted once the user's "accepted-terms-and-conditions" property is set there.
 */
public class TermsAndConditionsHandler {

    private static final String TAG_LOG = TermsAndConditionsHandler.class.getSimpleName();

    private final Configuration configuration;

    /**
     * @param controller gives the configuration
     */
    public TermsAndConditionsHandler(Controller controller) {
        // The configuration is taken once, so every later save goes to this same object.
        this.configuration = controller.getConfiguration();
    }

    /**
     * Stores the acceptance status in the configuration and saves it.
     *
     * @param accepted true if the user has accepted the terms
     */
    public void saveAcceptanceStatus(boolean accepted) {
        configuration.setTermsAndConditionsAccepted(accepted);
        // The flag is written to storage right away, not only kept in memory.
        configuration.save();
    }

    /**
     * Asks the server whether the user has accepted the terms and stores the answer. If the
     * server cannot tell, the stored status is kept.
     *
     * @param runOnThread true to return at once and ask on a new thread, false to wait for the
     *        answer
     */
    public void checkAcceptanceStatus(boolean runOnThread) {
        // The threaded path returns before the answer is stored, and its outcome can only be seen
        // in the configuration.
        if (runOnThread) {
            new Thread(new Runnable() {
                public void run() {
                    checkAcceptanceStatus();
                }
            }).start();
        } else {
            checkAcceptanceStatus();
        }
    }

    private void checkAcceptanceStatus() {
        try {
            // Queries "/sapi/profile/terms" and reads its boolean "accepted" field.
            boolean accepted = new SapiHandler(configuration)
                    .query("GET", "/sapi/profile/terms", null).getBoolean("accepted");
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Terms accepted on the server: " + accepted);
            }
            // Stored only when the query and the field read both succeed.
            saveAcceptanceStatus(accepted);
        } catch (Exception e) {
            // Any exception, whether network, server or parsing, is only logged, so the previously
            // stored status stays.
            Log.error(TAG_LOG, "Cannot check the terms acceptance", e);
        }
    }
}
