/*
 * Keeps a media source's enabled flag and first-scan flag in a private SharedPreferences file
 * named after the source's sync config, and tracks which settings version that file was written
 * with. load must run before commit, because it opens the preferences; commit writes both flags
 * with the current VERSION, which clears isUpgradePending. Subclasses such as
 * FileSourcePluginConfig build their upgrade checks on storedVersion.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

/**
 * The settings of a media source, kept in the shared preferences "source_&lt;name&gt;": whether the
 * source is enabled and whether its first scan has been done. The maximum item size comes from
 * the source and is not stored.
 */
public class MediaSourcePluginConfig extends SourcePluginConfig {

    private static final String TAG_LOG = MediaSourcePluginConfig.class.getSimpleName();

    private static final String PREFS_PREFIX = "source_";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FIRST_SCAN_DONE = "firstScanDone";
    private static final String KEY_VERSION = "version";

    /** The version of the stored settings written by this release. */
    protected static final int VERSION = 2;

    private final Context context;
    protected final SourcePlugin sourcePlugin;
    protected final Customization customization;
    protected final Configuration configuration;

    private SharedPreferences prefs;
    private boolean firstScanDone;

    /**
     * The version of the settings found by load: 0 when the settings were written by a release
     * that stored no version, -1 when nothing was stored.
     */
    protected int storedVersion = -1;

    /**
     * @param context the context that holds the shared preferences
     * @param sourcePlugin the source
     * @param customization the product's fixed choices
     * @param configuration the application's settings
     */
    public MediaSourcePluginConfig(Context context, SourcePlugin sourcePlugin,
                                   Customization customization, Configuration configuration) {
        this.context = context;
        this.sourcePlugin = sourcePlugin;
        this.customization = customization;
        this.configuration = configuration;
    }

    /**
     * Reads the stored settings of the source.
     *
     * @param sc the configuration of the source's sync, which names the settings
     */
    public void load(SourceConfig sc) {
        prefs = context.getSharedPreferences(PREFS_PREFIX + sc.getName(), Context.MODE_PRIVATE);
        // With no stored value the source starts enabled and its first scan counts as not done, so
        // a fresh install scans and syncs.
        enabled = prefs.getBoolean(KEY_ENABLED, true);
        firstScanDone = prefs.getBoolean(KEY_FIRST_SCAN_DONE, false);
        // A stored version wins. If there is no version but the file holds other keys, the version
        // is taken as 0; an empty file leaves storedVersion at -1.
        if (prefs.contains(KEY_VERSION)) {
            storedVersion = prefs.getInt(KEY_VERSION, 0);
        } else if (!prefs.getAll().isEmpty()) {
            storedVersion = 0;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Loaded settings of " + sc.getName() + ": enabled=" + enabled
                    + " firstScanDone=" + firstScanDone + " version=" + storedVersion);
        }
    }

    /**
     * @return true if the loaded settings were written by a release before this one, so the
     *         stored metadata may need an upgrade; false once the settings are committed
     */
    public boolean isUpgradePending() {
        // For example, a stored version of 0 or 1 gives true, while -1 (nothing stored) and 2 (the
        // current VERSION) give false.
        return storedVersion >= 0 && storedVersion < VERSION;
    }

    /**
     * Writes the settings to the storage.
     */
    public void commit() {
        // prefs is set only by load, so calling commit before load throws.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ENABLED, enabled);
        editor.putBoolean(KEY_FIRST_SCAN_DONE, firstScanDone);
        editor.putInt(KEY_VERSION, VERSION);
        // commit writes synchronously, so the settings are on disk before storedVersion changes.
        editor.commit();
        storedVersion = VERSION;
    }

    /**
     * @param maxItemSize the maximum size of an item in bytes; 0 or less means no limit
     */
    public void setMaxItemSize(long maxItemSize) {
        // maxItemSize is an inherited field that load and commit neither read nor write, so it
        // holds only in memory for this run.
        this.maxItemSize = maxItemSize;
    }

    /**
     * @return true once the first scan of the source's directories has completed
     */
    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    /**
     * @param firstScanDone false to have the next scan import the items again
     */
    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
    }
}
