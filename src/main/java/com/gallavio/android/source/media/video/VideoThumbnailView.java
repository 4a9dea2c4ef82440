/*
 * Renders a video item as a thumbnail cell by giving the shared media thumbnail view the video
 * layout, view ids and placeholder, and by loading provider thumbnails from the video store.
 * Outside summary mode it shows a duration label, which setItem fills from the duration column.
 * isThumbnailUpdated extends the base check by comparing the held item's thumbnail path, duration,
 * size and name against an incoming one.
 */
package com.gallavio.android.source.media.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * Implements a thumbnail view that contains information for a VideoEntry.
 * In the non-summary view videos are rendered with also duration
 */
public class VideoThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = VideoThumbnailView.class.getSimpleName();

    public VideoThumbnailView(Activity activity, Boolean forSummary, Boolean useRoundedCornersInDetailedView) {
        super(activity, forSummary, useRoundedCornersInDetailedView);
    }

    /**
     * Returns the id of the layout to be inflated
     */
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    protected int getThumbnailResourceId() {
        return R.id.videothumbnail_laythumb;
    }

    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    protected int getThumbnailFixedImageResourceId() {
        // Videos use no fixed image overlay, so the undefined marker is returned.
        return RESOURCE_UNDEFINED;
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgvideo;
    }

    /**
     * Basic configuration for this widget.
     *
     */
    @Override
    protected ImageView buildView(Activity containerActivity) {

        ImageView imageThumbnail = super.buildView(containerActivity);

        // The duration container is made visible only in the detailed view; in summary mode it is
        // left as inflated.
        if (!isSummaryView()) {
            findViewById(R.id.videothumbnail_layduration).setVisibility(View.VISIBLE);
        }
        return imageThumbnail;
    }

    /**
     * Sets a new item in the view.
     *
     * @param row the tuple item
     */
    public void setItem(Tuple row) {
        super.setItem(row);
        
        // An undefined duration, or one of zero or less, leaves the label as it was; positive
        // values are turned into text by StringUtil.getStringDuration.
        if (!row.isUndefined(row.getColIndexOrThrow("duration"))) {
            Long d = row.getLongField(row.getColIndexOrThrow("duration"));
            long dur = d.longValue();
            if(dur > 0) {
                String duration = StringUtil.getStringDuration(dur);
                TextView durationLabel = (TextView)findViewById(R.id.videothumbnail_lblduration);
                durationLabel.setText(duration);
            }
        }
    }

    /**
     * Gets a thumbnail from the video provider
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // MICRO_KIND requests the platform's smallest square thumbnail kind, and the result is
        // handed back as returned.
        return android.provider.MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
                                                                                  itemId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
    }

    /**
     * A video item is updated only if the duration, thumbnail etc have changed.
     */
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        boolean updated = super.isThumbnailUpdated(updatedItem);
        
        // Column indexes are taken from the held item and reused on updatedItem, so both tuples
        // must share one column layout.
        int thumbnailPathCol = item.getColIndexOrThrow("thumbnail_path");
        int durationCol = item.getColIndexOrThrow("duration");
        int sizeCol = item.getColIndexOrThrow("size");    
        int nameCol = item.getColIndexOrThrow("name");   


        // check thumbnail path, duration, size and name
        if (!updatedItem.isUndefined(thumbnailPathCol)) {
            String currentThumbnailPath = item.getStringFieldOrNullIfUndefined(thumbnailPathCol);
            String newThumbnailPath = updatedItem.getStringField(thumbnailPathCol);
            updated |= !newThumbnailPath.equals(currentThumbnailPath);
        }
        
        if (!updatedItem.isUndefined(durationCol)) {
            Long currentDur = item.getLongField(durationCol);
            Long newDur = updatedItem.getLongField(durationCol);
            updated |= !currentDur.equals(newDur);            
        }
        
        if (!updatedItem.isUndefined(sizeCol)) {
            long currentSize = item.getLongField(sizeCol);
            long newSize = updatedItem.getLongField(sizeCol);
            updated |= currentSize != newSize;
        }

        if (!updatedItem.isUndefined(nameCol)) {
            String currentName = item.getStringField(nameCol);
            String newName = updatedItem.getStringField(nameCol);
            updated |= !currentName.equals(newName);            
        }
        
        return updated;
    }       
}
