/*
 * Holds lazily created, process-wide thread pools behind synchronized static getters, so every
 * caller gets the same instance of each pool.
 */
package com.cyrero.movetime.wifiwatch.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorHolder {
    private static ExecutorService fixedExecutor;
    private static ExecutorService singleExecutor;
    private static ExecutorService cachedExecutor;
    private static ScheduledExecutorService scheduledExecutor;


    /**
     * Unbounded cached pool; TaskManager runs its task bodies and connect callbacks here.
     */
    public synchronized static ExecutorService getCachedExecutor() {
        if (cachedExecutor == null) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
        return cachedExecutor;
    }

    /**
     * Scheduled pool with 5 core threads, created on first request.
     */
    public synchronized static ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(5);
        }
        return scheduledExecutor;
    }



}
