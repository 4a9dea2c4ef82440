package com.gallavio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Media helpers over the Android media provider and the file system: provider queries, the
 * creation of thumbnails and resized images, the device's storages and DCIM folders, music
 * metadata and conversions between dip and pixels.
 */
public class MediaUtils {

    /**
     * Tag passed to every Log call in this class: the class's simple name.
     */
    private static final String TAG_LOG = MediaUtils.class.getSimpleName();

    /**
     * Prefix removed by stripFileProtocol; itemExists also accepts it as a sign of a local path.
     */
    private static final String FILE_PROTOCOL = "file://";

    /**
     * Compression quality, on the 0-100 scale of Bitmap.compress, for every JPEG this class
     * writes.
     */
    private static final int JPEG_QUALITY = 85;

    /**
     * The metadata read from a music file. Every field is null when the file does not tell it.
     */
    public static class MusicContentMetadata {
        /**
         * The values are the retriever's raw strings; duration and trackNumber are not parsed into
         * numbers.
         */
        public String title;
        public String album;
        public String artist;
        public String duration;
        public String trackNumber;
        public String genre;
    }

    /**
     * Supplies the content resolver and the display metrics, and is held for the object's whole
     * lifetime.
     */
    private final Context context;

    /**
     * @param context the context used to reach the media provider and the resources
     */
    public MediaUtils(Context context) {
        this.context = context;
    }

    /**
     * Queries every item of a media provider.
     *
     * @param providerUri the content URI of the provider
     * @param sortOrder the ORDER BY clause
     * @return a cursor with the item id in column 0 and the file path in column 1, or null
     */
    public Cursor getAllMediaItemsFromProvider(Uri providerUri, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        try {
            // The caller owns the returned cursor and must close it. A null selection returns
            // every row; exceptions are logged and give null, and query itself may also return
            // null.
            return cr.query(providerUri,
                            new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                            null, null, sortOrder);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query the media provider " + providerUri, e);
            return null;
        }
    }

