/*
 * Callers ask for work with refresh, refreshEnabledSources or reset. Each request counts itself in
 * pending under the trigger's lock; start then sends a running message and runs the work on a new
 * thread that holds workLock, so only one refresh or reset touches the tables at a time.
 * refreshNow reads the folders, the labels and then each source's items from the server, passing
 * maps from server id to local key along so that items get their folder and their label links.
 * cancel only sets a flag that the loops poll between items and between sources. When the last
 * pending work ends, the flag clears and an ending message carries any SapiException code.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Starts and tracks the refreshes (synchronizations) of the sources. The Controller creates one
 * through its createRefreshTrigger hook.
 * <p>
 * A refresh brings the server's items of each source into the source's metadata table, as
 * remote-only rows (no local file, the remote URLs set, guid = the server's id), together with
 * the server's folders (folders table) and labels (labels table and the source's label
 * membership). Refreshes and resets run one at a time on a background thread; while one runs the
 * monitor of the source being refreshed is running. The start and the end of the work are sent
 * on the bus as {@link RefreshStatusMessage}s.
 */
public class RefreshTrigger {

    private static final String TAG_LOG = RefreshTrigger.class.getSimpleName();

    /** Reset direction: the device takes the server's content. */
    public static final int DIRECTION_SERVER_TO_DEVICE = 0;
    /** Reset direction: the server keeps only what the device has. */
    public static final int DIRECTION_DEVICE_TO_SERVER = 1;

    /** Folder type of the magic folder in the folders table. */
    private static final long FOLDER_TYPE_MAGIC = 1;
    /** Folder type of a plain folder in the folders table. */
    private static final long FOLDER_TYPE_PLAIN = 0;

    /**
     * Supplies the source manager, the labels, and the configuration that each new SapiHandler is
     * built from.
     */
    protected final Controller controller;

    /** Serializes the refreshes and resets. */
    private final Object workLock = new Object();

    /** The refreshes and resets started and not ended yet. */
    private int pending = 0;
    /**
     * Set by cancel while work is pending, and cleared by the thread that brings pending back to
     * 0; read through isCancelling, which takes the trigger's lock.
     */
    private boolean cancelling = false;

    /** During a reset from the server: the device files on the server, by server id. */
    private final Hashtable<String, String> devicePaths = new Hashtable<String, String>();

    /**
     * Sent on the bus when the refresh work starts or ends.
     */
    public static class RefreshStatusMessage extends BusMessage {

        private final boolean running;
        private final int errorCode;

        /**
         * @param running true when the work starts, false when it ends
         * @param errorCode the code of the SapiException that stopped the work, or -1
         */
        public RefreshStatusMessage(boolean running, int errorCode) {
            // The BusMessage constructor gets null; receivers read running and errorCode instead.
            super(null);
            this.running = running;
            this.errorCode = errorCode;
        }

        /**
         * @return true when the work starts, false when it ends
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * @return the code of the SapiException that stopped the work, or -1 if none did
         */
        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * @param controller the application controller whose sources are refreshed
     */
    public RefreshTrigger(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return true while a refresh or a reset is running or waiting to run
     */
    public synchronized boolean isRefreshInProgress() {
        // A reset queued behind a refresh also counts, so refresh returns false until both have
        // ended.
        return pending > 0;
    }

    /**
     * @return true after cancel() until the work in progress stops
     */
    public synchronized boolean isCancelling() {
        return cancelling;
    }

    /**
     * Refreshes the enabled and working sources that have data on the server.
     *
     * @return false if a refresh is already in progress, so none was started
     */
    public boolean refreshEnabledSources() {
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        Enumeration<SourcePlugin> e = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (e.hasMoreElements()) {
            SourcePlugin source = e.nextElement();
            // Sources with no server data type have nothing to fetch, so they are left out; an
            // empty list still starts a refresh that only updates folders and labels.
            if (source.getSapiDataType() != null) {
                sources.addElement(source);
            }
        }
        return refresh(sources);
    }

    /**
     * Refreshes the given sources from the server in the background.
     *
     * @param sources the sources to refresh
     * @return false if a refresh is already in progress, so none was started
     */
    public boolean refresh(final Vector<SourcePlugin> sources) {
        synchronized (this) {
            // The check and the increment sit in one synchronized block, so two callers cannot
            // both start a refresh.
            if (pending > 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "A refresh is already in progress");
                }
                return false;
            }
            pending++;
        }
        // refreshNow's checked SapiException cannot leave Runnable.run, so it is wrapped in
        // RefreshFailure, which start unwraps into the error code.
        start(new Runnable() {
            public void run() {
                try {
                    refreshNow(sources);
                } catch (SapiException e) {
                    throw new RefreshFailure(e);
                }
            }
        });
        return true;
    }

