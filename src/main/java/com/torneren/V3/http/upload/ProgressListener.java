/*
 * Callback for upload progress, given the running total of bytes sent so far.
 */
package com.torneren.V3.http.upload;

/**
 * 上传进度：已发送的字节数
 */
public interface ProgressListener {
    void onProgress(long progress);
}
