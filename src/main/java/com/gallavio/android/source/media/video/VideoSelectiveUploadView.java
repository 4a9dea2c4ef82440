/*
 * A selective upload view whose only own work is choosing its source: the constructor passes
 * plugin id 128 to setSourcePlugin, and all other behaviour comes from
 * AndroidSourceSelectiveUploadView.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;

/**
 * The timeline grid of the videos that can be picked for upload, shown by the selective upload
 * screen.
 */
public class VideoSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    /**
     * Created by the selective upload screen from the source's selective upload widget class.
     */
    public VideoSelectiveUploadView() {
        setSourcePlugin(128);
    }
}
