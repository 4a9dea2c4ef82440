/*
 * A player for items that are only shown: it starts paused and inherits moving, jumping and
 * seeking through the playback, while play, pause and replay do nothing. play returns false
 * without changing the status.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

/**
 * The player of a source whose items are only shown (pictures): it moves through the playback
 * and plays nothing.
 */
public class NoItemPlayer extends FilterableItemPlayer {

    private static final String TAG_LOG = NoItemPlayer.class.getSimpleName();

    /**
     * @param sourcePlugin the source of the items
     * @param configuration the settings
     */
    public NoItemPlayer(SourcePlugin sourcePlugin, Configuration configuration) {
        // Starts at status -2, so unless prepareToPlay is called, isPlayRequested stays false and
        // moveTo ends each move paused.
        super(sourcePlugin, STATUS_PAUSED, configuration);
    }

    /**
     * Nothing is played.
     *
     * @return false
     */
    public boolean play(OpenItemScreen screen) {
        Log.info(TAG_LOG, "Items of this source are not played");
        return false;
    }

    /**
     * Nothing plays, so nothing is paused.
     *
     * @return false
     */
    public boolean pause() {
        return false;
    }

    /**
     * Nothing plays, so nothing is played again.
     */
    public void replay() {
    }

    /**
     * Pictures are all shown, remote or not: nothing is skipped.
     */
    public boolean isToBeSkipped(ItemLocation item) {
        return false;
    }
}
