package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;

/**
 * A controller that follows the life cycle of the screen it drives.
 */
public interface ScreenController {

    /**
     * Called when the screen is paused.
     */
    void onPause();

    /**
     * Called when the screen is resumed.
     * @param screen the screen instance being resumed
     */
    void onResume(Screen screen);

    /**
     * Called when the screen is destroyed.
     */
    void onDestroy();
}
