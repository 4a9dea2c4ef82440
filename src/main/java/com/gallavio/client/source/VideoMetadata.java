/*
 * Gives MediaMetadata one extra column for videos, named duration and typed TableSchema.TYPE_LONG,
 * as a names array and a types array that line up by position.
 */
package com.gallavio.client.source;

import com.gallavio.storage.TableSchema;

/**
 * The metadata of videos: the common columns and the duration.
 */
public class VideoMetadata extends MediaMetadata {

    /**
     * @param source the videos source
     */
    public VideoMetadata(SourcePlugin source) {
        super(source);
    }

    protected String[] getExtraColumnNames() {
        return new String[] { "duration" };
    }

    protected int[] getExtraColumnTypes() {
        return new int[] { TableSchema.TYPE_LONG };
    }
}
