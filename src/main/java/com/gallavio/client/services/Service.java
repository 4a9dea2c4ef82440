/*
 * Describes one external service that items can be shared with, as the server listed it. The
 * names, sources and API key are fixed at construction. The icon and the authorized flag have
 * setters, which ExternalServiceCache calls while other threads may read them, so their accessors
 * are synchronized.
 */
package com.gallavio.client.services;

import java.util.Vector;

/**
 * An external service that items can be shared with (a social network, mail, MMS...), as the
 * server describes it: its name, the name shown to the user, the data types it takes, whether the
 * user has connected it, its icon.
 */
public class Service {

    private final String serviceName;
    private final String displayName;
    /**
     * The vector passed in is stored as given, not copied, so later changes to it by the caller
     * show up in supportSource.
     */
    private final Vector<String> sources;
    private final boolean authorizationRequired;
    private final String apiKey;
    private boolean authorized;
    private byte[] icon;

    /**
     * @param serviceName the service's name, such as "facebook"
     * @param displayName the name shown to the user
     * @param sources the remote URIs (SAPI data types) of the sources it takes
     * @param authorizationRequired true if the user must connect the service before sharing
     * @param authorized true if the user has connected it
     * @param apiKey the key of the application at the service, or null
     */
    public Service(String serviceName, String displayName, Vector<String> sources,
            boolean authorizationRequired, boolean authorized, String apiKey) {
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.sources = sources;
        this.authorizationRequired = authorizationRequired;
        this.authorized = authorized;
        this.apiKey = apiKey;
    }

    /**
     * @return the service's name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the icon (PNG bytes), or null if it is not known
     */
    public synchronized byte[] getIcon() {
        return icon;
    }

    /**
     * @param icon the icon (PNG bytes)
     */
    public synchronized void setIcon(byte[] icon) {
        this.icon = icon;
    }

    /**
     * @param remoteUri the remote URI of a source
     * @return true if the service takes the source's items
     */
    public boolean supportSource(String remoteUri) {
        // A null URI gives false without a lookup; matching uses equals on the exact remote URI
        // string.
        return remoteUri != null && sources.contains(remoteUri);
    }

    /**
     * @return true if items can be shared with the service now
     */
    public synchronized boolean isAuthorized() {
        // Example: a service with authorizationRequired false is usable even when authorized is
        // false; when it is true, only the constructor flag or setAuthorized(true) makes the
        // service usable.
        return authorized || !authorizationRequired;
    }

    /**
     * @param authorized true once the user has connected the service
     */
    public synchronized void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * @return the key of the application at the service, or null
     */
    public String getApiKey() {
        return apiKey;
    }

    public String toString() {
        // Shows the raw authorized flag, not isAuthorized, so a service that needs no
        // authorization shows no marker.
        return "Service[" + serviceName + ", " + sources + (authorized ? ", authorized" : "") + "]";
    }
}
