/*
 * Drives one read of the dashcam's track file and then the upload. onCreate leaves at once unless
 * the load type is 1 and the device is connected; otherwise it sets RouteFileReceiver.receiving,
 * sends 41118 and starts the timeout. Each 41119 reply goes to RouteFileReceiver, restarts the
 * timer and moves the bar. The last one triggers finishReceive and a RouteManager upload on
 * DownloadExecutor. Once the upload starts, timeouts and dashcam replies are ignored. onDestroy
 * stops the timer and clears receiving, however the screen closes.
 */
package com.torneren.V3.route.packet;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.route.trip.RouteFileReceiver;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.TornerenHeadView;

import java.io.File;

/**
 * "Sync now" (extra PacketActivity.load.type 1): reads the track file from the dashcam (41118,
 * then 41119 packets), then uploads it with what else is pending. RESULT_OK once the upload went
 * through; the route tab then reloads.
 */
public class PacketActivity extends TornerenBaseActivity implements View.OnClickListener {
    public static final String EXTRA_LOAD_TYPE = "PacketActivity.load.type";
    private static final int MSG_TIMEOUT = 1;
    /**
     * Milliseconds allowed without a packet. The timer restarts after each packet, so only a stall
     * ends the read, not a long file.
     */
    private static final long TIMEOUT = 15000;

    private TextView statusView;
    private TextView percentView;
    private ProgressBar progressBar;
    /**
     * Set once the upload starts; after that, timeouts and dashcam replies are ignored.
     */
    private boolean uploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packet);
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setLeftClickListener(this);
        statusView = (TextView) findViewById(R.id.packet_status_tv);
        percentView = (TextView) findViewById(R.id.packet_percent_tv);
        progressBar = (ProgressBar) findViewById(R.id.packet_progress_bar);

        if (getIntent().getIntExtra(EXTRA_LOAD_TYPE, 0) != 1 || !CCGlobal.checkDeviceStatus()) {
            finish();
            return;
        }
        // Set before the request goes out and cleared only in onDestroy.
        RouteFileReceiver.receiving = true;
        showProgress(0);
        statusView.setText(R.string.packet_receiving);
        CCGlobal.sendIOCtrlMsgToDevs(41118, 0L);
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it can't fire after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        RouteFileReceiver.receiving = false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT && !uploading) {
            ToastUtils.show(R.string.packet_receive_fail, false);
            finish();
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        // While uploading or closing, replies are ignored, so a late packet can't start a second
        // upload.
        if (uploading || isFinishing()) {
            return;
        }
        switch (msg.getIOCTRLType()) {
            case 41119:
                UNIOCtrlDefs.Aw_mutil_packet packet = new UNIOCtrlDefs.Aw_mutil_packet(msg.getData());
                RouteFileReceiver.handlePacket(packet);
                // The timer stops here and is restarted below unless this was the last packet.
                handler.removeMessages(MSG_TIMEOUT);
                // The read is done once the packet reaches the total; e.g. offset 8192, length
                // 2048, total 10240 ends it.
                if (packet.offset + packet.length >= packet.total) {
                    showProgress(100);
                    upload(RouteFileReceiver.finishReceive(), packet.total);
                } else {
                    // Whole percent, computed in long so that the byte count times 100 can't
                    // overflow int; e.g. 4096 of 10240 shows 40%.
                    showProgress((int) ((packet.offset + packet.length) * 100L / packet.total));
                    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
                }
                break;
            case 841:
            // Each of these types counts as the device going offline: a toast is shown and the
            // screen closes.
            case UNIOCtrlDefs.IOTYPE_OFF_LINE:
            case 8196:
                ToastUtils.show(R.string.toast_device_offline, false);
                finish();
                break;
            default:
                break;
        }
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        percentView.setText(percent + "%");
    }

    private void upload(File file, int total) {
        if (file == null) {
            // A total of 0 or less means the dashcam sent no track. Otherwise the file was
            // incomplete or could not be written.
            ToastUtils.show(total <= 0 ? R.string.packet_no_track : R.string.packet_receive_fail, false);
            finish();
            return;
        }
        uploading = true;
        statusView.setText(R.string.packet_uploading);
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This sends everything pending, not only this file, and is true only when all of
                // it went through.
                final boolean ok = RouteManager.getInstance(getApplicationContext()).upload();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(ok ? R.string.packet_upload_success : R.string.packet_upload_fail, ok);
                        if (ok) {
                            // RESULT_OK is set only on success; it tells the route tab to reload.
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                });
            }
        });
    }
}
