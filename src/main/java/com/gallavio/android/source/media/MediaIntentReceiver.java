package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * This class receives media Intents and propagates them to the media storage
 * handlers. In the onReceive callback, this class finds the media sources that are 
 * currently working, and for each one fetches the MediaStorageHandler if any.
 * Then, it calls the method mediaMounted of the MediaStorageHandler.
 * 
 */
public class MediaIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = MediaIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Uri uri = intent.getData();

        // Only file-scheme data is handled, and the URI path is taken as the mounted root. Intents
        // without data are not guarded against here.
        if(uri.getScheme().equals("file")) {
            // media mounted
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                String mediaRootPath = uri.getPath();
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Received MEDIA_MOUNTED Intent for path: " + mediaRootPath);
                }

                // The mount broadcast alone is not trusted. Handlers are notified only if the path
                // is actually readable and writable.
                if (!FileSystemInfo.canReadWrite(mediaRootPath)) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Path is actually not mounted: " + mediaRootPath);
                    }
                } else {
                    SourcePluginManager sourcePluginManager =
                            AppInitializer.getInstance(context).getSourcePluginManager();

                    // Only working sources are notified. Non-media plugins and media sources
                    // without a storage handler are skipped.
                    Enumeration sources = sourcePluginManager.getWorkingSources();

                    while (sources.hasMoreElements()) {
                        SourcePlugin source = (SourcePlugin)sources.nextElement();
                        if (source instanceof MediaSourcePlugin) {
                            MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;
                            MediaStorageHandler mediaStorageHandler = mediaSource.getMediaStorageHandler();
                            if (mediaStorageHandler != null) {
                                mediaStorageHandler.mediaMounted(mediaRootPath);
                            }
                        }
                    }
                }
            }
        }
    }
}
