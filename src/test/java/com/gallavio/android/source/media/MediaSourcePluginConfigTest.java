/*
 * Loads FileSourcePluginConfig objects by name and checks two stored flags. The first-scan flag
 * must survive a commit and reload, and settings found without a stored version must report the
 * Testarossa upgrade as pending until they are committed once. Each load builds a new config
 * object, so every assertion reads back what was written to the preferences.
 */
package com.gallavio.android.source.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallavio.android.source.media.file.FileSourcePluginConfig;
import com.gallavio.sync.SourceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSourcePluginConfigTest {

    /**
     * The other three constructor arguments are null, and the name is passed as both the first and
     * the third SourceConfig argument.
     */
    private FileSourcePluginConfig load(String name) {
        FileSourcePluginConfig config = new FileSourcePluginConfig(RuntimeEnvironment.getApplication(),
                null, null, null);
        config.load(new SourceConfig(name, "application/*", name));
        return config;
    }

    @Test
    public void firstScanFlagSurvivesAndOldSettingsAskForTheFilesUpgrade() {
        FileSourcePluginConfig fresh = load("files");
        assertFalse(fresh.isFirstScanDone());
        assertFalse(fresh.isTestarossaUpgradePending());
        fresh.setFirstScanDone(true);
        fresh.commit();
        assertTrue(load("files").isFirstScanDone());

        // Settings written by a release before Testarossa, which stored no version
        RuntimeEnvironment.getApplication().getSharedPreferences("source_music", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", false).commit();
        // Only "enabled" was written to the source_music preferences, and load("music") reads it
        // back as disabled.
        FileSourcePluginConfig old = load("music");
        assertFalse(old.getEnabled());
        assertTrue(old.isTestarossaUpgradePending());
        // Committing the old settings once is what makes the next load stop reporting the upgrade.
        old.commit();
        assertFalse(load("music").isTestarossaUpgradePending());
    }
}
