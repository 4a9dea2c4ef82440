/*
 * Handles the welcome screen's two buttons by closing it and opening the login or sign-up screen.
 * It also passes the forced-logout and disabled-user warnings to AutologoutWarningDisplayer,
 * together with this screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.util.Log;

/**
 * Drives the welcome screen (id 15), where a new user picks login or sign up.
 */
public class WelcomeScreenController {

    private static final String TAG_LOG = WelcomeScreenController.class.getSimpleName();

    /** The login screen. */
    private static final int LOGIN_SCREEN_ID = 1;
    /** The sign-up screen. */
    private static final int SIGNUP_SCREEN_ID = 2;

    /**
     * Hidden on every move, so each button leaves the welcome screen.
     */
    private final WelcomeScreen screen;
    private final Controller controller;
    private final DisplayManager displayManager;

    /**
     * @param screen the welcome screen
     * @param controller the application controller
     */
    public WelcomeScreenController(WelcomeScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        // Taken from the controller once, at construction.
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Leaves the welcome screen for the sign-up screen.
     */
    public void signupButtonSelected() {
        moveTo(SIGNUP_SCREEN_ID);
    }

    /**
     * Leaves the welcome screen for the login screen.
     */
    public void loginButtonSelected() {
        moveTo(LOGIN_SCREEN_ID);
    }

    /**
     * Tells the user that the last session was logged out because the server refused the
     * credentials, once.
     */
    public void checkForceLogout() {
        // Delegates with this screen, so any warning is shown over the welcome screen.
        AutologoutWarningDisplayer.forceLogout(controller, screen);
    }

    /**
     * Tells the user that the server reported the account as disabled, once.
     */
    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, screen);
    }

    /**
     * Takes the target screen id; 1 opens login and 2 opens sign-up.
     */
    private void moveTo(int screenId) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Moving to screen " + screenId);
        }
        // The screen that follows goes back to this one through the flow's previous screen
        displayManager.hideScreen(screen);
        // Runs after hideScreen, so the welcome screen is already gone when the next one is shown.
        displayManager.showScreen(screenId);
    }
}
