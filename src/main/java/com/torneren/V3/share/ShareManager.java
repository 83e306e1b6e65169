/*
 * Routes a ShareEntity to QQ or Qzone, either through the Tencent SDK or through intents built by
 * ShareUtils. Links become a LinkShareInfo sent by shareToQQOrQzone, and a single local image with
 * shareId 1 becomes an ImageShareInfo sent by shareToQQ. Other images, videos and image lists are
 * sent as intents carrying EXTRA_STREAM. The lazily created singleton holds the Tencent instance
 * and both reusable ShareInfo holders. The host activity must forward onActivityResult here so
 * that SDK results reach uiListener, which reports success, error or cancel as toasts.
 */
package com.torneren.V3.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.util.Logger;
import com.torneren.V3.widget.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

/**
 * 社交分享管理
 */

public class ShareManager {
    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String APP_KEY = "YOUR_QQ_APP_KEY";

    public static final int TYPE_LOCAL_IMAGE = 1;
    public static final int TYPE_LINK = 2;

    // tencent-qq share request code
    private static final int REQUEST_QQ_SHARE = 10104;
    private static final int REQUEST_QZONE_SHARE = 10103;

    private static ShareManager instance;

    /**
     * Stays null until init runs, which share() triggers on first use; onActivityResult ignores
     * results while it is null.
     */
    private Tencent tencent;

    /**
     * Each create call overwrites these shared holders, so a ShareInfo returned earlier always
     * reflects the most recent values.
     */
    private LinkShareInfo linkShareInfo; //用于网页分享链接
    private ImageShareInfo imageShareInfo; //用于分享本地图片路径

    private ShareManager() {
    }

    /**
     * Created lazily on first call. share() calls init on its first use.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // 初始化qq
        tencent = Tencent.createInstance(APP_ID, context);
    }

    public void share(Activity activity, ShareEntity shareEntity, int shareId) {
        // Initialized with the application context rather than the activity.
        if (tencent == null) init(activity.getApplicationContext());
        // Entity type codes differ from ShareInfo type codes: entity types 1 and 2 become
        // ShareInfo type 3, and entity type 3 becomes ShareInfo type 2.
        switch (shareEntity.getShareType()) {
            case 2: // 链接
            case 1:
                shareInfo(activity,
                        createLinkShareInfo(shareEntity.getTitle(), shareEntity.getDes(),
                                shareEntity.getLink(), shareEntity.getImage()), shareId);
                break;

            case 3: // 本地图片
                // Only shareId 1 sends a local image through the SDK; any other shareId uses an
                // intent.
                if (shareId == 1) { // QQ好友
                    shareInfo(activity,
                            createImageShareInfo(shareEntity.getImagePath()), shareId);
                } else {
                    Intent qqOrQZoneIntent = ShareUtils.createQqOrQzoneIntent(activity, 3, shareId);
                    if (qqOrQZoneIntent != null) {
                        String imagePath = shareEntity.getImagePath();
                        qqOrQZoneIntent.putExtra(Intent.EXTRA_STREAM,
                                ShareIntents.fileUri(activity, imagePath));
                        activity.startActivity(qqOrQZoneIntent);
                    }
                }
                break;

            case 4: // 本地视频
                Intent qqOrQZoneIntent = ShareUtils.createQqOrQzoneIntent(activity, 4, shareId);
                if (qqOrQZoneIntent != null) {
                    String videoPath = shareEntity.getVideoPath();
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        File f = new File(videoPath);
                        Logger.info("application_id -----com.torneren.V3.intl");
                        uri = FileProvider.getUriForFile(activity, "com.torneren.V3.intl.fileProvider", f);
                    }else {
                        uri = Uri.parse(videoPath.startsWith("file://") ? videoPath : "file://" + videoPath);
                    }
                    qqOrQZoneIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    activity.startActivity(qqOrQZoneIntent);
                }
                break;
            case 5: // 多个本地图片
                // Multiple images are attached as a Uri list. When ShareUtils returns no intent,
                // nothing happens and no toast is shown.
                Intent intent = ShareUtils.createQqOrQzoneIntent(activity, 5, shareId);
                if (intent != null) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            ShareUtils.toUriList(activity, shareEntity.getImagePathList()));
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    public void shareInfo(Activity activity, ShareInfo shareInfo, int shareId) {
        // Dispatches on the ShareInfo type: 2 sends a local image to QQ, and 3 sends a link to QQ
        // or Qzone depending on shareId. Other types are ignored.
        switch (shareInfo.getShareType()) {
            case 2: // 本地图片,分享给qq好友
                shareToQQ(activity, shareInfo);
                break;
            case 3: // 网页链接,分享到qq好友或qzone
                shareToQQOrQzone(activity, shareInfo, shareId);
                break;
            default:
                break;
        }
    }


    /**
     * 分享QQ消息
     */
    private void shareToQQ(Activity activity, ShareInfo shareInfo) {
        // Only this path checks that QQ is installed; the link path calls the SDK directly.
        if (ShareUtils.isPackageInstalled(activity, ShareUtils.QQ_PACKAGE)) {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            // The image is given as a local path. The result reaches uiListener only if the host
            // activity forwards onActivityResult.
            params.putString("imageLocalUrl", shareInfo.getImageUrl());
            params.putInt("cflag", 2);
            tencent.shareToQQ(activity, params, uiListener);
        } else {
            ToastUtils.show(R.string.share_qq_not_install, false);
        }
    }

