/*
 * Runs background jobs on one static cached pool, which reuses idle threads and creates new ones
 * when none is free.
 */
package com.draronex.diagnostic.fwcom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for short background jobs.
 */
public class ThreadPoolUtil {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
