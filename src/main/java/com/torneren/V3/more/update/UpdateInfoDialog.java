/*
 * Builds the update prompt from its layout in the constructor and keeps its four views.
 * setVersionInfo fills the title and notes and stores what the buttons need as view tags.
 * setOnButtonClickListener gives both buttons one listener, which tells them apart by view and
 * reads the tags back, so setVersionInfo must run before a button can be tapped.
 */
package com.torneren.V3.more.update;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;

/**
 * 新版本提示框：“下载”按钮带着版本信息和检查类型，“取消”按钮带着检查类型
 */
public class UpdateInfoDialog extends Dialog {
    private final TextView versionText;
    private final TextView contentText;
    private final View downloadButton;
    private final View cancelButton;

    public UpdateInfoDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_update_info);
        versionText = (TextView) findViewById(R.id.update_dialog_version);
        contentText = (TextView) findViewById(R.id.update_dialog_content);
        downloadButton = findViewById(R.id.update_download);
        cancelButton = findViewById(R.id.update_cancel);
    }

    public void setVersionInfo(FacturerVersionEntity info, int checkWay, String version) {
        // info must not be null. Without update info, the title shows the version passed in and
        // the notes are blank.
        String newVersion = info.getUpdateInfo() != null ? info.getUpdateInfo().getVersion_name() : version;
        // checkWay 1 picks the app title and every other value picks the device title; both format
        // the version into the text.
        versionText.setText(getContext().getString(checkWay == 1 ? R.string.update_dialog_app_title
                : R.string.update_dialog_device_title, newVersion));
        contentText.setText(info.getUpdateInfo() != null ? info.getUpdateInfo().getDesc() : "");
        // The download button carries two keyed tags: tag_first holds the whole entity and
        // tag_second holds the check way as an Integer. Cancel gets a plain, unkeyed tag.
        downloadButton.setTag(R.id.tag_first, info);
        downloadButton.setTag(R.id.tag_second, Integer.valueOf(checkWay));
        cancelButton.setTag(Integer.valueOf(checkWay));
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }
}
