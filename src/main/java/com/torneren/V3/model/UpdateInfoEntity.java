/*
 * Holds one update description from the server as a Serializable bean with getters and setters
 * only; nothing here compares versions or checks the download.
 */
package com.torneren.V3.model;

import java.io.Serializable;

/** A newer app or firmware package as the server describes it (fastjson bean). */
public class UpdateInfoEntity implements Serializable {
    /**
     * Fixed at 1, so serialized copies stay readable after changes that Java serialization treats
     * as compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The version code is text, so comparing two versions means parsing them first.
     */
    private String version_code;
    private String version_name;
    private String download_url;
    private long size;
    private String desc;
    private String md5;

    public String getVersion_code() {
        return version_code;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