    /**
     * @param providerUri the content URI of the provider
     * @param path the path of the item's file
     * @return the id of the item in the provider, or -1 if the provider does not have it
     */
    public long getMediaItemIdFromProvider(Uri providerUri, String path) {
        Cursor cursor = null;
        try {
            // The path is a bound argument, so quotes in it need no escaping; when several rows
            // share the path, only the first id is used.
            cursor = context.getContentResolver().query(providerUri,
                    new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query the media provider " + providerUri, e);
        } finally {
            // The finally block closes the cursor on every exit, including the early return with
            // the id.
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * @param providerId the id of a video in the video provider
     * @return the duration of the video in milliseconds, 0 if the provider does not tell it
     */
    public long getVideoDuration(long providerId) {
        Cursor cursor = null;
        try {
            // Looks only in the external video provider; an unknown id ends at 0, just like a
            // failed query.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.VideoColumns.DURATION },
                    MediaStore.MediaColumns._ID + " = ?",
                    new String[] { String.valueOf(providerId) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the duration of video " + providerId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Writes the provider's thumbnail of a picture, resized to the given size, to a file.
     *
     * @return true if the thumbnail was written
     */
    public boolean createPictureThumbnailFromProvider(long providerId, String outFile,
                                                      int width, int height) {
        Bitmap thumb = null;
        try {
            thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    providerId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get the provider thumbnail of picture " + providerId, e);
        }
        // A missing or failed thumbnail arrives as null and makes saveScaled return false; crop is
        // always on, so the result fills the whole box.
        return saveScaled(thumb, outFile, width, height, true);
    }

    /**
     * Writes a thumbnail of a video file, taken from one of its frames, to a file.
     *
     * @return true if the thumbnail was written
     */
    public boolean createVideoThumbnail(String inFile, String outFile, int width, int height) {
        Bitmap frame = null;
        try {
            // The frame comes from the file rather than the provider; a null result for an
            // unreadable video again yields false.
            frame = ThumbnailUtils.createVideoThumbnail(stripFileProtocol(inFile),
                    MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get a frame of video " + inFile, e);
        }
        return saveScaled(frame, outFile, width, height, true);
    }

    /**
     * Writes the provider's thumbnail of a video, resized to the given size, to a file.
     *
     * @return true if the thumbnail was written
     */
    public boolean createVideoThumbnailFromProvider(long providerId, String outFile,
                                                    int width, int height) {
        Bitmap thumb = null;
        try {
            thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                    providerId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get the provider thumbnail of video " + providerId, e);
        }
        return saveScaled(thumb, outFile, width, height, true);
    }

    /**
     * Writes a resized copy of an image as JPEG.
     *
     * @param inFile the image file
     * @param outFile the file to write
     * @param width the width of the box to fit in
     * @param height the height of the box to fit in
     * @param rotation degrees to rotate the image by, clockwise
     * @param cropToSquare true to fill the whole box, cutting the image's longer side; false to
     *        fit the whole image in the box
     * @return true if the file was written
     */
    public boolean resizeImage(String inFile, String outFile, int width, int height,
                               int rotation, boolean cropToSquare) {
        // Subsampling uses the box size before rotation is applied.
        Bitmap bitmap = decodeSampled(stripFileProtocol(inFile), width, height);
        if (bitmap == null) {
            return false;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                                 bitmap.getHeight(), matrix, true);
            // createBitmap can return the same object when the matrix changes nothing, such as a
            // 360-degree rotation, so the source is recycled only when a new bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return saveScaled(bitmap, outFile, width, height, cropToSquare);
    }

    /**
     * Decodes an image file, subsampled so that it is not much bigger than the given size.
     *
     * @param path the image's path, with or without "file://"
     * @return the bitmap, or null if the file cannot be decoded
     */
    public Bitmap getScaledImageBitmap(int width, int height, String path) {
        // Uses the same power-of-two subsampling as resizeImage but does no rotation, cropping or
        // writing; the caller owns the bitmap.
        return decodeSampled(stripFileProtocol(path), width, height);
    }

    /**
     * @param itemPath the path of an item's file, with or without "file://"
     * @return true if the file is on the device
     */
    public boolean itemExists(String itemPath) {
        if (StringUtil.isNullOrEmpty(itemPath)) {
            return false;
        }
        if (!itemPath.startsWith(FILE_PROTOCOL) && !itemPath.startsWith("/")) {
            return false;
        }
        return new File(stripFileProtocol(itemPath)).exists();
    }

    /**
     * @return true if the drawable holds a bitmap that has not been recycled yet
     */
    public static boolean isRecyclable(BitmapDrawable drawable) {
        // The getBitmap calls run only after the earlier checks pass, so a null drawable or bitmap
        // gives false.
        return drawable != null && drawable.getBitmap() != null
                && !drawable.getBitmap().isRecycled();
    }

    /**
     * @return the dip value in pixels for the screen's density
     */
    public int dipToPx(int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 1.5, 10 dip is 15 px, and 7 dip is 10.5, rounded to 11 px.
        return Math.round(dip * density);
    }

    /**
     * @return the pixel value in dip for the screen's density
     */
    public int pxToDip(int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, 15 px is 7.5, rounded to 8 dip; dipToPx(8) then gives 16, so
        // the two conversions are not exact inverses.
        return Math.round(px / density);
    }

    /**
     * @return the root of each mounted storage: the primary external storage first, then the
     *         secondary ones (SD cards)
     */
    public Vector<String> getAllStorageCardsAvailable() {
        Vector<String> storages = new Vector<String>();
        // The primary storage goes first in the result, but only when it exists as a directory.
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory()) {
            storages.add(primary.getAbsolutePath());
        }
        // Returns one entry per storage the app can use; entries can be null for a storage that is
        // not available, hence the null check.
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                if (appDir == null) {
                    continue;
                }
                // The app's directory on a storage is <root>/Android/data/<package>/files
                String path = appDir.getAbsolutePath();
                // Example: /storage/sdcard1/Android/data/<package>/files gives the root
                // /storage/sdcard1. The idx > 0 test skips paths that lack the segment or begin
                // with it.
                int idx = path.indexOf("/Android/data/");
                if (idx > 0) {
                    String root = path.substring(0, idx);
                    // The contains check keeps each root once, so a root equal to the primary one
                    // is not added again.
                    if (!storages.contains(root) && new File(root).isDirectory()) {
                        storages.add(root);
                    }
                }
            }
        }
        return storages;
    }

    /**
     * @return the DCIM directory of each storage that has one
     */
    public Vector<String> getDCIMDirectoriesPath() {
        Vector<String> dirs = new Vector<String>();
        Vector<String> storages = getAllStorageCardsAvailable();
        for (String storage : storages) {
            // Roots without a DCIM folder are skipped.
            File dcim = new File(storage, Environment.DIRECTORY_DCIM);
            if (dcim.isDirectory()) {
                dirs.add(dcim.getAbsolutePath());
            }
        }
        return dirs;
    }

    /**
     * @return the folders of the DCIM directories where cameras store their items (the
     *         visible subdirectories of each DCIM directory)
     */
    public Vector<String> getDCIMBuckets() {
        Vector<String> buckets = new Vector<String>();
        for (String dcim : getDCIMDirectoriesPath()) {
            // listFiles returns null when the directory cannot be read, and that DCIM directory is
            // then skipped.
            File[] children = new File(dcim).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // Only direct subdirectories count, not nested ones; a folder is skipped if the
                // system reports it hidden or its name starts with a dot.
                if (child.isDirectory() && !child.isHidden() && !child.getName().startsWith(".")) {
                    buckets.add(child.getAbsolutePath());
                }
            }
        }
        return buckets;
    }

    /**
     * @return the DCIM bucket that holds the most recently modified file; the Camera folder of
     *         the primary storage's DCIM directory when no bucket holds a file
     */
    public String getDCIMBucketWithMostRecentItems() {
        String res = null;
        // Starting at -1 lets any file with a time of 0 or later win; the strict > keeps the first
        // bucket met on ties, in the order of getDCIMBuckets.
        long mostRecent = -1;
        for (String bucket : getDCIMBuckets()) {
            File[] files = new File(bucket).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                // Only plain files directly inside a bucket count; subfolders and their contents
                // are ignored.
                if (f.isFile() && f.lastModified() > mostRecent) {
                    mostRecent = f.lastModified();
                    res = bucket;
                }
            }
        }
        if (res == null) {
            // The fallback path is built from the primary storage whether or not that folder
            // exists.
            File dcim = new File(Environment.getExternalStorageDirectory(),
                                 Environment.DIRECTORY_DCIM);
            res = new File(dcim, "Camera").getAbsolutePath();
        }
        return res;
    }

    /**
     * Reads the tags of a music file.
     *
     * @param path the path of the file
     * @return the metadata, or null if the file cannot be read
     */
    public MusicContentMetadata getMusicMetadata(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws for a missing or unreadable file; that case logs at INFO and
            // returns null.
            retriever.setDataSource(stripFileProtocol(path));
            MusicContentMetadata res = new MusicContentMetadata();
            res.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            res.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            res.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            res.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            res.trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            res.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return res;
        } catch (Exception e) {
            // The isLoggable check avoids building the message when INFO is filtered out.
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot read the metadata of " + path, e);
            }
            return null;
        } finally {
            try {
                // release runs on success and on failure; any exception it throws is swallowed so
                // that it cannot replace the result or the first error.
                retriever.release();
            } catch (Exception e) {
                // Nothing to release
            }
        }
    }

