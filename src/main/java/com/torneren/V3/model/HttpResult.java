/*
 * Wraps one server reply. The fields are set once in the constructor and only read afterwards, and
 * showServerError turns a failed reply into a toast.
 */
package com.torneren.V3.model;

import android.app.Activity;
import android.text.TextUtils;

import com.torneren.V3.R;
import com.torneren.V3.widget.ToastUtils;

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

    /**
     * Toasts the server's message, or a general failure text when it sent none.
     */
    public void showServerError(Activity activity) {
        // Does nothing when there is no activity or it is closing, so no toast appears for a
        // screen that is already going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the string resource.
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.show(activity.getString(R.string.toast_server_error), false);
        } else {
            ToastUtils.show(msg, false);
        }
    }

    @Override
    public String toString() {
        return "HttpResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
