/*
 * Entry login page that offers phone or WeChat login. Its click handler shows loading and starts
 * WeChat login with this fragment as the callback, so the inherited bind flow handles the result;
 * the phone button switches to the password page.
 */
package com.torneren.V3.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.R;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.V3.user.login.wechat.WechatLoginHelper;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;

public class MiniLoginFragment extends BaseLoginFragment {

    /**
     * 创建一个新的Fragment实例
     */
    public static MiniLoginFragment newInstance() {
        return new MiniLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses its own layout rather than the shared login edit layout.
        return inflater.inflate(R.layout.fragment_mini_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
        // The head's left button and both login buttons all go to this fragment's onClick.
        headView.setLeftClickListener(this);
        ViewUtils.setClickListener(view, R.id.phone_login, this);
        ViewUtils.setClickListener(view, R.id.wechat_login, this);
    }

    @Override
    protected String getTagName() {
        return MiniLoginFragment.class.getSimpleName();
    }

    @Override
    protected void goBack() {
        showPage(4);
    }

    @Override
    public void onClick(View v) {
        // The base class's click handling runs before the cases specific to this page.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.wechat_login:
                // The auth callbacks or the bind task hide this loading view again.
                showLoading();
                WechatLoginHelper.getInstance().login(getContext(), this);
                break;

            case R.id.phone_login:
                showPage(LoginActivity.PAGE_PASSWORD);
                break;
        }
    }
}
