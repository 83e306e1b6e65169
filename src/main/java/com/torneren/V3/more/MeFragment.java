/*
 * Builds the "Me" tab. onCreateView inflates the layout and sends taps on seven rows to onClick,
 * which maps each row id to an Intent for another screen and starts it. onResume refreshes the top
 * row from UserSession every time the tab returns, so a login or logout done in another activity
 * shows when the tab is seen again.
 */
package com.torneren.V3.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.more.accelerate.AccelerateRecorderActivity;
import com.torneren.V3.obd.OBDCheckResultActivity;
import com.torneren.V3.social.PhotoSelectorActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.homepage.OwnHomePageActivity;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.webview.TornerenWebActivity;
import com.torneren.V3.webview.WebUrlUtil;

/**
 * “我的”标签：登录或用户主页，以及没有其他入口的页面
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    private TextView userText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        userText = ViewUtils.findView(view, R.id.me_user);
        // Every id here must exist in fragment_me because the findViewById result is used
        // directly; a new row needs both an id here and a case in onClick.
        int[] ids = {R.id.me_user, R.id.me_post, R.id.me_accelerate, R.id.me_video_post, R.id.me_rear_view, R.id.me_obd, R.id.me_portal};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean login = UserSession.isLogin(getActivity());
        // Shows the nickname when signed in, otherwise the login prompt string.
        userText.setText(login ? UserSession.getNickname(getActivity()) : getString(R.string.me_login));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.me_user:
                // The target is chosen by login state at tap time; the user extra below is
                // attached in both cases.
                intent = new Intent(getActivity(), UserSession.isLogin(getActivity())
                        ? OwnHomePageActivity.class : LoginActivity.class);
                // The own home page closes without its user.
                UserInfo user = new UserInfo();
                user.setUin(UserSession.getUin(getActivity()));
                user.setNick(UserSession.getNickname(getActivity()));
                intent.putExtra(OwnHomePageActivity.EXTRA_USER, user);
                break;
            case R.id.me_post:
                // The same selector is opened with PHOTO_TYPE here and VIDEO_TYPE for the video
                // row; that extra is the only difference between the two intents.
                intent = new Intent(getActivity(), PhotoSelectorActivity.class).putExtra("type", PhotoSelectorActivity.PHOTO_TYPE);
                break;
            case R.id.me_accelerate:
                // The rear-view row below opens the same activity without EXTRA_START_TYPE, so
                // these two rows differ only in that extra.
                intent = new Intent(getActivity(), AccelerateRecorderActivity.class)
                        .putExtra(AccelerateRecorderActivity.EXTRA_START_TYPE, true);
                break;
            case R.id.me_rear_view:
                intent = new Intent(getActivity(), AccelerateRecorderActivity.class);
                break;
            case R.id.me_video_post:
                intent = new Intent(getActivity(), PhotoSelectorActivity.class)
                        .putExtra("type", PhotoSelectorActivity.VIDEO_TYPE);
                break;
            case R.id.me_obd:
                intent = new Intent(getActivity(), OBDCheckResultActivity.class);
                break;
            case R.id.me_portal:
                intent = new Intent(getActivity(), TornerenWebActivity.class)
                        .putExtra(TornerenWebActivity.EXTRA_URL, WebUrlUtil.PORTAL_PATH)
                        .putExtra(TornerenWebActivity.EXTRA_TITLE, getString(R.string.webview_title));
                break;
            default:
                // Unknown ids return before startActivity, so intent is always assigned when it is
                // used.
                return;
        }
        // FLAG_ACTIVITY_NO_USER_ACTION marks this launch as not a user leaving, so the hosting
        // activity gets no onUserLeaveHint callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }
}
