/*
 * Callback for UNDLRunnable; runnable.getDlFile() gives the file and its progress.
 */
package com.meltelin.un.tool.download;

/**
 * Hears of a download: UNDLRunnable.DL_START (103), DL_PROGRESS (104), DL_DONE (100),
 * DL_FAILED (101) and DL_CANCELLED (102). Called on the download thread.
 */
public interface UNDLRunnableListener {
    void downloadRtn(int code, UNDLRunnable runnable);
}
