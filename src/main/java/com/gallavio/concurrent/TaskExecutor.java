/*
 * Runs Tasks on worker threads started on demand, keeping waiting tasks in a priority-sorted
 * pending vector and started ones in a running vector. Scheduling inserts into pending and calls
 * startThreads. Each WorkerThread loops through nextTask, which moves the head of pending into
 * running, and exits when pending is empty or the limit fell below the thread count. Both vectors
 * and the counters are guarded by the executor's monitor; a task's own run happens outside it.
 */
package com.gallavio.concurrent;

import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Runs tasks on a pool of at most maxThreads threads. Waiting tasks run in order of priority,
 * higher first, and in scheduling order among equal priorities. Threads are started when tasks
 * are waiting and end when none is left.
 */
public class TaskExecutor {

    private static final String TAG_LOG = TaskExecutor.class.getSimpleName();

    /** The priority of the tasks given to scheduleTask. */
    public static final int DEFAULT_PRIORITY = 5;

    private static final int DEFAULT_MAX_THREADS = 2;

    private final Vector<ScheduledTask> pending = new Vector<ScheduledTask>();
    private final Vector<ScheduledTask> running = new Vector<ScheduledTask>();
    private int maxThreads = DEFAULT_MAX_THREADS;
    /**
     * Counts worker threads started and not yet exited; it is decremented only in nextTask, when a
     * thread decides to stop.
     */
    private int threads = 0;

    /**
     * Sets how many tasks may run at the same time.
     */
    public synchronized void setMaxThreads(int maxThreads) {
        // Lowering the limit stops no thread at once: each extra thread exits at its next call to
        // nextTask.
        this.maxThreads = maxThreads;
        startThreads();
    }

    /**
     * Schedules a task with the default priority and type 0.
     */
    public void scheduleTask(Task task) {
        scheduleTaskWithPriority(task, DEFAULT_PRIORITY, 0);
    }

    /**
     * Schedules a task.
     *
     * @param task the task
     * @param priority higher priorities run first
     * @param type the kind of task, reported by logTasksStatus
     */
    public synchronized void scheduleTaskWithPriority(Task task, int priority, int type) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Scheduling task " + task.getId() + " with priority " + priority);
        }
        insertPending(new ScheduledTask(task, priority, type));
        startThreads();
    }

    /**
     * Finds a waiting or running task equal to the given one.
     *
     * @return the scheduled task, or null if there is none
     */
    public synchronized Task findTask(Task task) {
        ScheduledTask st = find(running, task);
        if (st == null) {
            st = find(pending, task);
        }
        return st != null ? st.task : null;
    }

    /**
     * @return the running tasks, then the waiting ones in the order they will run
     */
    public synchronized Vector getTasks() {
        Vector<Task> tasks = new Vector<Task>();
        for (int i = 0; i < running.size(); i++) {
            tasks.addElement(running.elementAt(i).task);
        }
        for (int i = 0; i < pending.size(); i++) {
            tasks.addElement(pending.elementAt(i).task);
        }
        return tasks;
    }

    /**
     * Changes the priority of a waiting task equal to the given one. A running task is not
     * affected.
     */
    public synchronized void changePriority(Task task, int priority) {
        // Only pending is searched. Reinserting after removal keeps the sort and places the task
        // after every other task of its new priority.
        ScheduledTask st = find(pending, task);
        if (st != null) {
            pending.removeElement(st);
            st.priority = priority;
            insertPending(st);
        }
    }

    /**
     * Writes the running and waiting tasks to the log.
     */
    public synchronized void logTasksStatus() {
        Log.info(TAG_LOG, "Threads: " + threads + " of " + maxThreads + ", running tasks: "
                + running.size() + ", waiting tasks: " + pending.size());
        for (int i = 0; i < running.size(); i++) {
            Log.info(TAG_LOG, "Running " + running.elementAt(i));
        }
        for (int i = 0; i < pending.size(); i++) {
            Log.info(TAG_LOG, "Waiting " + pending.elementAt(i));
        }
    }

    private void insertPending(ScheduledTask st) {
        int idx = 0;
        // Skipping every entry with priority >= the new one puts it after its equals, keeping FIFO
        // order within a priority. Example: pending [7, 5, 5] and a new 5 lands at index 3, while
        // a new 6 lands at index 1.
        while (idx < pending.size() && pending.elementAt(idx).priority >= st.priority) {
            idx++;
        }
        pending.insertElementAt(st, idx);
    }

    private ScheduledTask find(Vector<ScheduledTask> list, Task task) {
        for (int i = 0; i < list.size(); i++) {
            ScheduledTask st = list.elementAt(i);
            // Matching uses equals, so a distinct but equal Task instance finds the scheduled one.
            if (st.task.equals(task)) {
                return st;
            }
        }
        return null;
    }

    /**
     * Starts threads until each waiting task has one, within maxThreads. A thread that is not
     * running a task is about to take a waiting one.
     */
    private void startThreads() {
        // threads - running.size() is the number of started threads that have not yet taken a
        // task. Example: maxThreads 2, one thread busy, pending 3: 1 < 2 and 0 < 3 start one
        // thread, then threads reaching 2 ends the loop.
        while (threads < maxThreads && threads - running.size() < pending.size()) {
            threads++;
            new WorkerThread().start();
        }
    }

    private synchronized ScheduledTask nextTask(ScheduledTask done) {
        if (done != null) {
            running.removeElement(done);
        }
        // The finished task leaves running before the exit check, so a thread that stops here
        // leaves no stale running entry.
        if (pending.isEmpty() || threads > maxThreads) {
            threads--;
            return null;
        }
        // The head of pending has the highest priority, because insertPending keeps the vector
        // sorted.
        ScheduledTask st = pending.remove(0);
        running.addElement(st);
        return st;
    }

    private class WorkerThread extends Thread {

        public WorkerThread() {
            super("TaskExecutor");
        }

        public void run() {
            ScheduledTask st = nextTask(null);
            while (st != null) {
                try {
                    // run happens outside the monitor, so other threads can schedule or take tasks
                    // meanwhile; any Throwable is logged and the worker goes on to the next task.
                    st.task.run();
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Task " + st.task.getId() + " failed", t);
                }
                st = nextTask(st);
            }
        }
    }

    private static class ScheduledTask {
        private final Task task;
        private int priority;
        private final int type;

        ScheduledTask(Task task, int priority, int type) {
            this.task = task;
            this.priority = priority;
            this.type = type;
        }

        public String toString() {
            return task.getId() + " (priority " + priority + ", type " + type + ")";
        }
    }
}
