package com.gallavio.client.ui;

/**
 * A part of a screen with a life cycle of its own (a tab, a source view, a bar).
 */
public interface Widget {

    /**
     * Returns the platform object of the screen that contains this widget.
     */
    Object getContainerUiScreen();

    /**
     * Called when the containing screen is paused.
     */
    void pause();

    /**
     * Called when the containing screen is resumed.
     */
    void resume();

    /**
     * Called when the widget is no longer used.
     */
    void destroy();
}
