package com.gallavio.android.source.media;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;
import com.gallavio.android.controller.AndroidCreateThumbnailsTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateThumbnailsTask;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.controller.LabelFilter;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.MetadataLabelsProxy;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base android media source plugin class.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin {

    private static final String TAG_LOG = MediaSourcePlugin.class.getSimpleName();

    protected static final String FILE_PROTOCOL = "file://";
    
    /**
     * Size bounds for generated thumbnails and previews, filled from dimension resources in
     * pixels; isDip is always false where it is set here.
     */
    public static class ImageProperties {
        public int maxWidth;
        public int maxHeight;
        public int minWidth;
        public int minHeight;
        public int pixelsWidth;
        public int pixelsHeight;
        public boolean isDip;
    } 

    protected final long INVALID_CREATION_DATE_LIMIT = 5000;
    private String defaultDir = null;
    private MediaDirectoryScanner mediaDirectoryScanner;
    private MediaStorageHandler mediaStorageHandler;

    private static ImageProperties thumbnailProperties;
    private static ImageProperties previewProperties;
    private ArrayList<Tuple> initialImportItems = new ArrayList<Tuple>();
    private Vector<String> monitoredDirectories = null;

    // Thumbnails provider data
    private Uri thumbnailsProviderUri;
    private String thumbnailsProviderDataColumn;
    private String thumbnailsProviderItemIdColumn;
    private MediaMetadata mediaMetadata;
    private LabelMembership labelMembership;
    private BlackListedItemMessageHandler blackListedItemMessageHandler;
    
    public MediaSourcePlugin(int id, String name) {
        super(id, name);
    }
    
    public void init(Controller controller) {
        super.init(controller);

        setSourceBarViewClass(AndroidSourceThumbnailsView.class);

        // Initialize the thumbnail and preview properties
        getThumbnailProperties();
        getPreviewProperties();

        // Create the required MediaDirecrtoryScanner object
        mediaDirectoryScanner = new MediaDirectoryScanner(this, controller, getAppContext(), getIgnoreOlderItemsOnFirstSync());

        // Get the metadata and excluded metadata tables
        Table metadata = getMetadataTable();
        Table excludedMetadata = getExcludedMetadataTable();

        // Add a proxy to broadcast metadata table events
        MetadataBusProxy metadataBusProxy = new MetadataBusProxy(metadata, this);
        metadata.registerObserver(metadataBusProxy);

        // Add a proxy to broadcast excluded metadata table events
        MetadataBusProxy excludedMetadataBusProxy = new MetadataBusProxy(excludedMetadata, this);
        excludedMetadata.registerObserver(excludedMetadataBusProxy);

        MetadataLabelsProxy metadataLabelsProxy = new MetadataLabelsProxy(getLabelMembership().getTable());
        metadata.registerObserver(metadataLabelsProxy);

        // Initialize the private data directory
        initPrivateDataDirectory();

        // Create the media storage handler
        mediaStorageHandler = createMediaStorageHandler();

        // Start the storage monitor, it will import any item stored in the media
        // share folder that is not already present in the metadata table
        if (mediaStorageHandler != null) {
            mediaStorageHandler.startFileStorageMonitor();
        }

        // Register a message handler to remove metadata for blacklisted item on
        // user request
        blackListedItemMessageHandler = new BlackListedItemMessageHandler(this, controller);
        BusService.registerMessageHandler(BlackListedItemMessage.class, blackListedItemMessageHandler);

        // Failure here is only logged, and init still completes.
        try {
            // We open and close to be sure the tables are created and ready
            getMetadataTable().open();
            getMetadataTable().close();
            getExcludedMetadataTable().open();
            getExcludedMetadataTable().close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create metadata tables", ex);
        }
    }

    public void initPrivateDataDirectory() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }

        try {
            String dataDirPath = getDataDirectory();
            FileAdapter dataDir = new FileAdapter(dataDirPath);

            // Without the SD card the data directory cannot be checked, so the stored thumbnail
            // paths are left as they are.
            if (FileSystemInfo.isSDCardAvailable()) {

                // If Data directory has been deleted then delete the
                // thumbnail/preview paths saved into the metadata, otherwise the
                // media manager will not try to create a new thumbnail file since
                // it thinks that the thumbnail is still there
                if (!dataDir.exists()) {

                    resetMetadataThumbnailsPath(mediaMetadata.getMetadataTable());
                    resetMetadataThumbnailsPath(mediaMetadata.getExcludedMetadataTable());
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }

        // Creation failures are only logged; the directories are created again on a later call.
        try {
            String dataDirPath = getDataDirectory();
            FileAdapter dataDir = new FileAdapter(dataDirPath);
            if (!dataDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + dataDirPath);
                }
                dataDir.mkdirs();
            }

            String tempDirPath = getTempDirectory();
            FileAdapter tempDir = new FileAdapter(tempDirPath);
            if (!tempDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + tempDirPath);
                }
                tempDir.mkdirs();
            }
            
        } catch (IOException ioe) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
            }
        }
    }

    /**
     * It sets thumbnail_path and preview_path fields of any row in the passed table
     * to an empty value.
     * @param metadata the table where the fields must be reset.
     */
    private void resetMetadataThumbnailsPath(Table metadata) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }

        QueryResult qr = null;
        try {
            metadata.open();

            // Prepare filter: we need only setup item's fields: thumbnail_path 
            // and preview path
            QueryFilter queryFilter = new QueryFilter();
            String[] projection = {"id", "thumbnail_path", "preview_path"};
            queryFilter.setProjection(projection);

            qr = metadata.query(queryFilter);
            while (qr.hasMoreElements()) {

                Tuple item = qr.nextElement();
                int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
                int previewIdx = item.getColIndexOrThrow("preview_path");
                
                String thumbPath = item.getStringFieldOrNullIfUndefined(thumbIdx);
                String previewPath = item.getStringFieldOrNullIfUndefined(previewIdx);

                // We will create a tuple to update the metadata table if
                // the thumbnail or preview path is pointing to a local file
                // Note thumbnails and preview path start with file:// when saved into the metadata
                // we cannot check the real path existance using the tuple, so we only check 
                // if the thumbnail and preview path starts with the file protocol...
                Tuple updated = null;
                if (thumbPath != null && thumbPath.startsWith(FILE_PROTOCOL)) {

                    updated = metadata.createNewRow(item.getKey());
                    updated.setField(thumbIdx, "");                    
                }
                if (previewPath != null && previewPath.startsWith(FILE_PROTOCOL)) {
                    
                    // Only one row is created per item, so a row whose thumbnail and preview both
                    // need clearing gets a single update.
                    if (updated == null) {
                        updated = metadata.createNewRow(item.getKey());
                    }
                    updated.setField(previewIdx, "");                    
                }

                if (updated != null) {
                    metadata.update(updated);                
                }                
            }

            metadata.save();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", ex);
        } finally {
            
            if (qr != null) {
                try {
                    qr.close(); 
                } catch (Exception ex) {}
            }
            
            try {
                metadata.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Create the MediaStorageHandler class of the media source plugin
     * @return the MediaStorageHandler object instance
     */
    protected MediaStorageHandler createMediaStorageHandler() {
        return new MediaStorageHandler(getAppContext(), this);
    }
    
    protected SourceConfig createSourceConfig() {
        String defaultUri = customization.getDefaultSourceUri(getId());
        SourceConfig sc = new SourceConfig(getTag(), "application/*", defaultUri);
        sc.setEncoding("none");
        sc.setSyncMode(customization.getDefaultSourceSyncMode(getId()));
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        sc.setSyncAnchor(anchor);
        
        return sc;
    }

    @Override
    protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        
        MediaSourcePluginConfig config = new MediaSourcePluginConfig(getAppContext(), this, customization, configuration);

        // Load the media config
        config.load(sc);

        // Set up the max item size
        config.setMaxItemSize(getMaxItemSize());

        return config;
    }

    @Override
    protected ExternalAppManager createExternalAppManager() {
        return new MediaExternalAppManager(getAppContext(), this);
    }
    
    public boolean isMedia() {
        return true;
    }


    public boolean isRefreshSupported(int direction) {
        return false;
    }

    public boolean getUseBandwidthSaver() {
        return customization.useBandwidthSaverMedia();
    }
    
    /**
     * Returns the max size of media item according to user selection (0 default)
     * @return if is 0 the file size is unlimited, otherwise the value indicates the max allowed size.
     */
    protected long getMaxItemSize() {
        return 0;
    }


    public boolean propagatesDeletes() {
        return false;
    }

    /**
     * Set the thumbnails provider URI for the plugin pro-capabilities.
     * @param uri the thumbnail provider URI
     */
    protected void setThumbnailsProviderUri(Uri uri) {
        thumbnailsProviderUri = uri;
    }

    /**
     * Get the thumbnails provider URI if supported.
     * @return the URI to operate with the system thumbnails
     */
    public Uri getThumbnailsProviderUri() {
        return thumbnailsProviderUri;
    }

    /**
     * Set the thumbnails provider item id column for the plugin pro-capabilities.
     * @param column the thumbnail data column
     */
    protected void setThumbnailsProviderItemIdColumn(String column) {
        thumbnailsProviderItemIdColumn = column;
    }

    /**
     * Get the thumbnails provider item id column if supported.
     * @return the column that contains the item id
     */
    public String getThumbnailsProviderItemIdColumn() {
        return thumbnailsProviderItemIdColumn;
    }

    /**
     * Set the thumbnails provider data column for the plugin pro-capabilities.
     * @param column the thumbnail data column
     */
    protected void setThumbnailsProviderDataColumn(String column) {
        thumbnailsProviderDataColumn = column;
    }

    /**
     * Get the thumbnails provider data column if supported.
     * @return the column that contains the thumbnail data
     */
    public String getThumbnailsProviderDataColumn() {
        return thumbnailsProviderDataColumn;
    }

    /**
     * Thumbnails live under <private data>/<tag>/.thumbnails. Temp files use the opposite nesting,
     * <private data>/.tmp/<tag>.
     */
    public String getDataDirectory() {
        StringBuffer dataDirectory = new StringBuffer();
        dataDirectory.append(AndroidUtils.getPrivateDataDirectory())
                .append(FileAdapter.getFileSeparator())
                .append(getTag())
                .append(FileAdapter.getFileSeparator())
                .append(".thumbnails");

        return dataDirectory.toString();
    }

    public String getTempDirectory() {
        StringBuffer tempDirectory = new StringBuffer();
        tempDirectory.append(AndroidUtils.getPrivateDataDirectory())
                .append(FileAdapter.getFileSeparator())
                .append(".tmp")
                .append(FileAdapter.getFileSeparator())
                .append(getTag());

        return tempDirectory.toString();
    }

    /**
     * Returns true if the source has to be sorted by the last modified date
     * (as opposite to creationDate)
     * @return if true the last modified is used on source screen
     */
    public boolean isLastModifiedDisplayedFirst() {
        // The sync source must be a GallavioMediaSyncSource, or this cast throws.
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)getSyncSource();
        return mediaSyncSource.getChangeOrderDateOnUpdates();
    }
    
    /**
     * Set thumbnails properties
     */
    private void setThumbnailProperties(int maxWidth, int maxHeight, int minWidth, int minHeight, int pixelsWidth, int pixelsHeight, boolean isDip) {
        thumbnailProperties = new ImageProperties();
        setImageProperties(thumbnailProperties, maxWidth, maxHeight, minWidth, minHeight, pixelsWidth, pixelsHeight, isDip);
    }

    /**
     * Gets thumbnails properties
     */
    public ImageProperties getThumbnailProperties() {
        if (thumbnailProperties == null) {

            setThumbnailProperties(
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_max_width), 
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_max_height), 
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_min_width), 
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_min_height), 
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_pixel_width), 
                    getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_thumbnail_pixel_height),
                    false);
        }
        return thumbnailProperties;
    }

    /**
     * Set preview properties
     */
    private void setPreviewProperties(int maxWidth, int maxHeight, int minWidth, int minHeight, int pixelsWidth, int pixelsHeight, boolean isDip) {
        previewProperties = new ImageProperties();
        setImageProperties(previewProperties, maxWidth, maxHeight, minWidth, minHeight, pixelsWidth, pixelsHeight, isDip);
    }

    /**
     * Gets preview properties
     */
    public ImageProperties getPreviewProperties() {
        if (previewProperties == null) {
            setPreviewProperties(
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_max_width), 
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_max_height), 
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_min_width), 
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_min_height), 
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_pixel_width), 
                getAppContext().getResources().getDimensionPixelSize(com.gallavio.androidsync.R.dimen.common_preview_pixel_height), 
                false);
        }
        return previewProperties;
    }

    private void setImageProperties(ImageProperties properties, int maxWidth, int maxHeight, int minWidth, int minHeight, int pixelsWidth, int pixelsHeight, boolean isDip){
        // Non-positive values are skipped and the field keeps its previous value, which is 0 for a
        // new ImageProperties.
        if (maxWidth > 0){
            properties.maxWidth = maxWidth;
        }
        if (maxHeight > 0){
            properties.maxHeight = maxHeight;;
        }
        if (minWidth > 0){
            properties.minWidth = minWidth;
        }
        if (minHeight > 0){
            properties.minHeight = minHeight;
        }
        if (pixelsWidth > 0){
            properties.pixelsWidth = pixelsWidth;
        }
        if (pixelsHeight > 0){
            properties.pixelsHeight = pixelsHeight;
        }
        properties.isDip = isDip;
    }


    /**
     * Return the directory scanner class for this media source
     */
    public MediaDirectoryScanner getMediaDirectoryScanner() {
        return mediaDirectoryScanner;
    }

    /**
     * Return the storage handler
     */
    public MediaStorageHandler getMediaStorageHandler() {
        return mediaStorageHandler;
    }

    public void reset() {
        super.reset();

        // Remove all the files that we take care of
        String directory = getDataDirectory();
        try {
            String[] components = StringUtil.split(directory, "" + FileAdapter.getFileSeparator());

            StringBuffer currDir = new StringBuffer();
            for(int i=0;i<components.length;++i) {
                String comp = components[i];
                if (currDir.length() > 0) {
                    currDir.append(FileAdapter.getFileSeparator());
                }
                currDir.append(comp);
                String dir = currDir.toString();
                
                // If the dir is "/", do not create or delete it (we could try to write
                // on the root of the sdcard which seems like a bad idea...)
                if (dir.length() > 1) {
                
                    FileAdapter d = new FileAdapter(dir);
                    if (!d.exists()) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Creating directory " + dir);
                        }
                        d.mkdirs();
                    } else if (i == components.length - 1) {

                        Enumeration files = d.list(false);
                        while(files.hasMoreElements()) {

                            String f = (String)files.nextElement();
                            FileAdapter fi = new FileAdapter(dir + FileAdapter.getFileSeparator() + f);

                            try {
                                fi.delete();
                                fi.close();
                            } catch (IOException ioe) {
                                Log.error(TAG_LOG, "Cannot remove file ", ioe);
                            }
                        }
                    }

                    d.close();
                }
            }
            // Delete all the metadata
            
            resetTable(getMetadataTable());
            resetTable(getExcludedMetadataTable());

        } catch (IOException ex) {
            // Any IOException while preparing directories disables the plugin. The metadata tables
            // are then left without a reset.
            Log.error(TAG_LOG, "Cannot create directory: " + directory, ex);
            // Disable this plugin
            getConfig().setEnabled(false);
        }
    }

    private void resetTable(Table table) {
        try {
            table.open();
            table.reset();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
    }

    public Table getMetadataTable() {
        return getMediaMetadata().getMetadataTable();
    }

    public Table getExcludedMetadataTable() {
        return getMediaMetadata().getExcludedMetadataTable();
    }

    public MediaMetadata getMediaMetadata() {
        if (mediaMetadata == null) {    
            mediaMetadata = createMediaMetadata();
        }
        return mediaMetadata;
    }

    protected MediaMetadata createMediaMetadata() {
        return new MediaMetadata(this);
    }

    public LabelMembership getLabelMembership() {
        if (labelMembership == null) {    
            labelMembership = createLabelsMembership();
        }
        return labelMembership;
    }

    protected LabelMembership createLabelsMembership() {
        return new LabelMembership(this);
    }

    /**
     * Creates a thumbnail of a given tuple
     * @param item
     * @param isExcluded true if tuple is in excluded metadata table
     */
    public void createThumbnail(Tuple item, boolean isExcluded) {
        int idField = item.getColIndexOrThrow("id");
        long itemId = item.getLongField(idField);
        int itemPathIdx = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringField(itemPathIdx);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnail for item " + itemPath);
        }

        // Prepare variables
        if (itemPath.startsWith(MediaSourcePlugin.FILE_PROTOCOL)) {
            itemPath = itemPath.substring(MediaSourcePlugin.FILE_PROTOCOL.length());
        }
        
        // The "_excluded" suffix keeps file names for the main and excluded tables apart. Item 42
        // uses "42" in the main table and "42_excluded" in the excluded one.
        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isExcluded) {
            id.append("_excluded");
        }
        
        // Create thumbnail
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)getSyncSource();
        String thumbFileName = mediaSyncSource.getThumbnailFullName(id.toString());
        // Thumbnails are cropped to a square; previews are created with cropToSquare false.
        boolean thumbCreated = createThumbnail(itemPath, thumbFileName, thumbnailProperties.pixelsWidth, thumbnailProperties.pixelsHeight, true);

        // Set thumbnail path
        if(thumbCreated) {
            int thumbnailPathIdx = item.getColIndexOrThrow("thumbnail_path");
            item.setField(thumbnailPathIdx, FILE_PROTOCOL + thumbFileName);
        }
    }

    public void createThumbnailUsingNativeProvider(Tuple item, boolean isExcluded, long providerItemId) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnailUsingNativeProvider");
        }

        int idField = item.getColIndexOrThrow("id");
        long itemId = item.getLongField(idField);

        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isExcluded) {
            id.append("_excluded");
        }
        
        // Create thumbnail
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)getSyncSource();
        String thumbFileName = mediaSyncSource.getThumbnailFullName(id.toString());
        boolean thumbCreated = createThumbnailUsingMediaProvider(
                providerItemId, thumbFileName, 
                thumbnailProperties.pixelsWidth, thumbnailProperties.pixelsHeight);

        // Set thumbnail path
        if(thumbCreated) {
            int thumbnailPathIdx = item.getColIndexOrThrow("thumbnail_path");
            item.setField(thumbnailPathIdx, FILE_PROTOCOL + thumbFileName);
        }
    }
    
    /**
     * Creates a preview for a given tuple
     * @param item
     * @param isExcluded 
     */
    public void createPreview(Tuple item, boolean isExcluded) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }

        int idField = item.getColIndexOrThrow("id");
        long itemId = item.getLongField(idField);
        
        int itemPathIdx = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringField(itemPathIdx);
        
        // Prepare variables
        if (itemPath.startsWith(MediaSourcePlugin.FILE_PROTOCOL)) {
            itemPath = itemPath.substring(MediaSourcePlugin.FILE_PROTOCOL.length());
        }

        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isExcluded) {
            id.append("_excluded");
        }
        
        // Create preview
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)getSyncSource();
        String previewFileName = mediaSyncSource.getPreviewFullName(id.toString());
        boolean previewCreated = createThumbnail(
                itemPath, previewFileName, previewProperties.pixelsWidth, previewProperties.pixelsHeight, false);
        
        // Set preview path
        if (previewCreated) {
            int previewPathIdx = item.getColIndexOrThrow("preview_path");
            item.setField(previewPathIdx, FILE_PROTOCOL + previewFileName);
        }
    }

    public void createPreviewUsingNativeProvider(Tuple item, boolean isExcluded, long providerItemId) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }

        int idField = item.getColIndexOrThrow("id");
        long itemId = item.getLongField(idField);

        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isExcluded) {
            id.append("_excluded");
        }
        
        // Create preview
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource)getSyncSource();
        String previewFileName = mediaSyncSource.getPreviewFullName(id.toString());
        boolean previewCreated = createThumbnailUsingMediaProvider(
                providerItemId, previewFileName,
                previewProperties.pixelsWidth, previewProperties.pixelsHeight);

        // Set preview path
        if(previewCreated) {
            int previewPathIdx = item.getColIndexOrThrow("preview_path");
            item.setField(previewPathIdx, FILE_PROTOCOL + previewFileName);
        }
    }
    
    /**
     * Adds specific metadata data information to a Tuple item.
     * (eg. Artist for file, etc)
     * @param item Tuple
     */
    public void addSpecificMetadata(Tuple item) {
        // To be ovverriden if some specific metadata is required
    }

    /**
     * By default no thumbnail is produced and thumbnail_path stays unchanged. Media types that
     * support thumbnails override this.
     */
    protected boolean createThumbnail(String inFile, String outFile, int width, int height, boolean cropToSquare) {
        return false;
    }

    protected boolean createThumbnailUsingMediaProvider(long itemId, String outFile,
                                                        int width, int height) {
        return false;
    }

    protected long getItemIdForMediaProvider(Tuple item) {
        int itemPathIdx = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringField(itemPathIdx);
        if (itemPath.startsWith(FILE_PROTOCOL)) {
            itemPath = itemPath.substring(FILE_PROTOCOL.length());
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Requiring media provider id for item " + itemPath);
        }

        MediaUtils utils = new MediaUtils(getAppContext());
        return utils.getMediaItemIdFromProvider(getProviderUri(), itemPath);
    }

    /**
     * Checks if the local file has been modified checking the content's size.
     * @param itemPath local file's path
     * @param itemTuple the metadata tuple
     * @return true if the local file size differs from the one in the metadata table,
     * false if the size is unchanged or the file is not found
     */
    public boolean isLocalFileUpdated(String itemPath, Tuple itemTuple) {

        File file = new File(itemPath);
        if (file.exists()) {

            long newSize = file.length();
            // Only the size is compared, so an edit that keeps the same length is reported as
            // unchanged.
            long oldSize = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
            
            if (newSize != oldSize) {    
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "File content has been updated: itemPath=" + itemPath + " oldSize=" + oldSize + " newSize=" + newSize);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Get the number of item to be imported/uploaded on the very first sync.
     * @return 0 means that all the items will be uploaded.
     */
    public int getNumberOfItemsToImportOnVeryFirstSync() {
        return 0;
    }

    /**
     * Value that indicates if older items have to be ignored during the first sync 
     * after a logout operation.
     * @return true by default, ignore older item but import all media-items modified after the logut.
     * false to import older items together with items modified after the logout. 
     */
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return true;
    }

    public ArrayList<Tuple> getInitialImportItems() {
        return initialImportItems;
    }

    public Vector<Label> getLabelsForSource() {

	if (Log.isLoggable(Log.DEBUG)) {
	    Log.debug(TAG_LOG, "Loading labels for source "  + getTag());
	}

	Vector<Label> labels = new Vector<Label>();

        SQLiteTable labelsTable = (SQLiteTable)controller.getLabels().getTable();
        String joinedTables = controller.getLabels().getJoinedLabelMembershipAndMetadata(this);        

        SQLiteTable attachLabelMembership = (SQLiteTable)getLabelMembership().getTable();
        SQLiteTable attachMetadata = (SQLiteTable)getMetadataTable();

        try {
            labelsTable.open();
            attachLabelMembership.open();
            attachMetadata.open();
            // The membership and metadata databases are attached to the labels connection so the
            // joined query can name them as attached_membership and attached_metadata. SQLite
            // rejects attaching an alias that is already in use, which is why both are detached
            // after the query.
            labelsTable.execSQL("ATTACH \"" + attachLabelMembership.getDbPath() + "\" AS attached_membership;");
            labelsTable.execSQL("ATTACH \"" + attachMetadata.getDbPath() + "\" AS attached_metadata;");

            String[] projection = new String[] {"_id", "name"};

            // Labels come back sorted by name in ascending order.
            Cursor cursor = labelsTable.rawQuery(projection, null, null, null, joinedTables, null, null, "name ASC", null, true);

            if (cursor != null) {
                while(cursor.moveToNext()) {
                    Label label = new Label(cursor.getLong(0), cursor.getString(1));
                    LabelFilter labelFilter = new LabelFilter(label, getLabelMembership());
                    // The item count is appended to the label text, for example "Holidays" with 12
                    // items becomes "Holidays (12)".
                    label.setDescription(label.getDescription() + " (" + labelFilter.getItemNumber() + ")");
                    labels.add(label);
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            labelsTable.execSQL("DETACH attached_membership;");
            labelsTable.execSQL("DETACH attached_metadata;");
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to attach table", ex);
        } finally {
            attachLabelMembership.close();
            attachMetadata.close();
            labelsTable.close();
        }

        return labels;
    }

    /**
     * Imports the given file into the metadata table of the given source plugin,
     * unless it exceeds the max item size or is already present.
     * @param sourcePlugin the plugin whose tables receive the item
     * @param file the local file to import
     * @param screen the screen used to show an error message
     */
    public void saveOnTable(AndroidSourcePlugin sourcePlugin, File file, Screen screen) {

        // Ignore if size exceed the max admitted size
        if ((sourcePlugin.getConfig().getMaxItemSize() > 0) && 
            (file.length() > sourcePlugin.getConfig().getMaxItemSize())) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring " + file.getPath() + " because it exceeds max allowed size " + file.length());
            }

            // Send item ignored message to notify the user
            ItemsIgnoredNotification notification = new ItemsIgnoredNotification(controller);
            notification.addItem(sourcePlugin, file.getPath(), file.length(), 0);
            NotificationMessage msg = new NotificationMessage(notification);
            Bus.getInstance().sendMessage(msg);

        } else {

            Table digitalLifeTable = sourcePlugin.getMetadataTable();
            // An item already in the main table is not imported again; the user is told it was
            // already added.
            Tuple itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, digitalLifeTable);

            if (itemTuple == null) {

                // If not in the main table, check also the excluded items table
                Table excludedItemsTable = sourcePlugin.getExcludedMetadataTable();
                itemTuple = MediaMetadata.retrieveItemTupleForLocalFile(file, excludedItemsTable);

                boolean done = false;
                // This index comes from the main table but is also applied to a tuple read from
                // the excluded table. Both tables are expected to share the same column layout.
                int orderIdx = digitalLifeTable.getColIndexOrThrow("order_date");
                try {
                    // Open both tables
                    digitalLifeTable.open();
                    excludedItemsTable.open();
                    // If in the excluded items table, delete item from there
                    // then import it into the main table
                    if (itemTuple != null) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Importing new item into digital life");
                        }
                        // If in the excluded items table, delete item from there
                        // and re-import (it would have been removed if blacklisted)
                        excludedItemsTable.delete(itemTuple.getKey());
                        excludedItemsTable.save();
                        // if the source is sorted by last modified date
                        // re-import into the digital life has to be on top of the list.
                        // So update the last modified date.
                        if (sourcePlugin.isLastModifiedDisplayedFirst()) {
                            long now = System.currentTimeMillis();
                            int lastModifiedIdx = digitalLifeTable.getColIndexOrThrow("last_modified");
                            itemTuple.setField(orderIdx, now);
                            itemTuple.setField(lastModifiedIdx, now);
                        }
                    }
                    // If not in the main table and not in excluded items 
                    // table, create a tuple and save it on the main table
                    if (itemTuple == null) {
                        itemTuple = createItemTuple(itemTuple, file, digitalLifeTable, sourcePlugin);
                    }  
                    // This loop ends only after a successful insert and save, so done is never
                    // true for a row that was not stored.
                    do {
                        try {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Tuple being saved on the table: " +
                                itemTuple.getStringField(digitalLifeTable.getColIndexOrThrow("name")));
                            }
                            digitalLifeTable.insert(itemTuple);
                            digitalLifeTable.save();
                            done = true;
                        } catch (Table.ConstraintViolationException ex) {
                            // It usually means that there is an item with the same order date.
                            // Update order date and save again.
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Item violates unique constraint");
                            }
                            // A unique-constraint violation on insert is taken to mean that
                            // another row already has the same order_date. The date is pushed
                            // forward one millisecond at a time until the insert succeeds: if 1000
                            // and 1001 are both taken, the row is stored with 1001 + 1 = 1002.
                            // Only ConstraintViolationException is retried; any other exception
                            // leaves the loop and reaches the outer catch.
                            long nextOrderDate = itemTuple.getLongField(orderIdx) + 1;
                            itemTuple.setField(orderIdx, nextOrderDate);
                        }
                    } while (!done);

                    // Thumbnails are built on a single-threaded executor after the row has been
                    // saved, so the import does not wait for image work.
                    TaskExecutor taskExecutor = new TaskExecutor();
                    taskExecutor.setMaxThreads(1);
                    CreateThumbnailsTask task = createThumbnailsTask(digitalLifeTable, itemTuple, sourcePlugin);
                    taskExecutor.scheduleTask(task);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to import item into digital life", ex);
                } finally {
                    // Close tables
                    try {
                        digitalLifeTable.close();
                        excludedItemsTable.close();
                    } catch (IOException ex) {}
                }
             } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Tuple already present on the tables: " +
                    itemTuple.getStringField(digitalLifeTable.getColIndexOrThrow("name")));
                }

                // Show an error message: file is already added
                AndroidDisplayManager manager = new AndroidDisplayManager(getAppContext());
                manager.showMessage(screen, localization.getLanguage("share_error_file_already_added"));
            } 
        }
    }

    private CreateThumbnailsTask createThumbnailsTask(Table digitalLifeTable, Tuple itemTuple, AndroidSourcePlugin sourcePlugin) {
        return new AndroidCreateThumbnailsTask(digitalLifeTable, itemTuple, sourcePlugin);
    }

    private Tuple createItemTuple(Tuple itemTuple, File file, Table metadata, AndroidSourcePlugin sourcePlugin) throws IOException {
        
        FileAdapter fa = new FileAdapter(file);
        itemTuple = metadata.createNewRow();
        itemTuple.setField(metadata.getColIndexOrThrow("name"),                  file.getName());
        itemTuple.setField(metadata.getColIndexOrThrow("thumbnail_path"),        "");
        itemTuple.setField(metadata.getColIndexOrThrow("preview_path"),          "");
        itemTuple.setField(metadata.getColIndexOrThrow("item_path"),             FILE_PROTOCOL + file.getPath());
        itemTuple.setField(metadata.getColIndexOrThrow("item_remote_url"),       "");
        itemTuple.setField(metadata.getColIndexOrThrow("order_date"),            getOrderDate(file.getPath(), file));
        itemTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), 0L);
        itemTuple.setField(metadata.getColIndexOrThrow("synchronized"),          0L);    
        itemTuple.setField(metadata.getColIndexOrThrow("mime"), MimeTypeMap.getInstance().getMimeTypeFromExtension(fa.getFileExtension()));
        ((MediaSourcePlugin)sourcePlugin).addSpecificMetadata(itemTuple);
        itemTuple.setField(metadata.getColIndexOrThrow("last_modified"), file.lastModified());
        itemTuple.setField(metadata.getColIndexOrThrow("size"), file.length());
        // A new row starts dirty, with its content also dirty, and not deleted, so it is treated
        // as local content waiting for upload.
        itemTuple.setField(metadata.getColIndexOrThrow("dirty"), 1L);
        itemTuple.setField(metadata.getColIndexOrThrow("dirty_content"), 1L);
        itemTuple.setField(metadata.getColIndexOrThrow("deleted"), 0L);
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        if (offlineFolder != null) {
            // We have an offline folder. We can associate this item to that folder
            // permanently. This item will represent an offline item.
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item " + file.getName() + " has been associated to the offline folder");
            }
            // Linking the item to the offline folder is permanent for this row.
            itemTuple.setField(metadata.getColIndexOrThrow("parent_folder_id"), offlineFolder.getId());
        }

        return itemTuple;
    }

    /**
     * Returns order date using the EXIF date if possible, otherwise the file's last modified date.
     */
    private Object getOrderDate(String fullPath, File file) {
        
        // Using file date value
        long creationDate = file.lastModified();
        // Using EXIF information if present
        ExifInterface exif;
        Calendar cal;
        try {
            exif = new ExifInterface(fullPath);
            if (exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                // The EXIF value has the form "YYYY:MM:DD HH:MM:SS". Dropping colons and quotes
                // and turning the space into "T" gives "YYYYMMDDTHHMMSS", the basic ISO form
                // passed to DateUtil.parseDateTime.
                String exifDateTime = StringUtil.replaceAll(exif.getAttribute(ExifInterface.TAG_DATETIME), ":", "");
                exifDateTime = StringUtil.replaceAll(exifDateTime, "'", "");
                exifDateTime = StringUtil.replaceAll(exifDateTime, " ", "T"); // Make it ISO compliant
                cal = DateUtil.parseDateTime(exifDateTime);
                creationDate = cal.getTime().getTime();
            } 
        } catch (Exception ex) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot parse EXIF creation date " + file.lastModified());
            }
        }

        // Verify that the date is valid
        if (creationDate < INVALID_CREATION_DATE_LIMIT) {
            creationDate = file.lastModified();
        }

        return creationDate;
    }

    /**
     * By default only the store-to directory is scanned.
     */
    public Vector<String> getDirectoriesToScan() {
        Vector<String> directoriesToScan =  new Vector<String>();
        directoriesToScan.add(getStoreToDirectory());
        return directoriesToScan;
    }
    
    /**
     * Returns the media folders to monitor for changes. The first time, a default
     * value is taken from getDirectoriesToScan() overrided member, then the
     * parent folder of every item file in the metadata table is added
     * unless the file is already inside a monitored directory.
     * @return the list of all directories to be monitored
     */
    public Vector<String> getDirectoriesToMonitor() {
            
        // The list is built once and cached. Later calls return the same Vector, which
        // addToMonitoredDirectoryForItem keeps extending.
        if (monitoredDirectories == null) {
    
            monitoredDirectories = getDirectoriesToScan(); // public custom directories

            QueryResult qr = null;
            Table metadataTable = getMetadataTable();
            try {
                metadataTable.open();

                QueryFilter queryFilter = new QueryFilter();
                String[] projection = {"name", "size", "item_path"};
                queryFilter.setProjection(projection);

                qr = metadataTable.query(queryFilter);
                while (qr.hasMoreElements()) {

                    Tuple tuple = qr.nextElement();
                    addToMonitoredDirectoryForItem(tuple);
                }
            } catch (IOException ex) {
            } finally {
                try {
                    qr.close();
                } catch (Exception ex) {}
                try {
                    metadataTable.close();
                } catch (Exception ex) {}
            }
        }
        return monitoredDirectories;
    }

    public void addToMonitoredDirectoryForItem(Tuple item) {
        
        String filePath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if (filePath != null && filePath.startsWith(FILE_PROTOCOL)) {
    
            try {        
                // Look if a monitored directory already contains the file
                File metadataFile = new File(filePath.replace(FILE_PROTOCOL, ""));
                String metadataFileCanonicalPath = MediaMetadata.convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());
                
                boolean active = false;
                // Each check builds a file with the same name inside the monitored directory and
                // compares canonical paths. A match means the file sits directly in that
                // directory; a file in a subdirectory does not match. Both paths go through
                // convertToLegacyEmulatedPath so they are compared in the same form.
                for(String monitoredDirectory : monitoredDirectories) {

                    // Use canonical paths in order to match canonical file names
                    File localFile = new File(monitoredDirectory, metadataFile.getName());
                    String localFileCanonicalPath = MediaMetadata.convertToLegacyEmulatedPath(localFile.getCanonicalPath());
                    if (metadataFileCanonicalPath.equals(localFileCanonicalPath)) {
                        active = true;
                        break;
                    }
                }
    
                // Once a parent is added, later files in that same directory match it in the loop
                // above, so the parent is not added twice. A file that no longer exists adds
                // nothing.
                if (!active) {    
                    if (metadataFile.exists()) {
                        // Start the monitor on the file's parent.
                        monitoredDirectories.add(metadataFile.getParent());
                    }
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Filed to add monitored directory", ex);
            }
        }
    }

    /**
     * Returns the roots of storages to be monitored by this source.
     * @return the list of all storages root path to be monitored
     */
    public Vector<String> getStoragesToMonitor() {

        // Only the SD card root is monitored.
        String root = FileSystemInfo.getSDCardRoot();
        Vector<String> storagePathRoots = new Vector<String>();
        storagePathRoots.add(root);
        return storagePathRoots;
    }

    public String getStoreToDirectory() {
        if (defaultDir == null) {
            defaultDir = initDefaultDir();
        }
        return defaultDir;
    }

    private String initDefaultDir() {

        // The default directory is the external storage root plus the customized folder name. It
        // is computed once and cached in defaultDir.
        String sdCardRoot = Environment.getExternalStorageDirectory().toString();
        String directoryName = customization.getDefaultFilesSDCardDir();

        StringBuffer dir = new StringBuffer();
        dir.append(sdCardRoot);
        dir.append("/");
        dir.append(directoryName);

        return dir.toString();
    }

    // Media sources derived from this class have to know what FullSourceViewController to use
    protected abstract Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass();
    
    /**
     * Returns true if the mimType/uri is supported by the FullSourcePlugin,
     * false otherwise.
     * @param mimeType
     * @param uri
     * @return true if the mime type or uri is supported
     */
    public abstract boolean isMimeTypeOrUriSupported(String mimeType, String uri);
}
