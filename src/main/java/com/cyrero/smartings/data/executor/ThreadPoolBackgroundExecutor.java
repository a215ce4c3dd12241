/*
 * Runs background work on a shared ThreadPoolExecutor whose threads come from a counting factory.
 * execute rejects a null command with IllegalArgumentException and otherwise hands each task to
 * the pool.
 */
package com.cyrero.smartings.data.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolBackgroundExecutor implements BackgroundExecutor {

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private final ThreadFactory threadFactory = new NamedThreadFactory();
    /**
     * Three core threads, ten at most, and a ten-second idle timeout; because the queue has no
     * bound, tasks beyond three running ones wait in it instead of starting more threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 10, 10,
            keepAliveUnit, workQueue, threadFactory);

    /**
     * 线程工厂
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private int threadNumber;

        public NamedThreadFactory() {this.threadNumber = 0;}

        /**
         * Synchronized so concurrent calls get distinct names: android_0, android_1 and so on.
         */
        @Override public synchronized Thread newThread(Runnable runnable) {
            return new Thread(runnable, "android_" + threadNumber++);
        }

    }

    @Override
    public void execute(Runnable command) {
        if (command == null) {
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        executor.execute(command);
    }


}
