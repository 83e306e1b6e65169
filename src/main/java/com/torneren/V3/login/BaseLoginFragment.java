/*
 * Handles WeChat authorization and the shared finish-login steps for login pages. After a
 * successful WeChat auth callback, it tags the params as a bind request and keeps them. It then
 * runs a background task that calls the bind API; on code 0, parseLoginResponse saves the token
 * and fetches user info. Back on the main thread, code 0 saves the user and finishes login, 101 or
 * 102 opens the register page with the kept params, and anything else clears the session. The
 * register page reports back through onActivityResult, which finishes login on RESULT_OK.
 */
package com.torneren.V3.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.torneren.V3.common.AppStatusManager;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.login.LoginPageFragment;
import com.torneren.V3.user.login.wechat.WechatLoginCallback;
import com.torneren.V3.util.SerializableMap;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.ToastUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginFragment extends LoginPageFragment implements WechatLoginCallback {

    /**
     * Request code for the register page; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * At most one bind runs at a time; a new auth success cancels the old task first.
     */
    private BindTask bindTask;

    /**
     * Null until the first auth success; startRegisterActivity forwards it to the register page
     * for type "10".
     */
    private Map<String, String> bindParams;

    @Override
    public void onAuthSuccess(Map<String, String> params) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale bind cannot
        // finish login or show a toast.
        if (bindTask != null) {
            bindTask.cancel(true);
            bindTask = null;
        }
        // The caller's map is changed in place and that same object is stored, so "bind_action"
        // also reaches the register page.
        params.put("bind_action", "1");
        bindParams = params;
        bindTask = new BindTask();
        TaskExecutor.execute(bindTask, params);
    }

    @Override
    public void onAuthFailed(String msg) {
        // Whoever started WeChat login showed the loading view, so every auth outcome hides it; an
        // empty message falls back to the generic error string.
        hideLoading();
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.show(R.string.login_error, false);
        } else {
            ToastUtils.show(msg, false);
        }
    }

    @Override
    public void onAuthCancel() {
        hideLoading();
        ToastUtils.show(R.string.login_cancel, false);
    }

    /**
     * Runs two network calls in sequence off the main thread: the bind call, then the user-info
     * fetch inside parseLoginResponse when the bind succeeds.
     */
    private class BindTask extends AsyncTask<Map<String, String>, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Map<String, String>... params) {
            HttpResult result = UserApi.bindWechat(params[0]);
            // A non-zero bind result is returned unchanged, so codes 101 and 102 reach
            // handleBindResult; parseLoginResponse may return null on bad data, which is treated
            // as code -1.
            if (result != null && result.getCode() == 0) {
                result = parseLoginResponse(result.getData());
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            hideLoading();
            // The server message is toasted only when binding did not succeed, including the
            // 101/102 case that opens the register page.
            if (!handleBindResult(result)) {
                if (result != null && !StringUtils.isEmpty(result.getMsg())) {
                    ToastUtils.show(result.getMsg(), false);
                }
            }
        }
    }

    /**
     * Returns true only for code 0. For example, a null result gives code -1, clears the session
     * and returns false; code 102 opens the register page when attached and also returns false.
     */
    private boolean handleBindResult(HttpResult result) {
        int code = -1;
        if (result != null) {
            code = result.getCode();
        }

        // 101、102 时需要进入注册页面完成绑定
        if (code == 101 || code == 102) {
            // A page the user has already left can no longer open the register page.
            if (isAdded()) {
                startRegisterActivity("10");
            }
        } else if (code == 0) {
            // Code 0 means result is non-null, and its data is the user-info payload from
            // parseLoginResponse.
            onLoginSuccess(result.getData());
        } else {
            // Also removes a token that parseLoginResponse saved when the later user-info fetch
            // failed.
            UserSession.clear(getContext());
        }
        return code == 0;
    }

    /**
     * 打开注册/重置密码页面，type 为 "10" 时带上授权参数，为 "11" 时带上已输入的账号
     */
    protected void startRegisterActivity(String type) {
        // The map wrapper is always built, but it is attached only for type "10"; for "11",
        // bindParams may still be null.
        Intent intent = new Intent(getContext(), RegisterAndResetActivity.class);
        SerializableMap serializableMap = new SerializableMap();
        serializableMap.setMap(bindParams);
        intent.putExtra("type", type);
        if ("10".equals(type)) {
            intent.putExtra("map", serializableMap);
        } else if ("11".equals(type)) {
            intent.putExtra("phone", editView.getAccountText());
        }
        // CLEAR_TOP removes activities stacked above an existing register activity instead of
        // opening a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    protected void onLoginSuccess(String data) {
        // Stores the user-info payload, then lets the page close the login flow.
        UserSession.saveUserInfo(TornerenApplication.getInstance(), data);
        finishLogin();
    }

    /**
     * Called on background threads by both the bind and the password tasks. It reads token and uin
     * with optString, so missing keys become empty strings, saves them, refreshes app status, and
     * returns the user-info result for uin in place of the login result. It returns null for empty
     * data or unparsable JSON.
     */
    protected HttpResult parseLoginResponse(String data) {
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                String token = json.optString("token");
                String uin = json.optString("uin");
                UserSession.saveToken(getContext(), token, uin);
                AppStatusManager.getInstance().refresh();
                return UserApi.getUserInfo(uin);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the register page finishes login; any other result leaves the page
        // as it is.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                finishLogin();
            }
        }
    }

    /**
     * Submitting does nothing on pages that do not override this; PasswordLoginFragment does
     * override it.
     */
    @Override
    protected void login(String account, String password) {
    }
}
