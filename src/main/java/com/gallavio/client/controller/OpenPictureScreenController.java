package com.gallavio.client.controller;

import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.TimerTask;
import java.util.Vector;

/**
 * This is the basic class that is extended from client specific classes that
 * handles open Picture screen.
 *
 * It shows the picture details and pastes on screen the best local
 * representation available for the picture: the full item, the preview,
 * the thumbnail or a placeholder.
 *
 */
public abstract class OpenPictureScreenController 
                    extends OpenItemScreenController {

    private static final String TAG_LOG = OpenPictureScreenController.class.getSimpleName();

    /**
     * Labels and values are always added in pairs so their indexes stay aligned. The order is
     * actual size, file size, date taken, then device model.
     */
    protected void setDetails(Tuple item) {
        Vector labels = new Vector();
        Vector values = new Vector();

        // Add the actual size of full picture
        if(!item.isUndefined(item.getColIndexOrThrow("exif_width")) &&
           !item.isUndefined(item.getColIndexOrThrow("exif_height"))){
            
            Long width = item.getLongField(item.getColIndexOrThrow("exif_width"));
            Long height = item.getLongField(item.getColIndexOrThrow("exif_height"));
            // Non-positive dimensions are treated as unknown. Otherwise, width 4000 and height
            // 3000 replace ${W} with "4000" and ${H} with "3000" in the localized template.
            if(width > 0 && height > 0) {
                String actualSizeValue = localization.getLanguage("open_picture_actual_size_value");
                actualSizeValue = StringUtil.replaceAll(actualSizeValue, "${W}", width.toString());
                actualSizeValue = StringUtil.replaceAll(actualSizeValue, "${H}", height.toString());

                values.add(actualSizeValue);
                labels.add(localization.getLanguage("open_picture_actual_size"));
            }
        }

        addFileSizeToDetails(labels, values);

        // Add the DateTaken
        try {
            Long creationDate = item.getLongField(item.getColIndexOrThrow("exif_creation_date"));
            // 0 means unset. If order_date is also 0, no date row is added.
            if(creationDate == 0) {
                // The creation date was not set, try with the order date.
                creationDate = item.getLongField(item.getColIndexOrThrow("order_date"));
            }
            if(creationDate != 0) {
                String creationStr = localization.getDate(creationDate.longValue());
                values.add(creationStr);
                labels.add(localization.getLanguage("open_picture_date_taken"));
            }
        } catch (IllegalArgumentException ex) {
            // The date is not available, it is simply not shown
        }

        // Add the device model
        if(!item.isUndefined(item.getColIndexOrThrow("exif_device_model"))){
            String model = item.getStringField(item.getColIndexOrThrow("exif_device_model"));
            // Null or empty models are not shown.
            if(model != null && model.length() != 0) {
                values.add(model);
                labels.add(localization.getLanguage("open_picture_device"));
            }
        }
        // Get all the information about the services the item has been
        // exported to ...
        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }

        if (screen != null) {
            screen.setDetails(name, labels, values,
                              servicesLabel, servicesValues,
                              MediaMetadata.isCopyrighted(item));
        }
    }

    /**
     * Pastes on screen the item at the given position without forcing
     * the use of the full item
     * @param position
     */

    protected void pasteItemOnto(Playback.Position position) {
        // The preview is preferred here. The full item is pasted later by the neater-item task.
        pasteItemOnto(position, false);
    }

    /**
     * Pastes on screen the item at the given position
     * 
     * @param position
     * @param pasteFullItem If true uses the full item, when it is available locally
     */

    private void pasteItemOnto(Playback.Position position, boolean pasteFullItem) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"pasteItemOnto " + position + (pasteFullItem? " using full item" : " using preview"));
        }
        if(screen == null) {
            Log.info(TAG_LOG, "No screen, no pasting");
            return;
        }

        // Restore the locally missing files asynchronously, so that a slow
        // file system doesn't block the UI thread
        Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        restoreLocallyMissingFiles();
                                    }
                                });
        t.start();
        
        // Set the image on screen
        OpenItemRepresentation representation = null;
        ItemLocation toBePasted = player.getPlayback().getItemAt(position);
        Log.debug(TAG_LOG, "toBePasted = " + toBePasted.toString());
        
        // The local path of full item, if available
        String fullItemLocalPath = toBePasted.getFullItem().getLocalPath();
        
        // If requested, use the full item, if available
        if(!pasteFullItem || fullItemLocalPath == null) {
            if(toBePasted.getPreview().isLocal()) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Pasting preview " + toBePasted.getPreview());
                }
                representation = new OpenItemRepresentation(toBePasted.getPreview().getLocalPath()).withNeaterVersion(fullItemLocalPath);
            } else if(toBePasted.getThumbnail().isLocal()) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Pasting thumbnail " + toBePasted.getThumbnail());
                }
                representation = new OpenItemRepresentation(toBePasted.getThumbnail().getLocalPath()).withNeaterVersion(fullItemLocalPath);
            } else {
                Log.debug(TAG_LOG,"Pasting placeholder");
                representation = new OpenItemRepresentation(getDefaultImage()).withNeaterVersion(fullItemLocalPath);
            }
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting full-sized item " + toBePasted.getFullItem());
            }
            // The full item is pasted without a neater version, since nothing is better.
            representation = new OpenItemRepresentation(fullItemLocalPath);
        }
        if(screen != null) {
            screen.setImage(representation, position.getTrack());
        }
    }

    /**
     * Starts the download only if the full item is not already local
     */
    protected void startDownloadIfRequired(Tuple item, int priority, int flags) {
        // With no location there is nothing to download.
        if(ItemLocation.NO_ITEM_LOCATION.equals(getCurrentItemLocation())) {
            // No location exists
            return;
        }

        // The download runs only when the full item is not already local.
        if(!getCurrentItemLocation().getFullItem().isLocal()) {
            super.startDownloadIfRequired(item,priority,flags);
        }
    }

    /** 
     * Play is not available for pictures, so only an error is logged
     */
    public void onPlay() {
        Log.error(TAG_LOG, "PLAY should not be available for this controller");
    }

    /**
     * Picture open screen images are zoomable
     * @return true
     */
    protected boolean isPreviewImageZoomable() {
        return true;
    }

    /**
     * The picture open screen has no play control to show
     */
    protected void showPlayControl(int playbackStatus) {
    }

    /**
     * Return the task to be run to show the neater version of the item after
     * the view has been shown for some seconds. By default the task displays the
     * best full sized picture available.
     * @return the task showing the neater version of the item
     */
    @Override
    protected TimerTask getShowNeaterOpenItemTask() {
        // By default create a task which shows the neater version of the item
        return new TimerTask() {
            // Runs on the timer thread. It pastes the full item for the current position only
            // while a screen is still attached.
            public void run() {
                if (screen != null) {
                    pasteItemOnto(getCurrentPosition(), true);
                }
            }
        };
    }

}
