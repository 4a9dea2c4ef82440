/*
 * Adds seven track columns to the ones MediaMetadata defines. The name and type arrays are
 * parallel: entry i of one describes entry i of the other.
 */
package com.gallavio.client.source;

import com.gallavio.storage.TableSchema;

/**
 * The metadata of music tracks: the common columns and the track tags.
 */
public class MusicMetadata extends MediaMetadata {

    /**
     * @param source the music source
     */
    public MusicMetadata(SourcePlugin source) {
        super(source);
    }

    protected String[] getExtraColumnNames() {
        return new String[] { "trackTitle", "trackAlbum", "trackArtist", "trackNumber",
                              "trackGenre", "trackDuration", "trackCodec" };
    }

    /**
     * Same length and order as getExtraColumnNames: trackDuration, the sixth, is the only
     * TYPE_LONG column.
     */
    protected int[] getExtraColumnTypes() {
        return new int[] { TableSchema.TYPE_STRING, TableSchema.TYPE_STRING, TableSchema.TYPE_STRING,
                           TableSchema.TYPE_STRING, TableSchema.TYPE_STRING, TableSchema.TYPE_LONG,
                           TableSchema.TYPE_STRING };
    }
}
