/*
 * Holds the list of external services, filled from the server's service list with a downloaded
 * icon for each service. refreshServiceCache starts refreshServiceCacheNow on a new thread and
 * uses a flag so only one refresh runs at a time; refreshServiceCacheDelayed schedules that call
 * on a timer. refreshServiceCacheNow builds a fresh list and swaps it in under the instance lock,
 * which the getters also hold. authorizeService posts a connection to the server and then marks
 * the Service authorized.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.TimerHandler;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The cache of the external services that items can be shared with. The Controller creates the
 * one instance on first use. The services, with their icons, are read from the server
 * (GET /sapi/services) by a refresh, which runs on a background thread.
 */
public class ExternalServiceCache {

    private static final String TAG_LOG = ExternalServiceCache.class.getSimpleName();

    /** How long after the start the delayed refresh runs, in milliseconds. */
    private static final long REFRESH_DELAY = 5000;

    protected final Controller controller;

    private final Vector<Service> services = new Vector<Service>();
    /**
     * Guarded by the instance lock; true from the moment a refresh thread is about to start until
     * its run ends.
     */
    private boolean refreshing = false;

    /**
     * @param controller the application controller
     */
    public ExternalServiceCache(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return the services known, empty before the first refresh
     */
    public synchronized Vector getCachedServices() {
        // Returns a copy so callers can iterate while a refresh replaces the contents.
        return new Vector<Service>(services);
    }

    /**
     * @param serviceName a service's name
     * @return the service, or null if it is not known
     */
    public synchronized Service getCachedService(String serviceName) {
        for (int i = 0; i < services.size(); i++) {
            // The first service with that name wins; names are compared case-sensitively.
            if (services.elementAt(i).getServiceName().equals(serviceName)) {
                return services.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Reads the services from the server on a background thread (unless a refresh is running).
     */
    public void refreshServiceCache() {
        synchronized (this) {
            // A call made while a refresh is running is dropped, not queued.
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    refreshServiceCacheNow();
                } finally {
                    synchronized (ExternalServiceCache.this) {
                        refreshing = false;
                    }
                }
            }
        }, "RefreshServices").start();
    }

    /**
     * Refreshes the services a few seconds from now, off the start of the application.
     */
    public void refreshServiceCacheDelayed() {
        // The timer fires 5000 ms after this call and only starts the background refresh; the
        // server read itself still runs on the new thread.
        TimerHandler.getInstance().setTimer(System.currentTimeMillis() + REFRESH_DELAY,
                new Runnable() {
                    public void run() {
                        refreshServiceCache();
                    }
                });
    }

    /**
     * Reads the services and their icons from the server, on the calling thread.
     *
     * @return true if the services were read
     */
    public boolean refreshServiceCacheNow() {
        try {
            SapiHandler sapi = new SapiHandler(controller.getConfiguration());
            // A response without a "services" array leaves list null, so the loop is skipped and
            // the cache is emptied while the call still returns true.
            JSONArray list = sapi.query("GET", "/sapi/services", null).optJSONArray("services");
            Vector<Service> fresh = new Vector<Service>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                Vector<String> sources = new Vector<String>();
                JSONArray src = s.optJSONArray("sources");
                for (int j = 0; src != null && j < src.length(); j++) {
                    sources.addElement(src.getString(j));
                }
                // A missing "name" throws JSONException and aborts the whole refresh. The display
                // name defaults to the name, the flags default to false, and an explicit JSON null
                // apikey becomes Java null.
                Service service = new Service(s.getString("name"),
                        s.optString("displayname", s.getString("name")), sources,
                        s.optBoolean("authorizationrequired", false),
                        s.optBoolean("authorized", false),
                        s.isNull("apikey") ? null : s.optString("apikey", null));
                String iconUrl = s.optString("iconurl", null);
                if (StringUtil.isNotNullNorEmpty(iconUrl)) {
                    // Icons are fetched one at a time on this thread before the swap; a failed
                    // download leaves the icon null but keeps the service.
                    service.setIcon(download(iconUrl));
                }
                fresh.addElement(service);
            }
            // Because the swap happens under the lock, readers see either the old list or the
            // complete new one, never a partial one.
            synchronized (this) {
                services.removeAllElements();
                services.addAll(fresh);
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Services refreshed: " + fresh);
            }
            return true;
        } catch (SapiException e) {
            Log.error(TAG_LOG, "Cannot read the services", e);
        } catch (org.json.JSONException e) {
            Log.error(TAG_LOG, "Unreadable services", e);
        }
        return false;
    }

    /**
     * Tells the server that the user connected a service, on the calling thread.
     *
     * @param service the service
     * @param token the access token that the service gave, or null for a service without one
     * @param accountName the user's name at the service, or null
     * @param expirationTime when the token expires (milliseconds since the epoch), or null
     * @throws SapiException if the server refuses or cannot be reached
     */
    public void authorizeService(Service service, String token, String accountName,
            String expirationTime) throws SapiException {
        // Only the values given are sent; a null argument leaves its parameter out.
        java.util.Hashtable<String, String> params = new java.util.Hashtable<String, String>();
        if (token != null) {
            params.put("token", token);
        }
        if (accountName != null) {
            params.put("accountname", accountName);
        }
        if (expirationTime != null) {
            params.put("expirationtime", expirationTime);
        }
        new SapiHandler(controller.getConfiguration()).query("POST",
                "/sapi/services/" + service.getServiceName() + "/authorize", params);
        // Reached only when the query returns without throwing, so a refused request leaves the
        // local flag unchanged.
        service.setAuthorized(true);
    }

    /**
     * Fetches a URL's body into memory. A non-200 status or an I/O error is logged and gives null,
     * which callers treat as no icon.
     */
    private byte[] download(String url) {
        InputStream in = null;
        try {
            HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(url, null);
            conn.setRequestMethod("GET");
            conn.execute(null, -1);
            if (conn.getResponseCode() != HttpConnectionAdapter.HTTP_OK) {
                Log.error(TAG_LOG, "No icon at " + url + ": " + conn.getResponseCode());
                return null;
            }
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4096-byte chunks until the end of the stream; the whole body is held in
            // memory.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the icon at " + url, e);
            return null;
        } finally {
            // Once opened, the stream is closed on every path; a failure while closing is ignored
            // because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to do
                }
            }
        }
    }
}
