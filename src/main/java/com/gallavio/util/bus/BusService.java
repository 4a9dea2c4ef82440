/*
 * Forwards each call to Bus.getInstance(), so all callers share the one bus created on first use.
 */
package com.gallavio.util.bus;

/**
 * Static shortcuts to the application {@link Bus}.
 */
public class BusService {

    /**
     * The private constructor leaves only the static forwarding methods to use.
     */
    private BusService() {
    }

    /**
     * Registers a handler for the messages of the given class on the application bus.
     */
    public static void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().registerMessageHandler(messageClass, handler);
    }

    /**
     * Unregisters a handler for the given class from the application bus.
     */
    public static void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().unregisterMessageHandler(messageClass, handler);
    }

    /**
     * Sends a message on the application bus.
     */
    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }
}
