/*
 * Lazily creates one shared ConnectionManager and uses it to open unconnected HTTP or HTTPS
 * connections, optionally through a proxy, each wrapped in an HttpConnectionAdapter.
 */
package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Opens the application's network connections.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    /**
     * @return the only instance
     */
    public static synchronized ConnectionManager getInstance() {
        // The method is synchronized so that two threads calling it first cannot both create an
        // instance.
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    private ConnectionManager() {
    }

    /**
     * Opens an HTTP connection, not yet connected.
     *
     * @param url an http or https URL
     * @param proxy the proxy to go through, or null for the system's default
     * @throws IOException if the URL is not http or https or cannot be opened
     */
    public HttpConnectionAdapter openHttpConnection(String url, Proxy proxy) throws IOException {
        URL u = new URL(url);
        // openConnection does not contact the server; connecting is left to the caller.
        Object connection = proxy == null ? u.openConnection() : u.openConnection(proxy);
        // An https URL yields an HttpsURLConnection, a subclass of HttpURLConnection, and passes;
        // schemes such as file: or ftp: are rejected.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        return new HttpConnectionAdapter((HttpURLConnection) connection);
    }
}
