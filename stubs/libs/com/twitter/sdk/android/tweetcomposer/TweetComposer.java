// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetcomposer.TweetComposer (not served by
// Maven). Builder.show() starts a tweet: with the Twitter app installed, an ACTION_SEND to it with
// the text, the link and the image; without it, the web composer
// (https://twitter.com/intent/tweet) in a browser.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.URL;
import java.util.List;

public class TweetComposer {

    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private URL url;
        private String text;
        private Uri imageUri;

        /**
         * Accepts a null context without complaint, whereas Twitter Kit's Builder throws
         * IllegalArgumentException for one.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The setters simply overwrite. In Twitter Kit, url, text and image throw
         * IllegalArgumentException on null and IllegalStateException when the value was already
         * set.
         */
        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public void show() {
            Intent intent = createTwitterIntent();
            if (intent == null) {
                intent = createWebIntent();
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        private String fullText() {
            StringBuilder sb = new StringBuilder();
            if (text != null) {
                sb.append(text);
            }
            if (url != null) {
                sb.append(sb.length() > 0 ? " " : "").append(url.toString());
            }
            return sb.toString();
        }

        private Intent createTwitterIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(imageUri != null ? "image/*" : "text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, fullText());
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.startsWith(TWITTER_PACKAGE)) {
                    intent.setComponent(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name));
                    return intent;
                }
            }
            return null;
        }

        private Intent createWebIntent() {
            Uri.Builder uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text == null ? "" : text);
            if (url != null) {
                uri.appendQueryParameter("url", url.toString());
            }
            return new Intent(Intent.ACTION_VIEW, uri.build());
        }
    }
}
