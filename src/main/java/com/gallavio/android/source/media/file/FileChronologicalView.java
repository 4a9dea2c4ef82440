/*
 * Sets up the files source's timeline grid, whose constructor passes a fixed value to
 * setSourcePlugin.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

/**
 * The timeline grid of the files source, shown when the user browses it.
 */
public class FileChronologicalView extends AndroidChronologicalSourceView {

    /**
     * Created by the main screen from the source's detailed widget class.
     */
    public FileChronologicalView() {
        setSourcePlugin(256);
    }
}
