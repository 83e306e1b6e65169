/*
 * Runs a live OBD check driven by device replies and returns its outcome to the caller. onCreate
 * builds the row list and indexes the cached model's items by code. Each onResume resets state and
 * sends the start control message, and finish() always sends the stop message first.
 * onIOCtrlReturn routes replies: one sets the expected item count, one carries JSON items or the
 * closing error code, and two others cancel. Each item is range-checked against the model and
 * appended both as a row and as an OBDCheckResult. The error-code message finishes with RESULT_OK
 * and extras that OBDCheckResultActivity reads.
 */
package com.torneren.V3.obd;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.OBDCheckModel;
import com.torneren.V3.model.OBDCheckResult;
import com.torneren.V3.model.OBDCheckReturn;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.common.MapUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity for car check evaluation
 */
public class OBDCheckingActivity extends TornerenBaseActivity implements View.OnClickListener{

    private TextView progressText;
    private ScanProgress scanProgress;
    private SimpleAdapter listAdapter;
    /**
     * Rows for the SimpleAdapter; the maps also hold a "value" key, but only "mean" and "tag" are
     * bound to views.
     */
    private ArrayList<Map<String, Object>> resultMaps;
    private ArrayList<OBDCheckResult> checkResults;
    private Map<String, OBDCheckModel.OBDCheckModelItem> itemsByCode;
    private Map<Integer, String> subsystemNames;
    private ListView checkListView;

