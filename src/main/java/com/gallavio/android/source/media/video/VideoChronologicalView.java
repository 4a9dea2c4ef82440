/*
 * Sets up the videos source's timeline grid, whose no-argument constructor passes a fixed value to
 * setSourcePlugin.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

/**
 * The timeline grid of the videos source, shown when the user browses it.
 */
public class VideoChronologicalView extends AndroidChronologicalSourceView {

    /**
     * Created by the main screen from the source's detailed widget class.
     */
    public VideoChronologicalView() {
        setSourcePlugin(128);
    }
}
