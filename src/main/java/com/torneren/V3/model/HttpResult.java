package com.torneren.V3.model;

/**
 * One reply of the cloud server: {@code code} (0 is success), {@code msg} (text for the user) and
 * {@code data} (the reply's payload as JSON text, or null).
 */
public class HttpResult {

    private int code;
    private String msg;
    private String data;

    public HttpResult(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