    /**
     * Codes whose items are dropped entirely when their parsed value is zero or below.
     */
    private List<String> requiredCodes = FileListCache.newArrayList();
    /**
     * Starts at 1, becomes 2 on the first out-of-range item, and is forced to 3 when an error code
     * is reported.
     */
    private int errorLevel = 1;
    /**
     * Denominator for the progress percentage, set by the count message.
     */
    private int totalItems = 0;
    private int riskCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_checking);
        initViews();
        loadModel();
    }

    private void initViews(){
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);

        progressText = ViewUtils.findView(this, R.id.check_progress);
        scanProgress = ViewUtils.findView(this, R.id.car_scan_progress);
        checkListView = ViewUtils.findView(this, R.id.car_check_list);
        resultMaps = FileListCache.newArrayList();
        listAdapter = new SimpleAdapter(this, resultMaps, R.layout.item_car_checking,
                new String[]{"mean", "tag"},
                new int[]{R.id.tv_name_carCheckItem, R.id.iv_state_carCheckItem});
        checkListView.setAdapter(listAdapter);
    }

    private void loadModel() {
        requiredCodes.add("060");
        requiredCodes.add("061");
        requiredCodes.add("062");
        requiredCodes.add("063");

        subsystemNames = MapUtils.newMap();
        itemsByCode = MapUtils.newMap();

        // Without a model both maps stay empty, so handleItem records nothing and only the count,
        // cancel and error-code messages have any effect.
        OBDCheckModel model = OBDCheckCache.getInstance(this).getModel();
        if (model == null) {
            return;
        }

        List<OBDCheckModel.OBDSubSystemItem> subsystems = model.getSubsystem();
        if (subsystems != null) {
            for (OBDCheckModel.OBDSubSystemItem item : subsystems) {
                subsystemNames.put(item.getId(), item.getName());
            }
        }

        List<OBDCheckModel.OBDCheckModelItem> items = model.getItems();
        if (items != null) {
            for (OBDCheckModel.OBDCheckModelItem item : items) {
                itemsByCode.put(item.getCode(), item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts the display and sends the start request again, so the rows,
        // results and level start again too.
        showProgress(0);
        scanProgress.startScan();
        CCGlobal.sendIOCtrlMsgToDevs(41077, 1L);
        if(resultMaps != null){
            resultMaps.clear();
        }else{
            resultMaps = FileListCache.newArrayList();
        }
        listAdapter.notifyDataSetChanged();

        checkResults = FileListCache.newArrayList();
        errorLevel = 1;
        riskCount = 0;
    }

    private void showProgress(int progress) {
        SpannableString span = new SpannableString(getString(R.string.obd_check_progress, progress));
        int length = span.length();
        // Every character except the last is shown at three times the normal size; the final
        // character keeps its normal size.
        span.setSpan(new RelativeSizeSpan(3.0f), 0, length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressText.setText(span);
    }

    @Override
    public void finish() {
        // Sending the stop message here covers every exit: the buttons, device replies, disconnect
        // and finishWithResult.
        CCGlobal.sendIOCtrlMsgToDevs(41077, 0L);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan animation is stopped only on destroy, not on pause.
        scanProgress.stopScan();
    }

    @Override
    protected void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_right_tv:
            case R.id.head_left_button:
                finish();
                break;
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        switch (msg.getIOCTRLType()) {
            case 841:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 41072:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 41078:
                // number of items the device is going to report
                if (msg.getData() != null) {
                    // The payload is read as a little-endian int.
                    totalItems = Packet.byteArrayToInt_Little(msg.getData());
                } else {
                    totalItems = 0;
                }
                // A missing or non-positive count closes the screen without setting a result, so
                // the caller gets RESULT_CANCELED with no data.
                if (totalItems <= 0) {
                    finish();
                    ToastUtils.show(R.string.obd_check_result_disconnnect, false);
                }
                break;
            case 41079:
                parseCheckMessage(msg);
                break;
        }
    }

    /**
     * A reported error forces level 3 whatever the items gave; otherwise the level stays 1 or 2.
     * Example: two out-of-range items and an error code of "NULL" give level 2 with riskCount 2.
     */
    private void finishWithResult(boolean error, String errorCode) {
        if (error) {
            errorLevel = 3;
        }

        Intent intent = new Intent();
        intent.putExtra("errorLevel", errorLevel);
        intent.putExtra("riskCount", riskCount);
        intent.putExtra("errorCode", errorCode);
        intent.putParcelableArrayListExtra("checkResult", checkResults);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void parseCheckMessage(IOCtrlReturnMsg msg) {
        try {
            String jsonData = new String(msg.getData(), "UTF-8");
            Logger.debug("obd check : " + jsonData);

            //{"type":"item","data":""}
            //{"type":"errcode","data":""}

            JSONObject object = JSON.parseObject(jsonData);
            if (object != null && object.containsKey("type") && object.containsKey("data")) {
                String type = object.getString("type");
                String data = object.getString("data");
                if ("item".equals(type)) {
                    handleItem(data);
                } else if ("errcode".equals(type)) {
                    showProgress(100);
                    // Only a non-null code other than "NULL" (in any case) counts as an error, but
                    // the code string is passed on as it is either way.
                    finishWithResult(data != null && !"NULL".equalsIgnoreCase(data), data);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleItem(String json) throws JSONException {
        if (StringUtils.isEmpty(json)) {
            return;
        }

        OBDCheckReturn checkReturn = JSONObject.parseObject(json, OBDCheckReturn.class);
        if (checkReturn == null) {
            return;
        }

        String code = checkReturn.getCode();
        String value = checkReturn.getValue();

        // An unparsable or missing value becomes 0.0.
        float result = ListUtils.parseFloat(value, 0.0f);
        // For the required codes a zero, negative or unparsable value skips the item: no row, no
        // result and no progress update.
        if (requiredCodes.contains(code) && result <= 0) {
            return;
        }

        // Codes absent from the model are ignored.
        if (itemsByCode != null && itemsByCode.containsKey(code)) {
            // An unsupported value is still recorded (its parsed float, 0 when unparsable), but
            // not range-checked.
            int support = value != null && value.contains("ECU not support") ? 0 : 1;

            OBDCheckModel.OBDCheckModelItem item = itemsByCode.get(code);

            Map<String, Object> map = MapUtils.newMap();
            map.put("mean", item.getMean());
            map.put("value", result);

            // The stored value is the float's text followed by the unit, e.g. 90.0 followed by the
            // item's unit.
            OBDCheckResult checkResult = new OBDCheckResult(code, item.getMean(), result + item.getUnit());
            checkResult.setSubSystem(item.getSub());
            checkResult.setRange(item.getMin() + "~" + item.getMax() + item.getUnit());
            checkResult.setBgID(item.getBgID());
            checkResult.setSupport(support);

            // Bounds are inclusive. Example: with min 80 and max 100, a result of 100 is normal,
            // while 105 sets error 1, level 2 and riskCount plus one.
            if (support == 1 && !(result >= item.getMin() && result <= item.getMax())) {
                //abnormal
                map.put("tag", R.mipmap.car_check_state_warn);
                checkResult.setError(1);
                //检测结果风险
                errorLevel = 2;
                riskCount += 1;
            } else {
                //normal
                map.put("tag", R.mipmap.car_check_state_right);
                checkResult.setError(0);
            }

            checkResults.add(checkResult);
            resultMaps.add(map);

            listAdapter.notifyDataSetChanged();

            //滚动到最后一行
            int count = resultMaps.size();
            // Selecting count, one past the last index, scrolls the list to its end.
            checkListView.setSelection(count);
            // Float division truncated by the cast, e.g. 5 of 12 items gives 41. totalItems comes
            // from the count message; before it arrives the progress stays at 0.
            showProgress(totalItems > 0 ? (int) ((count * 100f) / totalItems) : 0);
        }
    }
}
