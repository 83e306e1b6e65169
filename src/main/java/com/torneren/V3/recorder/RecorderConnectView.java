/*
 * Inflates its layout into itself and exposes setters that rewrite the tip and the button text.
 * The searching flag records which label the button currently carries, so the shared click handler
 * can call isSearching to tell Connect from Cancel. The three states are set by showDisconnected,
 * showSearching and showVideoTimeout. Only showVideoTimeout also makes the panel visible; the
 * owner hides and shows it otherwise.
 */
package com.torneren.V3.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;

/**
 * The recorder tab's connect panel over the video area: a tip, the phone's current Wi-Fi (tap to
 * open the Wi-Fi settings) and the connect button, which reads "Cancel" while a search runs.
 */
public class RecorderConnectView extends LinearLayout {

    private TextView tipsView;
    private TextView currentWifiView;
    private Button connectButton;
    /**
     * True only from showSearching until the next showDisconnected or showVideoTimeout.
     */
    private boolean searching;

    public RecorderConnectView(Context context) {
        this(context, null);
    }

    public RecorderConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.recorder_video_bg);
        // A clickable view consumes the touches on its area, so they do not reach the video
        // beneath.
        setClickable(true);
        // With attachToRoot set, the layout's views become direct children of this LinearLayout,
        // and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_recorder_connect, this, true);
        tipsView = (TextView) findViewById(R.id.recorder_connect_tips);
        currentWifiView = (TextView) findViewById(R.id.current_connect_wifi);
        connectButton = (Button) findViewById(R.id.wifi_connect_btn);
    }

    public void setCurrentWifi(String wifiName) {
        // The name is passed as the format argument of the label string.
        currentWifiView.setText(getContext().getString(R.string.recorder_connect_wifi_label, wifiName));
    }

    public void setCurrentWifi(int resId) {
        // Resolves the resource to text, then takes the same label path as a plain name.
        setCurrentWifi(getContext().getString(resId));
    }

    /**
     * Changes only the tip; the searching flag and the button label are left as they are.
     */
    public void setWifiConnectTips(int resId) {
        tipsView.setText(resId);
    }

    public void showDisconnected() {
        searching = false;
        tipsView.setText(R.string.recorder_connect_tips);
        connectButton.setText(R.string.recorder_connect_btn);
    }

    public void showSearching() {
        searching = true;
        tipsView.setText(R.string.recorder_connect_searching);
        connectButton.setText(R.string.recorder_connect_cancel);
    }

    /** Shown over the video when the stream gave no frame in time; Connect starts over. */
    public void showVideoTimeout() {
        searching = false;
        setVisibility(VISIBLE);
        tipsView.setText(R.string.recorder_connect_video_timeout);
        connectButton.setText(R.string.recorder_connect_btn);
    }

    public boolean isSearching() {
        return searching;
    }

    public void setViewsClickListener(View.OnClickListener listener) {
        // Both views share one listener, which tells them apart by view id.
        currentWifiView.setOnClickListener(listener);
        connectButton.setOnClickListener(listener);
    }
}
