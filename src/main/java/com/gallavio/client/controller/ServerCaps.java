/*
 * Decides whether the server supports a feature by comparing the SAPI version stored in
 * configuration with the minimum version each Feature declares. The version is read on every call,
 * so a value updated by ServerCapsHandler takes effect at once.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Version;

public class ServerCaps {

    private static final String TAG_LOG = ServerCaps.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    private ServerCaps(Configuration configuration) {
        this.configuration = configuration;
    }


    public static ServerCaps from(Configuration configuration) {
        return new ServerCaps(configuration);
    }

    /**
     * Throws when the stored value is the unknown-version marker. A stored version equal to or
     * above the requirement counts as supported; for example, 13.0.0 enables FOLDER_SYNC.
     */
    public boolean isSupported(Feature feature) throws UnknownSapiVersionException {
        String sapiVersionString = configuration.getSapiVersion();
        if(sapiVersionString.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }

        Version sapiVersion = new Version(sapiVersionString);
        Version required = new Version(feature.getSupportedSince());

        return sapiVersion.compareTo(required) >= 0;
    }


    public enum Feature {
        FOLDER_SYNC ("13.0.0");

        private final String supportedSince;

        private Feature(String sapiVersion) {
            supportedSince = sapiVersion;
        }

        public String getSupportedSince() {
            return supportedSince;
        }
    }
}
