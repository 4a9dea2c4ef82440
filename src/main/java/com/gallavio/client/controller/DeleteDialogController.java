/*
 * Asks the user with a yes/no dialog and, on yes, starts a background thread that deletes the
 * listed items one by one. For each item with a guid, a DELETE request goes to the server first. A
 * server error keeps that item on the device and counts as a failure. The item's three files and
 * then its row are removed locally. Any failure shows one message on the screen and keeps the
 * caller's onDone from running.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Asks the user to confirm the deletion of items, then deletes each of them on the server (when
 * it was uploaded) and on the device: its file, preview and thumbnail and its row. An item whose
 * deletion on the server fails stays on the device.
 */
public class DeleteDialogController {

    private static final String TAG_LOG = DeleteDialogController.class.getSimpleName();

    /**
     * Prefix removed from stored paths before they are turned into File objects.
     */
    private static final String FILE_PROTOCOL = "file://";

    /**
     * A raw Vector whose elements deleteItems casts to Long; an element of another type throws
     * ClassCastException on the deletion thread.
     */
    private final Vector itemsIds;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;

    /**
     * @param itemsIds the ids (Long) of the items
     * @param sourcePlugin the source of the items
     * @param screen the screen that asks
     * @param controller the application controller
     */
    public DeleteDialogController(Vector itemsIds, SourcePlugin sourcePlugin, Screen screen,
            Controller controller) {
        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        // Copied when the object is built, so the Controller must already have its display
        // manager.
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Asks for the confirmation; once confirmed the items are deleted on a background thread
     * and onDone runs there if every item was deleted.
     *
     * @param onDone run after the deletion; may be null
     */
    public void promptItemDeletion(final Runnable onDone) {
        // The text comes from the delete_items_question key, filled in with the source tag and the
        // item count.
        String question = localization.getLanguageWithNumber("delete_items_question",
                sourcePlugin.getTag(), itemsIds.size());
        // Only the yes action is given; the null no action and the final 0 are passed as they
        // stand.
        displayManager.askYesNoQuestion(screen, question, new Runnable() {
            public void run() {
                // The server calls and file work run on a separate thread named "DeleteItems",
                // never on the thread that runs the dialog's yes action.
                new Thread(new Runnable() {
                    public void run() {
                        // onDone runs only when deleteItems reports no failures.
                        if (deleteItems() && onDone != null) {
                            onDone.run();
                        }
                    }
                }, "DeleteItems").start();
            }
        }, null, 0);
    }

    /**
     * Deletes the items.
     *
     * @return true if all of them were deleted
     */
    private boolean deleteItems() {
        Table metadata = sourcePlugin.getMetadataTable();
        // One SapiHandler, built from the current configuration, serves every request of the
        // batch.
        SapiHandler sapi = new SapiHandler(controller.getConfiguration());
        int failures = 0;
        for (int i = 0; i < itemsIds.size(); i++) {
            Long id = (Long) itemsIds.elementAt(i);
            Tuple item = MediaMetadata.retrieveItemTuple(id, metadata);
            // An id without a row is skipped and does not count as a failure.
            if (item == null) {
                continue;
            }
            String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
            // An item without a guid gets no server call, and only its local data is removed.
            if (StringUtil.isNotNullNorEmpty(guid)) {
                try {
                    // The request path is "/sapi/media/" followed by the plugin's data type, "/"
                    // and the guid.
                    sapi.query("DELETE", "/sapi/media/" + sourcePlugin.getSapiDataType() + "/" + guid, null);
                } catch (NotSupportedCallException e) {
                    // Not on the server any more: only the local copy is left to delete
                    Log.info(TAG_LOG, "Item " + guid + " was already gone from the server");
                } catch (SapiException e) {
                    Log.error(TAG_LOG, "Cannot delete item " + guid + " on the server", e);
                    failures++;
                    // Skips the local deletion, so this item keeps its files and row on the
                    // device.
                    continue;
                }
            }
            // The item's file, then its preview and thumbnail are removed, and after them the row.
            deleteFile(item, "item_path");
            deleteFile(item, "preview_path");
            deleteFile(item, "thumbnail_path");
            try {
                // The table is opened and closed once for each item, and the finally block closes
                // it even when the delete throws.
                metadata.open();
                metadata.delete(id);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot delete item " + id, e);
                failures++;
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) {
                    // Nothing to release
                }
            }
        }
        // One message covers the whole batch and appears only when a screen was given; the number
        // of failures is not shown.
        if (failures > 0 && screen != null) {
            displayManager.showMessage(screen, localization.getLanguage("delete_failed"));
        }
        // For example, with three ids and one server error, failures is 1, so the result is false
        // and onDone is skipped.
        return failures == 0;
    }

    /**
     * A missing or empty path and a file that does not exist are ignored; a failed delete is only
     * logged and does not count as a failure.
     */
    private void deleteFile(Tuple item, String column) {
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
        if (StringUtil.isNullOrEmpty(path)) {
            return;
        }
        if (path.startsWith(FILE_PROTOCOL)) {
            path = path.substring(FILE_PROTOCOL.length());
        }
        File f = new File(path);
        if (f.exists() && !f.delete()) {
            Log.error(TAG_LOG, "Cannot delete " + path);
        }
    }
}
