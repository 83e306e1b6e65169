/*
 * Holds one upload response parsed from JSON. The field names follow the server's keys, hence the
 * underscore in file_key.
 */
package com.torneren.V3.social.model;

/**
 * The server's reply to one file upload: where the file is and the key publish refers to it by.
 */
public class SocialFile {

    private String url;
    private String file_key;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile_key() {
        return file_key;
    }

    public void setFile_key(String file_key) {
        this.file_key = file_key;
    }
}
