/*
 * Names an item by its id and source plugin and works out its file locations from the current
 * metadata row. Each call re-reads the row, except for a preview or thumbnail already found on the
 * device, which is kept until it is forgotten. Refreshing from the server rewrites the row's
 * remote data and then clears those kept locations. Equality uses the id and the plugin object.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * An item of a source, found by its id, and where its files are. The row is read from the
 * source's metadata table each time it is asked for, so the locations follow downloads and
 * deletions; a preview or thumbnail found on the device is remembered until
 * forgetPreviewAndThumbnail.
 */
public class ItemLocation {

    private static final String TAG_LOG = ItemLocation.class.getSimpleName();

    /** The location of no item: it has no id, no row and no files. */
    public static final ItemLocation NO_ITEM_LOCATION = new ItemLocation(null, null);

    private final Long id;
    private final SourcePlugin sourcePlugin;

    /**
     * Kept only once found on the device; a remote-only result is not kept and is looked up again
     * on every call.
     */
    private FileLocation preview;
    private FileLocation thumbnail;

    /**
     * @param id the item's id
     * @param sourcePlugin the item's source
     */
    public ItemLocation(Long id, SourcePlugin sourcePlugin) {
        this.id = id;
        this.sourcePlugin = sourcePlugin;
    }

    /**
     * @return the item's id, null for NO_ITEM_LOCATION
     */
    public Long getId() {
        return id;
    }

    /**
     * @return the item's source
     */
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * @return the item's row, or null if there is none
     */
    public Tuple getTuple() {
        // NO_ITEM_LOCATION and any other instance without an id or plugin has no row.
        if (id == null || sourcePlugin == null) {
            return null;
        }
        // Reads the metadata table on every call, with no caching.
        return MediaMetadata.retrieveItemTuple(id, sourcePlugin.getMetadataTable());
    }

    /**
     * @return where the item itself is
     */
    public FileLocation getFullItem() {
        return FileLocation.createFullItemLocationFromTuple(getTuple());
    }

    /**
     * @return where the item's preview is
     */
    public synchronized FileLocation getPreview() {
        if (preview != null) {
            return preview;
        }
        FileLocation location = FileLocation.createPreviewLocationFromTuple(getTuple());
        // Only local results are kept, so a later download is noticed, but a later deletion goes
        // unnoticed until forgetPreviewAndThumbnail.
        if (location.isLocal()) {
            preview = location;
        }
        return location;
    }

    /**
     * @return where the item's thumbnail is
     */
    public synchronized FileLocation getThumbnail() {
        if (thumbnail != null) {
            return thumbnail;
        }
        FileLocation location = FileLocation.createThumbnailLocationFromTuple(getTuple());
        if (location.isLocal()) {
            thumbnail = location;
        }
        return location;
    }

    /**
     * @return true if the item can be played: it is on the device or on the server
     */
    public boolean isPlayable() {
        // True when the file exists on the device or a remote URL is recorded, even if the player
        // would skip the item.
        return getFullItem().getPlayablePath() != null;
    }

    /**
     * Forgets the preview and thumbnail found before, so they are looked up again.
     */
    public synchronized void forgetPreviewAndThumbnail() {
        preview = null;
        thumbnail = null;
    }

    /**
     * Asks the server for the item's current remote URLs (they expire) and stores them in the
     * item's row.
     */
    public void refreshLocationsFromServer() {
        Tuple t = getTuple();
        // Only a GallavioMediaSyncSource can refresh; for any other source, or when there is no
        // row, the method logs and returns without clearing anything.
        if (t == null || !(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
            Log.info(TAG_LOG, "No remote locations to refresh for item " + id);
            return;
        }
        // The guid may be null, and it is passed on as it is.
        String guid = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("guid"));
        // Any exception from the refresh is only logged, and the kept preview and thumbnail are
        // still cleared.
        try {
            ((GallavioMediaSyncSource) sourcePlugin.getSyncSource()).refreshMetadataTemporaryInfo(id, guid);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot refresh the locations of item " + id, e);
        }
        // Clearing here makes the next getPreview or getThumbnail read the updated row.
        forgetPreviewAndThumbnail();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ItemLocation)) {
            return false;
        }
        ItemLocation other = (ItemLocation) o;
        // Needs an equal id (or both null) and the very same plugin object.
        return (id == null ? other.id == null : id.equals(other.id))
                && sourcePlugin == other.sourcePlugin;
    }

    public int hashCode() {
        // Uses only the id, which equal objects share, so it stays consistent with equals.
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return "ItemLocation[" + id + (sourcePlugin != null ? " of " + sourcePlugin.getTag() : "") + "]";
    }
}
