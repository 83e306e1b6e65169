/*
 * Starts an AsyncTask on the platform's parallel pool instead of the serial default queue.
 */
package com.torneren.V3.util;

import android.os.AsyncTask;

/** Runs AsyncTasks side by side on the shared pool. */
public class TaskExecutor {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // A task can run only once; a second execute call throws.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
