/*
 * Stores one file's local path (without its prefix), remote URL and optional MIME type, with empty
 * strings turned into null. Each question about the local file checks the file system at the
 * moment it is asked, so the answers follow files that appear or disappear. The factory methods
 * read the matching columns of an item's row. Equality uses only the two locations.
 */
package com.gallavio.client.controller;

import com.gallavio.platform.MimeTypeMap;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * Where one file of an item is: a local path (the column value, "file://" or not) and a remote
 * URL. A file counts as local only while the local file exists.
 */
public class FileLocation {

    private static final String FILE_PROTOCOL = "file://";

    private final String localPath;
    private final String remoteUrl;
    private final String mimeType;

    /**
     * @param localPath the local path, with or without "file://"; null or empty for none
     * @param remoteUrl the remote URL; null or empty for none
     * @param mimeType the MIME type; null when unknown
     */
    public FileLocation(String localPath, String remoteUrl, String mimeType) {
        if (StringUtil.isNullOrEmpty(localPath)) {
            this.localPath = null;
        } else if (localPath.startsWith(FILE_PROTOCOL)) {
            this.localPath = localPath.substring(FILE_PROTOCOL.length());
        } else {
            this.localPath = localPath;
        }
        // Turning empty strings into null lets the later null checks cover both cases.
        this.remoteUrl = StringUtil.isNullOrEmpty(remoteUrl) ? null : remoteUrl;
        this.mimeType = StringUtil.isNullOrEmpty(mimeType) ? null : mimeType;
    }

    /**
     * @param t an item's row, or null
     * @return the location of the item's preview
     */
    public static FileLocation createPreviewLocationFromTuple(Tuple t) {
        return fromTuple(t, "preview_path", "preview_remote_url", false);
    }

    /**
     * @param t an item's row, or null
     * @return the location of the item's thumbnail
     */
    public static FileLocation createThumbnailLocationFromTuple(Tuple t) {
        return fromTuple(t, "thumbnail_path", "thumbnail_remote_url", false);
    }

    /**
     * @param t an item's row, or null
     * @return the location of the item itself, with its MIME type
     */
    public static FileLocation createFullItemLocationFromTuple(Tuple t) {
        return fromTuple(t, "item_path", "item_remote_url", true);
    }

    private static FileLocation fromTuple(Tuple t, String localCol, String remoteCol, boolean withMime) {
        if (t == null) {
            // A null row gives a location with nothing in it: not local, not remote, and with a
            // null playable path.
            return new FileLocation(null, null, null);
        }
        String local = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(localCol));
        String remote = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(remoteCol));
        // Only the full item reads the mime column; previews and thumbnails keep null, so
        // getOrInferMimeType goes by their extension.
        String mime = withMime ? t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("mime")) : null;
        return new FileLocation(local, remote, mime);
    }

    /**
     * @return true if the file is on the device
     */
    public boolean isLocal() {
        // Checks the file system on every call, so the answer changes once the file is downloaded
        // or deleted.
        return localPath != null && new File(localPath).exists();
    }

    /**
     * @return true if the file is on the server
     */
    public boolean isRemote() {
        return remoteUrl != null;
    }

    /**
     * @return true if the file is on the server and not on the device
     */
    public boolean isRemoteOnly() {
        return !isLocal() && isRemote();
    }

    /**
     * @return the path of the local file (without "file://"), or null if it is not on the device
     */
    public String getLocalPath() {
        // Null also when a path is known but the file is not there.
        return isLocal() ? localPath : null;
    }

    /**
     * @return the remote URL, or null
     */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * @return the local path if the file is on the device, else the remote URL (null if neither)
     */
    public String getPlayablePath() {
        // Prefers the device copy; the remote URL is used only when no local file exists.
        return isLocal() ? localPath : remoteUrl;
    }

    /**
     * @return the MIME type of the row, else the one of the file's extension, else null
     */
    public String getOrInferMimeType() {
        if (mimeType != null) {
            return mimeType;
        }
        String path = getPlayablePath();
        if (path == null) {
            return null;
        }
        // The extension comes from the path that would be played and is lowercased before the
        // lookup, so "A.JPG" is looked up as "jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (StringUtil.isNullOrEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getInstance().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public boolean equals(Object o) {
        if (!(o instanceof FileLocation)) {
            return false;
        }
        FileLocation other = (FileLocation) o;
        // The MIME type is not compared, so two equal locations may carry different types.
        return StringUtil.areEqualOrBothNull(localPath, other.localPath)
                && StringUtil.areEqualOrBothNull(remoteUrl, other.remoteUrl);
    }

    public int hashCode() {
        // Built from the same two fields that equals compares, so equal locations have equal
        // hashes.
        return (localPath == null ? 0 : localPath.hashCode()) * 31
                + (remoteUrl == null ? 0 : remoteUrl.hashCode());
    }

    public String toString() {
        return "FileLocation[local=" + localPath + ", remote=" + remoteUrl + ", mime=" + mimeType + "]";
    }
}
