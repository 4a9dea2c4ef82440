package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

import java.util.Vector;

/**
 * The sync source of a media source. Its local part: the extensions of the files it handles,
 * the directories it monitors, where its thumbnails and previews are kept and how they are
 * named, where its items are stored and where temporary files go.
 */
public class GallavioMediaSyncSource implements SyncSource {

    private static final String THUMBNAIL_PREFIX = "thumb_";
    private static final String PREVIEW_PREFIX = "preview_";
    private static final String IMAGE_EXTENSION = ".jpg";

    private final SourceConfig config;
    private final MediaTracker tracker;
    private final String dataDirectory;
    private final String tempDirectory;
    private final String storeToDirectory;
    private final Vector<String> monitoredDirectories;
    private final MediaMetadata mediaMetadata;
    private final Labels labels;
    private final LabelMembership labelMembership;
    private final Folders folders;
    protected final Controller controller;

    private String[] supportedExtensions;
    private String dataTag;
    private int thumbWidth;
    private int thumbHeight;
    private boolean changeOrderDateOnUpdates;

    /**
     * @param config the configuration of the source
     * @param tracker the tracker of the changes of the source's items
     * @param dataDirectory where the thumbnails and previews are kept
     * @param tempDirectory where temporary files go
     * @param storeToDirectory where the items coming from the server are stored
     * @param monitoredDirectories the directories whose files are the source's items
     * @param mediaMetadata the metadata tables
     * @param labels the labels
     * @param labelMembership the labels of the source's items
     * @param folders the folders
     * @param controller the application controller
     */
    public GallavioMediaSyncSource(SourceConfig config, MediaTracker tracker, String dataDirectory,
                                   String tempDirectory, String storeToDirectory,
                                   Vector<String> monitoredDirectories, MediaMetadata mediaMetadata,
                                   Labels labels, LabelMembership labelMembership, Folders folders,
                                   Controller controller) {
        this.config = config;
        this.tracker = tracker;
        this.dataDirectory = dataDirectory;
        this.tempDirectory = tempDirectory;
        this.storeToDirectory = storeToDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.mediaMetadata = mediaMetadata;
        this.labels = labels;
        this.labelMembership = labelMembership;
        this.folders = folders;
        this.controller = controller;
    }

    public String getName() {
        return config.getName();
    }

    public SourceConfig getConfig() {
        return config;
    }

    /**
     * @param extensions the extensions (lowercase, without the dot) of the files handled; null or
     *        empty for every file
     */
    public void setSupportedExtensions(String[] extensions) {
        this.supportedExtensions = extensions;
    }

    /**
     * @return the extensions of the files handled; null or empty for every file
     */
    public String[] getSupportedExtensions() {
        return supportedExtensions;
    }

    /**
     * @param fileName a file name or path
     * @return true if the source handles the file: every file when no extension is set, else the
     *         files whose extension is one of them, whatever its case
     */
    public boolean isSupportedExtension(String fileName) {
        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return false;
        }
        String ext = fileName.substring(dot + 1);
        for (int i = 0; i < supportedExtensions.length; i++) {
            if (supportedExtensions[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the directories whose files are the source's items
     */
    public Vector<String> getMonitoredDirectories() {
        return monitoredDirectories;
    }

    /**
     * @param dataTag the tag of the source's data on the server
     */
    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

    /**
     * @param thumbWidth the width of the thumbnails, in pixels
     */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    /**
     * @param thumbHeight the height of the thumbnails, in pixels
     */
    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    /**
     * @param change true if an update of an item moves it to the top of the order
     */
    public void setChangeOrderDateOnUpdates(boolean change) {
        this.changeOrderDateOnUpdates = change;
    }

    /**
     * @return true if an update of an item moves it to the top of the order
     */
    public boolean getChangeOrderDateOnUpdates() {
        return changeOrderDateOnUpdates;
    }

    /**
     * @return the directory of the thumbnails and previews
     */
    public String getDirectory() {
        return dataDirectory;
    }

    /**
     * @return the directory of temporary files
     */
    public String getTempDirectory() {
        return tempDirectory;
    }

    /**
     * @return the directory where the items coming from the server are stored
     */
    public String getStoreToDirectory() {
        return storeToDirectory;
    }

    /**
     * @param id an item id; the ids of excluded items end with "_excluded"
     * @return the name of the item's thumbnail file
     */
    public String getThumbnailFileName(String id) {
        return THUMBNAIL_PREFIX + id + IMAGE_EXTENSION;
    }

    /**
     * @param id an item id; the ids of excluded items end with "_excluded"
     * @return the name of the item's preview file
     */
    public String getPreviewFileName(String id) {
        return PREVIEW_PREFIX + id + IMAGE_EXTENSION;
    }

    /**
     * @return the path of the item's thumbnail file
     */
    public String getThumbnailFullName(String id) {
        return dataDirectory + "/" + getThumbnailFileName(id);
    }

    /**
     * @return the path of the item's preview file
     */
    public String getPreviewFullName(String id) {
        return dataDirectory + "/" + getPreviewFileName(id);
    }

    public String toString() {
        return "GallavioMediaSyncSource[" + getName() + "," + dataTag + "," + thumbWidth + "x"
                + thumbHeight + "]";
    }
}
