/*
 * Configures the picture media source: init registers the content-provider URIs, labels and view
 * classes, and setupSyncSource builds a GallavioPictureSyncSource over the metadata table with the
 * supported image extensions and pixel thumbnail sizes. Thumbnails are made either by resizing the
 * original file after undoing its EXIF rotation, or by asking the media provider.
 * addSpecificMetadata adds EXIF-derived fields (capture date as order_date, device model and
 * maker, dimensions) to each metadata tuple. The directory methods combine the device's DCIM
 * buckets with the base class's directories, and the DCIM bucket with the most recent items is
 * where received pictures are stored.
 */
package com.gallavio.android.source.media.picture;

import android.media.ExifInterface;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.ChronologicalOrderedView;
import com.gallavio.client.source.GallavioPictureSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaOrderedView;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.PictureMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

public class PictureSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = "PictureSourcePlugin";
    
    private final String PICTURE_URI = "images/media";

    public PictureSourcePlugin() {
        super(16, "pictures");
    }
    
    /**
     * super.init runs before any setter here. getConfig().sourceSetupCompleted() is called last,
     * after every setter has run.
     */
    public void init(Controller controller) {
        super.init(controller);

        setSapiDataType("picture");
        
        setSaveOptionLabel(localization.getLanguage("share_option_save_to_gallery"));
        setEmptyHint(localization.getLanguageWithSource("placeholder_empty_view", getTag()));
        setSavingItemsUserMessageKey("share_option_save_to_gallery_user_message");
        setSaveItemsCompletedUserMessageKey("share_option_save_to_gallery_completed_user_message");
        setSaveItemsFailedUserMessageKey("share_option_save_to_gallery_failed_user_message");        

        setProviderUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
        // Thumbnails in the provider are linked to their picture through the image_id column, and
        // their file path is read from _data.
        setThumbnailsProviderItemIdColumn("image_id");
        setThumbnailsProviderDataColumn("_data");


        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);

        setSettingsUIClass(PictureSourceSettingsView.class);
        setSummaryThumbnailViewClass(PictureThumbnailView.class);
        setDetailedThumbnailViewClass(PictureThumbnailView.class);

        setOpenItemScreenControllerClass(AndroidOpenPictureScreenController.class);
        setSourceDetailedWidgetClass(PictureChronologicalView.class);
        setSelectiveUploadWidgetClass(PictureSelectiveUploadView.class);
        
         // Mark setup as completed
        getConfig().sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // This resolves to the override further down, which picks the DCIM bucket with the most
        // recent items, not the base class's directory.
        String storeToDirectory = getStoreToDirectory();
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();

        MediaTracker tracker = new MediaTracker(getMetadataTable());

        GallavioPictureSyncSource syncSource = new GallavioPictureSyncSource(sc,
                                tracker,
                                getDataDirectory(),
                                getTempDirectory(),
                                storeToDirectory,
                                monitoredDirectories,
                                getMediaMetadata(),
                                controller.getLabels(),
                                getLabelMembership(),
                                getFolders(),
                                controller);

        // Only files with these extensions are handled by the sync source.
        syncSource.setSupportedExtensions(new String[] { "gif", "jfif", "jif", "jpe", "jpeg", "jpg", "png" });
        syncSource.setDataTag(getTag());

        int w = getThumbnailProperties().pixelsWidth;
        int h = getThumbnailProperties().pixelsHeight;
        MediaUtils mediaUtils = controller.getMediaUtils();
        // Thumbnail sizes given in dip are turned into pixels for this device. Sizes that are not
        // in dip are passed on unchanged. For example, a 100 dip width on a device with a density
        // factor of 2 becomes 200 px.
        if (getThumbnailProperties().isDip) {
            w = mediaUtils.dipToPx(w);
            h = mediaUtils.dipToPx(h);
        }
        else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "thumbnailproperties is not in dip, no need to convert. using w = " + w + " and h= " + h);
            }
        }
        syncSource.setThumbHeight(h);
        syncSource.setThumbWidth(w);

        return syncSource;
    }

    @Override
    public int getNumberOfItemsToImportOnVeryFirstSync() {
        return 5;
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    @Override
    protected boolean createThumbnail(String originalFilename,
                                      String thumbFilename,
                                      int thumbnailWidth,
                                      int thumbnailHeight,
                                      boolean cropToSquare) {

        // The thumbnail is rotated by the EXIF counter-rotation, so pictures taken sideways appear
        // upright.
        int counterRotate = computeCounterRotation(originalFilename);

        MediaUtils mediaUtils = controller.getMediaUtils();
        return mediaUtils.resizeImage(originalFilename,
                                      thumbFilename,
                                      thumbnailWidth,
                                      thumbnailHeight,
                                      counterRotate,
                                      cropToSquare);
    }

    @Override
    protected boolean createThumbnailUsingMediaProvider(long itemId,
                                                        String thumbFilename,
                                                        int thumbnailWidth,
                                                        int thumbnailHeight) {
        // This builds its own MediaUtils from the app context instead of using
        // controller.getMediaUtils() as createThumbnail does.
        MediaUtils utils = new MediaUtils(getAppContext());
        return utils.createPictureThumbnailFromProvider(itemId, thumbFilename, thumbnailWidth, thumbnailHeight);
    }

    /**
     * Returns how many degrees, clockwise per the EXIF convention, are needed to show the picture
     * upright. The result is 0, 90, 180 or 270.
     */
    protected int computeCounterRotation(String originalFilename) {
        int orientation;
        int counterRotate = 0;
        try {
            ExifInterface exif = new ExifInterface(originalFilename);
            orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations are mapped. Normal, flipped, transposed and undefined
            // orientations all leave counterRotate at 0.
            if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                counterRotate = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                counterRotate = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                counterRotate = 270;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot determine orientation", e);
        }
        return counterRotate;
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new PictureMetadata(this);
    }
 
    @Override
    public MediaOrderedView createMediaOrderedView(Table metadataTable) {
        return new ChronologicalOrderedView(metadataTable, getLabelMembership());
    }

    @Override
    public void addSpecificMetadata(Tuple metadataItem) {
        // The base class's metadata is added first. If EXIF cannot be read, the method returns
        // early and only that metadata remains.
        super.addSpecificMetadata(metadataItem);

        Table metadata = getMetadataTable();

        int colIndexItemPath = metadataItem.getColIndexOrThrow("item_path");
        String originalItemPath = metadataItem.getStringField(colIndexItemPath);
        String itemPath = originalItemPath;
        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(itemPath);
        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Unable to extract EXIF information from local file "+itemPath);
            }
            return;
        }

        // EXIF stores the date as "YYYY:MM:DD HH:MM:SS". Removing colons and quotes and replacing
        // the space with T turns it into "YYYYMMDDTHHMMSS" for DateUtil.parseDateTime.
        String creationDateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (creationDateStr != null) {
            creationDateStr = StringUtil.replaceAll(creationDateStr, ":", "");
            creationDateStr = StringUtil.replaceAll(creationDateStr, "'", "");
            creationDateStr = StringUtil.replaceAll(creationDateStr, " ", "T");
            try {
                Calendar cal = DateUtil.parseDateTime(creationDateStr);
                long candidateOrderDate = cal.getTime().getTime();
                // A parsed date is used as order_date only if it is past
                // INVALID_CREATION_DATE_LIMIT. Otherwise order_date keeps whatever value the base
                // metadata gave it.
                if(candidateOrderDate > INVALID_CREATION_DATE_LIMIT) {
                    metadataItem.setField(metadata.getColIndexOrThrow("order_date"), candidateOrderDate);
                }
            } catch (Exception e) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Cannot parse EXIF creation date " +
                            creationDateStr);
                }
            }
        }

        String model = exif.getAttribute(ExifInterface.TAG_MODEL);
        // Empty or missing model and maker tags leave those columns untouched.
        if (StringUtil.isNotNullNorEmpty(model)) {
            metadataItem.setField(metadata.getColIndexOrThrow("exif_device_model"), model);
        }

        String maker = exif.getAttribute(ExifInterface.TAG_MAKE);
        if (StringUtil.isNotNullNorEmpty(maker)) {
            metadataItem.setField(metadata.getColIndexOrThrow("exif_device_maker"), maker);
        }

        // Missing tags default to -1. Both dimensions must be positive, or neither is stored, so a
        // picture never gets only a height or only a width.
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
        if (height > 0 && width > 0) {
            metadataItem.setField(metadata.getColIndexOrThrow("exif_height"), height);
            metadataItem.setField(metadata.getColIndexOrThrow("exif_width"),  width);
        }
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    @Override
    public boolean isMimeTypeOrUriSupported(String mimetype, String uri) {
        // && binds before ||, so this is true when the MIME type contains "image". Otherwise, or
        // when the MIME type is null, it is true when the uri contains "images/media".
        return mimetype != null && mimetype.contains("image") ||
                uri.contains(PICTURE_URI);
    }

    @Override
    public Vector<String> getDirectoriesToScan() {
        // Every DCIM bucket is scanned, plus the base class's store-to directory. super is used
        // here, so this class's override is bypassed.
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
        // DCIM buckets come first, followed by the directories the base class monitors. A Vector
        // keeps any duplicates between the two.
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    @Override
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        return mediaUtils.getAllStorageCardsAvailable();
    }

    @Override
    public String getStoreToDirectory() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        // Received pictures are stored in whichever DCIM bucket currently holds the most recent
        // items, so the target directory can change between calls.
        return mediaUtils.getDCIMBucketWithMostRecentItems();
    }

    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        return new CameraMediaStorageHandler(getAppContext(), this, controller.getMediaUtils());
    }

    @Override
    protected long getMaxItemSize() {
        return customization.getMaxAllowedFileSizeForItems();
    }
}
