/*
 * Routes a share request by target code to its channel. LINE, Twitter and the system chooser go
 * straight to helper classes. The launcher, WeChat and third-party channels go through helpers
 * held in static fields, and onActivityResult forwards results to the launcher and third-party
 * helpers only. YouTube and the editor intents are built here, and file paths become FileProvider
 * content URIs from API 24 on.
 */
package com.torneren.V3.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.social.SocialEditPhotoActivity;
import com.torneren.V3.social.videoedit.SocialVideoEditActivity;
import com.torneren.V3.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Maps numeric share targets to channels. The launcher, WeChat and third-party helpers are created
 * lazily and kept statically, so onActivityResult can reach whichever of them was used.
 */
public class ShareDispatcher {

    /**
     * Used only as the label of the copied clip.
     */
    private static final String TAG = "g";

    /**
     * Once created it is kept for the life of the process and reused for every host, fragment or
     * activity.
     */
    private static ShareLauncher shareLauncher;

    /**
     * Obtained with the first activity that shares to WeChat and reused afterwards, even from
     * other activities.
     */
    private static WeChatShare weChatShare;

    /**
     * Shared by targets 4 and 5, and also the one instance that receives onActivityResult.
     */
    private static ShareManager thirdPartyShare;

    /**
     * Target 0 goes through the Fragment so the launcher is bound to it. Every other target uses
     * the host Activity, so the fragment must be attached.
     */
    public static void share(Fragment host, int target, ShareEntity info) {
        if (0 == target) {
            ShareDispatcher.shareFromFragment(host, info);
            return;
        }
        share(host.getActivity(), target, info);
    }

    /**
     * Target codes are 0 launcher, 1 Twitter, 2 WeChat chat, 3 WeChat timeline, 4 and 5
     * third-party, 6 YouTube, 7 LINE, 8 editor, 9 copy link and 16 the system chooser. Unknown
     * targets do nothing.
     */
    public static void share(Activity activity, int target, ShareEntity info) {
        switch (target) {
            case 0:
                ShareDispatcher.shareFromActivity(activity, info);
                break;
            case 1:
                ShareDispatcher.shareToTwitter(activity, info);
                break;
            case 2:
                shareToWeChat(activity, info);
                break;
            case 3:
                shareToTimeline(activity, info);
                break;
            case 16:
                ShareUtils.shareEntity(activity, info);
                break;
            case 4:
                shareToThirdParty(activity, info);
                break;
            case 5:
                shareToThirdPartyTimeline(activity, info);
                break;
            case 7:
                shareToLine(activity, info);
                break;
            case 9:
                ShareDispatcher.copyLink(activity, info);
                break;
            case 6:
                shareToYoutube(activity, info);
                break;
            case 8:
                ShareDispatcher.shareToEditor(activity, info);
                break;
            default:
                break;
        }
    }

    private static void shareFromFragment(Fragment host, ShareEntity info){
        if(shareLauncher == null){
            shareLauncher = new ShareLauncher();
        }
        shareLauncher.share(host, info);
    }

    private static void shareFromActivity(Activity activity, ShareEntity info){
        if(shareLauncher == null){
            shareLauncher = new ShareLauncher();
        }
        shareLauncher.share(activity, info);
    }

    private static void shareToTwitter(Context context, ShareEntity info){
        ShareHelper.share(context, info);
    }

    private static void shareToWeChat(Activity activity, ShareEntity info){
        if(weChatShare == null){
            // The first caller's activity is the one passed to getInstance; later calls reuse the
            // stored instance.
            weChatShare = WeChatShare.getInstance(activity);
        }
        weChatShare.share(activity, info, WeChatShare.SCENE_SESSION);
    }

