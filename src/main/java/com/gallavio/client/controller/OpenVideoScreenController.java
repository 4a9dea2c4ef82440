/*
 * Fills the video screen from the player's playback. setDetails builds parallel label and value
 * lists and hands them to the screen. pasteItemOnto picks, for one track, the best image already
 * on the device. onPlay decides whether the player can start at once or must wait for a background
 * URL refresh. The screen field is checked for null before each use, because the screen can be
 * gone when these run, including after that refresh.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Controller of the screen that shows a video: its best local image (preview, thumbnail or
 * placeholder), its details and a play control. Play hands the video to the item player: the
 * local file, or a stream of the remote one whose URL is read again from the server first (the
 * server's URLs expire).
 */
public abstract class OpenVideoScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = OpenVideoScreenController.class.getSimpleName();

    /**
     * The details are the file size, the last modification and the duration.
     */
    protected void setDetails(Tuple item) {
        Vector labels = new Vector();
        Vector values = new Vector();

        addFileSizeToDetails(labels, values);
        addLastModToDetails(labels, values);

        // The duration column is in milliseconds; a missing or zero value adds no duration row, so
        // labels and values keep the same length.
        Long duration = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("duration"));
        if (duration != null && duration.longValue() > 0) {
            // Example: 125000 ms gives 125 seconds, so ${M} becomes 2 and ${S} becomes 05; the
            // seconds are padded to two digits, the minutes are not.
            long seconds = duration.longValue() / 1000;
            String value = localization.getLanguage("open_track_duration_value");
            value = com.gallavio.util.StringUtil.replaceAll(value, "${M}", String.valueOf(seconds / 60));
            value = com.gallavio.util.StringUtil.replaceAll(value, "${S}",
                    (seconds % 60 < 10 ? "0" : "") + (seconds % 60));
            values.add(value);
            labels.add(localization.getLanguage("open_track_duration"));
        }

        String servicesLabel = null;
        // A null result means there are no exports, and the label then stays null too, so the
        // screen gets either both or neither.
        String[] servicesValues = getExportsInfoForDetails(item);
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }
        if (screen != null) {
            screen.setDetails(name, labels, values, servicesLabel, servicesValues,
                    MediaMetadata.isCopyrighted(item));
        }
    }

    /**
     * Pastes the video's preview, else its thumbnail, else the source's placeholder.
     */
    protected void pasteItemOnto(Playback.Position position) {
        if (screen == null) {
            Log.info(TAG_LOG, "No screen, no pasting");
            return;
        }
        ItemLocation toBePasted = player.getPlayback().getItemAt(position);
        OpenItemRepresentation representation;
        if (toBePasted.getPreview().isLocal()) {
            representation = new OpenItemRepresentation(toBePasted.getPreview().getLocalPath());
        } else if (toBePasted.getThumbnail().isLocal()) {
            representation = new OpenItemRepresentation(toBePasted.getThumbnail().getLocalPath());
        } else {
            representation = new OpenItemRepresentation(getDefaultImage());
        }
        // The track index tells the screen which item the image belongs to.
        screen.setImage(representation, position.getTrack().intValue());
    }

    /**
     * Videos are not zoomed.
     */
    protected boolean isPreviewImageZoomable() {
        return false;
    }

    /**
     * Plays the video through the item player: at once if it is on the device, else after the
     * remote URL is read again, on a background thread.
     */
    public void onPlay() {
        final ItemLocation item = getCurrentItemLocation();
        if (item.getFullItem().isLocal()) {
            player.play(screen);
            return;
        }
        // An item with neither a local nor a remote full copy cannot be played, so the play
        // control is hidden with a message instead of calling the player.
        if (!item.getFullItem().isRemote()) {
            Log.error(TAG_LOG, "Video " + item.getId() + " is nowhere, cannot play it");
            hidePlayControlWithMessage();
            return;
        }
        // The server call runs off the calling thread, and screen is checked again after it
        // because it can be cleared while the URL is being read.
        new Thread(new Runnable() {
            public void run() {
                item.refreshLocationsFromServer();
                if (screen != null) {
                    player.play(screen);
                }
            }
        }, "StreamVideo").start();
    }
}
