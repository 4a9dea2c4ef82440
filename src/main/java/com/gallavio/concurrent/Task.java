package com.gallavio.concurrent;

/**
 * A unit of work run by a {@link TaskExecutor}. Tasks that do the same job should be equal, so
 * that TaskExecutor.findTask can find a scheduled one from a fresh instance.
 */
public interface Task {

    /**
     * Does the work, on one of the executor's threads.
     */
    public void run();

    /**
     * @return a text that identifies the task, for the log
     */
    public String getId();
}
