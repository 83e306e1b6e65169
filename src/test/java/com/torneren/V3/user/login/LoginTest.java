/*
 * Drives LoginActivity and RegisterAndResetActivity under Robolectric against a CloudStub server
 * that is started fresh for each test. Everything the stub prints is captured, so awaitSmsCode can
 * read the SMS code it sends, and the tests seed and check the stub's store directly. Robolectric
 * only records activities started for result. So each reset or bind page is built by hand from the
 * recorded intent, and its result is handed back with receiveResult. The local click differs from
 * UserTestSupport's: it first asserts that the view is enabled.
 */
package com.torneren.V3.user.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.login.BaseLoginFragment;
import com.torneren.V3.login.PasswordLoginFragment;
import com.torneren.V3.login.RegisterAndResetActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.SerializableMap;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.torneren.V3.user.UserTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, password reset and WeChat binding through LoginActivity's pages, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The forms are filled with this number and awaitSmsCode matches it in its pattern, so the two
     * always agree.
     */
    private static final String PHONE = "13800000001";

    private CloudStub cloud;
    /**
     * awaitSmsCode searches this buffer from the start, so it returns the first code sent to PHONE
     * during a test.
     */
    private final ByteArrayOutputStream cloudOutput = new ByteArrayOutputStream();
    private TornerenApplication app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStub.start(0);
        // Autoflush makes each printed line reach cloudOutput at once, so the SMS pattern can
        // match while a test is still polling.
        cloud.out = new PrintStream(cloudOutput, true);
        app = TornerenApplication.getInstance();
        ApiClient.setBaseUrl(app, cloud.getBaseUrl());
        // Every test starts logged out, so isLogin and getUin show only what that test did.
        UserSession.clear(app);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void resetPasswordWithSmsCodeThenLogIn() throws Exception {
        CloudStore.User user = cloud.store.addUser(PHONE, "forgotten");
        LoginActivity login = passwordPage();
        type(login, R.id.login_account, PHONE);
        // With an account typed, the bottom-right link opens the reset page for result. The test
        // expects type "11" here, and "10" for the WeChat bind page further down.
        click(login, R.id.edit_bottom_right);

        Intent resetIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("11", resetIntent.getStringExtra("type"));
        // Robolectric does not launch the started activity, so the page is built from its intent.
        // The prefilled phone field shows the account was passed along.
        RegisterAndResetActivity reset = Robolectric.buildActivity(RegisterAndResetActivity.class, resetIntent).setup().get();
        assertEquals(PHONE, text(reset, R.id.input_phone));
        click(reset, R.id.click_getSecurityCode);
        String code = awaitSmsCode();
        // The button text switching to the 60-second resend countdown shows the code request was
        // answered.
        await(() -> text(reset, R.id.click_getSecurityCode).equals(reset.getString(R.string.register_resendSms_value, 60)));

        // Picks a code certain to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(reset, R.id.input_securityCode, "000000".equals(code) ? "111111" : "000000");
        type(reset, R.id.input_password, "new-secret");
        click(reset, R.id.click_submit_wechat);
        await(() -> "Wrong or expired code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A wrong code must leave the page open, so the right code can be entered on the same
        // page.
        assertFalse(reset.isFinishing());
        type(reset, R.id.input_securityCode, code);
        click(reset, R.id.click_submit_wechat);
        await(reset::isFinishing);
        // The User returned by addUser is checked directly, showing the new password reached the
        // server's store.
        assertEquals("new-secret", user.password);

        // The login page is still there underneath. Logging in with the new password must finish
        // it with RESULT_OK and store the uin and nickname.
        type(login, R.id.login_password, "new-secret");
        click(login, R.id.login_submit);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserSession.isLogin(app));
        assertEquals(user.uin, UserSession.getUin(app));
        assertEquals(user.nick, UserSession.getNickname(app));
    }

    @Test
    public void emptyFieldAndWrongPasswordGiveTheirMessages() throws Exception {
        cloud.store.addUser(PHONE, "secret");
        LoginActivity login = passwordPage();
        type(login, R.id.login_account, PHONE);
        click(login, R.id.login_submit);
        // The expected text is built from the same resources the page uses, so the check does not
        // depend on the wording.
        String empty = login.getString(R.string.validation_empty, login.getString(R.string.login_password_hint));
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertEquals(empty, ((EditText) login.findViewById(R.id.login_password)).getError().toString());

        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_submit);
        await(() -> "Wrong account or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        // After the failed reply the submit button must be enabled again, or no retry would be
        // possible.
        assertTrue(login.findViewById(R.id.login_submit).isEnabled());
        assertFalse(UserSession.isLogin(app));
    }

    @Test
    public void wechatWithoutAppFailsAndUnboundAuthorisationBindsAPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.wechat_login);
        // Under Robolectric the WeChat button stops at this toast, so the authorisation WeChat
        // would return is handed to the page by hand below.
        assertEquals(login.getString(R.string.login_wechat_not_installed), ShadowToast.getTextOfLatestToast());

        // The authorisation WeChat would return: the cloud knows no account for it (code 101).
        BaseLoginFragment page = (BaseLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.login_container);
        Map<String, String> auth = new HashMap<>();
        auth.put("code", "wx-auth-1");
        page.onAuthSuccess(auth);
        // The server answers the unbound authorisation asynchronously, so the test waits until the
        // bind page has been started.
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent bindIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("10", bindIntent.getStringExtra("type"));
        // getSerializableExtra returns Object, hence the unchecked cast to SerializableMap.
        assertEquals("1", ((SerializableMap<String, String>) bindIntent.getSerializableExtra("map")).getMap().get("bind_action"));

        ActivityController<RegisterAndResetActivity> controller = Robolectric.buildActivity(RegisterAndResetActivity.class, bindIntent).setup();
        RegisterAndResetActivity bind = controller.get();
        type(bind, R.id.input_phone, PHONE);
        click(bind, R.id.click_getSecurityCode);
        type(bind, R.id.input_securityCode, awaitSmsCode());
        type(bind, R.id.input_password, "secret");
        click(bind, R.id.click_submit_wechat);
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        CloudStore.User user = cloud.store.findByPhone(PHONE);
        // The test expects the stub to store the WeChat id as "wx:" plus the authorisation code,
        // so "wx-auth-1" becomes "wx:wx-auth-1".
        assertEquals("wx:wx-auth-1", user.wechatId);
        assertEquals(user.uin, UserSession.getUin(app));

        // Hands the bind page's OK result back to the login page, which must then finish too.
        shadowOf(login).receiveResult(bindIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void unboundAuthorisationAnsweredAfterThePageWasLeftOpensNothing() throws Exception {
        LoginActivity login = passwordPage();
        Map<String, String> auth = new HashMap<>();
        auth.put("code", "wx-auth-2");
        ((BaseLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.login_container)).onAuthSuccess(auth);
        // Leaves the page before the server answers. The late answer must then show only a toast
        // and start no bind page.
        click(login, R.id.head_left_button);
        await(() -> "Bind a phone number to finish the WeChat login".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
    }

    private LoginActivity passwordPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.phone_login);
        // The extra idle lets any work posted while the page switches run before the fragment in
        // the container is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof PasswordLoginFragment);
        return login;
    }

    private String awaitSmsCode() throws Exception {
        Pattern pattern = Pattern.compile("SMS to " + PHONE + ": your code is (\\d+)");
        final Matcher[] found = new Matcher[1];
        // found[] lets the lambda hand back the Matcher it created. Every poll rereads the whole
        // captured output.
        await(() -> (found[0] = pattern.matcher(cloudOutput.toString("UTF-8"))).find());
        return found[0].group(1);
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A click on a disabled button fails the test here, since a user could not press it.
        assertTrue(view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
