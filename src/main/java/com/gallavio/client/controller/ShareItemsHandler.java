/*
 * Shares a source's items with an external service through the server and records in the metadata
 * table which services each item went to. shareItemsWithService is the entry point: it first
 * connects a service that is not authorized, keeping the authenticator in a static field that
 * other code reads through getPendingAuthenticator. It then runs share on a new thread. share
 * collects the guids of the uploaded items, posts them in one request, stores the per-item service
 * lists from the answer through storeExports and shows the outcome on the screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shares items with an external service through the server (POST /sapi/services/NAME/share). A
 * service that the user has not connected yet is connected first, on the service authenticator
 * screen (12). Once shared, each item's "exported" column lists the services it went to.
 */
public class ShareItemsHandler {

    private static final String TAG_LOG = ShareItemsHandler.class.getSimpleName();

    /** The error code of a share with a service that the user has not connected. */
    public static final int ERROR_NOT_AUTHORIZED = 412;

    /**
     * Static, so it is one slot for all handlers; each unauthorized share replaces it, and access
     * goes through the synchronized accessors so any thread sees the latest one.
     */
    private static ServiceAuthenticatorScreenController pendingAuthenticator;

    private final SourcePlugin sourcePlugin;
    private final Screen screen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;

    /**
     * @param sourcePlugin the source of the items
     * @param screen the screen that shares
     * @param controller the application controller
     */
    public ShareItemsHandler(SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        // The display manager and localization are fetched once here, so the controller must
        // already provide them when the handler is built.
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * @return the controller of the service authentication that waits for its screen, or null
     */
    public static synchronized ServiceAuthenticatorScreenController getPendingAuthenticator() {
        return pendingAuthenticator;
    }

    private static synchronized void setPendingAuthenticator(ServiceAuthenticatorScreenController authenticator) {
        pendingAuthenticator = authenticator;
    }

    /**
     * Shares the items with the service on a background thread, after connecting the service if
     * needed.
     *
     * @param itemsIds the ids (Long) of the items
     * @param service the service
     */
    public void shareItemsWithService(final Vector itemsIds, final Service service) {
        if (!service.isAuthorized()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Connecting " + service.getServiceName() + " before sharing");
            }
            ServiceAuthenticatorScreenController authenticator =
                    new ServiceAuthenticatorScreenController(controller);
            // Published before authenticateService starts, so the authenticator can already be
            // found while its screen opens.
            setPendingAuthenticator(authenticator);
            authenticator.authenticateService(service,
                    new ServiceAuthenticatorScreenController.OnAuthenticationCompleteListener() {
                        // On success the share still goes through startSharing and so runs on its
                        // own thread. On failure only a log line is written and the user gets no
                        // message.
                        public void onAuthComplete(boolean authenticated) {
                            if (authenticated) {
                                startSharing(itemsIds, service);
                            } else {
                                Log.info(TAG_LOG, "Sharing given up: " + service.getServiceName()
                                        + " not connected");
                            }
                        }
                    });
        } else {
            startSharing(itemsIds, service);
        }
    }

    private void startSharing(final Vector itemsIds, final Service service) {
        // A new thread for each call, because share blocks on the server request and on table
        // access.
        new Thread(new Runnable() {
            public void run() {
                share(itemsIds, service);
            }
        }, "ShareItems").start();
    }

    /**
     * Shares the items with the service, on the calling thread.
     *
     * @return true if the server shared them
     */
    public boolean share(Vector itemsIds, Service service) {
        Table metadata = sourcePlugin.getMetadataTable();
        StringBuffer guids = new StringBuffer();
        Hashtable<String, Long> idsByGuid = new Hashtable<String, Long>();
        // Builds the comma-separated ids parameter and a map back from guid to local id. For
        // example, ids 5, 7 and 9, where 7 has no guid and the others have guids a and c, give
        // "a,c" and {a=5, c=9}. A duplicate id puts its guid in the list twice but in the map
        // once.
        for (int i = 0; i < itemsIds.size(); i++) {
            Long id = (Long) itemsIds.elementAt(i);
            Tuple item = MediaMetadata.retrieveItemTuple(id, metadata);
            String guid = item == null ? null
                    : item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
            // An item that is missing from the table, or that has no guid yet, is skipped rather
            // than failing the whole share.
            if (StringUtil.isNullOrEmpty(guid)) {
                Log.info(TAG_LOG, "Item " + id + " is not uploaded, it cannot be shared");
                continue;
            }
            if (guids.length() > 0) {
                guids.append(',');
            }
            guids.append(guid);
            idsByGuid.put(guid, id);
        }
        // Reached when no item had a guid. No request is sent.
        if (idsByGuid.isEmpty()) {
            showMessage(localization.getLanguage("share_error_not_uploaded"));
            return false;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("type", sourcePlugin.getSapiDataType());
        params.put("ids", guids.toString());
        try {
            JSONObject answer = new SapiHandler(controller.getConfiguration()).query("POST",
                    "/sapi/services/" + service.getServiceName() + "/share", params);
            storeExports(metadata, answer.optJSONArray("items"), idsByGuid);
        } catch (SapiException e) {
            Log.error(TAG_LOG, "Cannot share with " + service.getServiceName(), e);
            if (e.getCode() == ERROR_NOT_AUTHORIZED) {
                // Marks the service so that the next shareItemsWithService connects it again
                // before sharing.
                service.setAuthorized(false);
            }
            showMessage(localization.getLanguage("share_error_generic_error"));
            return false;
        }
        // Still reached when storeExports failed, because it catches its own errors. The result is
        // true once the server answered.
        showMessage(StringUtil.replaceAll(localization.getLanguage("share_via_service_completed"),
                "${SERVICE_NAME}", service.getDisplayName()));
        return true;
    }

    /**
     * Reads the answer's "items" array, whose entries hold a guid under "id" and a list of service
     * names under "exported". Entries whose guid was not sent, or that have no list, are skipped.
     * A missing "id" throws a JSONException, which stops the loop, while rows already updated stay
     * updated.
     */
    private void storeExports(Table metadata, JSONArray items, Hashtable<String, Long> idsByGuid) {
        if (items == null) {
            return;
        }
        try {
            metadata.open();
            int exportedIdx = metadata.getColIndexOrThrow("exported");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Long id = idsByGuid.get(item.getString("id"));
                JSONArray exported = item.optJSONArray("exported");
                if (id == null || exported == null) {
                    continue;
                }
                String[] names = new String[exported.length()];
                for (int j = 0; j < names.length; j++) {
                    names[j] = exported.getString(j);
                }
                // The row carries only the item's key and the encoded service list, and it is
                // passed to update.
                Tuple update = metadata.createNewRow(id);
                update.setField(exportedIdx, ExportsInfoHandler.encodeServices(names));
                metadata.update(update);
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot store where the items were shared", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable share answer", e);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
    }

    private void showMessage(String message) {
        // Without a screen or display manager the outcome is only logged, so the handler can also
        // share without a UI.
        if (screen != null && displayManager != null) {
            displayManager.showMessage(screen, message);
        }
    }
}
