/*
 * Hosts the login pages in one container. showPage swaps in the page for a number, the pages reach
 * back through LoginPageFragment, and finishLogin announces the login and closes the screen. The
 * BACK key goes to whichever page is shown.
 */
package com.torneren.V3.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.login.MiniLoginFragment;
import com.torneren.V3.login.PasswordLoginFragment;

/**
 * The login screen: shows one login page at a time (the WeChat/phone choice first) and closes
 * with RESULT_OK once a user is logged in.
 */
public class LoginActivity extends TornerenBaseActivity {

    /** The first page: WeChat login or a switch to phone login. */
    public static final int PAGE_MINI = 1;
    /** Phone number and password. */
    public static final int PAGE_PASSWORD = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            // The first page is added only on first creation; after recreation the page that was
            // shown is restored.
            showPage(PAGE_MINI);
        }
    }

    public void showPage(int page) {
        LoginPageFragment fragment;
        if (page == PAGE_MINI) {
            fragment = MiniLoginFragment.newInstance();
        } else if (page == PAGE_PASSWORD) {
            fragment = PasswordLoginFragment.newInstance();
        } else { // 4: leaving the first page closes the login screen
            finish();
            return;
        }
        // replace keeps a single page in the container. commitAllowingStateLoss lets the swap run
        // even after the state is saved, at the cost of losing it if the activity is later
        // restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, fragment, fragment.getTagName())
                .commitAllowingStateLoss();
    }

    /** A user is logged in. */
    public void finishLogin() {
        // The route tab drops the previous user's device and route on this broadcast.
        sendBroadcast(new Intent("action.torneren.user.login.value"));
        // The broadcast is sent first, and then a caller that started this screen for a result
        // receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onBackAction() {
        // The visible page decides whether BACK switches to another page or leaves the screen.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.login_container);
        if (page instanceof LoginPageFragment) {
            ((LoginPageFragment) page).goBack();
        } else {
            finish();
        }
    }
}
