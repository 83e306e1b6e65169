package com.torneren.V3.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torneren.V3.model.ShareEntity;

import java.io.File;

/**
 * Puts a ShareEntity into a share intent made by ShareUtils: the link as text, or the local
 * files as streams (content URIs through the app's FileProvider from API 24 on).
 */
public class ShareIntents {

    /**
     * FileProvider.getUriForFile needs this authority to match a provider declared by the app;
     * ShareDispatcher.shareToYoutube uses the same string.
     */
    static final String AUTHORITY = "com.torneren.V3.intl.fileProvider";

    public static Uri fileUri(Context context, String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    static void putContent(Context context, Intent intent, ShareEntity entity) {
        switch (entity.getShareType()) {
            case 1:
            case 2: {
                StringBuilder text = new StringBuilder();
                // The text is the title and the link on separate lines, or just the link when the
                // title is empty.
                if (!TextUtils.isEmpty(entity.getTitle())) {
                    text.append(entity.getTitle()).append('\n');
                }
                text.append(entity.getLink());
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                break;
            }
            case 3:
                intent.putExtra(Intent.EXTRA_STREAM, fileUri(context, entity.getImagePath()));
                break;
            case 4:
                intent.putExtra(Intent.EXTRA_STREAM, fileUri(context, entity.getVideoPath()));
                break;
            case 5:
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        ShareUtils.toUriList(context, entity.getImagePathList()));
                break;
        }
        // The grant is added for every type, including text shares and unmatched types that put no
        // extra.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
