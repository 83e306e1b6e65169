/*
 * Ties the device-reply receiver to the activity's lifetime: it is registered in onCreate and
 * unregistered in onDestroy, so a subclass that calls super in both gets replies only in between.
 * For offline notices the general onIOCtrlReturn runs first and onDeviceDisconnect second. Back
 * presses go to onBackAction before the default handling. The exit flag is static, so a setExiting
 * call from one screen is seen by every later screen in the process.
 */
package com.torneren.V3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

/**
 * Base of every screen: a main-thread handler delivering to {@link #onHandleMessage}, and the device
 * replies AbsMainActivity broadcasts delivered to {@link #onIOCtrlReturn}.
 */
public class TornerenBaseActivity extends AppCompatActivity {
    /** Set when the app is being left on purpose; the next start then skips the long splash. */
    private static boolean exiting;

    /**
     * Bound to the main looper, so onHandleMessage runs on the UI thread whatever thread sent the
     * message.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    private final IOCtrlReceiver ioCtrlReceiver = new IOCtrlReceiver() {
        @Override
        protected void onIOCtrlReturn(IOCtrlReturnMsg msg) {
            TornerenBaseActivity.this.onIOCtrlReturn(msg);
            // Both checked codes count as going offline; any other type stops after
            // onIOCtrlReturn.
            int type = msg.getIOCTRLType();
            if (type == UNIOCtrlDefs.IOTYPE_OFF_LINE || type == 8196) {
                onDeviceDisconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ioCtrlReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(ioCtrlReceiver);
        // Drops every queued message and runnable so that none reaches a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void onHandleMessage(Message msg) {
    }

    /** A device reply or notice (see AbsMainActivity). */
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
    }

    /** The device went offline (842 / 8196), after onIOCtrlReturn saw it. */
    protected void onDeviceDisconnect() {
    }

    @Override
    public void onBackPressed() {
        onBackAction();
        // If onBackAction already called finish, the default back handling is skipped so the
        // activity is not finished twice.
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    /** BACK was pressed; the activity closes afterwards unless this already finished it. */
    protected void onBackAction() {
    }

    protected void openActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    protected void openActivityForResult(Class<?> clazz, int requestCode) {
        startActivityForResult(new Intent(this, clazz), requestCode);
    }

    protected void setupRefreshLayout(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(R.color.torneren_primary, R.color.torneren_accent);
    }

    public void setExiting(boolean exiting) {
        TornerenBaseActivity.exiting = exiting;
    }

    /** True when the app was left through its own exit during this process, so it starts again at once. */
    protected boolean isQuickLaunch() {
        return exiting;
    }
}
