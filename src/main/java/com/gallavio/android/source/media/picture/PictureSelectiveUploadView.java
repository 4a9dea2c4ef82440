/*
 * Sets up the pictures grid used to pick uploads, passing setSourcePlugin the same fixed value as
 * the pictures timeline view.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;

/**
 * The timeline grid of the pictures that can be picked for upload, shown by the selective
 * upload screen.
 */
public class PictureSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    /**
     * Created by the selective upload screen from the source's selective upload widget class.
     */
    public PictureSelectiveUploadView() {
        setSourcePlugin(16);
    }
}
