/*
 * Base of the Android sources. Subclasses set the media provider URI and the classes of the views
 * and controllers through the setters, and screens read them back through the getters. The views
 * and controllers are built by reflection: summary thumbnails through a fixed three-argument
 * constructor, and item-screen controllers through the no-argument constructor. The tables, the
 * item player and the item-screen controller come from the protected factory methods. Each one
 * relies on the AppInitializer singleton already being built, since it reaches the application
 * context with a null context.
 */
package com.gallavio.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.SQLiteTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.util.Log;

/**
 * A source on Android: it keeps its data in SQLite tables of the application's context, reads
 * its items from a media provider, and names the classes of its views and screen controllers.
 */
public abstract class AndroidSourcePlugin extends SourcePlugin {

    private static final String TAG_LOG = AndroidSourcePlugin.class.getSimpleName();

    /**
     * Stays null until setProviderUri is called, and getProviderUri returns it unchanged.
     */
    private Uri providerUri;

    /**
     * All of these class fields are null until set. The getters then return null, and the
     * factories return null where the class is missing.
     */
    private Class<?> sourceBarViewClass;
    private Class<?> sourceBarViewControllerClass;
    private Class<?> settingsUIClass;
    private Class<?> summaryThumbnailViewClass;
    private Class<?> detailedThumbnailViewClass;
    private Class<?> openItemScreenControllerClass;
    private Class<?> sourceDetailedWidgetClass;
    private Class<?> selectiveUploadWidgetClass;

    /**
     * @param id the source id
     * @param tag the source tag
     */
    public AndroidSourcePlugin(int id, String tag) {
        super(id, tag);
    }

    /**
     * @return the application context
     */
    public Context getAppContext() {
        // Passes null, so this works only after AppInitializer has been built; before that,
        // getInstance throws IllegalStateException.
        return AppInitializer.getInstance(null).getAppContext();
    }

    /**
     * Creates the table as an SQLite table in the application's databases.
     */
    protected Table createTable(String name, TableSchema schema) {
        // Each table becomes an SQLite table named name, in the databases of the application
        // context.
        return new SQLiteTable(getAppContext(), name, schema);
    }

    /**
     * @param providerUri the content URI of the media provider of the source's items
     */
    public void setProviderUri(Uri providerUri) {
        this.providerUri = providerUri;
    }

    /**
     * @return the content URI of the media provider of the source's items, or null
     */
    public Uri getProviderUri() {
        return providerUri;
    }

    /**
     * @param c the class of the view that shows the source in the main screen
     */
    public void setSourceBarViewClass(Class<?> c) {
        sourceBarViewClass = c;
    }

    /**
     * @return the class of the view that shows the source in the main screen
     */
    public Class<?> getSourceBarViewClass() {
        return sourceBarViewClass;
    }

    /**
     * @param c the class of the controller of the source's view in the main screen
     */
    public void setSourceBarViewControllerClass(Class<?> c) {
        sourceBarViewControllerClass = c;
    }

    /**
     * @return the class of the controller of the source's view in the main screen
     */
    public Class<?> getSourceBarViewControllerClass() {
        return sourceBarViewControllerClass;
    }

    /**
     * @param c the class of the source's settings view
     */
    public void setSettingsUIClass(Class<?> c) {
        settingsUIClass = c;
    }

    /**
     * @return the class of the source's settings view
     */
    public Class<?> getSettingsUIClass() {
        return settingsUIClass;
    }

    /**
     * @param c the class of the thumbnails of the source's summary view
     */
    public void setSummaryThumbnailViewClass(Class<?> c) {
        summaryThumbnailViewClass = c;
    }

    /**
     * Creates a summary thumbnail of the class that the source names, built as (Activity, Boolean
     * summary, Boolean rounded corners in the detailed view).
     *
     * @param screen the screen that shows the bar, an Activity
     * @return the thumbnail, or null if the source names no class or it cannot be built
     */
    public ThumbnailView createSummaryThumbnailView(Screen screen) {
        if (summaryThumbnailViewClass == null) {
            return null;
        }
        try {
            // The constructor must take exactly (Activity, Boolean, Boolean). A constructor with
            // primitive boolean parameters is not found, and a screen whose UI is not an Activity
            // fails the cast. Both fall into the catch.
            return (ThumbnailView) summaryThumbnailViewClass
                    .getConstructor(Activity.class, Boolean.class, Boolean.class)
                    .newInstance((Activity) screen.getUiScreen(), Boolean.TRUE, Boolean.FALSE);
        } catch (Exception e) {
            // Every failure, including a constructor that throws, is logged and gives null, so the
            // bar shows no thumbnail rather than failing.
            Log.error(TAG_LOG, "Cannot create a summary thumbnail of " + getTag(), e);
            return null;
        }
    }

    /**
     * @param c the class of the thumbnails of the source's full view
     */
    public void setDetailedThumbnailViewClass(Class<?> c) {
        detailedThumbnailViewClass = c;
    }

    /**
     * @return the class of the thumbnails of the source's full view
     */
    public Class<?> getDetailedThumbnailViewClass() {
        return detailedThumbnailViewClass;
    }

    /**
     * Playable sources play their items with the native players (ACTION_VIEW).
     */
    protected ItemPlayer createItemPlayer() {
        // controller is the inherited field, and the player starts paused. Sources that are not
        // playable get null.
        return isSourcePlayable() ? new AndroidItemPlayer(controller, this, ItemPlayer.STATUS_PAUSED) : null;
    }

    /**
     * Creates the controller of the class set with setOpenItemScreenControllerClass.
     */
    protected OpenItemScreenController createOpenItemScreenController() {
        if (openItemScreenControllerClass == null) {
            return null;
        }
        try {
            // This needs a public no-argument constructor.
            return (OpenItemScreenController) openItemScreenControllerClass.newInstance();
        } catch (Exception e) {
            // Unlike the thumbnail factory, a failure here throws IllegalStateException instead of
            // returning null, and the cause is kept.
            throw new IllegalStateException("Cannot create " + openItemScreenControllerClass, e);
        }
    }

    /**
     * @param c the class of the controller of the screen that opens an item
     */
    public void setOpenItemScreenControllerClass(Class<?> c) {
        openItemScreenControllerClass = c;
    }

    /**
     * @param c the class of the source's full view
     */
    public void setSourceDetailedWidgetClass(Class<?> c) {
        sourceDetailedWidgetClass = c;
    }

    /**
     * @return the class of the source's full view
     */
    public Class<?> getSourceDetailedWidgetClass() {
        return sourceDetailedWidgetClass;
    }

    /**
     * @param c the class of the view where the user picks the items to upload
     */
    public void setSelectiveUploadWidgetClass(Class<?> c) {
        selectiveUploadWidgetClass = c;
    }

    /**
     * @return the class of the view where the user picks the items to upload
     */
    public Class<?> getSelectiveUploadWidgetClass() {
        return selectiveUploadWidgetClass;
    }
}
