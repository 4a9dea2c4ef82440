/*
 * A process-wide publish and subscribe hub. It holds a table from message class to handler lists,
 * guarded by locking the table, and sendMessage copies the matching handlers into a target list
 * before calling any of them. Delivery then runs without the lock, and each handler is checked
 * again just before its call. Handlers may therefore register or unregister meanwhile without
 * blocking on the table.
 */
package com.gallavio.util.bus;

import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The application message bus: delivers each message sent to the handlers registered for its
 * class (or a superclass of it). A handler whose runOnSeparateThread() is false gets the message
 * on the sender's thread, before sendMessage returns; the others get it on a new thread.
 */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    private static Bus instance;

    /**
     * Lists keep registration order, and a list that becomes empty is removed, so a key that is
     * present always has at least one handler.
     */
    private final Hashtable<Class, Vector<BusMessageHandler>> handlers =
            new Hashtable<Class, Vector<BusMessageHandler>>();

    /**
     * @return the application bus
     */
    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    /**
     * Registers a handler for the messages of the given class. A handler already registered for
     * the class is not added twice.
     */
    public void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        synchronized (handlers) {
            Vector<BusMessageHandler> list = handlers.get(messageClass);
            if (list == null) {
                list = new Vector<BusMessageHandler>();
                handlers.put(messageClass, list);
            }
            if (!list.contains(handler)) {
                list.addElement(handler);
            }
        }
    }

    /**
     * Removes a handler for the given class; it gets no more of those messages.
     */
    public void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        synchronized (handlers) {
            Vector<BusMessageHandler> list = handlers.get(messageClass);
            if (list != null) {
                list.removeElement(handler);
                if (list.isEmpty()) {
                    handlers.remove(messageClass);
                }
            }
        }
    }

    /**
     * Delivers the message to the handlers registered at the time of the call that are still
     * registered when their turn comes. Handlers may register or unregister while receiving it.
     */
    public void sendMessage(final BusMessage message) {
        Vector<BusMessageHandler> targets = new Vector<BusMessageHandler>();
        synchronized (handlers) {
            // A handler registered under both the message's class and a superclass of it is added
            // twice, and gets the message twice.
            Enumeration<Class> classes = handlers.keys();
            while (classes.hasMoreElements()) {
                Class c = classes.nextElement();
                if (c.isInstance(message)) {
                    targets.addAll(handlers.get(c));
                }
            }
        }
        // The check keeps the message text from being built when trace logging is off.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending " + message + " to " + targets.size() + " handlers");
        }
        for (int i = 0; i < targets.size(); i++) {
            final BusMessageHandler handler = targets.elementAt(i);
            // Threaded handlers check their registration on their own thread, so their order is
            // not fixed and sendMessage does not wait for them.
            if (handler.runOnSeparateThread()) {
                Thread t = new Thread() {
                    public void run() {
                        if (isRegistered(handler, message)) {
                            handler.receiveMessage(message);
                        }
                    }
                };
                t.start();
            } else if (isRegistered(handler, message)) {
                handler.receiveMessage(message);
            }
        }
    }

    /**
     * True when the handler is registered under any class the message belongs to, not only under
     * the one it was picked for.
     */
    private boolean isRegistered(BusMessageHandler handler, BusMessage message) {
        synchronized (handlers) {
            Enumeration<Class> classes = handlers.keys();
            while (classes.hasMoreElements()) {
                Class c = classes.nextElement();
                if (c.isInstance(message) && handlers.get(c).contains(handler)) {
                    return true;
                }
            }
            return false;
        }
    }
}
