/*
 * Gives the dialog of an open track two options, each built by an inherited helper; the track ids,
 * source, screen and controller go to the parent unchanged.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * The options of an open track: save it to the device and delete it.
 */
public class OpenTrackDialogController extends OpenItemDialogController {

    /**
     * @param itemsIds the ids of the tracks (one: the open track)
     * @param sourcePlugin the music source
     * @param screen the screen the dialog belongs to
     * @param controller the application controller
     */
    public OpenTrackDialogController(Vector itemsIds, SourcePlugin sourcePlugin, Screen screen,
            Controller controller) {
        super(itemsIds, sourcePlugin, screen, controller);
    }

    /**
     * Save first, then delete.
     */
    protected DialogOption[] getDialogOptions() {
        // The argument of each helper is the option's place in the dialog, so save is at index 0
        // and delete at index 1.
        return new DialogOption[] { getSaveOption(0), getDeleteOption(1) };
    }
}
