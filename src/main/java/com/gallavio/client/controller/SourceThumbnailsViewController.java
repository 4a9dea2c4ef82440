/*
 * Keeps a source's bar in the overview in step with the source: its title, item count, up to ten
 * thumbnails, the link to more items, the enabled state and the sync spinner. The constructor
 * subscribes to three kinds of bus message, initView fills the bar once, and receiveMessage then
 * updates only the part that a message concerns. refreshThumbnails rebuilds the thumbnails and
 * count from the metadata table and is synchronized, because initView and bus messages can call
 * it. dispose ends the subscriptions.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourceMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * Drives the bar of a source in the all-contents overview: its title, the count of the source's
 * items, the thumbnails of the newest ones, a link to the others, the enabled state and the sync
 * spinner. The bar follows the changes of the source's metadata table, the switching on and off
 * of the source and its monitor. Tapping a thumbnail or the link opens the source.
 */
public class SourceThumbnailsViewController implements BusMessageHandler {

    private static final String TAG_LOG = SourceThumbnailsViewController.class.getSimpleName();

    /** The most thumbnails that a bar shows. */
    public static final int MAX_THUMBNAILS = 10;

    protected final SourcePlugin source;
    protected final SourceThumbnailsView view;
    protected final SourceOpener opener;
    protected final Controller controller;

    /** The ids of the items whose thumbnails the bar shows, in order. */
    private final Vector<Long> shownIds = new Vector<Long>();

    /**
     * @param source the source of the bar
     * @param view the bar
     * @param opener opens the full view of the source
     * @param controller the application controller
     */
    public SourceThumbnailsViewController(SourcePlugin source, SourceThumbnailsView view,
            SourceOpener opener, Controller controller) {
        this.source = source;
        this.view = view;
        this.opener = opener;
        this.controller = controller;
        // Registration happens here rather than in initView, so messages can arrive and refresh
        // the view before initView runs, until dispose is called.
        BusService.registerMessageHandler(MetadataBusMessage.class, this);
        BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        BusService.registerMessageHandler(SourceMonitor.StatusMessage.class, this);
    }

    /**
     * Fills the bar.
     */
    public void initView() {
        view.setTitle(source.getLabel());
        view.setSourceOpener(opener);
        view.setEnabled(source.getConfig().getEnabled());
        view.setSyncInProgress(source.getMonitor().isRunning());
        refreshThumbnails();
    }

    /**
     * Stops following the changes; the bar is no longer used.
     */
    public void dispose() {
        BusService.unregisterMessageHandler(MetadataBusMessage.class, this);
        BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        BusService.unregisterMessageHandler(SourceMonitor.StatusMessage.class, this);
    }

    /**
     * Reads the newest items of the source and shows them, with the count of all the items.
     */
    public synchronized void refreshThumbnails() {
        // Reads all rows ordered on order_date. Rows whose deleted field is set and non-zero are
        // neither shown nor counted. For example, 25 rows with 3 deleted give a count of 22 and
        // the first 10 live rows as thumbnails.
        Vector<Tuple> newest = new Vector<Tuple>();
        int count = 0;
        Table table = source.getMetadataTable();
        try {
            table.open();
            QueryResult qr = null;
            try {
                int deletedIdx = table.getColIndexOrThrow("deleted");
                qr = table.query(null, table.getColIndexOrThrow("order_date"), false, -1);
                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    Long deleted = item.getLongFieldOrNullIfUndefined(deletedIdx);
                    if (deleted != null && deleted.longValue() != 0) {
                        continue;
                    }
                    if (newest.size() < MAX_THUMBNAILS) {
                        newest.addElement(item);
                    }
                    count++;
                }
            } finally {
                // The query result is closed before the table it reads from.
                if (qr != null) {
                    qr.close();
                }
                table.close();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the items of " + source.getTag(), e);
            // On a read error the bar keeps what it showed before.
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Source " + source.getTag() + " has " + count + " items");
        }
        String counter = String.valueOf(count);
        // Remove the thumbnails shown, then add the newest in order
        for (int i = shownIds.size() - 1; i >= 0; i--) {
            view.removeThumbnail(i, null, counter);
        }
        shownIds.removeAllElements();
        for (int i = 0; i < newest.size(); i++) {
            Tuple item = newest.elementAt(i);
            ThumbnailView thumb = view.createThumbnailView();
            // When the view can make no more thumbnails the loop stops. shownIds then holds fewer
            // ids than count, so the link below is shown.
            if (thumb == null) {
                break;
            }
            thumb.setItem(item);
            thumb.setOnClickListener(new OnClickListener() {
                public void onClick() {
                    opener.openSource(source);
                }
            });
            view.addThumbnail(thumb, i, null, counter);
            shownIds.addElement(item.getKey());
        }
        view.setCounter(counter);
        // With 22 live items and 10 thumbnails the link is shown. With 6 live items and 6
        // thumbnails it is hidden.
        if (count > shownIds.size()) {
            view.showLinkToMore(new SourceThumbnailsView.OnMoreListener() {
                public void onMore() {
                    opener.openSource(source);
                }
            });
        } else {
            view.hideLinkToMore();
        }
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage m = (MetadataBusMessage) message;
            // Compared by identity, so only this source object and its own metadata table instance
            // trigger a rebuild.
            if (m.getSource() == source && m.getTable() == source.getMetadataTable()) {
                refreshThumbnails();
            }
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            Configuration.ConfigurationChangeMessage m = (Configuration.ConfigurationChangeMessage) message;
            // Only a type 4 change for this source updates the enabled state. Other configuration
            // changes are ignored.
            if (m.getType() == 4 && m.getSource() == source) {
                view.setEnabled(source.getConfig().getEnabled());
            }
        } else if (message instanceof SourceMonitor.StatusMessage) {
            SourceMonitor.StatusMessage m = (SourceMonitor.StatusMessage) message;
            if (m.getSource() == source) {
                // Uses the running flag carried by the message rather than asking the monitor
                // again.
                view.setSyncInProgress(m.isRunning());
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
