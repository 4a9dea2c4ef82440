package com.gallavio.client.controller;

import com.gallavio.client.engine.RenamingItemDownloadTask;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Locale;
import java.util.Vector;

/**
 *  Manages a file
 *  Writes status to the view and receives events from the view
 *
 */
public abstract class OpenFileScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = OpenFileScreenController.class.getSimpleName();

    /**
     * Set to true once remote playback has been prepared, and read by the background thread before
     * it starts playing. Pausing through togglePlayOrPause clears it, so a pause that arrives
     * during the server refresh stops the pending start.
     */
    private Boolean playAfterPrepare = false;

    /**
     * Guards playAfterPrepare, which is reassigned and so cannot be locked on itself.
     */
    private final Object playLock = new Object();

    /**
     * The playback that remote play was last started on; a new playback means another item.
     */
    private Playback startedPlayback;

    public OpenFileScreenController() {
        super();
        this.previewsPreloading = false;
    }

    /**
     * File details hold only the file size and the last modification date. The services label is
     * set only when export info exists, so the screen gets either both as null or both filled.
     */
    protected void setDetails(Tuple item) {
        Vector labels = new Vector();
        Vector values = new Vector();

        addFileSizeToDetails(labels, values);
        addLastModToDetails(labels, values);

        // Get all the information about the services the item has been
        // exported to ...
        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }

        // When no screen is attached, the details are dropped without any error.
        if (screen != null) {
            screen.setDetails(name, labels, values,
                              servicesLabel, servicesValues,
                              MediaMetadata.isCopyrighted(item));
        }
    }

    /**
     * Pastes on screen the image representing the item at the given position
     * @param position
     */
    protected void pasteItemOnto(Playback.Position position) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"pasteItemOnto " + position);
        }
        if(screen == null) {
            Log.info(TAG_LOG, "No screen, no pasting");
            return;
        }

        // Set the image on screen
        String extension = null;
        ItemLocation toBePasted = player.getPlayback().getItemAt(position);
        // A null playable path leaves the extension null, which sends the item to the placeholder
        // branch below.
        if(toBePasted.getFullItem().getPlayablePath()!=null) {
            // Lowercasing with Locale.ENGLISH gives the same extension whatever the device locale
            // is, so the lookup of the icon for the extension stays stable.
            extension = MimeTypeMap.getFileExtensionFromUrl(toBePasted.getFullItem().getPlayablePath()).toLowerCase(Locale.ENGLISH);
        }
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG,"Pasting preview for file with extension ." + extension);
        }

        // Items with no extension get the default image, and this holds for audio items too.
        if(StringUtil.isNullOrEmpty(extension)) {
            Log.trace(TAG_LOG,"Pasting placeholder");
            screen.setImage(new OpenItemRepresentation(getDefaultImage()), position.getTrack());
        } else {
            // Audio goes through setCoverArt so subclasses can supply real cover art.
            if(isAudio()) {
                setCoverArt(extension, position.getTrack());
            } else {
                screen.setImage(new OpenItemRepresentation(getImageForExtension(extension)), position.getTrack());
            }
        }
    }

    /**
     * Get the image to be used for preview for the given extension
     * @param extension
     * @return the preview icon for the extension
     */
    protected Bitmap getImageForExtension(String extension){
        return controller.getCustomization().getFilePreviewIcon(extension);
    }
    
    /**
     * This always shows the icon for the extension, and the track is passed on to
     * setImage.
     */
    protected void setCoverArt(String extension, int track) {
        Log.debug(TAG_LOG,"Using default music icon instead of cover art");
        screen.setImage(new OpenItemRepresentation(getImageForExtension(extension)), track);
    }

    protected void setCoverArt(String extension) {
        setCoverArt(extension,0);
    }

    /**
     * Returns the result of player.play for local items. Remote items always return true, because
     * both remote play and download finish asynchronously. Returns false only when the item is
     * neither local nor remote.
     */
    public boolean doPlay() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Playing " + getCurrentItemLocation().getFullItem().toString());
        }
        boolean success = false;

        // The item is local, just play it
        if(getCurrentItemLocation().getFullItem().isLocal()) {
            success = player.play(screen);
        }
        // The item is remote: audio is played remotely, anything else is downloaded
        else if (getCurrentItemLocation().getFullItem().isRemote()) {
            if(isAudio()) {
                playRemotely();
                success = true;
            } else {
                // The download task opens the file automatically once it completes, because
                // FileDownloadTask sets auto-open.
                download(name);
                success = true;
            }

        // Unlikely to happen
        } else {
            Log.error(TAG_LOG, "Cannot open file " + getCurrentItemLocation().getFullItem().getPlayablePath());
            success = false;
        }


        return success;
    }

    /**
     * The download answer goes through download(), so the bandwidth saver checks still apply.
     * Cancel runs nothing.
     */
    private void promptForDownload() {
        controller.getDisplayManager().askGeneralTwoAnswersQuestion(
                                   screen,
                                   localization.getLanguage("open_file_download_to_play"),
                                   new Runnable() {
                                       public void run() { download(name);}
                                   },
                                   localization.getLanguage("dialog_download"),
                                   new Runnable() {
                                       public void run() {  /*do nothing - canceled*/ }
                                   },
                                   localization.getLanguage("dialog_cancel"),
                                   10000);
    }

    /**
     * The play button on the screen was clicked. Start playback or pause it,
     * depending on the current playback state
     */
    public void onPlay() {
        boolean success = togglePlayOrPause();
        if(!success) {
            Log.error(TAG_LOG, "This item cannot be played");
        }
    }

    /**
     * A pause clears playAfterPrepare under the same lock the starter thread uses, so a start that
     * is still pending sees false and does not play.
     */
    private boolean togglePlayOrPause() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "PLAY or PAUSE");
        }
        boolean success = false;
        if(player.isPlayRequested()) {
            synchronized (playLock) {
                playAfterPrepare = false;
                player.pause();
                success = true;
            }
        } else {
            success = doPlay();
        }
        return success;
    }
    
    /**
     * Throws if the tuple has no "size" column. The bandwidth saver decides from the size whether
     * to ask the user, and runs downloadCore only on continue.
     */
    protected void download(final String fileName) {
        final Tuple currentItemTuple = getCurrentItemLocation().getTuple();
        final int fileSizeIndex = currentItemTuple.getColIndexOrThrow("size");
        final long fileSize = currentItemTuple.getLongField(fileSizeIndex);

        final BandwidthSaverController.ContinueTask taskForContinue =
                new BandwidthSaverController.ContinueTask() {
            public void run() {
                downloadCore(fileName);
            }

            public boolean transfersItemsBiggerThan(long size) {
                // The comparison is strict: a file of exactly the given size does not count as
                // bigger.
                return fileSize > size;
            }
        };

        final BandwidthSaverController.CancelTask taskForCancel =
                new BandwidthSaverController.CancelTask() {
            public void run() {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Download of the file was interrupted by " +
                            "the user because of bandwidth saver option");
                }
            }
        };

        BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaverController();
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(getOpenItemScreen(), taskForContinue,
                taskForCancel, true, false, false);
    }

    /**
     * Hides the play control before scheduling, because a download is starting instead of
     * playback. The task runs asynchronously on the network task executor.
     */
    private void downloadCore(String fileName) {
        hidePlayControl();
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Launching download from " + getCurrentItemLocation().getFullItem().getRemoteUrl() + " to " + fileName);
        }

        String url = getCurrentItemLocation().getFullItem().getRemoteUrl();
        FileDownloadTask task = new FileDownloadTask(url, fileName,
                                               getCurrentItemLocation().getId(),
                                               getGallavioMediaSyncSource().getStoreToDirectory(),
                                               getGallavioMediaSyncSource().getTempDirectory(),
                                               metadata);
        task.setSyncSource(sourcePlugin.getSyncSource());
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 9, 0);
    }

    /**
     * Starts the playback of the remote item. The player is prepared and the
     * item locations are refreshed from the server in background; the playback
     * starts afterwards unless the user paused it in the meantime.
     */
    protected void playRemotely() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }
        Runnable taskForContinue = new Runnable() {
            public void run() {
                // Prepare and set the flag under the lock before starting the thread, so the
                // thread never sees a stale false from before this request.
                synchronized (playLock) {
                    player.prepareToPlay();
                    playAfterPrepare = true;
                    startedPlayback = player.getPlayback();
                }

                Thread t = new Thread() {
                    public void run() {
                        //Refresh locations from server to get fresh locations (including peers)
                        //which may be modified by items exchange on another device.
                        getCurrentItemLocation().refreshLocationsFromServer();

                        // WARNING: this assumes that the prepare will be synchronous
                        synchronized (playLock) {
                            if(playAfterPrepare) {
                                player.play(screen);
                            } else {
                                Log.info(TAG_LOG, "Playback was interrupted before starting");
                            }
                            // The flag is reset after every attempt, so the next play request
                            // starts from a clean state.
                            playAfterPrepare = false;
                        }
                    }
                };
                t.start();
            }
        };

        Runnable taskForCancel = new Runnable() {
            public void run() {
                player.pause();
            }
        };

        // Status 2 means the player is running
        if(player.getStatus() != ItemPlayer.STATUS_PLAYING || player.getPlayback() != startedPlayback) {

            // The player was not running or it is playing a different item
            taskForContinue.run();

        }
    }

    protected String createScreenTitle() {
        // The title is the item name whatever the position.
        return createScreenTitleWithName();
    }

    public String createScreenTitle(int position) {
        return createScreenTitleWithName();
    }

    /**
     * Preview can be zoomed only for images
     * @return false
     */
    protected boolean isPreviewImageZoomable() {
        return false;
    }


    /**
     * Passes the item_remote_url, item_path and item_remote_dirty column names to the superclass,
     * and turns on auto-open so the file opens when the download ends.
     */
    private class FileDownloadTask extends RenamingItemDownloadTask {

        /**
         * Creates a task which will take care of downloading the item using the
         * given URL and to store it with the given file name
         *
         * @param remoteUrl Remote URL of the item to be downloaded
         * @param fileName Local name to be given to the downloaded item
         * @param itemId the id of the media item
         * @param storeToDirectory Local directory used to store files already downloaded
         * @param temporaryDirectory Local directory used to construct the file downloaded
         * @param metaData MediaMetadata table to use for metadata information
         */
        public FileDownloadTask(String remoteUrl, String fileName,
                                Long itemId, String storeToDirectory,
                                String temporaryDirectory, Table metaData) {
            super(remoteUrl, fileName, itemId, storeToDirectory, temporaryDirectory, metaData,
                  "item_remote_url", "item_path", "item_remote_dirty");
            setAutoOpen(true);
        }
    }
}
