package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This class converts the table events issued as FoldersBusMessage into a callback
 * call to a TableEventListener implementation.
 */
public class FoldersTableEventHandler implements BusMessageHandler {

    private static final String TAG_LOG = FoldersTableEventHandler.class.getSimpleName();

    /**
     * The listener may be null. Every callback checks for it, so events that arrive before
     * setListener are dropped.
     */
    private TableEventListener listener;

    public void setListener(TableEventListener listener) {
        this.listener = listener;
    }

    /**
     * Handler of table changes events
     */
    public void receiveMessage(BusMessage message) {
        // Messages of any other type are ignored.
        if (message instanceof FoldersBusMessage) {
            FoldersBusMessage foldersBusMessage = (FoldersBusMessage) message;
            // Actions: 0 insert, 1 update, 2 delete, 3 reset
            if ((foldersBusMessage.getAction() == 0) ||
                (foldersBusMessage.getAction() == 1)) {
                Tuple item = foldersBusMessage.getTuple();
                if (foldersBusMessage.getAction() == 0) {
                    if (listener != null) {
                        listener.itemAdded(item);
                    }
                } else {
                    // An update does not necessarily mean that the item has been modified.
                    // If the deleted flag is set to true the item should actually be
                    // considered removed
                    Long deleted;
                    // An undefined deleted value counts as 0, meaning the item is not deleted. Any
                    // nonzero value turns the update into a removal reported by _id.
                    // getColIndexOrThrow throws if the tuple has no such column.
                    if (!item.isUndefined(item.getColIndexOrThrow("deleted"))) {
                        deleted = item.getLongField(item.getColIndexOrThrow("deleted"));
                    } else {
                        deleted = new Long(0);
                    }
                    if (deleted.longValue() == 0) {
                        if (listener != null) {
                            listener.itemUpdated(item);
                        }
                    } else {
                        Long id = item.getLongField(item.getColIndexOrThrow("_id"));
                        if (listener != null) {
                            listener.itemRemoved(id);
                        }
                    }
                }
            } else if (foldersBusMessage.getAction() == 2) {
                Long id = null;
                Object key = foldersBusMessage.getKey();
                if (key instanceof Long) {
                    id = (Long)key;
                } else if (key instanceof String) {
                    // A String key must be a decimal number, or parseLong throws
                    // NumberFormatException. Keys of any other type produce no callback.
                    id = new Long(Long.parseLong((String)key));
                }

                if (id != null) {
                    if (listener != null) {
                        listener.itemRemoved(id);
                    }
                }
            } else if (foldersBusMessage.getAction() == 3) {
                if (listener != null) {
                    listener.tableReset();
                }
            }
        }
    }
    
    /**
     * Returns true if this handler wants to run on a separate thread than the 
     * one used to notify events.
     *
     * @return true to run on separate thread, false otherwise
     */
    public boolean runOnSeparateThread() {
            // Returning false keeps receiveMessage, and so every listener callback, on the thread
            // that posts the event.
            return false;
    }

}
