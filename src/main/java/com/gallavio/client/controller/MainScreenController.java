package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/**
 * The controller of the main screen, kept by the Controller while the main screen exists.
 */
public interface MainScreenController extends ScreenController {

    /**
     * Returns the main screen driven by this controller.
     */
    Screen getMainScreen();
}
