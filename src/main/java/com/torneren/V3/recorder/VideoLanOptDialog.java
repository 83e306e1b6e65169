/*
 * Builds its window once in the constructor as a full-height column on the right edge, without
 * dimming the video. One listener given to setListener receives the clicks of all four views.
 * setRecordState and setThumbUrl update single views and can be called while the dialog shows.
 */
package com.torneren.V3.recorder;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.util.ImageUtil;

/**
 * The landscape video's control column (right side): last capture's thumbnail, capture, record
 * and the device states. The clicks go to the listener, which tells them apart by view id.
 */
public class VideoLanOptDialog extends Dialog {

    private final ImageView thumbView;
    private final ImageButton captureButton;
    private final ImageButton recordButton;
    private final ImageView moreView;

    public VideoLanOptDialog(Context context) {
        super(context, R.style.RecorderOptDialog);
        setContentView(R.layout.dialog_video_lan_opt);
        setCanceledOnTouchOutside(true);
        // These lookups work only because setContentView ran first; the final fields are bound
        // once here.
        thumbView = (ImageView) findViewById(R.id.video_lan_opt_thumb);
        captureButton = (ImageButton) findViewById(R.id.video_lan_opt_capture);
        recordButton = (ImageButton) findViewById(R.id.video_lan_opt_record);
        moreView = (ImageView) findViewById(R.id.video_lan_opt_more);
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Full screen height; the width follows the content.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void setListener(View.OnClickListener listener) {
        thumbView.setOnClickListener(listener);
        captureButton.setOnClickListener(listener);
        recordButton.setOnClickListener(listener);
        moreView.setOnClickListener(listener);
    }

    /** 0: not recording (start icon), otherwise recording (stop icon). */
    public void setRecordState(int recordSwitch) {
        // Any non-zero value, for example 1 or -1, shows the stop icon.
        recordButton.setImageResource(recordSwitch == 0 ? R.mipmap.icon_video_start : R.mipmap.icon_video_stop);
    }

    /** The device URL of the newest capture's thumbnail; empty shows the album button. */
    public void setThumbUrl(String url) {
        // Both null and "" fall back to the local album drawable, and no load is started.
        if (TextUtils.isEmpty(url)) {
            thumbView.setImageResource(R.drawable.btn_enter_media);
        } else {
            // Universal Image Loader fetches the image asynchronously into the view, using the
            // display options from ImageUtil.
            ImageLoader.getInstance().displayImage(url, thumbView, ImageUtil.getColorBgOptions());
        }
    }
}
