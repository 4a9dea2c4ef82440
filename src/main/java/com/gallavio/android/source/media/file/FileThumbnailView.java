/*
 * Draws a file item as a text tile. setItem splits the stored name into base name and extension,
 * shows both in labels, and colors the fixed image by extension through the customization; there
 * is no image thumbnail or placeholder. isThumbnailUpdated also reports a change when the name
 * differs, because the name drives the labels, the color and the view tag.
 */
package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;

public class FileThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = FileThumbnailView.class.getSimpleName();

    public FileThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.filethumbnail_laythumb;
    }
    
    @Override
    protected int getThumbnailImageResourceId() {
        // There is no image thumbnail or placeholder for files, so both of these ids are
        // undefined. Only the fixed image is used.
        return RESOURCE_UNDEFINED;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return RESOURCE_UNDEFINED;
    }

    @Override
    public void setItem(Tuple item) {
        this.item = item;
        
        String fullName = item.getStringField(item.getColIndexOrThrow("name"));
        
        String fileName = fullName;
        String fileExtension = "";
        // Splits at the last dot. "archive.tar.gz" gives name "archive.tar" and extension "gz". A
        // name without a dot keeps the whole name and an empty extension, and ".env" gives an
        // empty name.
        int sep = fullName.lastIndexOf('.');
        if (sep >= 0) {
            fileExtension = fullName.substring(sep+1);
            fileName = fullName.substring(0, sep);
        }
       
        TextView textView = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
        textView.setText(fileExtension.toUpperCase());
        TextView nameView = (TextView) findViewById(R.id.filethumbnail_lblfilename);
        nameView.setText(fileName);
        
        // Shorten the name if it is too long
        addEllipsizeIfNeeded(nameView);
        
        updateMarks();
        setColor(fileExtension);

        // The view tag is "Thumb" plus the full stored name, including the extension.
        setTag("Thumb" + item.getStringField(item.getColIndexOrThrow("name")));

        
    
    }
    private void setColor(String fileExtension) {
        AppInitializer appInitializer = AppInitializer.getInstance(getActivity());
        // The customization returns a color resource id, which is resolved through
        // getResources().getColor before it is applied.
        int color = appInitializer.getCustomization().getFileThumbnailIconColor(fileExtension);

        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        thumbFixedImage.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Checks if the thumbnail, thumbnail size or name has been updated with the values
     * of the updatedItem.
     *
     * @param updatedItem the item with which we may have difference
     * @return true if the thumbnail is changed, false otherwise
     */
    @Override
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        boolean result = super.isThumbnailUpdated(updatedItem);
        int nameIdx = item.getColIndexOrThrow("name");
        // An undefined name in the update means the name did not change, so the names are compared
        // only when it is defined.
        if(!updatedItem.isUndefined(nameIdx)) {
            String currentName = item.getStringField(nameIdx);
            String updatedName = updatedItem.getStringField(nameIdx);
            result |= !currentName.equals(updatedName);
        }
        return result;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // No bitmap comes from a native provider; the tile is drawn from text and color alone.
        return null;
    }
}
