/*
 * Builds every share intent and every list of share-dialog entries. Entities made by fromSocial,
 * fromFile or fromFiles carry a share type from 1 to 5. That one number picks the action and MIME
 * type in createBaseIntent, the payload in shareEntity and the extra entries in the build*Targets
 * methods. The per-app create*Intent methods put an explicit component on a base intent, while
 * shareEntity wraps a new intent in the system chooser. Which target list a dialog shows depends
 * on AppSession.getAppType().
 */
package com.torneren.V3.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.torneren.V3.AppSession;
import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.dialog.ShareTarget;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.util.Logger;
import com.torneren.V3.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    /**
     * Package names are used both for install checks and as the package half of each explicit
     * ComponentName.
     */
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String TWITTER_PACKAGE = "com.twitter.android";
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String QZONE_PACKAGE = "com.qzone";
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    static final String LINE_PACKAGE = "jp.naver.line.android";

    /**
     * Activity class names inside the target apps; an intent with one of these components reaches
     * only that activity and skips the resolver.
     */
    static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    static final String WECHAT_TIMELINE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";

    static final String QZONE_MOOD_ACTIVITY = "com.qzonex.module.operation.ui.QZonePublishMoodActivity";
    static final String QZONE_VIDEO_ACTIVITY = "com.qzonex.module.maxvideo.activity.QzonePublishVideoActivity";

    static final String FACEBOOK_SHARE_ACTIVITY = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
    static final String YOUTUBE_UPLOAD_ACTIVITY = "com.google.android.youtube.UploadIntentHandlingActivity";

    static final String LINE_SELECT_CHAT_ACTIVITY = "jp.naver.line.android.activity.selectchat.SelectChatActivity";

    /**
     * Indexed by position elsewhere: 0 is text, 1 image, 2 video. Reordering changes every
     * intent's type.
     */
    private static final String[] MIME_TYPES = new String[]{
            "text/plain", "image/*", "video/*"};

    /**
     * getPackageInfo throws when the package is absent, and every exception is caught, so any
     * failure counts as not installed.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------

    static Intent createFacebookIntent(int shareType) {

        // No install check is made here; ShareLauncher.createIntent checks for the package before
        // it calls this method.
        Intent intent = createBaseIntent(shareType);
        ComponentName componentName = new ComponentName(FACEBOOK_PACKAGE, FACEBOOK_SHARE_ACTIVITY);
        intent.setComponent(componentName);

        return intent;
    }

    // ----------------------------------------------------------------------------------------------

    static Intent createWechatFriendIntent(int shareType) {
        // The friend share is the WeChat intent with the ShareImgUI activity. createWechatIntent
        // takes any class name, so the caller decides which screen opens.
        return createWechatIntent(shareType, WECHAT_SHARE_ACTIVITY);
    }

    // ----------------------------------------------------------------------------------------------
    static Intent createWechatIntent(int shareType, String cls) {

        // Like the other base intents, this one has action and type only for share types 1 to 5.
        Intent intent = createBaseIntent(shareType);
        ComponentName componentName = new ComponentName(WECHAT_PACKAGE, cls);
        intent.setComponent(componentName);

        return intent;
    }

    // ----------------------------------------------------------------------------------------------

    // type 2 selects QZone, anything else selects QQ
    static Intent createQqOrQzoneIntent(Context context, int shareType, int type) {
        // For example, type 2 with share type 4 gives the QZone video publisher, while type 1
        // gives the QQ jump activity for any share type.
        if (type == 2) {
            return createQzoneIntent(context, shareType);
        } else {
            return createQqIntent(context, shareType);
        }
    }

    /**
     * Shows a toast and returns null when QQ is missing, so callers must handle a null intent.
     */
    static Intent createQqIntent(Context context, int shareType) {
        if (isPackageInstalled(context, QQ_PACKAGE)) {
            // The install check runs before the intent is built, so no intent is created when the
            // toast is shown.
            Intent intent = createBaseIntent(shareType);
            ComponentName componentName = new ComponentName(QQ_PACKAGE, QQ_JUMP_ACTIVITY);
            intent.setComponent(componentName);
            return intent;
        } else {
            ToastUtils.show(R.string.share_qq_not_install, false);
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------------
    static Intent createQzoneIntent(Context context, int shareType) {

        if (isPackageInstalled(context, QZONE_PACKAGE)) {
            Intent intent = createBaseIntent(shareType);

            ComponentName componentName;
            // Only share type 4 (video) opens the video publisher; types 1, 2, 3 and 5 all open
            // the mood publisher.
            if (shareType == 4) {
                componentName = new ComponentName(QZONE_PACKAGE, QZONE_VIDEO_ACTIVITY);
            } else {
                componentName = new ComponentName(QZONE_PACKAGE, QZONE_MOOD_ACTIVITY);
            }

            intent.setComponent(componentName);
            return intent;
        } else {
            ToastUtils.show(R.string.share_qzone_not_install, false);
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------------

    static Intent createTwitterIntent(Context context, int shareType) {
        // The base intent needs its action and type before the query, because
        // queryIntentActivities matches on them.
        Intent intent = createBaseIntent(shareType);
        // Resolves against the installed apps and takes the first activity whose package starts
        // with the Twitter package. It returns null when none matches, with no toast, unlike QQ
        // and QZone.
        List<ResolveInfo> resInfo = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo info : resInfo) {
            // This is a prefix match on the package name, and the first match in the order the
            // package manager returns wins.
            if (info.activityInfo.packageName.startsWith(TWITTER_PACKAGE)) {
                intent.setComponent(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name));
                return intent;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------------

    static Intent createYoutubeIntent() {

        // This intent is built without createBaseIntent and takes no share type, so it is always a
        // single-video ACTION_SEND whatever is being shared.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPES[2]);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        ComponentName componentName = new ComponentName(YOUTUBE_PACKAGE, YOUTUBE_UPLOAD_ACTIVITY);
        intent.setComponent(componentName);

        return intent;
    }

    // ----------------------------------------------------------------------------------------------

    static Intent createLineIntent(int shareType) {

        Intent intent = createBaseIntent(shareType);
        ComponentName componentName = new ComponentName(LINE_PACKAGE, LINE_SELECT_CHAT_ACTIVITY);
        intent.setComponent(componentName);
        return intent;

    }

    private static Intent createBaseIntent(int shareType) {
        // A new intent is made on every call, so callers can set a component or extras without
        // affecting each other.
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK lets these intents start from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // Share types 1 and 2 are text, 3 a single image, 4 a video and 5 several images. Any
        // other value leaves the intent with no action and no type.
        switch (shareType) {
            case 1:
            case 2: {
                // Types 1 and 2 differ only in where they come from (photo or other post in
                // fromSocial); both become a plain-text send.
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(MIME_TYPES[0]);
                break;
            }
            case 3: {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(MIME_TYPES[1]);
                break;
            }
            case 4: {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(MIME_TYPES[2]);
                break;
            }
            case 5: {
                // Type 5 is the only multiple send, so any payload for it must be an ArrayList of
                // URIs, as toUriList produces.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType(MIME_TYPES[1]);
                break;
            }
        }
        return intent;
    }


    /**
     * Chooses the payload by share type. Types outside 1 to 5 start nothing.
     */
    static void shareEntity(Context context, ShareEntity entity) {
        // The entity field read here must match its type: link for 1 and 2, imagePath for 3,
        // videoPath for 4 and imagePathList for 5; the other fields are ignored.
        switch (entity.getShareType()) {
            case 1:
            case 2: {
                shareText(context, entity.getLink());
                break;
            }
            case 3: {
                shareImage(context, entity.getImagePath());
                break;
            }
            case 4: {
                shareVideo(context, entity.getVideoPath());
                break;
            }
            case 5: {
                shareImages(context, entity.getImagePathList());
                break;
            }
        }
    }

    /**
     * The URL follows the formatted "share from" text, which ends in a space. A null URL is
     * appended as the text "null".
     */
    private static void shareText(Context context, String url) {
        String content = context.getString(R.string.share_from, context.getString(R.string.app_name));
        content += url;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(MIME_TYPES[0]);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The chooser lets the user pick the receiving app each time, titled with the share_to
        // string.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
    }

    private static void shareImage(Context context, String imagePath) {
        if (!imagePath.startsWith("file://")) {
            imagePath = "file://" + imagePath;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(MIME_TYPES[1]);
        sendIntent.putExtra(Intent.EXTRA_STREAM, ShareIntents.fileUri(context, imagePath));
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the stream URI it is handed.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
    }

    private static void shareImages(Context context, List<String> imagePathList) {
        // The URI list keeps the order of the paths, so the receiver gets the images in selection
        // order.
        ArrayList<Uri> uriList = toUriList(context, imagePathList);
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType(MIME_TYPES[1]);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
    }

    private static void shareVideo(Context context, String imagePath) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.setType(MIME_TYPES[2]);

        Uri uri;
        // N is API level 24; below it the plain path is sent as a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // file:// URIs can no longer be shared from API 24 on, so go through the FileProvider
            File file = new File(imagePath);
            Logger.info("application_id -----com.torneren.V3.intl");
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority, so the authority and the provider's path config must
            // change together.
            uri = FileProvider.getUriForFile(context, "com.torneren.V3.intl.fileProvider", file);
        } else {
            if (!imagePath.startsWith("file://")) {
                imagePath = "file://" + imagePath;
            }
            uri = Uri.parse(imagePath);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_to)));
    }

    /**
     * Returns an ArrayList because putParcelableArrayListExtra needs that type; an empty path list
     * gives an empty list, and a null one throws NullPointerException.
     */
    static ArrayList<Uri> toUriList(Context context, List<String> pathList) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (String path : pathList) {
            uriList.add(ShareIntents.fileUri(context, path));
        }
        return uriList;
    }

    /**
     * Builds a ShareEntity from a Social post.
     */
    public static ShareEntity fromSocial(Social social) {

        // Only the share URL becomes the link, and shareEntity sends it as text for both type 1
        // and type 2.
        ShareEntity share = new ShareEntity();
        share.setLink(social.getShare_url());
        // A photo post gets type 1 and any other post gets type 2; both are text types, so a
        // Social share never sends file streams.
        if (social.isPhoto()) {
            share.setShareType(1);
        } else {
            share.setShareType(2);
        }

        // Title and description are stored for other users of the entity; the intents built in
        // this class do not read them.
        share.setTitle(social.getTitle());
        share.setDes(social.getContent());
        // The cover is optional; without it the entity's image stays unset.
        if (social.getCover() != null) {
            share.setImage(social.getCover().getUrl());
        }
        return share;
    }

    public static ShareEntity fromFile(X1File file) {

        ShareEntity share = new ShareEntity();
        // A video file fills videoPath with type 4, and anything else fills imagePath with type 3,
        // which is the field that shareEntity reads for each type.
        if (file.isVideo()) {
            share.setVideoPath(file.getLocation());
            share.setShareType(4);
        } else {
            share.setImagePath(file.getLocation());
            share.setShareType(3);
        }
        // The thumbnail URL is set as the image for both kinds of file.
        share.setImage(file.getThumbUrl());
        return share;
    }

    public static ShareEntity fromFiles(List<X1File> fileList) {
        // Exactly one file goes through fromFile, so a lone video still becomes type 4. Any other
        // count, including an empty list, becomes type 5.
        if (fileList.size() == 1) {
            return fromFile(fileList.get(0));
        }
        // A list with 0 files or more than one gives a new type 5 entity whose only payload is the
        // path list.
        ShareEntity share = new ShareEntity();
        ArrayList<String> imagePathList = new ArrayList<>();
        share.setShareType(5);
        // Caps a multi-file share at the first nine entries, so 12 selected files share only files
        // 0 to 8.
        if (fileList.size() > 9) {
            // subList returns a view of the caller's list; here it is only read.
            fileList = fileList.subList(0, 9);
        }
        // Every location is stored as an image path here, even for a video file.
        for (X1File x1File : fileList) {
            imagePathList.add(x1File.getLocation());
        }
        // With an empty input, the entity still gets type 5 and an empty path list.
        share.setImagePathList(imagePathList);
        return share;
    }

    public static ShareDialog createShareChooser(Context context, int shareType) {
        // For example, app type 8 with share type 4 gives Facebook, Twitter, WeChat, Moments,
        // Line, YouTube, community and more, in that order; app type 1 with share type 4 gives
        // WeChat, Moments, QQ, QZone, community and more.
        List<ShareTarget> list;
        // App types 2 to 6 and 10 get the global list, 7 to 9 the Line list, and 1 or any unlisted
        // type the China list.
        switch (AppSession.getAppType()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10: {
                list = buildGlobalTargets(shareType);
                break;
            }
            case 7:
            case 8:
            case 9: {
                list = buildLineTargets(shareType);
                break;
            }
            case 1:
            default: {
                list = buildTargets(shareType);
                break;
            }
        }
        // The list passed to ShareDialog.create sets both the entries and their order in the
        // dialog.
        return ShareDialog.create(context, list);
    }

    /**
     * Uses the base lists only, so no clipboard, community, YouTube or "more" entries are added.
     */
    public static ShareDialog createDefaultShareChooser(Context context) {
        List<ShareTarget> list;
        // These are the same app-type groups as in createShareChooser, so both choosers show the
        // same base list for a given app.
        switch (AppSession.getAppType()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10: {
                list = buildGlobalBaseTargets();
                break;
            }
            case 7:
            case 8:
            case 9: {
                list = buildLineBaseTargets();
                break;
            }
            // Any app type not listed above falls back to the China targets.
            default: {
                list = buildChinaBaseTargets();
                break;
            }
        }
        return ShareDialog.create(context, list);
    }

    /**
     * Text types add clipboard, and types 3 to 5 add community. The "more" entry is always
     * appended last.
     */
    private static List<ShareTarget> buildTargets(int shareType) {
        // The base list is built fresh on each call, so the entries added here do not pile up
        // across calls.
        List<ShareTarget> list = buildChinaBaseTargets();
        switch (shareType) {
            case 1:
            case 2: {
                // Target codes are the ints that ShareTarget carries: 9 goes with the clipboard
                // label, 8 with community and 16 with more, the same in all three builders.
                list.add(new ShareTarget(9, R.string.share_to_clipboard, R.mipmap.icon_share_copy));
                break;
            }
            case 3:
            case 4:
            case 5: {
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
        }
        // Any share type outside 1 to 5 adds nothing in the switch, so it gives only the four
        // China entries plus more.
        list.add(new ShareTarget(16, R.string.torneren_tab_more, R.mipmap.icon_share_more));
        return list;
    }

    /**
     * The list is built fresh on each call, so callers may append to it.
     */
    private static List<ShareTarget> buildChinaBaseTargets() {
        // Entry order here is the order shown in the dialog: WeChat, Moments, QQ, QZone, with
        // target codes 2 to 5.
        List<ShareTarget> list = new ArrayList<>();
        list.add(new ShareTarget(2, R.string.share_to_weixin, R.mipmap.logo_wechat));
        list.add(new ShareTarget(3, R.string.share_to_weixin_circle, R.mipmap.logo_wechat_moments));
        list.add(new ShareTarget(4, R.string.share_to_QQ, R.mipmap.icon_share_qq));
        list.add(new ShareTarget(5, R.string.share_to_Q_Zone, R.mipmap.icon_share_qzone));
        return list;
    }

    /**
     * Only video shares (type 4) get a YouTube entry, placed before community. "More" always stays
     * last.
     */
    private static List<ShareTarget> buildGlobalTargets(int shareType) {
        // For example, share type 1 gives Facebook, Twitter, WeChat, Moments, clipboard and more;
        // type 3 swaps clipboard for community.
        List<ShareTarget> list = buildGlobalBaseTargets();
        switch (shareType) {
            case 1:
            case 2: {
                list.add(new ShareTarget(9, R.string.share_to_clipboard, R.mipmap.icon_share_copy));
                break;
            }
            case 3: {
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
            case 4: {
                // Target code 6 goes with the YouTube label and is added only for share type 4.
                list.add(new ShareTarget(6, R.string.share_to_youtobe, R.mipmap.logo_youtube));
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
            case 5: {
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
        }
        list.add(new ShareTarget(16, R.string.torneren_tab_more, R.mipmap.icon_share_more));
        return list;
    }

    private static List<ShareTarget> buildGlobalBaseTargets() {
        List<ShareTarget> list = new ArrayList<>();
        // Target codes 0 to 3 follow the entry order: Facebook, Twitter, WeChat, Moments.
        list.add(new ShareTarget(0, R.string.share_to_facebook, R.mipmap.logo_facebook));
        list.add(new ShareTarget(1, R.string.share_to_twitter, R.mipmap.logo_twitter));
        list.add(new ShareTarget(2, R.string.share_to_weixin, R.mipmap.logo_wechat));
        list.add(new ShareTarget(3, R.string.share_to_weixin_circle, R.mipmap.logo_wechat_moments));
        return list;
    }

    /**
     * The Line list is the global list with Line appended after the WeChat entries.
     */
    private static List<ShareTarget> buildLineBaseTargets() {
        List<ShareTarget> list = buildGlobalBaseTargets();
        // Target code 7 goes with the Line label and appears only in lists built from this one.
        list.add(new ShareTarget(7, R.string.share_to_line, R.mipmap.icon_share_line));
        return list;
    }

    private static List<ShareTarget> buildLineTargets(int shareType) {
        // Apart from the starting list, the switch here is the same as in buildGlobalTargets, so a
        // change to one list of extras usually needs the same change in the other.
        List<ShareTarget> list = buildLineBaseTargets();
        switch (shareType) {
            case 1:
            case 2: {
                list.add(new ShareTarget(9, R.string.share_to_clipboard, R.mipmap.icon_share_copy));
                break;
            }
            case 3: {
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
            case 4: {
                list.add(new ShareTarget(6, R.string.share_to_youtobe, R.mipmap.logo_youtube));
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
            case 5: {
                list.add(new ShareTarget(8, R.string.share_to_community, R.mipmap.icon_share_app));
                break;
            }
        }
        list.add(new ShareTarget(16, R.string.torneren_tab_more, R.mipmap.icon_share_more));
        return list;
    }
}
