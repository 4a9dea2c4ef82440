/*
 * Base of the notification bars on the main screen. It takes the main screen and the localization
 * from the main screen controller when built, and serves both as the bar's click listener and as a
 * bus handler. refresh sets visibility and text; after dispose the screen reference is null, so
 * subclasses must check it before touching the view.
 */
package com.gallavio.android.controller;

import android.view.View;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Drives a notification bar of the main screen (a button above the content that tells the user
 * about a state of the device and leads to the related settings). Subclasses decide when the bar
 * shows and what it says in refresh(); once disposed, the bar has no screen and ignores the
 * messages it gets.
 */
public abstract class NotificationBarController implements View.OnClickListener, BusMessageHandler {

    protected AndroidMainScreenController mainScreenController;
    protected AndroidMainScreen mainScreen;
    protected Localization localization;

    /**
     * @param mainScreenController the controller of the main screen that shows the bar
     */
    public NotificationBarController(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
        // The cast requires the main screen to be an AndroidMainScreen; any other screen type
        // throws ClassCastException here.
        this.mainScreen = (AndroidMainScreen) mainScreenController.getMainScreen();
        this.localization = mainScreenController.getController().getLocalization();
    }

    /**
     * Shows or hides the bar, with its text, after the state it tells about.
     */
    public abstract void refresh();

    /**
     * Detaches the bar from its screen, which is going away.
     */
    public void dispose() {
        // The controller and the localization stay set; only the screen reference is cleared.
        mainScreen = null;
    }

    /**
     * The bar's messages are handled on the thread that sends them; the bar posts its changes to
     * the UI thread.
     */
    public boolean runOnSeparateThread() {
        // False keeps handling on the sender's thread, so any view change made in a handler has to
        // be posted to the UI thread.
        return false;
    }
}
