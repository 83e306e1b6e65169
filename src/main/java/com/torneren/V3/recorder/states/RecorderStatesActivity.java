/*
 * onResume first draws the rows from the data CCGlobal.device already holds, then sends the two
 * requests. Each reply is parsed into a UNIOCtrlDefs structure and saved into CCGlobal by
 * saveCDRStates or saveTFCardStates, and then every row is redrawn from CCGlobal.device. A state
 * notice only sends the state request again; its answer comes back as the state reply. Connection
 * message types just redraw, so the rows switch to the offline text whenever isDeviceConnect
 * reports false. Every row reads "label: value".
 */
package com.torneren.V3.recorder.states;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.widget.TornerenHeadView;

/**
 * The connected dashcam's states as CCGlobal.device holds them: recording, sound, OBD and back
 * camera attached, battery, memory card and its free space. On opening it asks the device for
 * fresh states (41102) and capacity (41002) and shows the answers; a state notice asks again.
 */
public class RecorderStatesActivity extends TornerenBaseActivity implements View.OnClickListener {

    /**
     * One TextView per row; refreshStates fills all of them.
     */
    private TextView recordView, soundView, obdView, backCameraView, batteryView, chargingView,
            tfCardView, capacityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_states);
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setCenterStr(R.string.recorder_states_title);
        headView.setLeftClickListener(this);
        recordView = (TextView) findViewById(R.id.states_record);
        soundView = (TextView) findViewById(R.id.states_sound);
        obdView = (TextView) findViewById(R.id.states_obd);
        backCameraView = (TextView) findViewById(R.id.states_back_camera);
        batteryView = (TextView) findViewById(R.id.states_battery);
        chargingView = (TextView) findViewById(R.id.states_charging);
        tfCardView = (TextView) findViewById(R.id.states_tfcard);
        capacityView = (TextView) findViewById(R.id.states_capacity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached values go up before the requests are sent, so the screen is not empty while
        // it waits.
        refreshStates();
        // Both requests are sent on every resume, so coming back to this screen always asks for
        // fresh data.
        CCGlobal.sendIOCtrlMsgToDevs(41102, 0L);
        CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        switch (msg.getIOCTRLType()) {
            case 41103:
                // The save must come before refreshStates, which reads only CCGlobal.device and
                // never the message itself.
                CCGlobal.saveCDRStates(new UNIOCtrlDefs.AW_cdr_states(msg.getData()));
                refreshStates();
                break;
            case 41003:
                CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(msg.getData()));
                refreshStates();
                break;
            case 41097:
                // Nothing is drawn here; the new states come in the 41103 reply.
                CCGlobal.sendIOCtrlMsgToDevs(41102, 0L);
                break;
            case UNIOCtrlDefs.IOTYPE_OFF_LINE:
            case 8196:
            case 41072:
                refreshStates();
                break;
        }
    }

    private void refreshStates() {
        X1Device device = CCGlobal.device;
        // When there is no device or no connection, every row shows the offline text and no device
        // getter is called. The null check comes first, so getters on a null device are never
        // reached.
        boolean online = device != null && CCGlobal.isDeviceConnect();
        row(recordView, R.string.recorder_states_record, !online ? offline()
                : onOff(device.getRecord_switch()));
        row(soundView, R.string.recorder_states_sound, !online ? offline() : onOff(device.getRecord_sound()));
        row(obdView, R.string.recorder_states_obd, !online ? offline() : attached(device.getHave_obd()));
        row(backCameraView, R.string.recorder_states_back_camera, !online ? offline()
                : attached(device.getHave_backcamera()));
        // The battery shows as a plain number with a percent sign, for example 75 becomes "75%".
        row(batteryView, R.string.recorder_states_battery, !online ? offline() : device.getBattery_percent() + "%");
        row(chargingView, R.string.recorder_states_charging, !online ? offline() : onOff(device.getBatter_charging()));
        row(tfCardView, R.string.recorder_states_tfcard, !online ? offline() : getString(cardState(device.getTfcard_state())));
        row(capacityView, R.string.recorder_states_capacity, !online ? offline()
                : FileNameUtil.formatStorageSize(device.getRemain()) + " / " + FileNameUtil.formatStorageSize(device.getTotal()));
    }

    /** The card codes CCGlobal uses: -1 and 1 a working card, 2 a faulty one, others none. */
    private static int cardState(int state) {
        // For example, 0 or 3 maps to the no-card text.
        if (state == -1 || state == 1) return R.string.recorder_states_card_ok;
        if (state == 2) return R.string.recorder_states_card_abnormal;
        return R.string.recorder_states_card_none;
    }

    private void row(TextView view, int labelRes, String value) {
        // The label text from resources, a colon and a space, then the value.
        view.setText(getString(labelRes) + ": " + value);
    }

    private String offline() {
        return getString(R.string.recorder_states_offline);
    }

    private String onOff(int value) {
        // Any non-zero value counts as on, including negative values.
        return getString(value != 0 ? R.string.recorder_states_on : R.string.recorder_states_off);
    }

    private String attached(int value) {
        // Unlike onOff, only positive values count as yes; 0 and negative values are no.
        return getString(value > 0 ? R.string.recorder_states_yes : R.string.recorder_states_no);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        }
    }
}
