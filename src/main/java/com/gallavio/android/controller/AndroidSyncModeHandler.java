package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SyncModeHandler;

/**
 * The Android handler of the sync mode. AppInitializer gives it to the AndroidController; the
 * scheduling of the synchronizations (SynchronizationTask) comes with the sync work.
 */
public class AndroidSyncModeHandler implements SyncModeHandler {

    protected final Context appContext;
    protected final Configuration configuration;

    /**
     * @param appContext the application context
     * @param configuration the configuration that holds the sync mode
     */
    public AndroidSyncModeHandler(Context appContext, Configuration configuration) {
        this.appContext = appContext;
        this.configuration = configuration;
    }
}
