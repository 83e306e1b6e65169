/*
 * Runs submitted work on a fixed pool of three threads that the whole app shares.
 */
package com.torneren.V3.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background threads for downloads and file/database work. */
public class DownloadExecutor {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public static void execute(Runnable runnable) {
        // While three tasks are running, further ones wait in the pool's queue in the order they
        // were given.
        POOL.execute(runnable);
    }
}
