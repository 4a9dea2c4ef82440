/*
 * Music variant of GallavioMediaSyncSource that adds no members. All behaviour is inherited, from
 * extension filtering and thumbnail naming to upload tracking and restoring missing files.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.sync.SourceConfig;

import java.util.Vector;

/**
 * The sync source of the music tracks.
 */
public class GallavioMusicSyncSource extends GallavioMediaSyncSource {

    /**
     * See {@link GallavioMediaSyncSource#GallavioMediaSyncSource(SourceConfig, MediaTracker,
     * String, String, String, Vector, MediaMetadata, Labels, LabelMembership, Folders,
     * Controller)}.
     */
    public GallavioMusicSyncSource(SourceConfig config, MediaTracker tracker, String dataDirectory,
                                   String tempDirectory, String storeToDirectory,
                                   Vector<String> monitoredDirectories, MediaMetadata mediaMetadata,
                                   Labels labels, LabelMembership labelMembership, Folders folders,
                                   Controller controller) {
        // Passes all eleven arguments through unchanged and in the same order, so an instance
        // differs from its siblings only by what it is constructed with.
        super(config, tracker, dataDirectory, tempDirectory, storeToDirectory, monitoredDirectories,
              mediaMetadata, labels, labelMembership, folders, controller);
    }
}
