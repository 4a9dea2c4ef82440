package com.gallavio.util.bus;

/**
 * Receives the bus messages of the classes it is registered for.
 */
public interface BusMessageHandler {

    /**
     * Called for each message of a class this handler is registered for.
     */
    public void receiveMessage(BusMessage message);

    /**
     * @return true to get the messages on a thread of their own, false to get them on the
     *         thread that sends them
     */
    public boolean runOnSeparateThread();
}
