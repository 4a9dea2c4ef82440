/*
 * Configures the audio media source: init fills in labels, the external audio content URI and the
 * UI classes, then marks setup as done. setupSyncSource and setupSourcePluginConfig both build on
 * the store-to directory. The sync source watches only that directory and accepts three file
 * extensions. The plugin config creates the directory if it is missing and uses it as the base
 * directory. addSpecificMetadata reads tags from each track file and writes non-empty values into
 * the metadata tuple's track columns. When the file has no title, the file name without its
 * extension is used instead.
 */
package com.gallavio.android.source.media.music;

import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.GallavioMusicSyncSource;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.MediaOrderedView;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.MusicMetadata;
import com.gallavio.client.source.MusicOrderedView;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.platform.FileAdapter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Source plugin for music items
 */
public class MusicSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = MusicSourcePlugin.class.getSimpleName();

    /**
     * Substring that isMimeTypeOrUriSupported looks for in a content URI, such as the path segment
     * of an external audio media URI.
     */
    private final String AUDIO_URI = "audio/media";

    /**
     * Media items (audio) with these audio codecs are not supported
     */
    private final String [] codecsNotSupported = {"alac"};

    public MusicSourcePlugin() {
        super(512, "music");
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new LinkToBackgroundMediaPlayer(controller, this);
    }

    @Override
    public void init(Controller controller) {
        // The superclass is initialised first, so the setters below only override what it set up.
        super.init(controller);

        setSapiDataType("audio");
        setSaveOptionLabel(localization.getLanguage("share_option_save_to_device"));
        setEmptyHint(localization.getLanguageWithSource("placeholder_empty_view", getTag()));
        setSavingItemsUserMessageKey("share_option_save_to_device_user_message");
        setSaveItemsCompletedUserMessageKey("share_option_save_to_device_completed_user_message");
        setSaveItemsFailedUserMessageKey("share_option_save_to_device_failed_user_message");
        // Audio items come from the device's external MediaStore audio collection.
        setProviderUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // CLASSES ASSOCIATED TO THIS PLUGIN
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSettingsUIClass(MusicSourceSettingsView.class);
        setSourceDetailedWidgetClass(MusicFullView.class);
        setSelectiveUploadWidgetClass(MusicSelectiveUploadView.class);
        setSummaryThumbnailViewClass(MusicSquareThumbnailView.class);
        setDetailedThumbnailViewClass(MusicRowThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenTrackScreenController.class);

        // Called after every class and label setter, so the config is only marked complete once
        // the plugin is fully configured.
        getConfig().sourceSetupCompleted();
    }

    /**
     * Components part of SyncSource creation: media tracker, supported extensions
     * @param sc sourceConfig the config package for the source plugin
     * @return SyncSource return a audio SyncSource
     */
    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // The tracker is backed by the plugin's metadata table.
        MediaTracker tracker  = new MediaTracker(getMetadataTable());
        String storeToDirectory = getStoreToDirectory();
        Vector<String> monitorDirectories = new Vector<String>();
        // The download target is also the only directory that is monitored for local changes.
        monitorDirectories.add(storeToDirectory);

        GallavioMusicSyncSource syncSource = new GallavioMusicSyncSource(sc, tracker, getDataDirectory(),
                getTempDirectory(), storeToDirectory, monitorDirectories,
                getMediaMetadata(), controller.getLabels(), getLabelMembership(),
                getFolders(), controller);

        // Only files with these extensions are handled by the sync source; any other extension is
        // left out of it.
        String[] musicExtensions = new String[] {"mp3", "aac", "m4a" };
        syncSource.setSupportedExtensions(musicExtensions);
        syncSource.setDataTag("audios");

        syncSource.setChangeOrderDateOnUpdates(true);

        return syncSource;
    }

    @Override
    protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        // Path that will be used for the store to sdcard
        String filesDirectory = getStoreToDirectory();
        // Item size limit comes from getMaxItemSize, which this class takes from the
        // customization.
        FileSourcePluginConfig sourceConfig =
                new FileSourcePluginConfig(getAppContext(), this, customization, configuration);
        sourceConfig.load(sc);
        sourceConfig.setMaxItemSize(getMaxItemSize());
        // If the directory cannot be created, the error is only logged, and the base directory
        // below is still set to the same path.
        try {
            FileAdapter fileAdapter = new FileAdapter(filesDirectory);
            if (!fileAdapter.exists()) {
                fileAdapter.mkdirs();
            }
            fileAdapter.close();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot create directory: " + filesDirectory, ex);
        }

        // The guard avoids building the log string when trace logging is off.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Path for music sync is " + filesDirectory);
        }
        sourceConfig.setBaseDirectory(filesDirectory);

        return sourceConfig;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return true;
    }

    @Override
    public boolean isSourceSharable() {
        return false;
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    // MEDIA METADATA
    @Override
    protected MediaMetadata createMediaMetadata() {
        return new MusicMetadata(this);
    }

    @Override
    public MediaOrderedView createMediaOrderedView(Table metadata) {
        return new MusicOrderedView(metadata, getLabelMembership());
    }

    @Override
    public boolean isCodecSupported(String codec) {
        // The match is exact and case-sensitive, so "alac" is rejected but "ALAC" is accepted. A
        // null codec matches no entry and is therefore reported as supported.
        for (String itemCodec: codecsNotSupported) {
            if (itemCodec.equals(codec)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addSpecificMetadata(Tuple item) {
        // We must call super class because it adds some basic metadata info
        super.addSpecificMetadata(item);

        // getColIndexOrThrow throws if the tuple has no item_path or name column.
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        String itemName = item.getStringField(item.getColIndexOrThrow("name"));
        String title    = null;
        String album    = null;
        String artist   = null;
        String duration = null;
        String trackNumber = null;
        String genre    = null;

        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        MediaUtils mediaUtils = new MediaUtils(getAppContext());
        MediaUtils.MusicContentMetadata musicMetadata = mediaUtils.getMusicMetadata(itemPath);
        // With no metadata, all six values stay null, and only the file-name title fallback below
        // can set a field.
        if(musicMetadata != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved music metadata from file: " + itemPath);
            }

            title       = musicMetadata.title;
            album       = musicMetadata.album;
            artist      = musicMetadata.artist;
            duration    = musicMetadata.duration;
            trackNumber = musicMetadata.trackNumber;
            genre       = musicMetadata.genre;
        }

        // Fallback title is the file name without its last extension, so "Song.mp3" gives "Song".
        if (StringUtil.isNullOrEmpty(title)) {
            title = stripExtension(itemName);
        }

        // Column indexes are taken from the metadata table, not from the tuple. Empty values are
        // skipped, so those columns keep whatever the tuple already had.
        Table table = getMetadataTable();
        addFieldIfNotEmpty(table, item, "trackTitle", title);
        addFieldIfNotEmpty(table, item, "trackAlbum", album);
        addFieldIfNotEmpty(table, item, "trackArtist", artist);
        addFieldIfNotEmpty(table, item, "trackNumber", trackNumber);
        addFieldIfNotEmpty(table, item, "trackGenre", genre);

        // A missing or empty duration leaves trackDuration untouched. A non-numeric duration is
        // stored as 0 because the parse error is swallowed.
        if(StringUtil.isNotNullNorEmpty(duration)) {
            long durationLong = 0;
            try {
                durationLong = Long.parseLong(duration);
            } catch (Exception ex) {
            }
            item.setField(table.getColIndexOrThrow("trackDuration"), durationLong);
        }
    }

    /**
     * Cuts at the last dot, so "a.b.mp3" gives "a.b" and ".mp3" gives an empty string. A null or
     * empty name gives null, and a name without a dot is returned unchanged.
     */
    private String stripExtension(String fileName) {
        String modFileName;
        if (StringUtil.isNullOrEmpty(fileName)) {
            modFileName = null;
        } else {
            int pos = fileName.lastIndexOf(".");
            if (pos != -1) {
                // we need to remove the extension
                modFileName = fileName.substring(0, pos);
            } else {
                modFileName = fileName;
            }
        }
        return modFileName;
    }

    /**
     * The source supports the selective upload functionality.
     */
    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    @Override
    public int getNumberOfItemsToImportOnVeryFirstSync() {
        return 0;
    }

    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return true;
    }

    /**
     * Writes value into the column named fieldName only when it is neither null nor empty.
     */
    private void addFieldIfNotEmpty(Table table, Tuple item, String fieldName, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            item.setField(table.getColIndexOrThrow(fieldName), value);
        }
    }

    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidMusicFullViewController.class;
    }

    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        // mimeType may be null, in which case only the URI is checked. Any MIME type containing
        // "audio", such as "audio/mpeg", is accepted even if the URI does not match.
        return (mimeType != null && mimeType.contains("audio")) || uri.contains(AUDIO_URI);
    }

    @Override
    protected long getMaxItemSize() {
        // Same limit that setupSourcePluginConfig applies to the plugin config.
        return customization.getMaxAllowedFileSizeForItems();
    }
}
