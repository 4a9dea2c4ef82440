/*
 * Ends the intro screen: it saves the intro-shown flag, asks the navigator for the next screen,
 * hides the intro and shows that screen if there is one; initScreen must be called before exit.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.util.Log;

/**
 * Drives the intro screen (id 14), shown once on the first run.
 */
public class IntroScreenController {

    private static final String TAG_LOG = IntroScreenController.class.getSimpleName();

    private final Controller controller;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    /**
     * Null until initScreen, and exit passes it to the navigator and the display manager.
     */
    private IntroScreen screen;

    /**
     * @param controller the application controller
     */
    public IntroScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        // Copied at construction, so the display manager must already be attached to the
        // Controller.
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * @param screen the intro screen this controller drives
     */
    public void initScreen(IntroScreen screen) {
        this.screen = screen;
    }

    /**
     * Leaves the intro for good: records it as shown, closes it and shows the next screen of the
     * application flow.
     */
    public void exit() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Intro completed");
        }
        // The flag is saved before the navigator picks the next screen, so the navigator reads a
        // configuration that already has it.
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        // The next screen is picked while the intro is still shown and hidden only afterwards.
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(screen);
        displayManager.hideScreen(screen);
        // When the navigator returns NO_SCREEN, nothing is shown after the intro is hidden.
        if (nextScreen != AppFlowNavigator.NO_SCREEN) {
            displayManager.showScreen(nextScreen);
        }
    }
}
