/*
 * Square thumbnail for a music track: setItem shows the title and artist and paints the fixed
 * image with a colour picked from a resource array. Any playing-state calls are passed on to a
 * PluginToMarkAsPlaying helper bound to this view. The view has no image or placeholder resource
 * and no provider bitmap, so the coloured fixed image is the only artwork. isThumbnailUpdated also
 * treats a changed name as an update.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public class MusicSquareThumbnailView extends MediaThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = MusicSquareThumbnailView.class.getSimpleName();

    /**
     * Built with this view as its root, so the helper finds its tagged child views inside this
     * thumbnail.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    /**
     * Creates a new view instance
     * @param context the activity hosting the view
     * @param summaryView true if the view will be used to display items thumbnails in the
     * source summary page, false otherwise
     * @param useRoundedCornersInDetailedView if true, two rounded corners of the image will be
     * displayed when the view is used in the source detailed view
     */
    public MusicSquareThumbnailView(Activity context, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(context, summaryView, useRoundedCornersInDetailedView);
        pluginToMarkAsPlaying = new PluginToMarkAsPlaying(context, this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.musicthumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        // No thumbnail image resource; the fixed image below is used instead.
        return RESOURCE_UNDEFINED;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return RESOURCE_UNDEFINED;
    }

    @Override
    public void setItem(Tuple item) {
        // Kept so isThumbnailUpdated can compare against the currently shown item.
        this.item = item;

        String name = "";
        // Falls back to the file name without its extension when no track title was stored.
        String title = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackTitle"));
        if (StringUtil.isNullOrEmpty(title)) {
            title = StringUtil.removeExtensionFromFilename(item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name")));
        }
        String artist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));

        TextView tv = (TextView) findViewById(R.id.musicthumbnail_lbltitle);
        // Each label is hidden when its text is empty and shown trimmed otherwise. Only the title
        // gets ellipsizing.
        if (StringUtil.isNullOrEmpty(title)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            name += title.trim();
            tv.setText(title.trim());
            addEllipsizeIfNeeded(tv);
        }

        tv = (TextView) findViewById(R.id.musicthumbnail_lblartist);
        if (StringUtil.isNullOrEmpty(artist)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            name += artist.trim();
            tv.setText(artist.trim());
        }

        String[] allColors = getResources().getStringArray(R.array.music_colors);
        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        // Colour index is the item size modulo the array length, so size 1234 with 5 colours picks
        // entry 4. The same size always gets the same colour.
        int colorNumber = (int) (item.getLongField(item.getColIndexOrThrow("size")) % allColors.length);
        // The fixed image may be absent from the layout, in which case no colour is set.
        if (thumbFixedImage != null) {
            thumbFixedImage.setBackgroundDrawable(new ColorDrawable(Color.parseColor(allColors[colorNumber])));
        }

        updateMarks();

        // Tag is "Thumb" followed by the item name.
        setTag("Thumb"+item.getStringField(item.getColIndexOrThrow("name")));
    }
    
    @Override
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        // Result is true if the superclass sees a change or the name differs. The name is compared
        // only when the updated tuple defines it.
        boolean result = super.isThumbnailUpdated(updatedItem);
        
        int nameIdx = item.getColIndexOrThrow("name");
        if(!updatedItem.isUndefined(nameIdx)) {
            String currentName = item.getStringField(nameIdx);
            String updatedName = updatedItem.getStringField(nameIdx);
            result |= !currentName.equals(updatedName);
        }
        
        return result;
    }
    
    /**
     * Music items have no provider thumbnail.
     * @param itemId the id of the media item
     * @return always null
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    public void markAsPlaying() {
        pluginToMarkAsPlaying.markAsPlaying();
    }

    @Override
    public void markAsPreparing() {
        pluginToMarkAsPlaying.markAsPreparing();
    }

    @Override
    public void markAsNonPlaying() {
        pluginToMarkAsPlaying.markAsNonPlaying();
    }

}
