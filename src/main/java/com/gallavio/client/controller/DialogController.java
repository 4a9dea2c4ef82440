/*
 * Wraps the display manager so controllers can show simple dialogs with a localized button text,
 * and keeps the controller for that text and for subclasses.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Shows the simple dialogs of the controllers through the display manager.
 */
public class DialogController {

    protected final DisplayManager displayManager;
    protected final Controller controller;

    /**
     * @param displayManager the display manager that shows the dialogs
     * @param controller the application controller
     */
    public DialogController(DisplayManager displayManager, Controller controller) {
        this.displayManager = displayManager;
        this.controller = controller;
    }

    /**
     * Shows a message with an OK button.
     *
     * @param screen the screen the dialog belongs to
     * @param message the message
     * @return the dialog's id
     */
    public int showOkDialog(Screen screen, String message) {
        // The button label comes from the dialog_ok key, and the id returned is whatever the
        // display manager returns.
        return displayManager.showOkDialog(screen, message,
                controller.getLocalization().getLanguage("dialog_ok"));
    }
}
