/*
 * Account-and-password login page built on the shared login layout. The init hooks inflate the
 * phone layout, hide the terms line and set the title and button texts. login() runs LoginTask,
 * which calls the login API and then parseLoginResponse to save the token and fetch user info. On
 * the main thread, the result either saves the user and finishes login, or clears the session and
 * re-enables submit. The forgot-password link opens the register page with the typed account, and
 * WeChat login uses the inherited bind flow.
 */
package com.torneren.V3.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;

import com.torneren.V3.R;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.V3.user.login.wechat.WechatLoginHelper;
import com.torneren.V3.user.widget.LoginEditView;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;

public class PasswordLoginFragment extends BaseLoginFragment {

    /**
     * Only one login request runs at a time; login() cancels any earlier one first.
     */
    private LoginTask loginTask;

    public static PasswordLoginFragment newInstance() {
        return new PasswordLoginFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE keeps the terms line's space, so the layout below it does not shift.
        ViewUtils.setVisibility(view, R.id.login_term, View.INVISIBLE);
    }

    @Override
    protected void initContentView(View view) {
        // A ViewStub can be inflated only once, so this must run once per created view.
        ViewStub viewStub = ViewUtils.findView(view, R.id.login_phone_layout);
        viewStub.inflate();
        ViewUtils.setClickListener(view, R.id.wechat_login, this);
    }

    @Override
    protected void initHeadView(TornerenHeadView headView) {
        super.initHeadView(headView);
        headView.setCenterStr(R.string.login);
    }

    @Override
    protected void initEditView(LoginEditView loginEditView) {
        super.initEditView(loginEditView);
        loginEditView.setSubmitButtonText(R.string.login);
        loginEditView.setBottomRightText(R.string.login_forgetPassword);
    }

    @Override
    protected void login(String account, String password) {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        showLoading();
        loginTask = new LoginTask();
        // The account and password arrive in doInBackground as params[0] and params[1].
        TaskExecutor.execute(loginTask, account, password);
    }

    private class LoginTask extends AsyncTask<String, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult result = UserApi.login(params[0], params[1]);
            // Only a code 0 login goes on to save the token and fetch user info; other results
            // pass through as the server sent them.
            if (result != null && result.getCode() == 0) {
                result = parseLoginResponse(result.getData());
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            hideLoading();
            handleLoginResult(result);
            // Unlike the bind flow, the server message is also shown on success, and the second
            // argument tells the toast whether the result was a success.
            if (result != null && !StringUtils.isEmpty(result.getMsg())) {
                ToastUtils.show(result.getMsg(), result.getCode() == 0);
            }
        }
    }

    private void handleLoginResult(HttpResult result) {
        if (result != null && result.getCode() == 0) {
            onLoginSuccess(result.getData());
        } else {
            // Clears any token saved before a failed user-info fetch, and re-enables submit so the
            // user can try again.
            UserSession.clear(getContext());
            setSubmitEnabled(true);
        }
    }

    @Override
    protected void goBack() {
        showPage(LoginActivity.PAGE_MINI);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.edit_bottom_right:
                // Type "11" sends the typed account to the reset page instead of the WeChat
                // params.
                startRegisterActivity("11");
                break;

            case R.id.wechat_login:
                showLoading();
                // The loading shown here is hidden by the inherited auth callbacks or the bind
                // task.
                WechatLoginHelper.getInstance().login(getContext(), PasswordLoginFragment.this);
                break;
        }
    }
}
