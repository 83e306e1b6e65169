/*
 * Builds the login form from a layout inflated into this vertical LinearLayout and keeps its four
 * child views. The screen sets one click listener for the button and the link, and sets their
 * texts and the enabled state. When the button is pressed, it reads back the trimmed account and
 * the password.
 */
package com.torneren.V3.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * The login form: account (phone number) and password fields, the submit button and a link at
 * the bottom right (e.g. "forgot password", id edit_bottom_right).
 */
public class LoginEditView extends LinearLayout {

    private EditText accountEdit;
    private EditText passwordEdit;
    private Button submitButton;
    private TextView bottomRightView;

    public LoginEditView(Context context) {
        this(context, null);
    }

    public LoginEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's children straight into this view, so the
        // findViewById calls below can find them. Those calls must come after this line.
        LayoutInflater.from(context).inflate(R.layout.view_login_edit, this, true);
        accountEdit = (EditText) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        submitButton = (Button) findViewById(R.id.login_submit);
        bottomRightView = (TextView) findViewById(R.id.edit_bottom_right);
    }

    /** Clicks of the submit button and of the bottom-right link. */
    public void setOnViewClickListener(View.OnClickListener listener) {
        // One listener serves both views, so it has to tell them apart by view id.
        submitButton.setOnClickListener(listener);
        bottomRightView.setOnClickListener(listener);
    }

    public void setSubmitButtonText(int resId) {
        submitButton.setText(resId);
    }

    public void setBottomRightText(int resId) {
        bottomRightView.setText(resId);
        // Setting a text always makes the link visible, whatever visibility the layout gave it.
        bottomRightView.setVisibility(VISIBLE);
    }

    public void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    public EditText getAccountEdit() {
        return accountEdit;
    }

    public EditText getPasswordEdit() {
        return passwordEdit;
    }

    public String getAccountText() {
        // Leading and trailing spaces are cut, so "  123 " gives "123".
        return accountEdit.getText().toString().trim();
    }

    public String getPasswordText() {
        // Not trimmed, because spaces belong to the password.
        return passwordEdit.getText().toString();
    }
}
