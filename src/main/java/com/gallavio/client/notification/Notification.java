/*
 * A plain value object for one user notification: the constructor sets every field once, taking
 * the creation time from the clock, and the fields are only read afterwards. NotificationStorage
 * uses isPermanent to decide whether to keep a notification and isUserNotification to filter the
 * list for the notification screen. PersistencyType supplies the int that isPermanent compares
 * against.
 */
package com.gallavio.client.notification;

/**
 * A notification for the user: the outcome of an operation (an upload, a save, a scan), kept in
 * the {@link NotificationStorage} and listed by the notification screen.
 * Types: 0 success, 1 warning, 2 failure.
 */
public class Notification {

    /**
     * How long a notification is kept.
     */
    public enum PersistencyType {
        /** Kept in the storage until the user clears the notifications. */
        PERMANENT(1);

        /**
         * The int handed to the constructors; PERMANENT is 1.
         */
        private final int value;

        private PersistencyType(int value) {
            this.value = value;
        }

        /**
         * @return the value passed to the Notification constructors
         */
        public int getValue() {
            return value;
        }
    }

    private final int type;
    private final String action;
    private final String title;
    private final String detailedMessage;
    /**
     * Kept as a plain int, so any value other than PERMANENT's 1 makes the notification
     * non-permanent, and NotificationStorage then drops it.
     */
    private final int persistency;
    /**
     * True with the five-argument constructor; false keeps the notification in storage but out of
     * getAllNotifications(true).
     */
    private final boolean userNotification;
    private final long timestamp;

    /**
     * Creates a notification for the user.
     *
     * @param type 0 success, 1 warning, 2 failure
     * @param action the operation that the notification is about
     * @param title the short message
     * @param detailedMessage the message shown when the notification is opened
     * @param persistency a {@link PersistencyType} value
     */
    public Notification(int type, String action, String title, String detailedMessage,
                        int persistency) {
        // Notifications made this way are always shown on the notification screen.
        this(type, action, title, detailedMessage, persistency, true);
    }

    /**
     * @param type 0 success, 1 warning, 2 failure
     * @param action the operation that the notification is about
     * @param title the short message
     * @param detailedMessage the message shown when the notification is opened
     * @param persistency a {@link PersistencyType} value
     * @param userNotification false for a notification that the notification screen hides
     */
    public Notification(int type, String action, String title, String detailedMessage,
                        int persistency, boolean userNotification) {
        this.type = type;
        this.action = action;
        this.title = title;
        this.detailedMessage = detailedMessage;
        this.persistency = persistency;
        this.userNotification = userNotification;
        // Records when the notification was constructed, not when the storage receives it.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * @return 0 success, 1 warning, 2 failure
     */
    public int getType() {
        return type;
    }

    /**
     * @return the operation that the notification is about
     */
    public String getAction() {
        return action;
    }

    /**
     * @return the short message
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return when the notification was created, in milliseconds since the epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the message shown when the notification is opened
     */
    public String getDetailedMessage() {
        return detailedMessage;
    }

    /**
     * @return false if the notification is hidden from the notification screen
     */
    public boolean isUserNotification() {
        return userNotification;
    }

    /**
     * @return true if the notification is kept in the storage
     */
    public boolean isPermanent() {
        // Example: persistency 1 gives true; 0 or 2 give false.
        return persistency == PersistencyType.PERMANENT.getValue();
    }

    public String toString() {
        // The detailed message and the persistency are left out of the text.
        return "Notification[type=" + type + ",action=" + action + ",title=" + title
                + ",time=" + timestamp + "]";
    }
}
