/*
 * Shows the stored outcome of an OBD vehicle check and lets the user start a new one. On creation
 * it fills the summary header from the DAO's result count and the level and time kept in
 * OBDCheckCache. It then runs refreshRunnable on DownloadExecutor, which reads the cached model
 * and posts a task to the UI thread that binds the per-subsystem rows and swaps the loading layout
 * for the content. The start button launches OBDCheckingActivity for a result. A RESULT_OK reply
 * is written to the DAO and cache before the header and rows are redrawn. Tapping a row opens
 * OBDSubSysListActivity, but only once at least one result is stored.
 */
package com.torneren.V3.obd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.OBDCheckModel;
import com.torneren.V3.model.OBDCheckResult;
import com.torneren.V3.provider.dao.OBDResultDao;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.ConstantListView;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the result of the last OBD check per subsystem.
 */
public class OBDCheckResultActivity extends TornerenBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * onActivityResult acts only on replies that carry this request code.
     */
    public static final int REQUEST_CODE_CHECK = 256;
    /**
     * Runs on the DownloadExecutor thread, so the model is read off the UI thread and only the
     * binding is posted back; with no cached model nothing is posted, and the content and loading
     * layouts keep the visibility the layout gives them.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            OBDCheckModel model = checkCache.getModel();
            if (model != null) {
                // checkCache is assigned in initData before this runnable is handed to the
                // executor, so it is set by the time this runs.
                runOnUiThread(createUpdateTask(model.getSubsystem()));
            }
        }
    };

    private TextView resultText, tipsText, timeText;
    private ConstantListView resultList;
    private CheckResultAdapter resultAdapter;
    private Button startButton;
    private TornerenLoadingLayout loadingLayout;
    private ScrollView contentLayout;
    private ImageView bgImage;

    private OBDResultDao resultDao;
    private OBDCheckCache checkCache;
    private OBDUnsupportDialog unsupportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_check_result);
        initViews();
    }

    private void initViews() {
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        loadingLayout = ViewUtils.findView(this, R.id.load_layout);
        contentLayout = ViewUtils.findView(this, R.id.obd_content_layout);
        startButton = ViewUtils.findView(this, R.id.check_start_btn);
        startButton.setOnClickListener(this);

        bgImage = ViewUtils.findView(this, R.id.check_result_bg);
        // Level 0 is the starting image; showResult switches it to level 1 or 2 once a check level
        // is known.
        bgImage.setImageLevel(0);

        resultText = ViewUtils.findView(this, R.id.check_text_result);
        tipsText = ViewUtils.findView(this, R.id.check_result_tips);
        timeText = ViewUtils.findView(this, R.id.check_time);

        resultList = ViewUtils.findView(this, R.id.check_result_list);
        resultAdapter = new CheckResultAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        resultList.setFocusable(false);

        initData();
    }

    private void initData() {
        resultDao = new OBDResultDao(this);
        checkCache = OBDCheckCache.getInstance(this);

        // With no stored results the header and button keep their layout defaults until a check
        // returns.
        if (resultDao.getResultCount() > 0) {
            startButton.setText(R.string.obd_reCheck);
            long time = checkCache.getCheckTime();
            showResult(checkCache.getErrorLevel(), time);
        }

        // The refresh is posted even with no stored results, so every subsystem row is still
        // listed, each with the empty-item text.
        DownloadExecutor.execute(refreshRunnable);

        // Also checked on every start press; the dialog is made non-closeable each time it is
        // shown.
        if (CCGlobal.isSupportButNoOBDData()) {
            showUnsupportDialog();
        }
    }

    /**
     * Fills each item's extra text and error value in place. Items with a negative id take the
     * error code and its state from checkCache; the others are looked up by id in resultDao.
     * Example: an item with id 2 whose stored result has error 0 gets the ok-item string formatted
     * with that result's mean, and an item with no stored row gets the empty-item string. The
     * notify flag must be false when items is the adapter's own list.
     */
    private void bindResults(List<OBDCheckModel.OBDSubSystemItem> items, boolean notify) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            OBDCheckModel.OBDSubSystemItem item = items.get(i);
            if (item.getId() < 0) {
                item.setExtra(checkCache.getErrorCode());
                item.setError(checkCache.getErrorCodeState());
                continue;
            }

            OBDCheckResult result = resultDao.findBySubSystem(item.getId());
            // The error value comes from getSubSystemError whether or not findBySubSystem found a
            // row.
            item.setError(resultDao.getSubSystemError(item.getId()));
            if (result != null) {
                if (result.getError() == 0) {
                    item.setExtra(getString(R.string.obd_check_result_ok_item, result.getMean()));
                } else {
                    item.setExtra(getString(R.string.obd_check_result_error_item, result.getMean()));
                }
            } else {
                item.setExtra(getString(R.string.obd_check_item_empty));
            }
        }

        // updateItems clears the adapter list and then copies from items, so passing the adapter's
        // own list there would empty it; that case only redraws.
        if (notify) {
            resultAdapter.updateItems(items);
        } else {
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void showUnsupportDialog() {
        if (isFinishing()) {
            return;
        }

        // Created on first use and reused by later calls.
        if (unsupportDialog == null) {
            unsupportDialog = new OBDUnsupportDialog(this);
        }

        unsupportDialog.show();
        unsupportDialog.setCloseable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.check_start_btn:
                // When the device status check returns false, the click does nothing further: no
                // check starts and no dialog is shown.
                if (!CCGlobal.checkDeviceStatus()) {
                    break;
                }
                if (CCGlobal.isSupportButNoOBDData()) {
                    showUnsupportDialog();
                } else {
                    startCheck();
                }
                break;
        }
    }

    private void startCheck() {
        Intent intent = new Intent(OBDCheckResultActivity.this, OBDCheckingActivity.class);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity's onUserLeaveHint from being called for
        // this switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(intent, REQUEST_CODE_CHECK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // OBDCheckingActivity cancels with setResult(RESULT_CANCELED) and no intent, or closes
        // without a result, so data is null in those cases and this screen stays open; the
        // finish() branch runs only for a non-OK reply that carries data.
        if (data != null && requestCode == REQUEST_CODE_CHECK) {
            if(resultCode == RESULT_OK){
                // A missing level extra falls back to 1, the "fine" case in showResult.
                int level = data.getIntExtra("errorLevel", 1);
                String errorCode = data.getStringExtra("errorCode");
                ArrayList<OBDCheckResult> results = data.getParcelableArrayListExtra("checkResult");

                //add check result
                long checkTime = System.currentTimeMillis();
                // Results and cache are written before showResult and bindResults, because
                // bindResults reads each row's text and error back from resultDao and checkCache.
                resultDao.insertAll(results);
                // The check time is taken on receipt here; the checking screen does not send one.
                checkCache.setCheckTime(checkTime);
                checkCache.setErrorLevel(level);
                checkCache.setErrorCode(errorCode);
                showResult(level, checkTime);

                // The adapter's own list is passed, so notify must be false to avoid clearing the
                // list it would copy from.
                bindResults(resultAdapter.getItems(), false);
            }else{
                finish();
            }
        }
    }

    /**
     * Level 1 is fine, 2 is risk and 3 is fault; 2 and 3 share the same text background and image
     * level 2. Any other level leaves the texts and images unchanged, but the time line and button
     * text are still updated. Example: a check that reports an error code arrives as level 3 and
     * shows the fault texts.
     */
    private void showResult(int level, long time) {
        switch (level) {
            case 1:
                resultText.setText(R.string.obd_check_result_fine);
                tipsText.setText(R.string.obd_check_result_fine_tips);
                resultText.setBackgroundResource(R.mipmap.car_check_text_bg1);
                bgImage.setImageLevel(1);
                break;
            case 2:
                resultText.setText(R.string.obd_check_result_risk);
                tipsText.setText(R.string.obd_check_result_risk_tips);
                resultText.setBackgroundResource(R.mipmap.car_check_text_bg2);
                bgImage.setImageLevel(2);
                break;
            case 3:
                resultText.setText(R.string.obd_check_result_fault);
                tipsText.setText(R.string.obd_check_result_fault_tips);
                resultText.setBackgroundResource(R.mipmap.car_check_text_bg2);
                bgImage.setImageLevel(2);
                break;
        }

        String dt = DateUtils.formatDateTime(time);
        timeText.setText(getString(R.string.obd_check_result_time, dt));
        startButton.setText(R.string.obd_reCheck);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are not opened until some result exists, since the detail screen would have nothing
        // stored to show.
        if (resultDao.getResultCount() <= 0) {
            ToastUtils.show(R.string.obd_uncheck_toast, false);
            return;
        }

        // getItemAtPosition goes to the adapter's getItem, which returns null for an empty list or
        // out-of-range position.
        OBDCheckModel.OBDSubSystemItem item = (OBDCheckModel.OBDSubSystemItem) parent.getItemAtPosition(position);
        if (item != null) {
            Intent intent = new Intent(this, OBDSubSysListActivity.class);
            intent.putExtra("OBDSubSysListActivity.system.info", item);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        }
    }

    /**
     * The list is captured from the background thread and bound when the runnable runs on the UI
     * thread.
     */
    private Runnable createUpdateTask(final List<OBDCheckModel.OBDSubSystemItem> items) {
        return new Runnable() {
            @Override
            public void run() {
                // notify is true here because this list comes from the model, not from the
                // adapter.
                bindResults(items, true);
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Holds its own copy of the rows; bindResults mutates the item objects, so redraws show their
     * new extra and error values.
     */
    private static class CheckResultAdapter extends BaseAdapter {

        private List<OBDCheckModel.OBDSubSystemItem> items = FileListCache.newArrayList();
        private Context context;

        public CheckResultAdapter(Context context) {
            this.context = context;
        }

        /**
         * A null or empty list is ignored: the previous rows stay and no redraw is triggered.
         */
        public void updateItems(List<OBDCheckModel.OBDSubSystemItem> items) {
            if (!ListUtils.isEmpty(items)) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public List<OBDCheckModel.OBDSubSystemItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (ListUtils.isEmpty(items)) {
                return null;
            }
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent; the holder is kept as the view's tag so recycled rows
                // skip the lookups.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_obd_chck_sub_system, null, false);
                holder = new ViewHolder();
                holder.icon = ViewUtils.findView(convertView, R.id.item_icon);
                holder.name = ViewUtils.findView(convertView, R.id.item_name);
                holder.result = ViewUtils.findView(convertView, R.id.item_result);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(holder, position);
            return convertView;
        }

        private void bindView(ViewHolder holder, int position) {
            // Out-of-range positions and a missing holder leave the row as it is.
            if (holder == null || position < 0 || position >= getCount()) {
                return;
            }

            OBDCheckModel.OBDSubSystemItem item = items.get(position);
            if (item != null) {
                holder.name.setText(item.getName());
                holder.result.setText(item.getExtra());
                applyStatusStyle(item, holder.icon, holder.name);
            }
        }

        /**
         * Ids 0 to 3 each have their own icon set; any other id, including the negative ids used
         * for the error-code row, gets the error-code icons. In each set a negative error gives
         * the "nor" icon with gray text, a positive one gives "warn" with yellow, and zero gives
         * "fine" with green. Example: id 1 with error 2 gets car_air_warn and a yellow name.
         */
        private void applyStatusStyle(OBDCheckModel.OBDSubSystemItem item,
                                      ImageView iconView, TextView nameView) {

            int subSysId = item.getId();
            int errorLevel = item.getError();

            if (subSysId < 0 || subSysId > 3) {
                if (errorLevel < 0) {
                    iconView.setBackgroundResource(R.mipmap.car_errorcode_nor);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_text_gray));
                } else if (errorLevel > 0) {
                    iconView.setBackgroundResource(R.mipmap.car_errorcode_warn);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_yellow));
                } else {
                    iconView.setBackgroundResource(R.mipmap.car_errorcode_fine);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_green));
                }
                return;
            }

            if (subSysId == 0) {
                if (errorLevel < 0) {
                    iconView.setBackgroundResource(R.mipmap.car_cooling_nor);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_text_gray));
                } else if (errorLevel > 0) {
                    iconView.setBackgroundResource(R.mipmap.car_cooling_warn);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_yellow));
                } else {
                    iconView.setBackgroundResource(R.mipmap.car_cooling_fine);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_green));
                }
            } else if (subSysId == 1) {
                if (errorLevel < 0) {
                    iconView.setBackgroundResource(R.mipmap.car_air_nor);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_text_gray));
                } else if (errorLevel > 0) {
                    iconView.setBackgroundResource(R.mipmap.car_air_warn);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_yellow));
                } else {
                    iconView.setBackgroundResource(R.mipmap.car_air_fine);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_green));
                }
            } else if (subSysId == 2) {
                if (errorLevel < 0) {
                    iconView.setBackgroundResource(R.mipmap.car_exhaust_nor);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_text_gray));
                } else if (errorLevel > 0) {
                    iconView.setBackgroundResource(R.mipmap.car_exhaust_warn);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_yellow));
                } else {
                    iconView.setBackgroundResource(R.mipmap.car_exhaust_fine);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_green));
                }
            } else if (subSysId == 3) {
                if (errorLevel < 0) {
                    iconView.setBackgroundResource(R.mipmap.car_idling_nor);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_text_gray));
                } else if (errorLevel > 0) {
                    iconView.setBackgroundResource(R.mipmap.car_idling_warn);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_yellow));
                } else {
                    iconView.setBackgroundResource(R.mipmap.car_idling_fine);
                    nameView.setTextColor(context.getResources().getColor(R.color.torneren_obd_green));
                }
            }
        }
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView name, result;
    }
}
