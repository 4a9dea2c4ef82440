/*
 * Builds the external-app manager for one media source: the source goes to the base
 * ExternalAppManager, and the Android context is kept next to it.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.SourcePlugin;

/**
 * The manager of the Android applications that handle a media source's items.
 */
public class MediaExternalAppManager extends ExternalAppManager {

    private final Context context;

    /**
     * @param context the application context, used to reach the other applications
     * @param sourcePlugin the media source
     */
    public MediaExternalAppManager(Context context, SourcePlugin sourcePlugin) {
        super(sourcePlugin);
        this.context = context;
    }
}
