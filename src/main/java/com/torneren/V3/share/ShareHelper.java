/*
 * Sends a ShareEntity to Twitter. Links and single images go through TweetComposer, while a local
 * video goes out through an Intent from ShareUtils with the file attached as EXTRA_STREAM. share()
 * picks the path by the entity's share type: multiple images only show a toast, and unrecognized
 * types do nothing. toUri turns an image reference into a Uri and is used by both the link path
 * and the image path.
 */
package com.torneren.V3.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.util.Logger;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

// 分享工具类
public class ShareHelper {

    public static void share(Context context, ShareEntity shareEntity) {
        // Types 1 and 2 are both treated as a link; any value not listed falls through and does
        // nothing.
        switch (shareEntity.getShareType()) {
            case 2: //链接
            case 1:
                shareLinkToTwitter(context, shareEntity);
                break;
            case 3: //本地图片
                shareImagePath(context, shareEntity.getImagePath());
                break;
            case 5: //多个本地图片
                ToastUtils.show(R.string.share_twitter_not_support_multiple, false);
                break;
            case 4: //本地视频
                shareVideo(context, shareEntity.getVideoPath());
                break;
        }
    }

    private static void shareLinkToTwitter(Context context, ShareEntity shareEntity){
        // The message is the title and then the description, each followed by a newline only when
        // non-empty. For example, title "Trip" and description "Day one" give "Trip\nDay one\n";
        // if both are empty, the message is "" and composeTweet sets no text.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(shareEntity.getTitle())){
            builder.append(shareEntity.getTitle());
            builder.append("\n");
        }
        if (!TextUtils.isEmpty(shareEntity.getDes())){
            builder.append(shareEntity.getDes());
            builder.append("\n");
        }
        // Without an image, a null Uri is passed, so the tweet carries only the text and the link.
        if (TextUtils.isEmpty(shareEntity.getImage())){
            composeTweet(context,builder.toString(),shareEntity.getLink(), null);
        }else {
            Uri imageUri = toUri(context, shareEntity.getImage());
            composeTweet(context,builder.toString(),shareEntity.getLink(),imageUri);
        }
    }

    private static void composeTweet(Context context,String message,String linkUrl,Uri imageUri){
        try {
            TweetComposer.Builder builder = new TweetComposer.Builder(context);
            // A malformed link throws MalformedURLException. It is caught below, only the stack
            // trace is printed, and the composer is never shown.
            builder.url(new URL(linkUrl));
            if (!TextUtils.isEmpty(message)){
                builder.text(message);
            }
            if (imageUri != null){
                builder.image(imageUri);
            }
            builder.show();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private static void shareImagePath(Context context, String imagePath){
        // An empty or null path is ignored without any message to the user.
        if (!TextUtils.isEmpty(imagePath)){
            Uri imageUri = toUri(context, imagePath);
            shareImageUri(context,imageUri);
        }
    }

    private static void shareImageUri(Context context,Uri imageUri){
        // A null Uri skips the composer entirely.
        if (imageUri != null){
            TweetComposer.Builder builder = new TweetComposer.Builder(context);
            builder.image(imageUri);
            builder.show();
        }
    }

    private static void shareVideo(Context context,String videoPath){
        Intent intent = ShareUtils.createTwitterIntent(context,4);
        // A null intent shows the not-installed toast instead of sharing.
        if (intent != null){
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                File f = new File(videoPath);
                Logger.info("application_id -----com.torneren.V3.intl");
                uri = FileProvider.getUriForFile(context, "com.torneren.V3.intl.fileProvider", f);
            }else {
                uri = Uri.parse(videoPath.startsWith("file://") ? videoPath : "file://" + videoPath);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(intent);
        }else {
            ToastUtils.show(R.string.share_twitter_not_install,false);
        }
    }


    // 本地文件优先,其次图片缓存,否则按原地址解析
    private static Uri toUri(Context context, String path){
        // A path to an existing local file wins over every other lookup.
        File f = new File(path);
        if (f.exists()){
            return ShareIntents.fileUri(context, f.getPath());
        }

        // The image loader's disk cache is keyed by the original path, for example a remote URL,
        // so an already downloaded copy is shared as a local file.
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        File file = DiskCacheUtils.findInCache(path,cache);
        if (file != null && file.exists()){
            return ShareIntents.fileUri(context, file.getPath());
        }
        // With no file found, the raw string is parsed as it is, which keeps a remote URL usable
        // as a Uri.
        return Uri.parse(path);
    }
}
