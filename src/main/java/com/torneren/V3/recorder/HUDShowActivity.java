/*
 * Asks the dashcam to start the OBD push when the screen resumes and to stop it when the screen
 * pauses, so only the screen in front gets readings. Each pushed message arrives in onIOCtrlReturn
 * and is handled in order: the bytes are decoded as UTF-8, parsed as a JSON array, and merged into
 * one reused OBDWatermarkEntity. The entity's DS value, converted to the app's unit, then goes to
 * the text, and its ES value goes to the gauge. A set of connection message types closes the
 * screen instead.
 */
package com.torneren.V3.recorder;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.OBDWatermarkEntity;
import com.torneren.V3.more.setting.config.ConfigHelper;
import com.torneren.V3.widget.TornerenHeadView;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Head-up display of the OBD readings the dashcam pushes (41076): the vehicle speed in the app's
 * unit as a large number and the engine rpm on a gauge. The push runs while the screen is in
 * front (41074 1/0); the screen closes when the dashcam goes away.
 */
public class HUDShowActivity extends TornerenBaseActivity implements View.OnClickListener {

    private TextView speedText;
    private DigitalProbeView rpmView;
    /**
     * One instance is refilled by createOBDEntity for every message rather than built anew.
     */
    private final OBDWatermarkEntity obdEntity = new OBDWatermarkEntity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hud_show);
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setCenterStr(R.string.hud_title);
        headView.setLeftClickListener(this);
        speedText = (TextView) findViewById(R.id.hud_speed_text);
        rpmView = (DigitalProbeView) findViewById(R.id.hud_rpm_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCGlobal.sendIOCtrlMsgToDevs(41074, 1L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the start request in onResume. finish also passes through here, so closing
        // the screen always stops the push.
        CCGlobal.sendIOCtrlMsgToDevs(41074, 0L);
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        switch (msg.getIOCTRLType()) {
            case 41076:
                try {
                    // The text is trimmed before parsing. A parse failure reported as
                    // JSONException is only logged, and both views keep the previous reading.
                    List<OBDWatermarkEntity.CDRObdObject> objects = JSONObject.parseArray(
                            new String(msg.getData(), StandardCharsets.UTF_8).trim(), OBDWatermarkEntity.CDRObdObject.class);
                    OBDWatermarkEntity.createOBDEntity(objects, obdEntity);
                    speedText.setText(String.valueOf(ConfigHelper.convertSpeed(this, obdEntity.DS)));
                    // This screen never calls setMaxProgress, so the gauge keeps its default scale
                    // of 8000.
                    rpmView.setProgress(obdEntity.ES);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // All these types close the screen; onPause then still sends the stop request.
            case UNIOCtrlDefs.IOTYPE_OFF_LINE:
            case 8196:
            case 41072:
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        }
    }
}
