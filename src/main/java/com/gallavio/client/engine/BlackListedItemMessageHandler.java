/*
 * Listens on the bus for BlackListedItemMessage and deletes the named row from one source's
 * metadata table. Each handler serves a single source instance: messages of other types, or for
 * other sources, are ignored. The table is opened, changed, saved and closed for every message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;

/**
 * Removes from a source's metadata table the items that are blacklisted, as
 * {@link BlackListedItemMessage}s for that source tell.
 */
public class BlackListedItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = BlackListedItemMessageHandler.class.getSimpleName();

    private final SourcePlugin source;
    private final Controller controller;

    /**
     * @param source the source whose items are removed
     * @param controller the application controller
     */
    public BlackListedItemMessageHandler(SourcePlugin source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    public void receiveMessage(BusMessage message) {
        // Other message types on the bus are ignored.
        if (!(message instanceof BlackListedItemMessage)) {
            return;
        }
        BlackListedItemMessage msg = (BlackListedItemMessage) message;
        // Compares by identity, so each registered handler acts only on its own source object.
        if (msg.getSource() != source) {
            return;
        }
        Table table = source.getMetadataTable();
        try {
            table.open();
            // Delete and save run in that order while the table is open; a failure in either is
            // logged and the row may remain.
            table.delete(msg.getItemId());
            table.save();
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Removed blacklisted item " + msg.getItemId() + " of " + source.getTag());
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot remove blacklisted item " + msg.getItemId(), e);
        } finally {
            try {
                // Closed on success and on failure, since the table is opened again for every
                // message.
                table.close();
            } catch (IOException e) {
                // Nothing to release
            }
        }
    }

    /**
     * Asks the bus to run this handler on a separate thread, off the thread that posted the
     * message.
     */
    public boolean runOnSeparateThread() {
        return true;
    }
}
