package com.gallavio.client.ui;

import java.util.Vector;

/**
 * setNotifications takes a raw Vector, so element types are not checked at compile time.
 */
public interface NotificationScreen extends Screen {
    /**
     * Set the list of notifications
     * @param notifications
     */
    void setNotifications(Vector notifications);


	void invalidateOptionsMenu();
}
