/*
 * Drives a phone, password and SMS-code form whose mode comes from the intent's type extra: "11"
 * sets the forget-password title and pre-fills the phone, "10" sets the bind title, adds a right
 * header button and carries request parameters from the intent map, and any other type closes the
 * screen. Each network call (SMS code, bind, register) runs in its own AsyncTask started through
 * TaskExecutor after cancelling the previous task of that kind. Each task shows the shared loading
 * dialog before its work and dismisses it on delivery. A successful SMS request starts a Handler
 * countdown that keeps the code button disabled. A successful bind saves the session and finishes
 * with RESULT_OK, while a successful register just finishes.
 */
package com.torneren.V3.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.util.ValidationUtils;
import com.torneren.V3.social.widget.LoadingDialog;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.SerializableMap;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码、微信绑定操作的输入界面.
 */
public class RegisterAndResetActivity extends TornerenBaseActivity implements View.OnClickListener {

    private TornerenHeadView headView;
    private EditText phoneInput;
    private EditText passwordInput;
    private EditText securityCodeInput;
    private Button getCodeButton;
    private Button submitButton;
    private ImageButton passwordToggle;
    private Spinner locationSpinner;
    private View verifyCodeLayout;
    private String loginType;
    /**
     * Spinner position: position 0 always requires the SMS code, and other positions skip it only
     * for type "10"; it is also sent as region when binding.
     */
    private int selectedLocation = 0;
    /**
     * Seconds left on the resend button, counted down once per 1000 ms tick; 60 is the start
     * value, the reset value and the fallback when the response has no resend_time.
     */
    private int countdown = 60;
    /**
     * Set only for type "10" from the intent's SerializableMap; the bind paths add form fields and
     * bind_action to it in place.
     */
    private Map<String, String> extraParams;
    private LoadingDialog loadingDialog;

