package com.gallavio.android.source.media.video;

import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.ChronologicalOrderedView;
import com.gallavio.client.source.GallavioVideoSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaOrderedView;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.VideoMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.util.Vector;

/**
 * The source plugin for Videos
 * 
 *
 */
public class VideoSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = VideoSourcePlugin.class.getSimpleName();

    /**
     * The default mime type to be used for transcoding videos
     */
    private static final String DEFAULT_XCODED_VIDEOS_MIMETYPE = "video/mp4";

    final private String VIDEO_URI = "video/media";

    public VideoSourcePlugin() {
        super(128, "videos");

        setDefaultMimeType(DEFAULT_XCODED_VIDEOS_MIMETYPE);
    }

    /**
     * Initialize the plugin. After the super method has run we can do
     * everything that requires the controller, such as getting the
     * configuration.
     *
     * This is where the UI of the multiselect and full source view is configured.
     */
    @Override
    public void init(Controller controller) {

        // Must stay first: per the method comment, the setup below needs what the super call
        // prepares from the controller.
        super.init(controller);

        // Set sapi data type
        setSapiDataType("video");

        // Strings for multiselect menu setup
        setSaveOptionLabel(localization.getLanguage("share_option_save_to_gallery"));

        setEmptyHint(localization.getLanguageWithSource("placeholder_empty_view", getTag()));

        setSavingItemsUserMessageKey("share_option_save_to_gallery_user_message");
        setSaveItemsCompletedUserMessageKey("share_option_save_to_gallery_completed_user_message");
        setSaveItemsFailedUserMessageKey("share_option_save_to_gallery_failed_user_message");

        // Provider setup
        setProviderUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
        // Thumbnail rows point to their video through "video_id", and "_data" holds the thumbnail
        // file path.
        setThumbnailsProviderItemIdColumn("video_id");
        setThumbnailsProviderDataColumn("_data");

        // Java classes setup
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSettingsUIClass(VideoSourceSettingsView.class);

        // Videos open through this controller, which shows the download icon for cloud-only items
        // and hides the action bar on a timer.
        setOpenItemScreenControllerClass(AndroidOpenVideoScreenController.class);
        
        setSummaryThumbnailViewClass(VideoThumbnailView.class);
        setDetailedThumbnailViewClass(VideoThumbnailView.class );
  
        setSourceDetailedWidgetClass(VideoChronologicalView.class);
        setSelectiveUploadWidgetClass(VideoSelectiveUploadView.class);

        // Now that all the configuration properties have been set we can set the
        // status to completed.
        getConfig().sourceSetupCompleted();
    }

    /**
     * Creates the SyncSource with all the information about the sync process.
     *
     * @param sc the source configuration
     * @return the sync source
     */
    protected SyncSource setupSyncSource(SourceConfig sc) {

        MediaUtils mediaUtils = controller.getMediaUtils();
        String storeToDirectory = getStoreToDirectory();
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();

        // Now create the media traker to track the server id
        MediaTracker tracker = new MediaTracker(getMetadataTable());

        // Finally create the sync source
        GallavioVideoSyncSource syncSource = new GallavioVideoSyncSource(sc, tracker, getDataDirectory(),
                getTempDirectory(), storeToDirectory, monitoredDirectories, getMediaMetadata(),
                controller.getLabels(), getLabelMembership(), getFolders(), controller);
        // Only files with one of these extensions are handled by the sync source.
        syncSource.setSupportedExtensions(new String [] {"3g2", "3gp", "3gpp", "asf", "avi", "flv", "m4u",
                "m4v", "mov", "movie", "mp2", "mp4", "mpa", "mpe", "mpeg", "mpg", "wmv"});
        syncSource.setDataTag(getTag());

        // Thumbnail sizes may be configured in dip or in px; the sync source always receives px.
        int w = getThumbnailProperties().pixelsWidth;
        int h = getThumbnailProperties().pixelsHeight;

        // convert in px if needed
        if (getThumbnailProperties().isDip) {
            w = mediaUtils.dipToPx(w);
            h = mediaUtils.dipToPx(h);
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "thumbnailproperties is not in dip, no need to convert. using w = "+ w + " and h= "+ h);
            }
        }
        // Set only after the optional dip conversion, so both values are in pixels.
        syncSource.setThumbHeight(h);
        syncSource.setThumbWidth(w);

        return syncSource;
    }

    /**
     * Specifies how many video entries should be imported during the initial sync
     * @return the number of items to import, i.e. 0
     */
    @Override
    public int getNumberOfItemsToImportOnVeryFirstSync() {
        // Zero means no existing videos are imported on the very first sync.
        return 0;
    }
    
    public boolean getSupportsSelectiveUpload() {
        return true;
    }
    
    /**
     * @return true indicating that the items of this source are playable
     */
    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    /**
     * @return false indicating that the items of this source are not playable in multiselect mode
     */
    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }
    
    public boolean supportsEmptyItems() {
        return false;
    }
    
    /**
     * Max size of a file item.
     * Limit maximum size for a single item get from phone
     */
    @Override
    protected long getMaxItemSize() {
        // The same limit is shown to the user in the settings description as ${N}.
        return customization.getMaxAllowedFileSizeForItems();
    }

    /**
     * Creates an instance of the MediaMetadata object.
     *
     * @return the user metadata item
     */
    @Override
    protected MediaMetadata createMediaMetadata() {
        return new VideoMetadata(this);
    }

    public MediaOrderedView createMediaOrderedView(Table mediaTable) {
       return new ChronologicalOrderedView(mediaTable, getLabelMembership());
    }
    
    /**
     * Creates a video thumbnail.
     */
    @Override
    protected boolean createThumbnail(String inFile, String outFile, int width, int height, boolean cropToSquare) {
        MediaUtils mediaUtils = new MediaUtils(getAppContext());
        return mediaUtils.createVideoThumbnail(inFile, outFile, width, height);
    }

    @Override
    protected boolean createThumbnailUsingMediaProvider(long itemId, String outFile, int width, int height) {
         MediaUtils mediaUtils = new MediaUtils(getAppContext());
         return mediaUtils.createVideoThumbnailFromProvider(itemId, outFile, width, height);
    }

    @Override
    public void addSpecificMetadata(Tuple item) {
        super.addSpecificMetadata(item);

        // -1 means the item has no media provider id. In that case the duration is left undefined,
        // so isItemViewUpdated does not count it.
        long itemProviderId = getItemIdForMediaProvider(item);
        if (itemProviderId != -1) {
            MediaUtils mediaUtils = new MediaUtils(getAppContext());
            long videoDuration = mediaUtils.getVideoDuration(itemProviderId);
            // getColIndexOrThrow throws if the metadata table has no "duration" column.
            item.setField(item.getColIndexOrThrow("duration"), videoDuration);
        } else if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Cannot obtain a valid media provider id for item");
        }
    }

    /**
     * Add/Override by Video plugin. The item view is also updated when the duration is defined
     */
    @Override
    public boolean isItemViewUpdated(Tuple item) {
        boolean viewUpdated = super.isItemViewUpdated(item);

        // OR-ed in: once the duration is defined the view counts as updated, whatever the super
        // call returned.
        viewUpdated |= !item.isUndefined(item.getColIndexOrThrow("duration"));
        return viewUpdated;
    }        

    /**
     * Returns the class for the FullSourceViewController implementation to be
     * used for the full source view.
     * @return The class for a FullSourceViewController
     */
    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    /**
     * Return true if the mime type or the uri refers to a video.
     *
     * @param mimeType item mime type
     * @param itemUri item uri
     */
    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String itemUri) {
        // Supporting video
        if ((mimeType != null && mimeType.contains("video")) || itemUri.contains(VIDEO_URI)) {
            // Reached when mimeType contains "video" (e.g. "video/mp4") or itemUri contains
            // "video/media". mimeType may be null, but itemUri must not be.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the directories to scan during the media scan procedure.
     */
    public Vector<String> getDirectoriesToScan() {
        // DCIM buckets first, then the base class's store directory. This deliberately bypasses
        // this class's override, which returns a DCIM bucket. Duplicates are not removed.
        Vector<String> directoriesToScan = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToScan.addAll(mediaUtils.getDCIMBuckets());
        directoriesToScan.add(super.getStoreToDirectory());
        return directoriesToScan;
    }

    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        // DCIM buckets come before the base class directories. The Vector keeps any duplicates.
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    @Override
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        // Every available storage card is monitored, not just the primary one.
        return mediaUtils.getAllStorageCardsAvailable();
    }

    @Override
    public String getStoreToDirectory() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        // Videos are stored into whichever DCIM bucket holds the most recent items, so the result
        // can change between calls.
        return mediaUtils.getDCIMBucketWithMostRecentItems();
    }    
    

	@Override
	public boolean supportsMultiSelect() {
		return true;
	}

    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        // Uses a camera-oriented storage handler, sharing the controller's MediaUtils.
        return new CameraMediaStorageHandler(getAppContext(), this, controller.getMediaUtils());
    }
 }
