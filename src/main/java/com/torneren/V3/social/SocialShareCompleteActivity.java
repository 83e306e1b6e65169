/*
 * Shows a post that was just published and offers to share it. onCreate reads the post and fills
 * the title and link, left empty when there is no post. On a first launch only, it shares straight
 * away to a chosen target through ShareDispatcher. Later taps on share open a reused ShareDialog,
 * and results from share targets reach ShareDispatcher through onActivityResult.
 */
package com.torneren.V3.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.share.ShareDialog;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.share.ShareUtils;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.widget.TornerenHeadView;

/**
 * After publishing: the post's title and link, sharing it on (at once to the target chosen
 * before publishing, extra "SocialShareCompleteActivity.tag.share.type" above 0, or from the
 * share dialog), and done.
 */
public class SocialShareCompleteActivity extends TornerenBaseActivity implements View.OnClickListener {

    private Social social;
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_share_complete);
        // May be null; every use below checks for that.
        social = getIntent().getParcelableExtra("SocialShareCompleteActivity.tag.social");
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setLeftClickListener(this);
        ((TextView) findViewById(R.id.share_complete_title)).setText(social == null ? "" : social.getTitle());
        ((TextView) findViewById(R.id.share_complete_link)).setText(social == null ? "" : social.getShare_url());
        findViewById(R.id.share_complete_share).setOnClickListener(this);
        findViewById(R.id.share_complete_done).setOnClickListener(this);
        int type = getIntent().getIntExtra("SocialShareCompleteActivity.tag.share.type", -1);
        // The default -1 skips this. savedInstanceState is null only on the first creation, so a
        // recreated screen, for example after rotation, does not share again.
        if (type > 0 && social != null && savedInstanceState == null) {
            ShareDispatcher.share(this, type, ShareUtils.fromSocial(social));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_complete_share && social != null) {
            // Built on the first tap and reused afterwards.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
            }
            shareDialog.show();
            shareDialog.setShareEntity(this, ShareUtils.fromSocial(social));
        } else {
            // The head view's left button and the done button both end here, as does a share tap
            // when there is no post.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so ShareDispatcher receives the results of share screens opened from here.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
    }
}
