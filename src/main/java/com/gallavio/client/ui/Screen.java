package com.gallavio.client.ui;

/**
 * A screen of the application. The controllers know screens only through this interface and the
 * integer id that the application flow uses for each one.
 */
public interface Screen {

    /**
     * Returns the platform object that shows this screen (on Android the Activity itself).
     */
    Object getUiScreen();

    /**
     * Returns the id of this screen in the application flow (see AppFlowNavigator).
     */
    int getScreenId();
}