    /**
     * Stops the refresh in progress: the item being written is the last one.
     */
    public synchronized void cancel() {
        // With nothing pending the flag is not set, so a later refresh is never cancelled in
        // advance.
        if (pending > 0) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cancelling the refresh");
            }
            cancelling = true;
        }
    }

    /**
     * Resets a source in the background, after any refresh in progress. Server to device (0):
     * the source forgets its local data and takes the server's items again, its device files
     * on the server staying linked to their server items. Device to server (1):
     * the server's items of the source that are not on the device are deleted from the server and
     * from the source's table.
     *
     * @param sourceId the id of the source
     * @param direction 0 server to device, 1 device to server
     */
    public void reset(int sourceId, final int direction) {
        final SourcePlugin source = controller.getSourcePluginManager().getSource(sourceId);
        // Only a source known to the manager, with a server data type, and one of the two
        // directions is reset; anything else is logged and ignored without touching pending.
        if (source == null || source.getSapiDataType() == null
                || (direction != DIRECTION_SERVER_TO_DEVICE && direction != DIRECTION_DEVICE_TO_SERVER)) {
            Log.error(TAG_LOG, "Cannot reset source " + sourceId + " in direction " + direction);
            return;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Resetting source " + source.getTag() + " in direction " + direction);
        }
        synchronized (this) {
            // Unlike refresh, a reset does not refuse when work is pending: its thread waits on
            // workLock behind the running work.
            pending++;
        }
        start(new Runnable() {
            public void run() {
                try {
                    if (direction == DIRECTION_SERVER_TO_DEVICE) {
                        // The device paths must be read before source.reset; refreshNow then finds
                        // them in devicePaths when it reinserts each server item.
                        keepDevicePaths(source);
                        source.reset();
                        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
                        sources.addElement(source);
                        try {
                            refreshNow(sources);
                        } finally {
                            // Cleared even on failure, so paths this reset left unused never reach
                            // the new rows of a later refresh.
                            devicePaths.clear();
                        }
                    } else {
                        // This branch skips refreshNow, so it starts and ends the monitor itself,
                        // ending it in finally so the monitor is not left running after a failure.
                        source.getMonitor().started();
                        try {
                            removeServerOnlyItems(source, createSapiHandler());
                        } finally {
                            source.getMonitor().ended();
                        }
                    }
                } catch (SapiException e) {
                    throw new RefreshFailure(e);
                }
            }
        });
    }

    /**
     * Remembers the item_path of the source's device files that are on the server, by server id.
     */
    private void keepDevicePaths(SourcePlugin source) {
        Table table = source.getMetadataTable();
        try {
            table.open();
            try {
                // All rows are read into memory first; the query result is closed before the loop
                // uses them.
                Vector<Tuple> rows = readAll(table);
                for (int i = 0; i < rows.size(); i++) {
                    Tuple row = rows.elementAt(i);
                    String guid = row.getStringFieldOrNullIfUndefined(table.getColIndexOrThrow("guid"));
                    // Only rows that have a server id and are local items are kept, so
                    // insertRemoteItem can give the new row for that server id the same device
                    // path.
                    if (StringUtil.isNotNullNorEmpty(guid) && MediaMetadata.isLocalItem(row)) {
                        devicePaths.put(guid, row.getStringField(table.getColIndexOrThrow("item_path")));
                    }
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            // A read failure is only logged: the reset goes on, and its new rows get an empty
            // item_path.
            Log.error(TAG_LOG, "Cannot read the items of " + source.getTag(), e);
        }
    }

    /**
     * @return the client of the server, with the configured sync URL and credentials
     */
    protected SapiHandler createSapiHandler() {
        // Called once per refresh or device-to-server reset, so each run uses the configuration
        // current when it starts; subclasses can override it.
        return new SapiHandler(controller.getConfiguration());
    }

    /**
     * Runs the work on a new thread, after the work started before; pending counts it already.
     */
    private void start(final Runnable work) {
        // The running message goes out on the caller's thread, before the new thread waits for
        // workLock, so listeners see the start even while the work is still queued.
        BusService.sendMessage(new RefreshStatusMessage(true, -1));
        Thread t = new Thread() {
            public void run() {
                int errorCode = -1;
                // Holding workLock for the whole run makes queued threads wait, so the table
                // writes of two runs never interleave; the order in which waiting threads get the
                // lock is not fixed.
                synchronized (workLock) {
                    try {
                        work.run();
                    } catch (RefreshFailure e) {
                        errorCode = e.sapiException.getCode();
                        Log.error(TAG_LOG, "Refresh failed", e.sapiException);
                    } catch (RuntimeException e) {
                        // Any other runtime failure is logged as well, so pending is always
                        // decremented and the ending message always sent, with code -1.
                        Log.error(TAG_LOG, "Refresh failed", e);
                    }
                }
                synchronized (RefreshTrigger.this) {
                    // The flag clears only when no work is left, so a cancel also stops every run
                    // that was already queued when it was requested.
                    pending--;
                    if (pending == 0) {
                        cancelling = false;
                    }
                }
                BusService.sendMessage(new RefreshStatusMessage(false, errorCode));
            }
        };
        t.start();
    }

    /** Carries a SapiException out of a Runnable. */
    private static class RefreshFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Kept as a typed field so that start can read the code without casting the cause.
         */
        final SapiException sapiException;

        RefreshFailure(SapiException e) {
            super(e);
            this.sapiException = e;
        }
    }

    /**
     * Every monitor is started before any server call, and each is ended exactly once: in the
     * inner finally for the sources reached, in the outer finally for the rest. Example: three
     * sources cancelled after the first leave done = 1, so the outer loop ends sources 2 and 3. A
     * SapiException from the folders or labels query leaves done = 0 and ends all three there.
     */
    private void refreshNow(Vector<SourcePlugin> sources) throws SapiException {
        SapiHandler sapi = createSapiHandler();
        for (int i = 0; i < sources.size(); i++) {
            sources.elementAt(i).getMonitor().started();
        }
        int done = 0;
        try {
            Hashtable<String, Long> folderIds = refreshFolders(sapi);
            // The labels reply is read once and used twice: for the labels table now, and later
            // for each source's membership, from the item lists it carries.
            JSONArray labels = sapi.query("GET", "/sapi/label", null).optJSONArray("labels");
            Hashtable<String, Long> labelIds = refreshLabels(labels);
            while (done < sources.size() && !isCancelling()) {
                SourcePlugin source = sources.elementAt(done);
                // done grows before the source is worked on, so the outer finally never ends this
                // source's monitor a second time.
                done++;
                try {
                    // A SapiException here ends this source's monitor and then leaves the loop;
                    // the outer finally ends the rest, and the exception reaches start inside
                    // RefreshFailure.
                    Hashtable<String, Long> itemIds = refreshItems(source, sapi, folderIds);
                    refreshLabelMembership(source, labels, labelIds, itemIds);
                } finally {
                    source.getMonitor().ended();
                }
            }
        } finally {
            // The monitors of the sources not reached are still counting this refresh
            for (int i = done; i < sources.size(); i++) {
                sources.elementAt(i).getMonitor().ended();
            }
        }
    }

    /**
     * Writes the server's folders in the folders table, matching the local folders by name under
     * the same parent (the magic folder by its type), and deletes the local folders that the
     * server no longer has.
     *
     * @return the local key of each server folder id
     */
    private Hashtable<String, Long> refreshFolders(SapiHandler sapi) throws SapiException {
        Hashtable<String, Long> localIds = new Hashtable<String, Long>();
        // Without a folders source nothing is queried, and the empty map leaves every item's
        // parent_folder_id unchanged.
        if (controller.getSourcePluginManager().getFoldersSource() == null) {
            return localIds;
        }
        JSONArray folders = sapi.query("GET", "/sapi/folder", null).optJSONArray("folders");
        Table table = controller.getSourcePluginManager().getFoldersSource().getFoldersTable();
        try {
            table.open();
            try {
                // A snapshot taken before any change: the lookups and the deletion pass below use
                // it, not the rows inserted during the loop.
                Vector<Tuple> rows = readAll(table);
                Vector<Long> kept = new Vector<Long>();
                // Parents come before their children: repeat until no folder is added
                boolean progress = true;
                // A folder whose parent has no local key yet is skipped in this pass and retried
                // in the next. The loop stops after a pass that adds nothing, so a folder whose
                // parent never appears is not written at all. Example: a child listed before its
                // parent gets its key in the second pass, and a third pass adds nothing.
                while (progress && folders != null) {
                    progress = false;
                    for (int i = 0; i < folders.length(); i++) {
                        JSONObject folder = folders.getJSONObject(i);
                        String id = folder.getString("id");
                        // Folders written in an earlier pass are skipped, so each server folder is
                        // written once.
                        if (localIds.containsKey(id)) {
                            continue;
                        }
                        boolean magic = folder.optBoolean("magic");
                        String parent = folder.isNull("parentid") ? null : folder.getString("parentid");
                        Long localParent = parent == null ? null : localIds.get(parent);
                        if (parent != null && localParent == null) {
                            continue;
                        }
                        String name = folder.getString("name");
                        // A matching row is updated in place, keeping its key and so the item
                        // links that point at it.
                        Tuple row = findFolder(table, rows, name, localParent, magic);
                        if (row == null) {
                            row = table.createNewRow();
                            setFolderFields(table, row, name, localParent, magic);
                            table.insert(row);
                        } else {
                            Tuple update = table.createNewRow(row.getKey());
                            setFolderFields(table, update, name, localParent, magic);
                            table.update(update);
                        }
                        // The key recorded here is what children look up as localParent and what
                        // items get as their folder.
                        localIds.put(id, row.getKey());
                        kept.addElement(row.getKey());
                        progress = true;
                    }
                }
                int typeIdx = table.getColIndexOrThrow("type");
                for (int i = 0; i < rows.size(); i++) {
                    Tuple row = rows.elementAt(i);
                    Long type = row.getLongFieldOrNullIfUndefined(typeIdx);
                    // Only rows with no type, the plain type or the magic type belong to the
                    // server's folders; rows of any other type are never deleted here.
                    boolean serverType = type == null || type.longValue() == FOLDER_TYPE_PLAIN
                            || type.longValue() == FOLDER_TYPE_MAGIC;
                    if (serverType && !kept.contains(row.getKey())) {
                        table.delete(row.getKey());
                    }
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            // A local failure is logged, and the map built so far is returned, so items still get
            // the folders written before the failure.
            Log.error(TAG_LOG, "Cannot write the folders", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable folders", e);
        }
        return localIds;
    }

    /**
     * The magic folder is matched by type alone, whatever its name and parent. Other folders need
     * the same name, the same parent key (both null at the top) and no type or the plain type. The
     * first match in the snapshot wins, so two server folders with one name under one parent both
     * map to the same row.
     */
    private Tuple findFolder(Table table, Vector<Tuple> rows, String name, Long parent, boolean magic) {
        int nameIdx = table.getColIndexOrThrow("name");
        int parentIdx = table.getColIndexOrThrow("parent_id");
        int typeIdx = table.getColIndexOrThrow("type");
        for (int i = 0; i < rows.size(); i++) {
            Tuple row = rows.elementAt(i);
            Long type = row.getLongFieldOrNullIfUndefined(typeIdx);
            if (magic) {
                if (type != null && type.longValue() == FOLDER_TYPE_MAGIC) {
                    return row;
                }
            } else if (name.equals(row.getStringFieldOrNullIfUndefined(nameIdx))
                    && equal(parent, row.getLongFieldOrNullIfUndefined(parentIdx))
                    && (type == null || type.longValue() == FOLDER_TYPE_PLAIN)) {
                return row;
            }
        }
        return null;
    }

    private void setFolderFields(Table table, Tuple row, String name, Long parent, boolean magic) {
        row.setField(table.getColIndexOrThrow("name"), name);
        row.setField(table.getColIndexOrThrow("parent_id"), parent);
        row.setField(table.getColIndexOrThrow("type"),
                Long.valueOf(magic ? FOLDER_TYPE_MAGIC : FOLDER_TYPE_PLAIN));
        // deleted is set to 0 on inserted and updated rows alike, so a matched row that had the
        // flag set loses it.
        row.setField(table.getColIndexOrThrow("deleted"), Long.valueOf(0));
    }

    /**
     * Writes the server's labels in the labels table (matched by name) and deletes the local
     * labels that the server no longer has.
     *
     * @return the local key of each server label id
     */
    private Hashtable<String, Long> refreshLabels(JSONArray labels) {
        Hashtable<String, Long> localIds = new Hashtable<String, Long>();
        Table table = controller.getLabels().getTable();
        try {
            table.open();
            try {
                Vector<Tuple> rows = readAll(table);
                int nameIdx = table.getColIndexOrThrow("name");
                // Labels are matched by name only. With two local rows of one name, byName keeps
                // the later one, and the earlier row is never kept, so it is deleted below.
                Hashtable<String, Long> byName = new Hashtable<String, Long>();
                for (int i = 0; i < rows.size(); i++) {
                    String name = rows.elementAt(i).getStringFieldOrNullIfUndefined(nameIdx);
                    if (name != null) {
                        byName.put(name, rows.elementAt(i).getKey());
                    }
                }
                Vector<Long> kept = new Vector<Long>();
                for (int i = 0; labels != null && i < labels.length(); i++) {
                    JSONObject label = labels.getJSONObject(i);
                    String name = label.getString("name");
                    Long key = byName.get(name);
                    if (key == null) {
                        Tuple row = table.createNewRow();
                        row.setField(nameIdx, name);
                        table.insert(row);
                        key = row.getKey();
                        // Adding the new key to byName makes a second server label with the same
                        // name share this row instead of inserting another.
                        byName.put(name, key);
                    }
                    // Several server ids can map to one local key; kept may then hold that key
                    // twice, which the contains check below tolerates.
                    localIds.put(label.getString("id"), key);
                    kept.addElement(key);
                }
                // Rows inserted in the loop are not in the snapshot, so this pass only deletes
                // existing labels the server no longer lists; when the reply has no labels array,
                // every local label is deleted.
                for (int i = 0; i < rows.size(); i++) {
                    if (!kept.contains(rows.elementAt(i).getKey())) {
                        table.delete(rows.elementAt(i).getKey());
                    }
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            // As with folders, a failure is logged and the partial map returned, so memberships
            // can still use the labels written before it.
            Log.error(TAG_LOG, "Cannot write the labels", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable labels", e);
        }
        return localIds;
    }

    /**
     * Writes the server's items of a source in its metadata table. A server item already known
     * (same guid) gets its remote fields updated; a new one is added as a remote-only row (or,
     * after a reset from the server, with its device file), whose thumbnail is downloaded in the
     * background. The remote-only rows whose item the server no longer has are deleted.
     *
     * @return the local id of each server item id of the source
     */
    private Hashtable<String, Long> refreshItems(SourcePlugin source, SapiHandler sapi,
            Hashtable<String, Long> folderIds) throws SapiException {
        Hashtable<String, Long> localIds = new Hashtable<String, Long>();
        // optJSONArray returns null when the reply has no items array; the loops treat that as an
        // empty list, so every remote-only row of the source is then deleted.
        JSONArray items = sapi.query("GET", "/sapi/media/" + source.getSapiDataType(), null)
                .optJSONArray("items");
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refreshing " + source.getTag() + ": "
                    + (items == null ? 0 : items.length()) + " items on the server");
        }
        Table table = source.getMetadataTable();
        try {
            table.open();
            try {
                Vector<Tuple> rows = readAll(table);
                int guidIdx = table.getColIndexOrThrow("guid");
                // Only rows with a guid can match a server item; rows without one are never
                // updated or deleted here.
                Hashtable<String, Tuple> byGuid = new Hashtable<String, Tuple>();
                for (int i = 0; i < rows.size(); i++) {
                    String guid = rows.elementAt(i).getStringFieldOrNullIfUndefined(guidIdx);
                    if (StringUtil.isNotNullNorEmpty(guid)) {
                        byGuid.put(guid, rows.elementAt(i));
                    }
                }
                for (int i = 0; items != null && i < items.length(); i++) {
                    // Returning here gives back the ids written so far and skips the deletion
                    // pass, so a cancelled refresh never removes rows; the finally still closes
                    // the table.
                    if (isCancelling()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Refresh of " + source.getTag() + " cancelled");
                        }
                        return localIds;
                    }
                    JSONObject item = items.getJSONObject(i);
                    String guid = item.getString("id");
                    // A folder id that the folders refresh did not write gives null, which leaves
                    // parent_folder_id unchanged.
                    Long folder = item.isNull("folderid") ? null : folderIds.get(item.optString("folderid"));
                    // remove takes the row out, so what is left after the loop is exactly the
                    // known rows the server did not list. A server item listed twice is updated
                    // the first time and inserted as a new row the second.
                    Tuple known = byGuid.remove(guid);
                    if (known != null) {
                        // The update row is built on the known key and gets only the remote fields
                        // set.
                        Tuple update = table.createNewRow(known.getKey());
                        setRemoteFields(table, update, item, folder);
                        table.update(update);
                        localIds.put(guid, known.getKey());
                    } else {
                        Tuple row = insertRemoteItem(table, item, folder);
                        localIds.put(guid, row.getKey());
                        // Only a GallavioMediaSyncSource can restore thumbnails; with other sync
                        // sources the new row keeps its empty thumbnail_path.
                        if (source.getSyncSource() instanceof GallavioMediaSyncSource) {
                            ((GallavioMediaSyncSource) source.getSyncSource()).restoreLocallyMissingThumbnail(row);
                        }
                    }
                }
                // What is left is not on the server any more: drop the rows with no local file
                Enumeration<Tuple> gone = byGuid.elements();
                while (gone.hasMoreElements()) {
                    Tuple row = gone.nextElement();
                    String path = row.getStringFieldOrNullIfUndefined(table.getColIndexOrThrow("item_path"));
                    // Rows whose item_path is a file URL keep their device file and stay; the
                    // rest, remote-only, are deleted.
                    if (path == null || !path.startsWith("file://")) {
                        table.delete(row.getKey());
                    }
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            // After a local failure the ids written so far are returned, so the membership step
            // still runs for those items.
            Log.error(TAG_LOG, "Cannot write the items of " + source.getTag(), e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable items of " + source.getTag(), e);
        }
        return localIds;
    }

    private Tuple insertRemoteItem(Table table, JSONObject item, Long folder)
            throws IOException, JSONException {
        Tuple row = table.createNewRow();
        setRemoteFields(table, row, item, folder);
        // guid holds the server id, which the next refresh uses to find this row again.
        row.setField(table.getColIndexOrThrow("guid"), item.getString("id"));
        // remove hands each kept device path to one row only; outside a reset from the server the
        // map is empty and item_path is the empty string.
        String devicePath = devicePaths.remove(item.getString("id"));
        row.setField(table.getColIndexOrThrow("item_path"), devicePath == null ? "" : devicePath);
        row.setField(table.getColIndexOrThrow("thumbnail_path"), "");
        row.setField(table.getColIndexOrThrow("preview_path"), "");
        // These status fields are set only when a row is created from the server; the update path
        // in refreshItems never changes them.
        row.setField(table.getColIndexOrThrow("upload_content_status"), Long.valueOf(2));
        row.setField(table.getColIndexOrThrow("synchronized"), Long.valueOf(1));
        row.setField(table.getColIndexOrThrow("sync_status"), Long.valueOf(0));
        row.setField(table.getColIndexOrThrow("dirty"), Long.valueOf(0));
        row.setField(table.getColIndexOrThrow("deleted"), Long.valueOf(0));
        // The order date is unique: an item with the date of another goes right after it
        int dateIdx = table.getColIndexOrThrow("order_date");
        // Without a date from the server the insert time is used. Example: if date 5000 is taken
        // by another row, attempt 0 fails on order_date and attempt 1 inserts with 5001.
        long date = item.optLong("date", System.currentTimeMillis());
        for (int attempt = 0; ; attempt++) {
            row.setField(dateIdx, Long.valueOf(date + attempt));
            try {
                table.insert(row);
                return row;
            } catch (Table.ConstraintViolationException e) {
                // A violation on any other field, or still on order_date after attempt 1000, is
                // rethrown, so at most 1001 inserts are tried.
                if (e.getFieldIdx() != dateIdx || attempt >= 1000) {
                    throw e;
                }
            }
        }
    }

    private void setRemoteFields(Table table, Tuple row, JSONObject item, Long folder) {
        // optString gives the empty string for a missing URL, which dirtyFlag turns into 0.
        String itemUrl = item.optString("item_remote_url");
        String thumbnailUrl = item.optString("thumbnail_remote_url");
        String previewUrl = item.optString("preview_remote_url");
        row.setField(table.getColIndexOrThrow("name"), item.optString("name"));
        row.setField(table.getColIndexOrThrow("mime"), item.optString("mimetype"));
        row.setField(table.getColIndexOrThrow("size"), Long.valueOf(item.optLong("size")));
        // last_modified gets the server date, or 0 when it is missing, unlike order_date, which
        // falls back to the current time.
        row.setField(table.getColIndexOrThrow("last_modified"), Long.valueOf(item.optLong("date")));
        row.setField(table.getColIndexOrThrow("item_remote_url"), itemUrl);
        row.setField(table.getColIndexOrThrow("thumbnail_remote_url"), thumbnailUrl);
        row.setField(table.getColIndexOrThrow("preview_remote_url"), previewUrl);
        row.setField(table.getColIndexOrThrow("item_remote_dirty"), dirtyFlag(itemUrl));
        row.setField(table.getColIndexOrThrow("thumbnail_remote_dirty"), dirtyFlag(thumbnailUrl));
        row.setField(table.getColIndexOrThrow("preview_remote_dirty"), dirtyFlag(previewUrl));
        if (folder != null) {
            row.setField(table.getColIndexOrThrow("parent_folder_id"), folder);
        }
    }

    private Long dirtyFlag(String remoteUrl) {
        // 1 when the URL is present, 0 when it is null or empty.
        return Long.valueOf(StringUtil.isNotNullNorEmpty(remoteUrl) ? 1 : 0);
    }

    /**
     * Makes the source's label membership match the server's labels for the server's items.
     */
    private void refreshLabelMembership(SourcePlugin source, JSONArray labels,
            Hashtable<String, Long> labelIds, Hashtable<String, Long> itemIds) {
        LabelMembership membership = source.getLabelMembership();
        // Without a labels array nothing is changed here, unlike refreshLabels, which then deletes
        // every label.
        if (membership == null || labels == null) {
            return;
        }
        Table table = membership.getTable();
        try {
            // The wanted (label, item) pairs, as "label:item"
            Vector<String> wanted = new Vector<String>();
            // Pairs are encoded as text so that Vector.contains and removeElement compare them by
            // value; labels and items with no local key are skipped.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.getJSONObject(i);
                Long labelId = labelIds.get(label.getString("id"));
                JSONArray items = label.optJSONArray("items");
                // labelId is null for a label whose server id got no local key, and then its items
                // are skipped.
                for (int j = 0; labelId != null && items != null && j < items.length(); j++) {
                    Long itemId = itemIds.get(items.getString(j));
                    if (itemId != null) {
                        wanted.addElement(labelId + ":" + itemId);
                    }
                }
            }
            table.open();
            try {
                int labelIdx = table.getColIndexOrThrow("label_id");
                int itemIdx = table.getColIndexOrThrow("item_id");
                Vector<Tuple> rows = readAll(table);
                for (int i = 0; i < rows.size(); i++) {
                    Tuple row = rows.elementAt(i);
                    Long labelId = row.getLongFieldOrNullIfUndefined(labelIdx);
                    Long itemId = row.getLongFieldOrNullIfUndefined(itemIdx);
                    String pair = labelId + ":" + itemId;
                    // A wanted pair that already exists is taken off the list, so it is not
                    // inserted again; whatever is left after this pass is inserted.
                    if (wanted.contains(pair)) {
                        wanted.removeElement(pair);
                    } else if (itemIds.contains(itemId) || !labelIds.contains(labelId)) {
                        // contains on a Hashtable tests its values, the local keys. A pair is
                        // deleted when its item was refreshed now and the server no longer gives
                        // it this label, or when its label was not kept. Pairs whose item was not
                        // refreshed now and whose label was kept stay.
                        table.delete(row.getKey());
                    }
                }
                for (int i = 0; i < wanted.size(); i++) {
                    String pair = wanted.elementAt(i);
                    // The pair is split at its first colon; both halves were written by
                    // Long.toString, so parsing them gives back the same keys.
                    int sep = pair.indexOf(':');
                    Tuple row = table.createNewRow();
                    row.setField(labelIdx, Long.valueOf(pair.substring(0, sep)));
                    row.setField(itemIdx, Long.valueOf(pair.substring(sep + 1)));
                    table.insert(row);
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot write the labels of " + source.getTag(), e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable labels", e);
        }
    }

    /**
     * Deletes from the server, and from the source's table, the items that are not on the device.
     */
    private void removeServerOnlyItems(SourcePlugin source, SapiHandler sapi) throws SapiException {
        String type = source.getSapiDataType();
        // This direction reads the server's list afresh and does not refresh folders or labels.
        JSONArray items = sapi.query("GET", "/sapi/media/" + type, null).optJSONArray("items");
        Table table = source.getMetadataTable();
        try {
            table.open();
            try {
                Vector<Tuple> rows = readAll(table);
                int guidIdx = table.getColIndexOrThrow("guid");
                int pathIdx = table.getColIndexOrThrow("item_path");
                // Cancel is checked before each server item, so the deletions already sent stay
                // done.
                for (int i = 0; items != null && i < items.length() && !isCancelling(); i++) {
                    String guid = items.getJSONObject(i).getString("id");
                    Tuple local = null;
                    // A linear search for each server item: n server items and m rows take up to n
                    // times m comparisons.
                    for (int j = 0; j < rows.size() && local == null; j++) {
                        if (guid.equals(rows.elementAt(j).getStringFieldOrNullIfUndefined(guidIdx))) {
                            local = rows.elementAt(j);
                        }
                    }
                    String path = local == null ? null : local.getStringFieldOrNullIfUndefined(pathIdx);
                    // Items whose row has a device file are kept; items with no row, or with a row
                    // that has no file URL, are deleted from the server.
                    if (path != null && path.startsWith("file://")) {
                        continue;
                    }
                    // The server delete comes first; if it throws, the row stays and the exception
                    // ends the reset through RefreshFailure.
                    sapi.query("DELETE", "/sapi/media/" + type + "/" + guid, null);
                    if (local != null) {
                        table.delete(local.getKey());
                    }
                }
            } finally {
                table.close();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reset " + source.getTag(), e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unreadable items of " + source.getTag(), e);
        }
    }

    /**
     * Reads the whole table into memory and closes the query even on failure, so the inserts and
     * deletes that follow work on a snapshot rather than on an open query.
     */
    private Vector<Tuple> readAll(Table table) throws IOException {
        Vector<Tuple> rows = new Vector<Tuple>();
        QueryResult qr = table.query();
        try {
            while (qr.hasMoreElements()) {
                rows.addElement(qr.nextElement());
            }
        } finally {
            qr.close();
        }
        return rows;
    }

    /**
     * Null-safe comparison, needed for top-level folders, whose parent is null.
     */
    private static boolean equal(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
