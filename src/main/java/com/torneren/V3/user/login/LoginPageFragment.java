/*
 * Gives every login page the same layout and behaviour. onViewCreated runs initHeadView,
 * initEditView and initContentView in that order. onClick sends back presses to goBack and, once
 * the form passes validation, a submit to login. Helpers show a loading dialog and forward page
 * changes and success to LoginActivity. Submit is disabled before login runs, and nothing here
 * turns it back on, so a failed attempt leaves that to the page through setSubmitEnabled.
 */
package com.torneren.V3.user.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.R;
import com.torneren.V3.social.util.ValidationUtils;
import com.torneren.V3.social.widget.LoadingDialog;
import com.torneren.V3.user.widget.LoginEditView;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;

/**
 * A page of {@link LoginActivity}. The common layout holds a head view, the account/password
 * form ({@link LoginEditView}), a stub for further login ways and the terms line; pages fill it in
 * through the init hooks and log in through {@link #login}.
 */
public abstract class LoginPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until onViewCreated, which is why the helpers check it.
     */
    protected LoginEditView editView;

    /**
     * Created lazily by showLoading and reused for later calls.
     */
    private LoadingDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order is head, form, then the rest; editView is assigned before initEditView, so
        // overrides can already use it.
        initHeadView(ViewUtils.findView(view, R.id.head_view));
        editView = ViewUtils.findView(view, R.id.login_edit_view);
        initEditView(editView);
        initContentView(view);
    }

    protected void initContentView(View view) {
    }

    protected void initHeadView(TornerenHeadView headView) {
        // Overrides that keep back handling should call super, since this is what routes the head
        // view's clicks to onClick.
        headView.setLeftClickListener(this);
    }

    protected void initEditView(LoginEditView loginEditView) {
        // The same applies to the form: without this listener the submit click never reaches
        // onClick.
        loginEditView.setOnViewClickListener(this);
    }

    /** The fragment tag LoginActivity shows the page under. */
    protected String getTagName() {
        // The simple class name, so each page class has a tag of its own.
        return getClass().getSimpleName();
    }

    /** The head view's back button or the BACK key. */
    protected abstract void goBack();

    /** Called with the form's account and password once both passed validation. */
    protected abstract void login(String account, String password);

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.head_left_button || id == R.id.head_left_tv) {
            goBack();
        } else if (id == R.id.login_submit && editView != null) {
            if (ValidationUtils.isValid(editView.getAccountEdit(), editView.getPasswordEdit())) {
                // Disabled before login so a second tap can't start another attempt while one is
                // running.
                setSubmitEnabled(false);
                login(editView.getAccountText(), editView.getPasswordText());
            }
        }
    }

    protected void setSubmitEnabled(boolean enabled) {
        if (editView != null) {
            editView.setSubmitEnabled(enabled);
        }
    }

    protected void showLoading() {
        // Without a context no dialog is created, and the call then shows nothing.
        if (loadingDialog == null && getContext() != null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        // The isShowing check keeps the same dialog from being shown twice.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void showPage(int page) {
        Activity activity = getActivity();
        // Outside LoginActivity the page request is ignored.
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).showPage(page);
        }
    }

    protected void finishLogin() {
        Activity activity = getActivity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).finishLogin();
        } else if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed together with the view so it doesn't stay on a window that is
        // going away.
        hideLoading();
        super.onDestroyView();
    }
}