    /**
     * Message 1 is the countdown tick. Each tick decrements, updates the button text and schedules
     * the next; e.g. from 3 it shows 2, then 1, then at 0 resets to 60 and re-enables the button.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                countdown--;
                if (countdown > 0) {
                    getCodeButton.setText(getString(R.string.register_resendSms_value, countdown));
                    sendEmptyMessageDelayed(1, 1000);
                } else {
                    countdown = 60;
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(getString(R.string.register_resendSms));
                }
            }
        }
    };
    private SmsCodeTask smsTask;
    private BindTask bindTask;
    private RegisterTask registerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_resetpassword);
        // initViews must run first, since readIntentExtras writes into headView and phoneInput.
        initViews();
        readIntentExtras();
    }

    /**
     * 初始化视图控件.
     */
    private void initViews() {
        headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setLeftClickListener(this);
        loadingDialog = new LoadingDialog(this);
        phoneInput = (EditText) findViewById(R.id.input_phone);
        securityCodeInput = (EditText) findViewById(R.id.input_securityCode);
        passwordInput = (EditText) findViewById(R.id.input_password);
        getCodeButton = (Button) findViewById(R.id.click_getSecurityCode);
        getCodeButton.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.click_submit_wechat);
        submitButton.setOnClickListener(this);
        passwordToggle = (ImageButton) findViewById(R.id.click_passwordState);
        passwordToggle.setOnClickListener(this);
        locationSpinner = (Spinner) findViewById(R.id.local_select);
        setupLocationSpinner();
        verifyCodeLayout = findViewById(R.id.verify_code_layout);
    }

    /**
     * 根据忘记密码、微信绑定等登录方式来设定界面的元素.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        loginType = intent.getStringExtra("type");
        if ("11".equals(loginType)) {
            headView.setCenterStr(R.string.login_forgetPassword);
            phoneInput.setText(intent.getStringExtra("phone"));
        } else if ("10".equals(loginType)) {
            headView.setCenterStr(R.string.user_wechatBind);
            headView.setRightStr(R.string.bind_jump);
            headView.setRightClickListener(this);
            // The bind requests send every entry of this map, so it must be present for type "10".
            extraParams = ((SerializableMap) intent.getSerializableExtra("map")).getMap();
        } else {
            finish();
        }
    }

    /**
     * 设定区域选择器.
     */
    private void setupLocationSpinner() {
        // Entries come from R.array.login_location, and their order fixes the region index sent
        // later.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.login_location, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 always shows the code field, while other positions hide it only in
                // bind mode, matching the validation in onClick; for type "11" the field stays
                // visible.
                if (position == 0) {
                    verifyCodeLayout.setVisibility(View.VISIBLE);
                } else {
                    if ("10".equals(loginType)) {
                        verifyCodeLayout.setVisibility(View.GONE);
                    }
                }
                selectedLocation = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            // cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, so a replaced
            // task does not deliver its result.
            task.cancel(true);
        }
    }

    private void requestSmsCode() {
        cancelTask(smsTask);
        smsTask = new SmsCodeTask();
        String phone = phoneInput.getText().toString();
        // The phone and loginType become params[0] and params[1] of the task.
        TaskExecutor.execute(smsTask, phone, loginType);
    }

    private void bindAccount(String bindAction) {
        cancelTask(bindTask);
        bindTask = new BindTask();
        // bindAction becomes the bind_action entry of extraParams: "0" from the right header
        // button, "2" from submit.
        TaskExecutor.execute(bindTask, bindAction);
    }

    private void registerAccount(String phone, String password, String code) {
        cancelTask(registerTask);
        // A fresh map per request with the keys phone, passwd and vcode for UserApi.register.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("passwd", password);
        params.put("vcode", code);
        registerTask = new RegisterTask();
        TaskExecutor.execute(registerTask, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so none fires after the activity is gone.
        countdownHandler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.head_right_tv:
                // The right header button sends only the intent's parameters, since form fields
                // from an earlier submit are removed before binding with action "0"; submit stays
                // disabled until onBound.
                submitButton.setEnabled(false);
                extraParams.remove("phone");
                extraParams.remove("vcode");
                extraParams.remove("passwd");
                extraParams.remove("region");
                bindAccount("0");
                break;
            case R.id.click_getSecurityCode: {
                if (ValidationUtils.isValid(phoneInput)) {
                    // Stays disabled until onSmsSent re-enables it or starts the countdown.
                    getCodeButton.setEnabled(false);
                    requestSmsCode();
                }
                break;
            }
            case R.id.click_passwordState:
                // Selected means the password is shown as plain text; a tap switches to the other
                // mode and flips the state.
                if (passwordToggle.isSelected()) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordToggle.setSelected(!passwordToggle.isSelected());
                break;
            case R.id.click_submit_wechat:
                EditText[] editTexts;
                // In bind mode with a non-zero region the code field is hidden, so only phone and
                // password are validated.
                if (selectedLocation > 0 && "10".equals(loginType)) {
                    editTexts = new EditText[]{phoneInput, passwordInput};
                } else {
                    editTexts = new EditText[]{phoneInput, passwordInput, securityCodeInput};
                }
                if (ValidationUtils.isValid(editTexts)) {
                    submitButton.setEnabled(false);
                    submitForm();
                }
                break;
            default:
                break;
        }
    }

    private void submitForm() {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String code = securityCodeInput.getText().toString();
        // Bind mode copies the form into extraParams, with region as the spinner index, e.g. "1"
        // for the second entry; other types register with a separate map.
        if ("10".equals(loginType)) {
            extraParams.put("phone", phone);
            extraParams.put("vcode", code);
            extraParams.put("passwd", password);
            extraParams.put("region", String.valueOf(selectedLocation));
            bindAccount("2");
        } else {
            registerAccount(phone, password, code);
        }
    }

    private void finishWithResult(HttpResult result) {
        // Code 0 stores the returned data as user info and reports RESULT_OK, while null or any
        // other code clears the session; the activity finishes either way.
        if (result != null && result.getCode() == 0) {
            UserSession.saveUserInfo(TornerenApplication.getInstance(), result.getData());
            setResult(RESULT_OK);
        } else {
            UserSession.clear(this);
        }

        finish();
    }

    private HttpResult parseLoginResult(String data) {
        // Runs on the bind task's background thread. The data must be JSON holding token and uin:
        // the token is saved first, then the user info is fetched with uin, and that response
        // becomes the task's result. Empty data or bad JSON yields null, which finishWithResult
        // treats as failure.
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String token = jsonObject.optString("token");
                String uin = jsonObject.optString("uin");
                UserSession.saveToken(this, token, uin);
                return UserApi.getUserInfo(uin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private class SmsCodeTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            return requestSms(params);
        }

        protected HttpResult requestSms(String... params) {
            // params[0] is the phone and params[1] the login type.
            return UserApi.sendSmsCode(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onSmsSent(result);
        }

        protected void onSmsSent(HttpResult result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // Re-enabled first so a null result or an error code leaves the button usable; code 0
            // disables it again for the countdown.
            getCodeButton.setEnabled(true);
            if (result != null) {
                String msg = result.getMsg();
                int code = result.getCode();
                if (!StringUtils.isEmpty(msg)) {
                    // The toast flag is true only for code 0.
                    ToastUtils.show(msg, code == 0);
                }
                if (code == 0) {
                    getCodeButton.setEnabled(false);
                    countdown = parseResendTime(result.getData());
                    getCodeButton.setText(getString(R.string.register_resendSms_value, countdown));
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }

        private int parseResendTime(String data) {
            // Falls back to the current countdown when data is empty or has no resend_time.
            int value = countdown;

            if (!TextUtils.isEmpty(data)) {
                com.alibaba.fastjson.JSONObject extra = JSON.parseObject(data);
                if (extra.containsKey("resend_time")) {
                    // The result of ListUtils.parseDuration, with 60000 passed as its second
                    // argument, is divided by 1000 using integer division, e.g. 60000 gives 60 and
                    // 1500 gives 1.
                    value = ListUtils.parseDuration(extra.getString("resend_time"), 60000) / 1000;
                }
            }

            return value;
        }
    }

    private class BindTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            return bind(params);
        }

        protected HttpResult bind(String... params) {
            // Writes bind_action into the shared extraParams before sending all of its entries.
            extraParams.put("bind_action", params[0]);
            HttpResult result = UserApi.bindWechat(extraParams);
            // On success the raw bind data is turned into a login result, while a failed response
            // passes through unchanged so its message can be shown.
            if (result != null && result.getCode() == 0) {
                return parseLoginResult(result.getData());
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onBound(result);
        }

        protected void onBound(HttpResult result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            submitButton.setEnabled(true);
            // finishWithResult ends the activity before the toast, but the toast still shows
            // because finish does not stop this method.
            finishWithResult(result);
            if (result != null) {
                if (!StringUtils.isEmpty(result.getMsg())) {
                    ToastUtils.show(result.getMsg(), result.getCode() == 0);
                }
            }

        }
    }

    private class RegisterTask extends AsyncTask<Map<String, String>, Void, HttpResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected HttpResult doInBackground(Map<String, String>... params) {
            return register(params);
        }

        protected HttpResult register(Map<String, String>... params) {
            // params[0] is the map built in registerAccount.
            return UserApi.register(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            onRegistered(result);
        }

        protected void onRegistered(HttpResult result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            submitButton.setEnabled(true);
            if (result != null) {
                String msg = result.getMsg();
                int code = result.getCode();
                if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg, code == 0);
                }
                // Only code 0 closes the screen, and no result is set; otherwise the form stays
                // with submit usable again.
                if (code == 0) {
                    finish();
                }
            }
        }
    }
}
