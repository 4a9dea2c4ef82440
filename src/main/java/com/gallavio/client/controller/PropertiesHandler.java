/*
 * Copies the given map into a Hashtable and sends it in one POST to the profile properties
 * endpoint. The SapiHandler is built from the controller's configuration at each call, so a
 * changed configuration applies to the next call.
 */
package com.gallavio.client.controller;

import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Stores properties of the user (name and value texts) on the sync server.
 */
public class PropertiesHandler {

    private final Controller controller;

    /**
     * @param controller gives the configuration with the server address and the credentials
     */
    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * Sets the given properties of the user on the server; the others stay as they are.
     *
     * @param properties property names and their values
     * @throws SapiException if the call fails
     */
    public void setProperties(HashMap<String, String> properties) throws SapiException {
        // A null name or value in the map makes the Hashtable copy throw NullPointerException
        // before any request is sent.
        new SapiHandler(controller.getConfiguration()).query("POST", "/sapi/profile/properties",
                new Hashtable<String, String>(properties));
    }
}
