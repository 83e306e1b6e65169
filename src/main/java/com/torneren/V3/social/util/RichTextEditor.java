/*
 * Builds styled text for a comment: an optional bold nickname prefix, a coloured mention when the
 * body starts with one, then the rest of the body. The result is set on the given TextView.
 */
package com.torneren.V3.social.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.torneren.V3.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders comments: the writer's nickname in bold, then the text; a reply's leading mention
 * {@code @{"uin":N}} is shown as "@N" in colour.
 */
public class RichTextEditor {

    private static final Pattern MENTION = Pattern.compile("^@\\{\"uin\":\"?([^}\"]*)\"?\\}");

    private final int mentionColor;

    public RichTextEditor(Context context) {
        mentionColor = context.getResources().getColor(R.color.ui_button_text);
    }

    public void setCommentText(TextView view, String content, String nick) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (nick != null && !nick.isEmpty()) {
            text.append(nick);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(": ");
        }
        // A null content renders as empty text, or as the nickname prefix alone, instead of
        // throwing.
        String body = content == null ? "" : content;
        Matcher matcher = MENTION.matcher(body);
        if (matcher.find()) {
            int start = text.length();
            text.append("@").append(matcher.group(1));
            text.setSpan(new ForegroundColorSpan(mentionColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');
            body = body.substring(matcher.end());
        }
        text.append(body);
        view.setText(text);
    }
}