    private static void shareToTimeline(Activity activity, ShareEntity info){
        if (weChatShare == null) {
            weChatShare = WeChatShare.getInstance(activity);
        }
        // A share of type 4 (local video) is refused here with a toast and never reaches
        // WeChatShare.
        if (info.getShareType() == 4) {
            ToastUtils.show(R.string.share_wechat_not_support_video_to_timeline, false);
            return;
        }
        weChatShare.share(activity, info, WeChatShare.SCENE_TIMELINE);
    }

    private static void shareToYoutube(Context context,ShareEntity info){
        // Only type 4 (local video) can go to YouTube; every other type gets a "not supported"
        // toast.
        if (info.getShareType() != 4) {
            ToastUtils.show(R.string.share_youtube_not_support, false);
            return;
        }
        if(ShareUtils.isPackageInstalled(context, ShareUtils.YOUTUBE_PACKAGE)){
            Intent intent = ShareUtils.createYoutubeIntent();
            String path = info.getVideoPath();
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                File file = new File(path);
                uri = FileProvider.getUriForFile(context, "com.torneren.V3.intl.fileProvider", file);
            } else {
                uri = Uri.parse(path.startsWith("file://") ? path : "file://" + path);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(intent);
        } else {
            ToastUtils.show(R.string.share_youtube_not_install, false);
        }
    }

    private static void shareToLine(Context context,ShareEntity info){
        // Without LINE installed, a toast is shown instead of starting an intent.
        if(ShareUtils.isPackageInstalled(context, ShareUtils.LINE_PACKAGE)){
            LineShare.share(context, info);
        } else {
            ToastUtils.show(R.string.share_line_not_install, false);
        }
    }

    private static void shareToThirdParty(Activity activity, ShareEntity info) {
        if (thirdPartyShare == null) {
            thirdPartyShare = ShareManager.getInstance();
        }
        // The only difference from shareToThirdPartyTimeline is the 1 passed instead of 2.
        thirdPartyShare.share(activity, info, 1);
    }

    private static void shareToThirdPartyTimeline(Activity activity, ShareEntity info) {
        if (thirdPartyShare == null) {
            thirdPartyShare = ShareManager.getInstance();
        }
        thirdPartyShare.share(activity, info, 2);
    }

    /**
     * The link is stored as a raw URI clip labelled with TAG. When the clipboard service is null
     * nothing is copied and no toast appears.
     */
    private static void copyLink(Context context, ShareEntity info){
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The link is parsed as a URI and stored as a raw URI clip rather than plain text.
            clipboardManager.setPrimaryClip(ClipData.newRawUri(TAG, Uri.parse(info.getLink())));
            ToastUtils.show(R.string.share_clipboard_success, true);
        }
    }

    /**
     * Type 4 opens the video editor with the video path and type 3 sends its single image path.
     * Every other type needs a non-null image path list. "max" is set to the number of paths
     * passed.
     */
    private static void shareToEditor(Context context, ShareEntity info){
        if (info.getShareType() == 4) {
            Intent intent = new Intent(context, SocialVideoEditActivity.class);
            intent.putExtra(SocialVideoEditActivity.VIDEO_PATH_KEY, info.getVideoPath());
            // NO_USER_ACTION keeps the current activity from getting onUserLeaveHint when the
            // editor opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
        } else {
            // Type 3 gives one path and max 1; a list of four paths gives max 4.
            ArrayList<String> paths = new ArrayList<>();
            if (info.getShareType() == 3) {
                paths.add(info.getImagePath());
            } else {
                paths.addAll(info.getImagePathList());
            }
            Intent intent = new Intent(context, SocialEditPhotoActivity.class);
            intent.putStringArrayListExtra("list", paths);
            intent.putExtra("max", paths.size());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
        }
    }

    /**
     * Only helpers already created receive the result, so this does nothing before the first
     * launcher or third-party share.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Each helper receives every result, so each must check requestCode itself.
        if(shareLauncher != null){
            shareLauncher.onActivityResult(requestCode, resultCode, data);
        }
        if(thirdPartyShare != null){
            thirdPartyShare.onActivityResult(requestCode, resultCode, data);
        }
    }

}
