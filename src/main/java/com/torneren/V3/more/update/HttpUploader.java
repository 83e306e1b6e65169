/*
 * Uploads a file from the given path as a multipart request and returns the server's reply; the
 * call blocks.
 */
package com.torneren.V3.more.update;

import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;

import java.io.File;

/**
 * 把升级包上传到服务器
 */
public class HttpUploader {

    public static HttpResult upload(String path) {
        File file = new File(path);
        // No extra form fields are sent; the file goes as the "file" part with a generic binary
        // type.
        return ApiClient.upload("/version/upload", null, "file", file.getName(), "application/octet-stream", file);
    }

    /** 上传结果 */
    public static class UploadInfo {
    }
}
