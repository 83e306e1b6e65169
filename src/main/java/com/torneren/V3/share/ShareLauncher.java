/*
 * Opens the Facebook share composer for a result, from either a fragment or an activity, and
 * reports a finished share with a toast. Both share overloads go through createIntent, which
 * checks that the app is installed, takes the component intent from ShareUtils, drops the new-task
 * flag and then fills in the entity's content. The host must forward its onActivityResult here, or
 * the success toast never shows.
 */
package com.torneren.V3.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.widget.ToastUtils;

/**
 * Share to Facebook: its composer is started for a result with the link or the files; a finished
 * share is told with a toast. Without the Facebook app a toast says so.
 */
public class ShareLauncher {

    /**
     * Fits in the lower 16 bits, because the support Fragment.startActivityForResult allows only
     * those and packs the fragment's index above them.
     */
    static final int REQUEST_FACEBOOK_SHARE = 0x5301;

    public void share(Fragment fragment, ShareEntity entity) {
        // A null intent means the app is missing and the toast has already been shown, so nothing
        // is started.
        Intent intent = createIntent(fragment.getContext(), entity);
        if (intent != null) {
            fragment.startActivityForResult(intent, REQUEST_FACEBOOK_SHARE);
        }
    }

    public void share(Activity activity, ShareEntity entity) {
        Intent intent = createIntent(activity, entity);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_FACEBOOK_SHARE);
        }
    }

    private Intent createIntent(Context context, ShareEntity entity) {
        if (!ShareUtils.isPackageInstalled(context, ShareUtils.FACEBOOK_PACKAGE)) {
            ToastUtils.show(R.string.share_facebook_not_install, false);
            return null;
        }
        Intent intent = ShareUtils.createFacebookIntent(entity.getShareType());
        // A result only comes back to an activity started in the same task.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        ShareIntents.putContent(context, intent, entity);
        return intent;
    }

    /**
     * The request code may carry a fragment's index in its upper bits.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, a request started by a fragment may return as 0x25301; masking leaves
        // 0x5301, which matches. A cancelled share, or any result other than RESULT_OK, shows
        // nothing.
        if ((requestCode & 0xffff) == REQUEST_FACEBOOK_SHARE && resultCode == Activity.RESULT_OK) {
            ToastUtils.show(R.string.toast_file_share_success, true);
        }
    }
}
