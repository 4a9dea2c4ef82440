/*
 * Thumbnail view for picture items: it provides the picture layout, view ids and placeholder
 * drawable to MediaThumbnailView, and loads micro thumbnails from the media provider.
 * isThumbnailUpdated adds checks on thumbnail path and file size to the base class's check, so a
 * changed picture gets its thumbnail redrawn.
 */
package com.gallavio.android.source.media.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;

public class PictureThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = PictureThumbnailView.class.getSimpleName();
    
    public PictureThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.picturethumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // Pictures have no fixed overlay image, so RESOURCE_UNDEFINED is returned.
        return RESOURCE_UNDEFINED;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgpicture;
    }
    
    @Override
    protected Bitmap getThumbnailFromProvider(long itemIdInProvider) {

        // MICRO_KIND asks the provider for its smallest square thumbnail. No BitmapFactory options
        // are passed.
        return MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                itemIdInProvider,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                null);
    }

    /**
     * The base class's result is combined with |=, so any single difference makes the result true.
     * For example, the same thumbnail path with a size of 1000 against 1200 returns true.
     */
    public boolean isThumbnailUpdated(Tuple newItem) {
        boolean res = super.isThumbnailUpdated(newItem);
        
        int columnThumbnailPath = item.getColIndexOrThrow("thumbnail_path");
        int columnSize = item.getColIndexOrThrow("size");
        
        // Columns left undefined in newItem are skipped and count as unchanged. If the current
        // path is undefined, it reads as null, equals gives false, and a defined new path counts
        // as a change.
        if (!newItem.isUndefined(columnThumbnailPath)) {
            String thumbnailPath = item.getStringFieldOrNullIfUndefined(columnThumbnailPath);
            String newThumbnailPath = newItem.getStringField(columnThumbnailPath);
            res |= !newThumbnailPath.equals(thumbnailPath);
        }
        
        if (!newItem.isUndefined(columnSize)) {
            long size = item.getLongField(columnSize);
            long newSize = newItem.getLongField(columnSize);
            res |= size != newSize;
        }

        return res;
    }
}
