/*
 * Runs dump work on one shared fixed-size pool that takes queued tasks by priority rather than by
 * arrival. execute wraps each Runnable in a ComparableFutureTask and returns it; callers then
 * block with waitForFutures or, after a failure, cancel and dequeue with remove.
 */
package com.zalrelix.datadump.config;

import com.zalrelix.datadump.global.ComparableFutureTask;
import com.zalrelix.datadump.global.SystemConfigCode;
import com.zalrelix.datadump.service.SystemConfigService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The dump thread pool. Its size comes from system_config EXECUTOR_SIZE, and SystemConfigController
 * replaces the pool when that row is updated.
 */
@Component
public class SalesforceExecutor {
    private static final Logger log = LoggerFactory.getLogger(SalesforceExecutor.class);

    @Autowired
    private SystemConfigService systemConfigService;

    public ThreadPoolExecutor executorService;

    @PostConstruct
    public void init() {
        // A value that is not a plain integer makes parseInt throw and fails startup; "8" gives
        // eight threads.
        executorService = newPool(Integer.parseInt(systemConfigService.getById(SystemConfigCode.EXECUTOR_SIZE).getValue()));
    }

    /**
     * A pool of size "dump-" threads that takes queued tasks in ComparableFutureTask order.
     */
    public static ThreadPoolExecutor newPool(int size) {
        // Core size equals maximum, so the keep-alive never applies; the queue is unbounded, so
        // the logging handler is reached only after shutdown.
        return new ThreadPoolExecutor(size, size, 30L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue(),
                new ThreadFactoryBuilder().setNameFormat("dump-%d").build(),
                (r, executor) -> log.error("salesforceExecutor executorService {} is rejected", r));
    }

    public Future<?> execute(Runnable runnable, int batch, int priority) {
        // A PriorityBlockingQueue needs comparable elements, so work goes through this wrapper,
        // never straight to executorService.
        ComparableFutureTask task = new ComparableFutureTask(runnable, batch, priority);
        executorService.execute(task);
        return task;
    }

    /**
     * Waits for each future in turn; the first failed task's cause is rethrown unchecked.
     */
    public void waitForFutures(Future<?>... futures) throws InterruptedException {
        for (Future<?> future : futures) {
            try {
                // A CancellationException passes through uncaught, and futures after a failing one
                // are not awaited.
                future.get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
        }
    }

    public void remove(Future<?>... futures) {
        for (Future<?> future : futures) {
            future.cancel(true);
            // cancel(true) interrupts a running task and remove dequeues one not yet started; the
            // cast holds for futures from execute, which are the queued Runnables.
            executorService.remove((Runnable) future);
        }
    }
}
