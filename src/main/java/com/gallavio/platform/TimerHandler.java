/*
 * Schedules Runnables on one daemon Timer thread and keeps at most one pending timer per Runnable
 * in a map keyed by the Runnable. setTimer and cancelTimer change that map under the instance
 * lock. Each scheduled TimerTask checks the map before running, so a timer that has been replaced
 * or cancelled does nothing.
 */
package com.gallavio.platform;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks at a given time, on a single background thread.
 */
public class TimerHandler {

    private static TimerHandler instance;

    private final Timer timer = new Timer("TimerHandler", true);
    private final Hashtable<Runnable, TimerTask> tasks = new Hashtable<Runnable, TimerTask>();

    /**
     * @return the only instance
     */
    public static synchronized TimerHandler getInstance() {
        if (instance == null) {
            instance = new TimerHandler();
        }
        return instance;
    }

    private TimerHandler() {
    }

    /**
     * Schedules a task; it replaces any timer already set for the same task.
     *
     * @param time when to run it, in milliseconds since the epoch
     * @param task the task
     */
    public synchronized void setTimer(long time, final Runnable task) {
        cancelTimer(task);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                synchronized (TimerHandler.this) {
                    // A TimerTask that already started when it was replaced or cancelled finds
                    // another entry, or none, and quits.
                    if (tasks.get(task) != this) {
                        return;
                    }
                    tasks.remove(task);
                }
                // The task runs outside the lock so that a long task does not block setTimer or
                // cancelTimer. It still delays later timers, because they all share the one
                // thread.
                task.run();
            }
        };
        tasks.put(task, timerTask);
        timer.schedule(timerTask, new Date(time));
    }

    /**
     * Cancels the timer set for a task, if it has not run yet.
     */
    public synchronized void cancelTimer(Runnable task) {
        TimerTask timerTask = tasks.remove(task);
        if (timerTask != null) {
            timerTask.cancel();
        }
    }
}
