/*
 * Builds each source's settings view by reflection for the shared sync settings screen. The source
 * names a view class, and an instance is made through its public (Context, SourcePlugin)
 * constructor, with the screen's UI object as the Context. A source that is not an
 * AndroidSourcePlugin, has no view class or fails to build gets null.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SyncSettingsScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;

/**
 * The sync settings on Android: each source's settings view is the class that the source names
 * (getSettingsUIClass), built as (Context, SourcePlugin).
 */
public class AndroidSyncSettingsScreenController extends SyncSettingsScreenController {

    private static final String TAG_LOG = AndroidSyncSettingsScreenController.class.getSimpleName();

    /**
     * @param screen the settings screen, an Activity
     * @param controller the application controller
     */
    public AndroidSyncSettingsScreenController(SyncSettingsScreen screen, Controller controller) {
        super(screen, controller);
    }

    @Override
    protected SourceSettingsView createSourceSettingsView(SourcePlugin source) {
        if (!(source instanceof AndroidSourcePlugin)) {
            return null;
        }
        Class<?> viewClass = ((AndroidSourcePlugin) source).getSettingsUIClass();
        if (viewClass == null) {
            return null;
        }
        try {
            // getConstructor finds only a public constructor with exactly these parameter types,
            // and the screen's UI object must be a Context for the cast to pass.
            return (SourceSettingsView) viewClass.getConstructor(Context.class, SourcePlugin.class)
                    .newInstance((Context) screen.getUiScreen(), source);
        } catch (Exception e) {
            // Reflection and cast errors all land here, so a broken view class leaves that source
            // without a settings view instead of stopping the screen.
            Log.error(TAG_LOG, "Cannot create the settings view of " + source.getTag(), e);
            return null;
        }
    }
}
