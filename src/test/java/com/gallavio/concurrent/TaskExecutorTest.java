/*
 * Checks that a one-thread TaskExecutor runs queued tasks in priority order and finds tasks by
 * equality. A blocker holds the only thread on a latch while the other tasks are queued, so their
 * recorded run order can only come from the queue's priorities. Probe NamedTasks, built with just
 * a name, stand for queued tasks in changePriority and findTask. The shared Vector records run
 * order, and its synchronized methods let worker threads append while the test thread reads.
 */
package com.gallavio.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    /** Equal to any other NamedTask with the same name, like the app's download tasks. */
    private static class NamedTask implements Task {
        final String name;
        final Vector<String> order;
        /**
         * Optional gate. With null the task runs straight through; otherwise it waits at most five
         * seconds, ignores an interrupt, and records its name either way.
         */
        final CountDownLatch start;
        /**
         * Let the test wait until the task has begun, or has recorded its name.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);

        NamedTask(String name, Vector<String> order, CountDownLatch start) {
            this.name = name;
            this.order = order;
            this.start = start;
        }

        public void run() {
            started.countDown();
            try {
                if (start != null) {
                    start.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
            }
            order.add(name);
            done.countDown();
        }

        public String getId() {
            return name;
        }

        /**
         * Only the name is compared, so a probe with null order and start matches the queued task
         * of that name.
         */
        public boolean equals(Object o) {
            return o instanceof NamedTask && ((NamedTask) o).name.equals(name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    @Test
    public void runsHigherPriorityFirstAndFindsEqualTasks() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        executor.setMaxThreads(1);
        Vector<String> order = new Vector<String>();
        CountDownLatch gate = new CountDownLatch(1);

        NamedTask blocker = new NamedTask("blocker", order, gate);
        executor.scheduleTaskWithPriority(blocker, 0, 0);
        // Waiting here makes sure the blocker holds the single thread before the rest are
        // scheduled, so all three queue behind it and are ordered by priority.
        assertTrue(blocker.started.await(5, TimeUnit.SECONDS));
        NamedTask low = new NamedTask("low", order, null);
        executor.scheduleTaskWithPriority(low, 2, 1);
        executor.scheduleTaskWithPriority(new NamedTask("high", order, null), 9, 1);
        NamedTask last = new NamedTask("mid", order, null);
        executor.scheduleTaskWithPriority(last, 6, 0);
        // Raising low from 2 to 10 puts it above high's 9, which gives the expected order blocker,
        // low, high (9), mid (6).
        executor.changePriority(new NamedTask("low", null, null), 10);

        // findTask returns the scheduled instance itself, not the equal probe.
        assertSame(low, executor.findTask(new NamedTask("low", null, null)));
        // The count of 4 includes the running blocker as well as the three queued tasks.
        assertEquals(4, executor.getTasks().size());

        gate.countDown();
        // mid runs last, so its done latch means all four have run.
        assertTrue(last.done.await(5, TimeUnit.SECONDS));
        assertEquals("[blocker, low, high, mid]", order.toString());
        // Finished tasks are no longer found.
        for (int i = 0; i < 100 && executor.getTasks().size() > 0; i++) {
            Thread.sleep(10);
        }
        assertNull(executor.findTask(new NamedTask("mid", null, null)));
    }
}
