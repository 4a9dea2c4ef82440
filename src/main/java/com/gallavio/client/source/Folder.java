/*
 * Immutable value for one folder row. Folders.createFolderFromTuple fills it from the folders
 * table, with -1 as the parent id when the row has none, and the getters only hand the fields
 * back. toString prints id, parent id and name, e.g. Folder[7,3,Photos].
 */
package com.gallavio.client.source;

/**
 * A logical folder of the user's items on the server (a row of the folders table).
 */
public class Folder {

    private final long id;
    private final long parentId;
    private final String name;

    /**
     * @param id the folder's id
     * @param parentId the id of the parent folder
     * @param name the folder's name
     */
    public Folder(long id, long parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    /**
     * @return the folder's id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the id of the parent folder
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * @return the folder's name
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return "Folder[" + id + "," + parentId + "," + name + "]";
    }
}
