/*
 * Runs module work on one shared cached thread pool, which reuses idle threads and starts new ones
 * when none is free.
 */
package com.pelronor.hybird.module.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's worker threads.
 */
public class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
