/*
 * Sets up the pictures source's timeline grid, whose no-argument constructor passes a fixed value
 * to setSourcePlugin.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

/**
 * The timeline grid of the pictures source, shown when the user browses it.
 */
public class PictureChronologicalView extends AndroidChronologicalSourceView {

    /**
     * Created by the main screen from the source's detailed widget class.
     */
    public PictureChronologicalView() {
        setSourcePlugin(16);
    }
}
