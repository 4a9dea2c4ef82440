/*
 * Base message type for the bus, carrying an optional payload that is used only in its text form.
 */
package com.gallavio.util.bus;

/**
 * A message sent on the {@link Bus}. Handlers register for a message class and get the messages
 * of that class and its subclasses.
 */
public class BusMessage {

    private Object message;

    /**
     * @param message an optional payload carried by the message (may be null)
     */
    public BusMessage(Object message) {
        this.message = message;
    }

    /** {@inheritDoc} */
    public String toString() {
        // A subclass with payload "x" prints as its full class name followed by [x].
        return getClass().getName() + (message != null ? "[" + message + "]" : "");
    }
}
