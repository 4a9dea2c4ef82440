package com.gallavio.client.controller;

import com.gallavio.client.ui.Widget;

/**
 * The controller of a widget: it follows the life cycle of the screen that contains the widget.
 */
public interface WidgetController {

    /**
     * Called when the containing screen resumes.
     *
     * @param widget the widget shown, which may be a new instance of the one controlled so far
     */
    void onResume(Widget widget);

    /**
     * Called when the containing screen pauses.
     */
    void onPause();

    /**
     * Called when the widget is no longer used; the controller releases what it holds.
     */
    void onDestroy();
}
