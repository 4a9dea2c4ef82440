/*
 * Supplies the image step of the shared thumbnail task. For media sources it makes the thumbnail
 * and then the preview into the same update row; for any other source it creates nothing.
 */
package com.gallavio.android.controller;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.CreateThumbnailsTask;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Creates the thumbnail and the preview of a media item with its source's image tools.
 */
public class AndroidCreateThumbnailsTask extends CreateThumbnailsTask {

    /**
     * @param table the metadata table of the item
     * @param item the item's row, with its key and item_path
     * @param sourcePlugin the source of the item
     */
    public AndroidCreateThumbnailsTask(Table table, Tuple item, AndroidSourcePlugin sourcePlugin) {
        super(table, item, sourcePlugin);
    }

    protected void createThumbnails(Tuple update, boolean isExcluded) {
        // A source that is not a MediaSourcePlugin is skipped without any error or log. isExcluded
        // is passed unchanged to both calls.
        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin media = (MediaSourcePlugin) sourcePlugin;
            media.createThumbnail(update, isExcluded);
            media.createPreview(update, isExcluded);
        }
    }
}
