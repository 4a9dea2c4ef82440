/*
 * Tests delivery through both the static BusService calls and the Bus singleton. A handler whose
 * runOnSeparateThread is false runs on the sending thread before sendMessage returns, and one
 * answering true runs on another thread. Handlers removed before or during a delivery get no later
 * messages. Registrations live in shared state, so each test unregisters its handlers in finally.
 */
package com.gallavio.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BusTest {

    /**
     * Registrations are keyed by this private class, so handlers that other code registers for
     * other types do not fire here.
     */
    private static class TestMessage extends BusMessage {
        TestMessage() {
            super(null);
        }
    }

    private static class RecordingHandler implements BusMessageHandler {
        final boolean separate;
        /**
         * A Vector, because the separate-thread handler adds to it from another thread.
         */
        final Vector<Thread> threads = new Vector<Thread>();
        /**
         * Lets the test wait for the asynchronous delivery instead of sleeping.
         */
        final CountDownLatch received = new CountDownLatch(1);

        RecordingHandler(boolean separate) {
            this.separate = separate;
        }

        public void receiveMessage(BusMessage message) {
            threads.add(Thread.currentThread());
            received.countDown();
        }

        public boolean runOnSeparateThread() {
            return separate;
        }
    }

    @Test
    public void deliversOnSenderOrSeparateThread() throws Exception {
        RecordingHandler sameThread = new RecordingHandler(false);
        RecordingHandler otherThread = new RecordingHandler(true);
        BusService.registerMessageHandler(TestMessage.class, sameThread);
        BusService.registerMessageHandler(TestMessage.class, otherThread);
        try {
            BusService.sendMessage(new TestMessage());
            // The same-thread handler has already run when sendMessage returns, so no waiting is
            // needed here.
            assertEquals(1, sameThread.threads.size());
            assertSame(Thread.currentThread(), sameThread.threads.get(0));
            // Waits up to five seconds; a timeout fails the test instead of hanging it.
            assertTrue(otherThread.received.await(5, TimeUnit.SECONDS));
            assertNotSame(Thread.currentThread(), otherThread.threads.get(0));
        } finally {
            BusService.unregisterMessageHandler(TestMessage.class, sameThread);
            BusService.unregisterMessageHandler(TestMessage.class, otherThread);
        }
    }

    @Test
    public void noDeliveryAfterUnregistering() {
        final RecordingHandler kept = new RecordingHandler(false);
        final RecordingHandler removed = new RecordingHandler(false);
        // Unregisters itself while receiving, as UploadAndNotifyTrigger's handler does.
        BusMessageHandler selfRemoving = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                Bus.getInstance().unregisterMessageHandler(TestMessage.class, this);
            }
            public boolean runOnSeparateThread() {
                return false;
            }
        };
        Bus bus = Bus.getInstance();
        bus.registerMessageHandler(TestMessage.class, selfRemoving);
        bus.registerMessageHandler(TestMessage.class, kept);
        bus.registerMessageHandler(TestMessage.class, removed);
        bus.unregisterMessageHandler(TestMessage.class, removed);
        try {
            // In the first send, selfRemoving unregisters itself mid-delivery, so the bus must go
            // on to reach kept without failing; both sends must then reach kept, giving two.
            bus.sendMessage(new TestMessage());
            bus.sendMessage(new TestMessage());
            assertEquals(2, kept.threads.size());
            assertEquals(0, removed.threads.size());
        } finally {
            bus.unregisterMessageHandler(TestMessage.class, kept);
        }
    }
}
