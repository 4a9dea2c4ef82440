/*
 * A process-wide set of in-progress operation keys, created lazily as a singleton and used as a
 * guard: callers register before starting work and deregister when it ends. Each key joins
 * operation, source and item id with slashes. Both methods synchronize on the registry, so the
 * check and the insert happen as one step.
 */
package com.gallavio.concurrent;

import java.util.Hashtable;

/**
 * Keeps the operations in progress, so that the same operation on the same item is not started
 * twice. An operation is identified by its name, a source name and an item id.
 */
public class OperationsRegistry {

    private static OperationsRegistry instance;

    private final Hashtable<String, Boolean> operations = new Hashtable<String, Boolean>();

    /**
     * @return the application registry
     */
    public static synchronized OperationsRegistry getInstance() {
        if (instance == null) {
            instance = new OperationsRegistry();
        }
        return instance;
    }

    /**
     * Registers the operation unless it is registered already.
     *
     * @return true if the operation was registered by this call, false if it already was
     */
    public synchronized boolean registerOperationIfNotPresent(String operation, String source, Long itemId) {
        // Example: ("upload", "pictures", 42L) gives "upload/pictures/42". A null part becomes the
        // text "null" in the key rather than causing a failure.
        String key = createKey(operation, source, itemId);
        if (operations.containsKey(key)) {
            return false;
        }
        operations.put(key, Boolean.TRUE);
        return true;
    }

    /**
     * Removes the operation, so that it can be registered again.
     */
    public synchronized void deregisterOperation(String operation, String source, Long itemId) {
        operations.remove(createKey(operation, source, itemId));
    }

    private String createKey(String operation, String source, Long itemId) {
        return operation + "/" + source + "/" + itemId;
    }
}