    private String stripFileProtocol(String path) {
        // Only one leading prefix is removed; null and all other paths come back unchanged.
        if (path != null && path.startsWith(FILE_PROTOCOL)) {
            return path.substring(FILE_PROTOCOL.length());
        }
        return path;
    }

    /**
     * Decodes a file with the largest power-of-two subsampling that keeps it at least as big as
     * the requested size.
     */
    private Bitmap decodeSampled(String path, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The bounds pass reads only the image header into outWidth and outHeight and
            // allocates no pixels; an undecodable file leaves them at 0 or below, which gives
            // null.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // Example: for a 4000x3000 image and an 800x600 box, halving still fits, so sample
            // becomes 2, then 4 (1000x750). At 8 the width 500 is below 800, so the decode uses 4.
            // A box with a zero or negative side keeps sample 1, which means full size.
            while (width > 0 && height > 0
                    && bounds.outWidth / (sample * 2) >= width
                    && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            // Only OutOfMemoryError is caught here; decodeFile returns null on its own for a file
            // it cannot read.
            Log.error(TAG_LOG, "Not enough memory to decode " + path, e);
            return null;
        }
    }

    /**
     * Scales a bitmap into a width x height box and writes it as JPEG. With crop the bitmap fills
     * the box and its longer side is cut in the middle; without it the whole bitmap fits in the
     * box and keeps its proportions.
     */
    private boolean saveScaled(Bitmap bitmap, String outFile, int width, int height, boolean crop) {
        // No file is created when there is no bitmap or the box has no area.
        if (bitmap == null || width <= 0 || height <= 0) {
            return false;
        }
        Bitmap out;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (crop) {
            // Example: a 1000x500 bitmap into a 100x100 box gives scale max(0.1, 0.2) = 0.2, a
            // centred 500x500 crop starting at x 250, y 0, then scaled to 100x100. Math.min keeps
            // the crop inside the bitmap after rounding.
            float scale = Math.max((float) width / bw, (float) height / bh);
            int cw = Math.min(bw, Math.round(width / scale));
            int ch = Math.min(bh, Math.round(height / scale));
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
            out = Bitmap.createScaledBitmap(cropped, width, height, true);
        } else {
            // Capping scale at 1 means the image is never enlarged: 1000x500 in a 100x100 box
            // gives scale 0.1 and 100x50, while a 50x50 image stays 50x50. Math.max keeps each
            // side at least 1 pixel for very thin images.
            float scale = Math.min(1f, Math.min((float) width / bw, (float) height / bh));
            out = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bw * scale)),
                                            Math.max(1, Math.round(bh * scale)), true);
        }
        OutputStream os = null;
        try {
            File f = new File(outFile);
            // Missing parent directories are created, and an existing file at outFile is
            // overwritten.
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            os = new FileOutputStream(f);
            // compress reports its own failure as false; the stream is closed in finally on every
            // path.
            return out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot write " + outFile, e);
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Already reported
                }
            }
        }
    }
}
