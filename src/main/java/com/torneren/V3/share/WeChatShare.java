/*
 * Sends share content from the app to WeChat, either through the WeChat SDK request API or by
 * starting WeChat activities with file intents. share() maps a ShareEntity's type onto one of
 * these routes. Web page, video and single-image shares go through a builder (webPageInfo,
 * videoInfo, imageInfo), which fills a reused holder, and then through sendShare, which dispatches
 * on the holder's own type code to a sender that builds a WXMediaMessage and calls api.sendReq.
 * Local-video and multi-image shares skip the SDK and start an Intent instead. Results of SDK
 * requests come back through handleResponse, which only shows a toast. The singleton keeps the
 * application context and four holder caches that every caller shares.
 */
package com.torneren.V3.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.user.login.wechat.WechatLoginHelper;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WeChatShare {
    /**
     * These values go straight into SendMessageToWX.Req.scene, where the SDK reads 0 as a chat
     * session and 1 as the timeline. share() also compares against SCENE_SESSION to pick the
     * target activity for multi-image shares.
     */
    public static final int SCENE_SESSION = 0;
    public static final int SCENE_TIMELINE = 1;

    private static WeChatShare instance;

    /** 分享消息时压缩缩略图的大小 */
    private static final int THUMB_SIZE = 100;

    private Context appContext;

    private IWXAPI api;

    /**
     * Each of these four caches is created on first use and then overwritten in place by its
     * builder, so a returned ShareInfo must be sent before the same builder is called again.
     */
    private TextShareInfo textInfoCache;

    private ImageShareInfo imageInfoCache;

    private WebPageShareInfo webPageInfoCache;

    private VideoShareInfo videoInfoCache;

    /**
     * Only the application context is kept, so the singleton never holds on to an Activity. The
     * IWXAPI comes from WechatLoginHelper rather than being created here.
     */
    private WeChatShare(Context context) {
        appContext = context.getApplicationContext();

        api = WechatLoginHelper.getInstance().getApi(context);
    }

    /**
     * Double-checked creation: only the context of the first call is used, and later calls return
     * the existing instance whatever context they pass.
     */
    public static WeChatShare getInstance(Context context) {
        if (null == instance) {
            synchronized (WechatLoginHelper.class) {
                if (null == instance) {
                    instance = new WeChatShare(context);
                }
            }
        }
        return instance;
    }

    /**
     * 分享到微信
     */
    public void share(Activity activity, ShareEntity entity, int scene) {
        // When WeChat is not installed, nothing happens beyond a toast. Entity types 1 to 3 go
        // through the SDK via sendShare, while 4 and 5 hand files to WeChat by Intent, so the
        // outcome of those two never reaches handleResponse. An unlisted type does nothing. These
        // entity type numbers are not the same as the ShareInfo type codes used in sendShare.
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(R.string.share_wechat_not_install, false);
            return;
        }
        switch (entity.getShareType()) {
            case 1:
                sendShare(webPageInfo(
                        entity.getTitle(), entity.getDes(), entity.getLink(),
                        loadThumb(entity.getImage()), R.mipmap.icon_share_link), scene);
                break;
            case 2:
                sendShare(videoInfo(
                        entity.getTitle(), entity.getDes(), entity.getLink(),
                        loadThumb(entity.getImage()), R.mipmap.icon_select_tick_transpatent), scene);
                break;
            case 3:
                // The entity's image value is passed as the second argument, which the holder
                // stores as its description; sendImage reads only the path.
                sendShare(imageInfo(
                        entity.getImagePath(), entity.getImage()), scene);
                break;
            case 4: {
                // The scene argument is not read on this path; the intent comes from ShareUtils,
                // with the video's URI attached as EXTRA_STREAM.
                Intent intent = ShareUtils.createWechatFriendIntent(4);

                String path = entity.getVideoPath();
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    File file = new File(path);
                    //适配Android 7.0文件权限，这里需要转换
                    Logger.debug("application_id -----com.torneren.V3.intl");
                    uri = FileProvider.getUriForFile(activity, "com.torneren.V3.intl.fileProvider", file);
                } else {
                    uri = Uri.parse(path.startsWith("file://") ? path : "file://" + path);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(intent);
                break;
            }
            case 5: {
                // SCENE_SESSION selects the chat share activity, and any other scene value selects
                // the timeline activity. All image paths are turned into URIs by ShareUtils and
                // attached as a parcelable list.
                Intent intent = ShareUtils.createWechatIntent(5,
                        scene == WeChatShare.SCENE_SESSION ? ShareUtils.WECHAT_SHARE_ACTIVITY
                                : ShareUtils.WECHAT_TIMELINE_ACTIVITY);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        ShareUtils.toUriList(activity, entity.getImagePathList()));
                activity.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Produces an 80x80 thumbnail from a local file. When no file exists at that string, it treats
     * the string as a URL and looks it up in the Universal Image Loader disk cache. Nothing is
     * downloaded, so an uncached URL yields null, and the web page and video holders then fall
     * back to their drawable resource id.
     */
    private static Bitmap loadThumb(String url) {
        Bitmap thumb = null;
        if (url == null) {
            return null; // a post without a cover
        }
        File file = new File(url);
        // 本地地址
        if (file.exists()) {
            thumb = FileUtils.decodeBitmap(url, 80, 80);
        }
        // 网络地址，使用缓存
        else {
            file = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
            if (file != null && file.exists()) {
                thumb = FileUtils.decodeBitmap(file, 80, 80);
            }
        }
        return thumb;
    }

    /**
     * 分享
     *
     * @param shareInfo
     *            分享的内容
     * @param scene
     *            {#WXSceneSession 微信好友 #WXSceneTimeline 朋友圈}
     */
    public void sendShare(ShareInfo shareInfo, int scene) {
        // Dispatch uses the holder's own type code (1 text, 2 image, 3 web page, 4 video), not the
        // entity type; any other code sends nothing.
        switch (shareInfo.getType()) {
            case 1:
                sendText(shareInfo, scene);
                break;
            case 2:
                sendImage(shareInfo, scene);
                break;
            case 3:
                sendWebPage(shareInfo, scene);
                break;
            case 4:
                sendVideo(shareInfo, scene);
                break;
        }
    }

    /**
     * The text is kept as the description because sendText reads getDescription for both the text
     * object and the message description.
     */
    public ShareInfo textInfo(String text) {
        if (null == textInfoCache) {
            textInfoCache = new TextShareInfo(text);
        } else {
            textInfoCache.update(text);
        }
        return textInfoCache;
    }

    public ShareInfo imageInfo(String path, String title) {
        if (null == imageInfoCache) {
            imageInfoCache = new ImageShareInfo(path, title);
        } else {
            imageInfoCache.update(path, title);
        }
        return imageInfoCache;
    }

    public ShareInfo webPageInfo(String title, String description, String url, Bitmap thumb,
            int thumbId) {
        if (null == webPageInfoCache) {
            webPageInfoCache = new WebPageShareInfo(title, description, url, thumb, thumbId);
        } else {
            webPageInfoCache.update(title, description, url, thumb, thumbId);
        }
        return webPageInfoCache;
    }

    public ShareInfo videoInfo(String title, String description, String url, Bitmap thumb,
            int thumbId) {
        if (null == videoInfoCache) {
            videoInfoCache = new VideoShareInfo(title, description, url, thumb, thumbId);
        } else {
            videoInfoCache.update(title, description, url, thumb, thumbId);
        }
        return videoInfoCache;
    }

    private void sendText(ShareInfo shareInfo, int scene) {
        String text = shareInfo.getDescription();
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = newTransaction("shareText");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * The image object is given the local path, so WeChat loads the full image from that file. The
     * thumbnail is a separate THUMB_SIZE decode of the same file turned into JPEG bytes, and
     * thumbData stays null if that decode yields null.
     */
    private void sendImage(ShareInfo shareInfo, int scene) {
        String path = shareInfo.getUrl();
        WXImageObject imageObj = new WXImageObject();
        imageObj.setImagePath(path);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        Bitmap temp = FileUtils.decodeBitmap(path, THUMB_SIZE, THUMB_SIZE);
        msg.thumbData = toJpegBytes(temp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = newTransaction("sharePicture");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * The thumb is scaled to a THUMB_SIZE square. createScaledBitmap can return the very same
     * bitmap when the size already matches, so the source is recycled only when a new bitmap was
     * made; toJpegBytes then recycles the scaled one. Either way the holder's thumb ends up
     * recycled, so the holder needs a fresh update before it is sent again.
     */
    private void sendWebPage(ShareInfo shareInfo, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareInfo.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareInfo.getTitle();
        msg.description = shareInfo.getDescription();
        Bitmap thumb = shareInfo.getThumb();
        if (thumb != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,
                    THUMB_SIZE, true);
            if (thumb != thumbBmp) {
                thumb.recycle();
            }
            msg.thumbData = toJpegBytes(thumbBmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = newTransaction("shareWebPage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Thumbnail handling is the same as in sendWebPage, with the URL placed in a WXVideoObject as
     * videoUrl.
     */
    private void sendVideo(ShareInfo shareInfo, int scene) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = shareInfo.getUrl();
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = shareInfo.getTitle();
        msg.description = shareInfo.getDescription();
        Bitmap thumb = shareInfo.getThumb();
        if (thumb != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,
                    THUMB_SIZE, true);
            if (thumb != thumbBmp) {
                thumb.recycle();
            }
            msg.thumbData = toJpegBytes(thumbBmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = newTransaction("shareVideo");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Returns null for a null bitmap, which leaves thumbData unset. The bitmap is compressed at
     * JPEG quality 100. When needRecycler is true it is recycled right after compressing, so
     * callers must not use it afterwards.
     */
    private byte[] toJpegBytes(Bitmap bitmap, boolean needRecycler) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycler) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a transaction id from a prefix and the current time in milliseconds, e.g. prefix
     * "shareText" at time 12345 gives "shareText12345", and a null prefix gives just "12345". Two
     * calls with the same prefix within one millisecond produce the same id.
     */
    private String newTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * 分享操作结果回调
     */
    public void handleResponse(SendMessageToWX.Resp resp) {
        // Only shows a toast: ERR_OK shows success and a user cancel shows cancel, while auth
        // denied and every other code show failure.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                ToastUtils.show(R.string.toast_file_share_success, true);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastUtils.show(R.string.toast_file_share_cancel, false);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ToastUtils.show(R.string.toast_file_share_fail, false);
                break;
            default:
                ToastUtils.show(R.string.toast_file_share_fail, false);
                break;
        }
    }

    /**
     * 微信分享，文本信息
     */
    public class TextShareInfo implements ShareInfo {
        private String text;

        public TextShareInfo(String text) {
            this.text = text;
        }

        public void update(String text) {
            this.text = text;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public Bitmap getThumb() {
            return null;
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public String getExtra() {
            return null;
        }

        @Override
        public String getDescription() {
            return this.text;
        }

        @Override
        public String getTitle() {
            return null;
        }
    }

    /**
     * 微信分享，图片信息
     */
    public class ImageShareInfo implements ShareInfo {
        private String path;

        private String description;

        /**
         * The path is returned by getUrl, which is what sendImage reads; the description is
         * stored, but none of the senders here read it.
         */
        public ImageShareInfo(String pathInfo, String description) {
            path = pathInfo;
            this.description = description;
        }

        public void update(String pathInfo, String description) {
            this.path = pathInfo;
            this.description = description;
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public Bitmap getThumb() {
            return null;
        }

        @Override
        public String getUrl() {
            return path;
        }

        @Override
        public String getExtra() {
            return null;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getTitle() {
            return null;
        }
    }

    /**
     * 微信分享，网页信息
     */
    public class WebPageShareInfo implements ShareInfo {
        private String title;

        private String description;

        private String url;

        private Bitmap thumb;

        public WebPageShareInfo(String title, String description, String url,
                Bitmap thumb, int thumbId) {
            update(title, description, url, thumb, thumbId);
        }

        /**
         * When no thumb is given, the resource thumbId is decoded with the application context's
         * resources, so getThumb returns a bitmap whenever that resource decodes. The constructor
         * delegates here so both paths share this fallback. Type code 3 routes this holder to
         * sendWebPage.
         */
        public void update(String title, String description, String url,
                Bitmap thumb, int thumbId) {
            this.title = title;
            this.description = description;
            this.url = url;
            if (thumb != null) {
                this.thumb = thumb;
            } else {
                this.thumb = BitmapFactory.decodeResource(
                        WeChatShare.this.appContext.getResources(), thumbId);
            }
        }

        @Override
        public int getType() {
            return 3;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public Bitmap getThumb() {
            return thumb;
        }

        @Override
        public String getExtra() {
            return null;
        }
    }

    /**
     * 微信分享，视频信息
     */
    public class VideoShareInfo implements ShareInfo {
        private String title;

        private String description;

        private String url;

        private Bitmap thumb;

        public VideoShareInfo(String title, String description, String url,
                Bitmap thumb, int thumbId) {
            update(title, description, url, thumb, thumbId);
        }

        /**
         * Works the same way as WebPageShareInfo.update, including the resource fallback; type
         * code 4 routes this holder to sendVideo.
         */
        public void update(String title, String description, String url,
                Bitmap thumb, int thumbId) {
            this.title = title;
            this.description = description;
            this.url = url;
            if (thumb != null) {
                this.thumb = thumb;
            } else {
                this.thumb = BitmapFactory.decodeResource(
                        WeChatShare.this.appContext.getResources(), thumbId);
            }
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public Bitmap getThumb() {
            return thumb;
        }

        @Override
        public String getExtra() {
            return null;
        }
    }
}
