/*
 * A bottom sheet with a RadioGroup of share targets and an upload button. setUploadClickListener
 * wires the button. getShareType turns the checked radio id into SHARE_WECHAT, SHARE_MOMENTS or
 * SHARE_NONE, so the caller can read the choice when the button is tapped. The dialog never closes
 * itself.
 */
package com.torneren.V3.social.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;

import com.torneren.V3.R;

/**
 * Asks before publishing where the post goes afterwards: nowhere else, or shared on to WeChat
 * (chat or moments); the button social_uplaod_view starts the upload.
 */
public class SocialUploadDialog extends Dialog {

    /** Share targets of ShareDispatcher (0: publish only). */
    public static final int SHARE_NONE = 0;
    public static final int SHARE_WECHAT = 2;
    public static final int SHARE_MOMENTS = 3;

    private final RadioGroup targets;

    public SocialUploadDialog(Context context) {
        super(context, R.style.TornerenBottomDialog);
        setContentView(R.layout.dialog_social_upload);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        targets = (RadioGroup) findViewById(R.id.social_upload_targets);
    }

    public void setUploadClickListener(View.OnClickListener listener) {
        findViewById(R.id.social_uplaod_view).setOnClickListener(listener);
    }

    public int getShareType() {
        // RadioGroup returns -1 when nothing is checked, which falls through to SHARE_NONE.
        int checked = targets.getCheckedRadioButtonId();
        if (checked == R.id.social_upload_wechat) {
            return SHARE_WECHAT;
        }
        if (checked == R.id.social_upload_moments) {
            return SHARE_MOMENTS;
        }
        return SHARE_NONE;
    }
}
