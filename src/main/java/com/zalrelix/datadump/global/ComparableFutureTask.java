package com.zalrelix.datadump.global;

import java.util.concurrent.FutureTask;

/**
 * @Desc: comparable future task
 **/
public class ComparableFutureTask extends FutureTask<Object>implements Comparable<ComparableFutureTask> {
    private Integer priority = 0;
    private Integer batch = 0;

    /**
     * Runs the runnable with a null result. Batch and priority only decide ordering.
     */
    public ComparableFutureTask(Runnable runnable, int batch, int priority) {
        super(runnable, null);
        this.priority = priority;
        this.batch = batch;
    }

    /**
     * Higher priority sorts first, and within one priority the lower batch sorts first. Never
     * returns 0, even for equal priority and batch.
     */
    @Override
    public int compareTo(ComparableFutureTask comparableFutureTask) {
        if (this.priority.equals(comparableFutureTask.priority)) {
            return comparableFutureTask.batch < this.batch ? 1 : -1;
        } else {
            return comparableFutureTask.priority < this.priority ? -1 : 1;
        }
    }
}
