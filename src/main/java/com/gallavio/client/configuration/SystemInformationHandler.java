/*
 * Reads the SAPI version from the server: one GET through a SapiHandler built from the
 * configuration, whose JSON answer must carry a "sapiversion" string.
 */
package com.gallavio.client.configuration;

import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;

import org.json.JSONException;

/**
 * Asks the sync server about itself.
 */
public class SystemInformationHandler {

    private final Configuration configuration;

    /**
     * @param configuration gives the server address and the user's credentials
     */
    public SystemInformationHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the SAPI version that the server implements, e.g. "14.0.0"
     * @throws SapiException if the call fails
     */
    public String getSapiVersion() throws SapiException {
        try {
            return new SapiHandler(configuration).query("GET", "/sapi/system/info", null)
                    .getString("sapiversion");
        } catch (JSONException e) {
            // org.json's getString throws JSONException when the key is absent or is not a string.
            // It is wrapped as a SapiException with code 500, so callers handle one exception
            // type.
            throw new SapiException(500, "No SAPI version in the server's answer", e);
        }
    }
}
