/*
 * Shows another user's home page. onCreate closes at once when the user extra is missing;
 * otherwise it adds OtherHomePageFragment once with the full extras. The fragment reports the user
 * info it loads back through onUserInfoUpdated, which is what sets the title.
 */
package com.torneren.V3.user.homepage;

import android.os.Bundle;
import android.view.View;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;

/**
 * Another user's home page: hosts OtherHomePageFragment with this screen's extras
 * (OwnHomePageActivity.EXTRA_USER) and titles itself with the user's nickname.
 */
public class OtherHomePageActivity extends TornerenBaseActivity implements OtherHomePageFragment.OnUserPraiseListener {

    private TornerenHeadView headView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_homepage);
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getIntent().getSerializableExtra(OwnHomePageActivity.EXTRA_USER) == null) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, OtherHomePageFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo userInfo) {
        // A null update leaves the current title in place.
        if (userInfo != null) {
            headView.setCenterStr(userInfo.getNick());
        }
    }
}
