package com.zalrelix.datadump.global;

import java.util.concurrent.FutureTask;

/**
 * @Desc: comparable future task
 **/
public class ComparableFutureTask extends FutureTask<Object>implements Comparable<ComparableFutureTask> {
    private Integer index = 0;
    private Integer batch = 0;

    /**
     * Runs the runnable with a null result. Batch and index only decide ordering.
     */
    public ComparableFutureTask(Runnable runnable, int batch, int index) {
        super(runnable, null);
        this.index = index;
        this.batch = batch;
    }

    /**
     * Higher index sorts first, and within one index the lower batch sorts first. Never returns 0,
     * even for equal index and batch.
     */
    @Override
    public int compareTo(ComparableFutureTask comparableFutureTask) {
        if (this.index.equals(comparableFutureTask.index)) {
            return comparableFutureTask.batch < this.batch ? 1 : -1;
        } else {
            return comparableFutureTask.index < this.index ? -1 : 1;
        }
    }
}
