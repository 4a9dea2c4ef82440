/*
 * Holds the id, title and text of a system notification. The fields are final, so a value passed
 * to DisplayManager stays exactly as it was built.
 */
package com.gallavio.client.controller;

/**
 * The content of a system notification shown through DisplayManager.showNotification. The id
 * is the one that DisplayManager.hideNotification takes.
 */
public class NotificationData {

    private final int id;
    private final String title;
    private final String message;

    /**
     * @param id the id of the notification, unique among the shown ones
     * @param title the title of the notification
     * @param message the text of the notification
     */
    public NotificationData(int id, String title, String message) {
        // No checks are made: a null title or message is stored as given.
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /**
     * Returns the id of the notification.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the title of the notification.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the text of the notification.
     */
    public String getMessage() {
        return message;
    }
}
