/*
 * A title-less dialog pinned to the top-left that holds the route tab's two menu items, both wired
 * to one click listener. The listener can be set before or after the dialog is shown:
 * setOnItemClickListener and onCreate both call bind, which does nothing until the layout exists.
 */
package com.torneren.V3.route.packet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.torneren.V3.R;

/**
 * The route tab's menu: "refresh" (packet_refresh_view) and "sync now" (packet_async_view). Both
 * clicks go to the listener given.
 */
public class PacketAsyncDialog extends Dialog {
    private View.OnClickListener listener;

    public PacketAsyncDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_packet_async);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.TOP | Gravity.START);
        }
        bind();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
        bind();
    }

    private void bind() {
        // Before onCreate sets the layout, findViewById finds nothing. So a null refresh view
        // means binding must wait; both items are always bound together.
        View refresh = findViewById(R.id.packet_refresh_view);
        if (refresh != null) {
            refresh.setOnClickListener(listener);
            findViewById(R.id.packet_async_view).setOnClickListener(listener);
        }
    }
}
