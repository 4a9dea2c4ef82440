/*
 * Controls the screen that opens a single music track, starts its playback and shows its details.
 * Opening calls the parent first, then plays at once if the screen exists, or queues the play
 * until the screen is ready. setDetails builds two parallel vectors, localized labels and field
 * values, in a fixed order: artist, album, duration, genre, track number, file name, size. It then
 * passes them with the track title and any export info to the screen. The more button opens a
 * track options dialog for the current item.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.source.media.file.AndroidOpenFileScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.OpenItemDialogController;
import com.gallavio.client.controller.OpenTrackDialogController;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class AndroidOpenTrackScreenController extends AndroidOpenFileScreenController implements BusMessageHandler {
    
    private static final String TAG_LOG = AndroidOpenTrackScreenController.class.getSimpleName();

    /**
     * Shared by every track, because getImageForExtension ignores the extension.
     */
    private static final  Bitmap GENERIC_TRACK_ICON = new Bitmap(R.drawable.common_imgmusic_thumb_notext);
    
    /**
     * The details to display in each row. The key is a column and the
     * value is the language text to label this detail in the view. The order of
     * the entries determines the order in the UI. 
     */

    private static final Map<String, String> DETAILS_TO_DISPLAY_BEFORE_DURATION = new LinkedHashMap<String, String>();
    /**
     * The details are split into two maps so that setDetails can insert the duration between them.
     * LinkedHashMap keeps insertion order, which is the display order.
     */
    private static final Map<String, String> DETAILS_TO_DISPLAY_AFTER_DURATION = new LinkedHashMap<String, String>();

    static {

        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackArtist", "open_track_artist");
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackAlbum", "open_track_album");
        
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackGenre", "open_track_genre");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackNumber", "open_track_number");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("name", "open_track_file_name");

    }   

    @Override
    protected void restartHideActionBarCountdown() {
        // An empty override, so this screen never restarts the countdown that hides the action
        // bar.
        return;
    }

    protected String createScreenTitle() {
        return createScreenTitleWithCounter();
    }

    @Override
    public void open(MediaSetView mediaSet, Long id) {

    	super.open(mediaSet, id);

    	// Starts playing the item as soon as the screen is ready
    	if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "open method, requesting postponed playback of item " + id);
        }

        // A null screen means the UI is not built yet, so playback is deferred through
        // postponeUntilScreenReady instead of being dropped.
        if(screen == null) {
	    	postponeUntilScreenReady(new Runnable() {
	            public void run() {
	               Log.trace(TAG_LOG, "running postponed play");
	               doPlay();
	            }
	        });
        } else {
        	doPlay();
        }
    }

    @Override
    public void moreButtonSelected() {

        Vector items = new Vector();
        // The dialog works on a vector of ids, here holding only the current item's id.
        items.addElement(getCurrentItemLocation().getId());

        OpenItemDialogController dialogController = new OpenTrackDialogController(items, sourcePlugin, screen, controller);
        dialogController.setOwner(this);
        dialogController.promptOptions();
    }

    private void addDetail(Vector labels, Vector values, Tuple item, Map.Entry<String, String> entry) {

        String columnName = entry.getKey();
        String labelKey = entry.getValue();

        // The column must exist, or getColIndexOrThrow throws; an undefined value adds neither a
        // label nor a value, so both vectors keep equal length and matching indexes.
        int index = item.getColIndexOrThrow(columnName);
        if (!item.isUndefined(index)) {
            labels.add(localization.getLanguage(labelKey));
            values.add(item.getStringField(index));
        }

    }

    protected void setDetails(Tuple item) {
        Vector labels = new Vector();
        Vector values = new Vector();

        // Add details
        for (Iterator<Map.Entry<String, String>> it = DETAILS_TO_DISPLAY_BEFORE_DURATION.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            addDetail(labels, values, item, entry);
        }

        // Duration and size use their own helpers because their values are formatted into
        // localized templates rather than shown raw.
        addDuration(labels, values, item);

        for (Iterator<Map.Entry<String, String>> it = DETAILS_TO_DISPLAY_AFTER_DURATION.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            addDetail(labels, values, item, entry);
        }

        addSize(labels, values, item);

        String trackName = getTrackName(item);

        // Export info
        String exportLabel = null;
        // A null export result leaves exportLabel null, so the screen gets no label when there is
        // nothing published.
        String[] exportsValues = getExportsInfoForDetails(item);
        if (exportsValues != null) {
            exportLabel = localization.getLanguage("open_item_published_to");
        }

        // With no screen yet, the collected details are discarded.
        if (screen != null) {
            screen.setDetails(trackName, labels, values, exportLabel, exportsValues, MediaMetadata.isCopyrighted(item));
        }
    }

    protected String getTrackName(Tuple item) {
        String trackName;
        if (!item.isUndefined(item.getColIndexOrThrow("trackTitle"))) {
            trackName = item.getStringField(item.getColIndexOrThrow("trackTitle"));
        } else {
            // Without a track title, the file name minus its extension is shown, for example
            // "song.mp3" becomes "song".
            trackName = StringUtil.removeExtensionFromFilename(name);
        }
        return trackName;
    }

    private void addSize(Vector labels, Vector values, Tuple item) {

        if (!item.isUndefined(item.getColIndexOrThrow("size"))) {

            Long size = item.getLongField(item.getColIndexOrThrow("size"));
            // A zero or negative size is not shown.
            if (size > 0) {
                String sizeValue = localization.getLanguage("open_track_size_value");
                // Bytes become megabytes with two decimals, for example 5242880 gives 5.00.
                // String.format without a locale uses the default locale's decimal separator.
                float mb = size / 1024f / 1024f;
                String mbString = String.format("%1.2f", mb);
                sizeValue = StringUtil.replaceAll(sizeValue, "${M}", mbString);
                values.add(sizeValue);
                labels.add(localization.getLanguage("open_track_size"));
            }
        }
    }

    private void addDuration(Vector labels, Vector values, Tuple item) {
        if (!item.isUndefined(item.getColIndexOrThrow("trackDuration"))) {

            Long duration = item.getLongField(item.getColIndexOrThrow("trackDuration"));
            // Duration is in milliseconds, and zero or negative values are not shown.
            if (duration > 0) {

                String durationValue = localization.getLanguage("open_track_duration_value");
                // Seconds are the remainder after whole minutes and are padded to two digits,
                // while minutes are not capped at 60. For example, 125000 ms gives M=2 and S=05,
                // and 3725000 ms gives M=62 and S=05.
                long secondsNumber = (duration / 1000) % 60;
                String seconds = (secondsNumber < 10 ? "0" : "") + secondsNumber;
                String minutes = String.valueOf((duration / 1000) / 60);

                durationValue = StringUtil.replaceAll(durationValue, "${S}", seconds);
                durationValue = StringUtil.replaceAll(durationValue, "${M}", minutes);
                values.add(durationValue);
                labels.add(localization.getLanguage("open_track_duration"));

            }
        }
    }

    public Class getOpenItemScreenClass() {
        return AndroidOpenTrackScreen.class;
    }
    
    @Override
	protected Bitmap getImageForExtension(String extension) {
		// music has only one icon, regardless of extension
		return GENERIC_TRACK_ICON;
	}
}
