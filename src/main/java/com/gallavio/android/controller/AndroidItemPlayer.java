package com.gallavio.android.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * The Android implementation of the item player.
 */
public class AndroidItemPlayer extends FilterableItemPlayer {

    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected Customization customization = null;
    protected Localization localization = null;
    protected DisplayManager displayManager = null;

    /**
     * Creates a new instance
     * @param controller the controller
     * @param sourcePlugin The source plugin that will offer the items to be played
     * @param initialStatus the initial status of this player
     */
    public AndroidItemPlayer(Controller controller, SourcePlugin sourcePlugin, int initialStatus) {
        super(sourcePlugin, initialStatus, controller.getConfiguration());
        
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Do all the common actions needed to initiate the playing process
     * @param playablePath the item accessible path to be played
     * @param playableMimeType the item MIME type
     * @return The Uri of the item accessible path
     */
    protected Uri preparePlay(String playablePath, String playableMimeType) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Playing " + playableMimeType + " at " + playablePath);
        }
        // take the url or file for the current item
        Uri uri = null;
        // When the customization allows streaming only over HTTP, the first "https:" is rewritten
        // to "http:".
        if(playablePath.startsWith("https:") && customization.isStreamingOverHttpOnly()) {

            Log.info(TAG_LOG, "Cannot stream over HTTPS, switching to HTTP");
            uri =  Uri.parse(playablePath.replaceFirst("https:", "http:"));

        } else if (playablePath.matches("[a-z]+:.*")) {
            // this is a url
            uri = Uri.parse(playablePath);
        } else {
            File file = new File(playablePath);
            uri = Uri.fromFile(file);
        }
        
        return uri;
    }
    
    /**
     * Pauses the playback
     * @return false. Stopping the playback is always an instant operation, hence this always returns false 
     */
    @Override
    public boolean pause() {
        // paused status
        setStatus(STATUS_PAUSED);
        return false;
    }

    /**
     * Start playing the current item. The item is opened using the native player.
     * 
     * @param openItemScreen the view that is currently used to interact with the
     *        user
     * @return true if the play was fast enough so that the screen could remain
     *         in view, false if it took some time to start the playback and the
     *         open item screen will be closed;
     */
    @Override
    public boolean play(final OpenItemScreen openItemScreen) {
        boolean goToPlayingScreen = false;
        //show no player alert in case of dialog opened from the opened item screen
        if (openItemScreen == null) {
            Log.error(TAG_LOG, "No screen, no play");
            goToPlayingScreen = false;
        } else {
            // The screen's UI object must be a Context for the native player to be started from
            // it.
            Context context = (Context)openItemScreen.getUiScreen();
            Runnable actionToTakeIfUnableToPlay = new Runnable() {
                public void run() {
                    String text = null;
                    // An "http" prefix also covers https, so any web path gets the remote message.
                    if (playback.getCurrentItemLocation().getFullItem().getPlayablePath().startsWith("http")) {
                        text = localization.getLanguageWithNumber("open_item_no_player_remote", sourcePlugin.getTag(), 1);
                    } else {
                        text = localization.getLanguageWithNumber("open_item_no_player_local", sourcePlugin.getTag(), 1);
                    }
                    displayManager.showOkDialog(openItemScreen, text,
                                                localization.getLanguage("dialog_ok"));
                }
            };

            goToPlayingScreen = play(context, actionToTakeIfUnableToPlay);
        }
        return goToPlayingScreen;
    }

    /**
     * Play the current item. The item is opened using the native player.
     *
     * @param context the context to be used for the native play activity
     * @param actionToTakeIfUnableToPlay the runnable to call if no activity is able to play this item.
     *                                   This can be null!
     * @return true if it was possible to play the item, false otherwise
     */
    public boolean play(Context context, Runnable actionToTakeIfUnableToPlay) {
        boolean goToPlayingScreen = false;

        // An unknown position is moved to the first item before the current item is read.
        if (playback.getPosition().isUnknown()) {
            playback.moveTo(playback.new Position(0));
        }

        // A skipped item runs the fallback action and ends in the stopped status. The later
        // setStatus call overrides the one made by pause, and false is returned.
        if (isToBeSkipped(getCurrentItem())) {
            Log.error(TAG_LOG, "This item cannot be played according to the current configuration");
            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            pause();
            // stopped status
            setStatus(STATUS_STOPPED);
        } else {
            String playablePath = playback.getCurrentItemLocation().getFullItem().getPlayablePath();
            String playableMimeType = playback.getCurrentItemLocation().getFullItem().getOrInferMimeType();
            boolean isLocal = playback.getCurrentItemLocation().getFullItem().isLocal();
            goToPlayingScreen = play(playablePath, playableMimeType, context, actionToTakeIfUnableToPlay, isLocal);
        }

        return goToPlayingScreen;
    }

    /**
     * Does nothing in this implementation.
     */
    @Override
    public void replay() {
    }

    /**
     * Play a given file pointed by playablePath and playableMimeType
     *
     * @param playablePath the url or absolute local path for the item to be played
     * @param playableMimeType the item MIME type
     * @param context the context to be used for the native play activity
     * @param actionToTakeIfUnableToPlay the runnable to call if no activity is able to play this item.
     *                                   This can be null!
     * @return true if it was possible to play the item, false otherwise
     */
    protected boolean play(String playablePath, String playableMimeType, Context context, Runnable actionToTakeIfUnableToPlay, boolean isLocal) {
        // Starts as true and becomes false only when no activity can handle the intent.
        boolean goToPlayingScreen = true;
        Uri uri = preparePlay(playablePath, playableMimeType);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // It sets the path to the file to be opened based on the mimeType specifier
        // passed as a parameter to startActivity
        if (StringUtil.isNotNullNorEmpty(playableMimeType)) {
            intent.setDataAndType(uri, playableMimeType);
        } else {
            intent.setData(uri);
        }

        // setFlags replaces any other flags. The grant lets the started app read content URIs it
        // is given.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // read permission for applications started

        try {
            context.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "No activity able to view this file: " + anfe.getMessage());
            }
            if (actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }

            goToPlayingScreen = false;
        }
        return goToPlayingScreen;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }
}
