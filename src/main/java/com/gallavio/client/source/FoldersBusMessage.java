/*
 * Immutable bus message for one change of the folders table, built by the listener in
 * FoldersPlugin. Insert (0) and update (1) carry the row's key and the row, delete (2) carries
 * only the removed id, and reset (3) carries neither. Receivers read the action first to know
 * which of key and tuple are set.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * A change of the folders table, sent on the bus. Actions: 0 insert, 1 update, 2 delete,
 * 3 reset.
 */
public class FoldersBusMessage extends BusMessage {

    private final int action;
    private final Object key;
    private final Tuple tuple;

    /**
     * @param action 0 insert, 1 update, 2 delete, 3 reset
     * @param key the key of the changed row, or null
     * @param tuple the inserted row or the update, or null
     */
    public FoldersBusMessage(int action, Object key, Tuple tuple) {
        super(null);
        this.action = action;
        this.key = key;
        this.tuple = tuple;
    }

    /**
     * @return 0 insert, 1 update, 2 delete, 3 reset
     */
    public int getAction() {
        return action;
    }

    /**
     * @return the key of the changed row, or null
     */
    public Object getKey() {
        return key;
    }

    /**
     * @return the inserted row or the update, or null
     */
    public Tuple getTuple() {
        return tuple;
    }
}
