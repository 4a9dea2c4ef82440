/*
 * Turns metadata bus messages for one source plugin and one table into calls on an optional table
 * listener. Added and updated tuples are passed on only when the source reports their view as
 * updated. An update whose deleted column is non-zero is reported as a removal by id. Removal
 * messages carry a Long or String key, and a reset message triggers tableReset.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class MetadataTableEventHandler implements BusMessageHandler {

    private static final String TAG_LOG = MetadataTableEventHandler.class.getSimpleName();

    private Table table;
    private SourcePlugin source;
    private TableEventListener listener;

    public MetadataTableEventHandler(Table table, SourcePlugin source) {
        this.table = table;
        this.source = source;
    }

    /**
     * The listener may stay null; every callback is guarded, so messages that arrive before a
     * listener is set are only logged.
     */
    public void setListener(TableEventListener listener) {
        this.listener = listener;
    }

    public void receiveMessage(BusMessage message) {
        if(message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataBusMessage = (MetadataBusMessage) message;

            // This compares references, so a message about an equal but distinct source or table
            // object is ignored.
            if(metadataBusMessage.getSource() != source || metadataBusMessage.getTable() != table) {
                return;
            }

            // Actions: 0 = added, 1 = updated, 2 = removed, 3 = all removed
            if(metadataBusMessage.getAction() == 0 ||
               metadataBusMessage.getAction() == 1) {

                Tuple item = metadataBusMessage.getTuple();

                // When the source says the item view was not updated, no callback is made and
                // nothing is logged.
                if (source.isItemViewUpdated(item)) {

                    Long id = item.getLongField(table.getColIndexOrThrow("id"));
                    Long deleted;
                    // An undefined deleted column counts as 0, so the update is reported as a
                    // plain update.
                    if(!item.isUndefined(table.getColIndexOrThrow("deleted"))) {
                        deleted = item.getLongField(table.getColIndexOrThrow("deleted"));
                    } else {
                        deleted = new Long(0);
                    }


                    // For an addition the deleted value is not checked, so the item is reported as
                    // added whatever that column holds.
                    if(metadataBusMessage.getAction() == 0) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item added");
                        }
                        if(listener != null) {
                            listener.itemAdded(item);
                        }
                    } else if(metadataBusMessage.getAction() == 1) {
                        // For example, an update with deleted 1 calls itemRemoved with the tuple's
                        // id, while deleted 0 calls itemUpdated with the tuple.
                        if(deleted.longValue() == 0) {
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Item updated");
                            }
                            if(listener != null) {
                                listener.itemUpdated(item);
                            }
                        } else {
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Item removed");
                            }
                            if(listener != null) {
                                listener.itemRemoved(id);
                            }
                        }
                    }
                }
            } else if(metadataBusMessage.getAction() == 2) {
                Object rawKey = metadataBusMessage.getKey();
                Long key = null;
                if(rawKey instanceof Long) {
                    key = (Long) rawKey;
                } else if(rawKey instanceof String) {
                    // A String key such as "42" becomes 42; a non-numeric string makes
                    // Long.parseLong throw NumberFormatException out of this method.
                    key = new Long(Long.parseLong((String)rawKey));
                } else {
                    // Any other key type, including null, is logged and no callback is made.
                    Log.error(TAG_LOG, "Unknown key type " + rawKey);
                }
                if(key != null) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item removed");
                    }
                    if(listener != null) {
                        listener.itemRemoved(key);
                    }
                }
            } else if(metadataBusMessage.getAction() == 3) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Items resetted");
                }
                if(listener != null) {
                    listener.tableReset();
                }
            }
        }
    }
    
    public boolean runOnSeparateThread() {
        return false;
    }    
}
