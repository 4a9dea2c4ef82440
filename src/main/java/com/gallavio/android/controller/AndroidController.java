/*
 * Specializes the shared Controller for Android by keeping the application Context passed to the
 * constructor and using it where platform objects need one. Every other constructor argument goes
 * to the base controller unchanged. The stored context is later read by createMediaUtils, and the
 * base display manager is cast to its Android subtype when asked for.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ControllerDataFactory;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.util.MediaUtils;

/**
 * The Android specific controller for the general application flow
 *
 */
public class AndroidController extends Controller {

    private static final String TAG_LOG = AndroidController.class.getSimpleName();

    /**
     * Application context set once in the constructor; createMediaUtils passes it to every
     * MediaUtils it builds.
     */
    private Context appContext;

    public AndroidController(ControllerDataFactory fact, Configuration configuration,
            Customization customization, Localization localization, SourcePluginManager spm,
            AndroidSyncModeHandler syncModeHandler, TaskExecutor networkTaskExecutor,
            Context appContext) {

        super(fact, configuration, customization, localization, spm, syncModeHandler, networkTaskExecutor);
        this.appContext = appContext;
    }

    /**
     * Returns the Android specific DisplayManager
     * @return the display manager as an AndroidDisplayManager
     */
    public AndroidDisplayManager getAndroidDisplayManager() {
        // The cast throws ClassCastException if the display manager held by the base controller is
        // not an AndroidDisplayManager.
        return (AndroidDisplayManager)getDisplayManager();
    }

    /**
     * Creates the MediaUtils, which needs an Android Context.
     * @return The MediaUtils object
     */
    @Override
    protected MediaUtils createMediaUtils() {
        // Each call builds a new MediaUtils around the stored context, so calling this before the
        // constructor has set appContext would hand it a null context.
        return new MediaUtils(appContext);
    }

    @Override
    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this);
    }

}
