/*
 * Adds a base directory to the media source settings, plus a check for the Testarossa move that
 * relies on the inherited version tracking.
 */
package com.gallavio.android.source.media.file;

import android.content.Context;

import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePlugin;

/**
 * The settings of a source of files kept in one base directory.
 */
public class FileSourcePluginConfig extends MediaSourcePluginConfig {

    /**
     * Held only in memory: the inherited load and commit neither read nor write it, so the owner
     * has to set it on each run.
     */
    private String baseDirectory;

    /**
     * See {@link MediaSourcePluginConfig#MediaSourcePluginConfig(Context, SourcePlugin,
     * Customization, Configuration)}.
     */
    public FileSourcePluginConfig(Context context, SourcePlugin sourcePlugin,
                                  Customization customization, Configuration configuration) {
        super(context, sourcePlugin, customization, configuration);
    }

    /**
     * @param baseDirectory the directory of the source's files
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * @return the directory of the source's files
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * The "Testarossa" release moved the files out of the old MediaHub-Files directory. The move
     * is pending when the loaded settings were written by a release before it, which stored no
     * version; it is no longer pending once the settings are committed.
     *
     * @return true if the files must be moved
     */
    public boolean isTestarossaUpgradePending() {
        // This returns true for any stored version from 0 up to, but not including, VERSION. It
        // returns false when nothing was stored, and it returns false after commit, which sets the
        // stored version to VERSION.
        return isUpgradePending();
    }
}