    /**
     * 分享网页链接到QQ或者QZone
     */
    private void shareToQQOrQzone(Activity activity, ShareInfo shareInfo, int shareId) {
        Bundle params = new Bundle();
        // shareId 1 sends a message to a QQ friend, and any other shareId posts to Qzone.
        if (shareId == 1) { // QQ好友
            params.putInt("req_type", 1);
            params.putString("title", shareInfo.getTitle());
            params.putString("summary", shareInfo.getSummary());
            params.putString("targetUrl", shareInfo.getTargetUrl());
            params.putInt("cflag", 2);
            if (shareInfo.getImageUrl() != null) {
                if (shareInfo.getImageUrl().startsWith("http")) {
                    params.putString("imageUrl", shareInfo.getImageUrl());
                } else {
                    params.putString("imageLocalUrl", shareInfo.getImageUrl());
                }
            }
            tencent.shareToQQ(activity, params, uiListener);
        } else {
            params.putInt("req_type", 1);
            params.putString("title", shareInfo.getTitle());
            params.putString("summary", shareInfo.getSummary());
            params.putString("targetUrl", shareInfo.getTargetUrl());
            if (shareInfo.getImageUrl() != null) {
                // Qzone takes imageUrl as a string list, which here holds the single image.
                ArrayList<String> imageUrlList = new ArrayList<>();
                imageUrlList.add(shareInfo.getImageUrl());
                params.putStringArrayList("imageUrl", imageUrlList);
            }
            tencent.shareToQzone(activity, params, uiListener);
        }
    }


    /**
     * QQ或者QQZone分享结果回调
     */
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            // The boolean argument differs between this success toast and the error and cancel
            // toasts.
            ToastUtils.show(R.string.social_tip_resourceShareSuc, true);
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's own error text is shown as it is.
            ToastUtils.show(uiError.errorMessage, false);
        }

        @Override
        public void onCancel() {
            ToastUtils.show(R.string.social_tip_cancel_share, false);
        }
    };

    /**
     * QQ或者QQZone分享结果回调
     *
     * @param requestCode 请求code
     * @param resultCode  结果code
     * @param data        返回数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before init are dropped, and request codes other than the two share
        // codes are left to the caller.
        if (tencent != null) {
            if (requestCode == REQUEST_QQ_SHARE || requestCode == REQUEST_QZONE_SHARE) {
                tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
            }
        }
    }

    /**
     * 创建带图片的分享
     *
     * @param imagePath 图片路径
     * @return 用于分享图片信息
     */
    public ShareInfo createImageShareInfo(String imagePath) {
        // The single holder is reused, so the returned object is the same one given out by earlier
        // calls, now with the new path.
        if (imageShareInfo == null) {
            imageShareInfo = new ImageShareInfo(imagePath);
        } else {
            imageShareInfo.updateImagePath(imagePath);
        }
        return imageShareInfo;
    }

    /**
     * 创建分享网页链接消息
     *
     * @param title     分享网页标题
     * @param summary   分享网页摘要
     * @param targetUrl 分享网页地址
     * @param imageUrl  图片地址
     * @return 用于分享网页信息
     */
    public ShareInfo createLinkShareInfo(String title, String summary, String targetUrl, String imageUrl) {
        // As with images, one LinkShareInfo is created once and then updated in place for every
        // link share.
        if (linkShareInfo == null) {
            linkShareInfo = new LinkShareInfo(title, summary, targetUrl, imageUrl);
        } else {
            linkShareInfo.updateLinkInfo(title, summary, targetUrl, imageUrl);
        }
        return linkShareInfo;
    }

    /**
     * 图片分享信息对象
     */
    class ImageShareInfo implements ShareInfo {
        /**
         * Carries only a local path: getImageUrl returns it, and the text fields and bitmap are
         * null.
         */
        private String imagePath;

        public ImageShareInfo(String imagePath) {
            this.imagePath = imagePath;
        }

        public void updateImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        @Override
        public String getImageUrl() {
            return imagePath;
        }


        @Override
        public Bitmap getBitmap() {
            return null;
        }

        @Override
        public int getShareType() {
            // Type 2 makes shareInfo send this holder through shareToQQ.
            return 2;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSummary() {
            return null;
        }

        @Override
        public String getTargetUrl() {
            return null;
        }
    }

    /**
     * 分享网页链接信息对象
     */
    class LinkShareInfo implements ShareInfo {
        private String title;//标题
        private String summary;//摘要
        private String targetUrl; //分享网页地址
        private String imageUrl; //图片地址

        public LinkShareInfo(String title, String summary, String targetUrl, String imageUrl) {
            this.title = title;
            this.summary = summary;
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
        }

        public void updateLinkInfo(String title, String summary, String targetUrl, String imageUrl) {
            this.title = title;
            this.summary = summary;
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }

        @Override
        public int getShareType() {
            // Type 3 makes shareInfo send this holder through shareToQQOrQzone, where shareId
            // picks QQ or Qzone.
            return 3;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public String getTargetUrl() {
            return targetUrl;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }
    }
}
