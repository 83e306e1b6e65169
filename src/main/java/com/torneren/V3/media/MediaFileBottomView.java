/*
 * A horizontal bar built from view_media_file_bottom, with its buttons and text looked up once in
 * the constructor. The right button is fixed to delete and the left one is set by the host.
 * WordButton labels a button by its image resource: setting the image picks the word, which is
 * then drawn centred over the picture and used as its content description.
 */
package com.torneren.V3.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * The bottom bar of the media screens: a left action (share or download), a counter or page text
 * in the middle and a delete button on the right.
 */
public class MediaFileBottomView extends LinearLayout {

    /**
     * Both buttons may be WordButton in the layout; this class only needs ImageButton.
     */
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView centerText;

    public MediaFileBottomView(Context context) {
        this(context, null);
    }

    public MediaFileBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflated with attach set to true, so the layout's children become children of this bar.
        LayoutInflater.from(context).inflate(R.layout.view_media_file_bottom, this, true);
        leftButton = (ImageButton) findViewById(R.id.bottom_left_button);
        rightButton = (ImageButton) findViewById(R.id.bottom_right_button);
        centerText = (TextView) findViewById(R.id.bottom_center_text);
        // Fixed here, so a WordButton on the right always reads "delete".
        rightButton.setImageResource(R.drawable.selector_delete_btn);
    }

    /**
     * One listener serves both buttons; it has to tell them apart by the clicked view.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }

    /**
     * Shows the number of selected files.
     */
    public void setCenterText(int count) {
        // Shows the count through the media_selected_count format, e.g. count 3 fills its number
        // with 3.
        centerText.setText(getContext().getString(R.string.media_selected_count, count));
    }

    public void setCenterText(String text) {
        centerText.setText(text);
    }

    /**
     * Also sets the word of a WordButton: the share or download picture gets its matching label.
     */
    public void setLeftBottomResource(int resId) {
        leftButton.setImageResource(resId);
    }

    /**
     * An image button that writes the word of its action over its (plain) picture.
     */
    public static class WordButton extends ImageButton {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Empty until an image is set, so nothing is drawn before then.
         */
        private String word = "";

        public WordButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // A size of 13 scaled by scaledDensity, so the label follows the user's font size like
            // 13sp.
            paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        public void setImageResource(int resId) {
            super.setImageResource(resId);
            // Any other resource leaves wordId at 0 and clears the word.
            int wordId = 0;
            if (resId == R.drawable.selector_share_btn) {
                wordId = R.string.media_action_share;
            } else if (resId == R.drawable.selector_download_btn) {
                wordId = R.string.media_action_download;
            } else if (resId == R.drawable.selector_delete_btn) {
                wordId = R.string.media_action_delete;
            }
            word = wordId == 0 ? "" : getContext().getString(wordId);
            // Screen readers hear the same word that is drawn.
            setContentDescription(word);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Centres the text vertically, since ascent is negative: height 100, ascent -12 and
            // descent 3 give y = 50 + 4.5 = 54.5.
            float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(word, getWidth() / 2f, y, paint);
        }
    }
}
