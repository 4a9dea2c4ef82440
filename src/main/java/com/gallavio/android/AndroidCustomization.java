/*
 * Fills in the platform-specific values that the shared Customization asks for. Icons come back as
 * Bitmaps wrapping drawable resource ids, and colours come back as colour resource ids. A file's
 * kind is decided by the inherited isAudio, isVideo, isPicture, isDocument and isArchive checks.
 * These are tried in a fixed order, and anything no check claims falls back to the generic file
 * icon or the "other" colour.
 */
package com.gallavio.android;

import com.gallavio.androidsync.R;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.Bitmap;

/**
 * The Android values of the Customization: icons are drawable resources and colours are colour
 * resources.
 */
public class AndroidCustomization extends Customization {

    /**
     * @param sourceId the id of a media source (16 pictures, 128 videos, 256 files, 512 music)
     * @return the drawable of the source's items; the generic file icon for other ids
     */
    @Override
    public Bitmap getSourcePlaceHolderIcon(int sourceId) {
        // The files source (256) and any unknown id have no case, so both get the generic file
        // icon. For example, 256 reaches default and gives openitem_imgfile_generic.
        switch (sourceId) {
            case 16:
                return new Bitmap(R.drawable.common_imgpicture);
            case 128:
                return new Bitmap(R.drawable.common_imgvideo);
            case 512:
                return new Bitmap(R.drawable.common_imgmusic);
            default:
                return new Bitmap(R.drawable.openitem_imgfile_generic);
        }
    }

    /**
     * @return the drawable of the powered-by logo
     */
    @Override
    public Bitmap getPoweredByLogo() {
        return new Bitmap(R.drawable.about_imgpoweredby);
    }

    /**
     * @param extension a file name extension, without the dot
     * @return the drawable of the file's kind (music, video, picture), else the generic file icon
     */
    @Override
    public Bitmap getFilePreviewIcon(String extension) {
        // The first matching check wins, so an extension that counts as both audio and video gets
        // the music icon.
        if (isAudio(extension)) {
            return new Bitmap(R.drawable.common_imgmusic);
        } else if (isVideo(extension)) {
            return new Bitmap(R.drawable.common_imgvideo);
        } else if (isPicture(extension)) {
            return new Bitmap(R.drawable.common_imgpicture);
        } else {
            return new Bitmap(R.drawable.openitem_imgfile_generic);
        }
    }

    /**
     * @param extension a file name extension, without the dot
     * @return the colour resource of the file's kind
     */
    @Override
    public int getFileThumbnailIconColor(String extension) {
        // The same order as the preview icon, plus documents and archives, so six colour kinds map
        // onto only four preview icons.
        if (isAudio(extension)) {
            return R.color.file_thumb_audio;
        } else if (isVideo(extension)) {
            return R.color.file_thumb_video;
        } else if (isPicture(extension)) {
            return R.color.file_thumb_picture;
        } else if (isDocument(extension)) {
            return R.color.file_thumb_document;
        } else if (isArchive(extension)) {
            return R.color.file_thumb_archive;
        } else {
            // This is a resource id, not an ARGB value; the caller must resolve it through
            // Resources.
            return R.color.file_thumb_other;
        }
    }
}
