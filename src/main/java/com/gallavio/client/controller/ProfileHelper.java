/*
 * Sends one POST to the server's profile email endpoint, with the new address as its only
 * parameter. Each call builds a new SapiHandler from the stored configuration. Nothing is
 * returned; a failure comes back as the SapiException thrown by the query.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.Log;

import java.util.Hashtable;

/**
 * Changes the user's profile on the sync server.
 */
public class ProfileHelper {

    private static final String TAG_LOG = ProfileHelper.class.getSimpleName();

    private final Configuration configuration;

    /**
     * @param controller the application controller
     * @param configuration gives the server address and the user's credentials
     */
    public ProfileHelper(Controller controller, Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Stores a new email address for the user on the server.
     *
     * @param email the new address
     * @throws SapiException if the server refuses the address or cannot be reached
     */
    public void updateUserEmail(String email) throws SapiException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating the user email to " + email);
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("email", email);
        // The reply of the query is not used: success is simply the absence of an exception.
        new SapiHandler(configuration).query("POST", "/sapi/profile/email", params);
    }
}
