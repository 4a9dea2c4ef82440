/*
 * A bus handler that registers for NotificationMessage when its single instance is first created.
 * It stores each permanent notification at the front of an in-memory list and then calls every
 * observer. Screens read the list through getAllNotifications and register observers so they can
 * refresh. reset empties the list, calls the counter listener, then the observers. No message is
 * stored before getInstance has been called once.
 */
package com.gallavio.client.notification;

import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * Keeps the permanent notifications sent on the bus as {@link NotificationMessage}s, newest
 * first, and tells its observers about every change.
 */
public class NotificationStorage implements BusMessageHandler {

    private static final String TAG_LOG = NotificationStorage.class.getSimpleName();

    /**
     * Told about every change of the stored notifications.
     */
    public interface NotificationStorageObserver {
        /** A notification was added, or the notifications were cleared. */
        public void notifyChange();
    }

    /**
     * Told when the count of notifications starts again from zero.
     */
    public interface NotificationHistoryCounterListener {
        /** The notifications were cleared. */
        public void onCounterChanged();
    }

    private static NotificationStorage instance;

    private final Vector<Notification> notifications = new Vector<Notification>();
    private final Vector<NotificationStorageObserver> observers =
            new Vector<NotificationStorageObserver>();
    /**
     * Only one listener is kept: setting a new one replaces the old, and null turns the call off.
     */
    private NotificationHistoryCounterListener counterListener;

    private NotificationStorage() {
        BusService.registerMessageHandler(NotificationMessage.class, this);
    }

    /**
     * @return the storage; the first call registers it on the bus
     */
    public static synchronized NotificationStorage getInstance() {
        if (instance == null) {
            instance = new NotificationStorage();
        }
        return instance;
    }

    /**
     * @param observer told about every change
     */
    public void registerObserver(NotificationStorageObserver observer) {
        // Registering the same observer twice keeps one entry, so it is called once per change.
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    /**
     * @param observer no longer told about changes
     */
    public void removeObserver(NotificationStorageObserver observer) {
        observers.removeElement(observer);
    }

    /**
     * @param listener told when the notifications are cleared
     */
    public void setNotificationHistoryCounterListener(NotificationHistoryCounterListener listener) {
        this.counterListener = listener;
    }

    /**
     * @param userOnly true to leave out the notifications that are not for the user
     * @return the stored notifications, newest first
     */
    public Vector getAllNotifications(boolean userOnly) {
        Vector<Notification> res = new Vector<Notification>();
        // Holding the Vector's own lock keeps out other Vector calls, such as the insert in
        // receiveMessage, while the loop reads the size and elements, so the copy is consistent.
        synchronized (notifications) {
            for (int i = 0; i < notifications.size(); i++) {
                Notification n = notifications.elementAt(i);
                if (!userOnly || n.isUserNotification()) {
                    res.addElement(n);
                }
            }
        }
        return res;
    }

    /**
     * Removes every notification.
     */
    public void reset() {
        // The list is emptied before either callback runs, so both see no notifications.
        notifications.removeAllElements();
        if (counterListener != null) {
            counterListener.onCounterChanged();
        }
        notifyObservers();
    }

    /**
     * Stores the permanent notification carried by a {@link NotificationMessage}.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof NotificationMessage) {
            Notification n = ((NotificationMessage) message).getNotification();
            // Null and non-permanent notifications are dropped without notifying anyone.
            if (n == null || !n.isPermanent()) {
                return;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Storing " + n);
            }
            // Inserting at index 0 keeps the list newest first, so the latest arrival is listed on
            // top.
            notifications.insertElementAt(n, 0);
            notifyObservers();
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    private void notifyObservers() {
        // Iterating over a copy lets an observer register or remove observers from inside
        // notifyChange without disturbing this loop.
        Vector<NotificationStorageObserver> copy =
                new Vector<NotificationStorageObserver>(observers);
        for (int i = 0; i < copy.size(); i++) {
            copy.elementAt(i).notifyChange();
        }
    }
}
