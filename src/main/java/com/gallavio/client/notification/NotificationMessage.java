/*
 * Wraps one Notification for the bus so that NotificationStorage, registered for this message
 * class, receives it and decides whether to store it; the notification is also handed to the
 * BusMessage constructor.
 */
package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;

/**
 * Carries a {@link Notification} on the bus; the {@link NotificationStorage} keeps it.
 */
public class NotificationMessage extends BusMessage {

    private final Notification notification;

    /**
     * @param notification the notification to deliver
     */
    public NotificationMessage(Notification notification) {
        super(notification);
        this.notification = notification;
    }

    /**
     * @return the notification carried by the message
     */
    public Notification getNotification() {
        return notification;
    }
}
