/*
 * Opens an item in two steps, in a fixed order. The source's open item screen controller is given
 * the set and the item id, then the display manager shows screen 7 for the source, so the screen
 * finds the playback ready. A source without such a controller logs an error and nothing is shown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

/**
 * Opens an item of a set on the open item screen (7) of its source: the source's open item
 * controller builds the playback of the set starting at the item, then the screen is shown.
 */
public class Previewer {

    private static final String TAG_LOG = Previewer.class.getSimpleName();

    private final Long id;
    private final MediaSetView mediaSetView;
    private final SourcePlugin sourcePlugin;
    private final Controller controller;

    /**
     * @param id the id of the item to open
     * @param mediaSetView the items that can be reached from it, in order
     * @param sourcePlugin the source of the items
     * @param controller the application controller
     */
    public Previewer(Long id, MediaSetView mediaSetView, SourcePlugin sourcePlugin, Controller controller) {
        this.id = id;
        this.mediaSetView = mediaSetView;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /**
     * Opens the item.
     */
    public void open() {
        OpenItemScreenController openItemController = sourcePlugin.getOpenItemScreenController();
        // Returning before showScreen keeps the screen from being shown when no controller has
        // prepared it.
        if (openItemController == null) {
            Log.error(TAG_LOG, "Source " + sourcePlugin.getTag() + " cannot open its items");
            return;
        }
        // The level check skips building the message when debug logging is off.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Opening item " + id + " of " + sourcePlugin.getTag());
        }
        openItemController.open(mediaSetView, id);
        controller.getDisplayManager().showScreen(7, sourcePlugin);
    }
}
