/*
 * Runs a report screen for one item, whose id comes from the "id" intent extra. Tapping a reason
 * item unchecks the item selected before and checks the tapped one, so one reason is selected at a
 * time, kept in reasonCategory. The header's right button needs a reason and a valid id, then
 * starts TipOffTask to send category, bid and tid. Success swaps the form for the success layout;
 * failure shows a toast.
 */
package com.torneren.V3.social;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.api.SocialApi;
import com.torneren.V3.social.widget.CheckItem;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.MapUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;

import java.util.Map;

/**
 * 举报页
 */

public class SocialTipOffActivity extends TornerenBaseActivity implements View.OnClickListener {
    private static final String TAG = SocialTipOffActivity.class.getSimpleName();

    /**
     * Reason codes sent as "category"; 0 in reasonCategory means none is chosen yet.
     */
    public static final int REASON_CHEAT = 1;
    public static final int REASON_RUMOR = 2;
    public static final int REASON_EROTICISM = 3;
    public static final int REASON_MARKETING = 4;
    public static final int REASON_POLITICAL_RUMOR = 5;

    private CheckItem cheatItem;
    private CheckItem rumorItem;
    private CheckItem eroticismItem;
    private CheckItem marketingItem;
    private CheckItem politicalRumorItem;
    private TornerenHeadView headView;
    private int reasonCategory = 0;
    private TipOffTask tipOffTask;
    // 举报目标id
    private int targetId = -1;

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // resetChecks must run before reasonCategory changes, since it finds the item to
            // uncheck from the old value.
            resetChecks();
            switch (view.getId()) {
                case R.id.ci_cheat_tipOff:
                    reasonCategory = REASON_CHEAT;
                    cheatItem.setCheck(true);
                    break;
                case R.id.ci_eroticism_tipOff:
                    reasonCategory = REASON_EROTICISM;
                    eroticismItem.setCheck(true);
                    break;
                case R.id.ci_marketing_tipOff:
                    reasonCategory = REASON_MARKETING;
                    marketingItem.setCheck(true);
                    break;
                case R.id.ci_politicalRumor_tipOff:
                    reasonCategory = REASON_POLITICAL_RUMOR;
                    politicalRumorItem.setCheck(true);
                    break;
                case R.id.ci_rumor_tipOff:
                    reasonCategory = REASON_RUMOR;
                    rumorItem.setCheck(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_social_tip_off);
        // A missing "id" key falls back to -1 through the default argument.
        targetId = getIntent().getExtras().getInt("id", -1);
        bindViews();
        initHeadView();
        bindListeners();
    }

    private void bindViews() {
        cheatItem = (CheckItem) findViewById(R.id.ci_cheat_tipOff);
        rumorItem = (CheckItem) findViewById(R.id.ci_rumor_tipOff);
        eroticismItem = (CheckItem) findViewById(R.id.ci_eroticism_tipOff);
        marketingItem = (CheckItem) findViewById(R.id.ci_marketing_tipOff);
        politicalRumorItem = (CheckItem) findViewById(R.id.ci_politicalRumor_tipOff);
    }

    private void initHeadView() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
    }

    private void resetChecks() {
        // Unchecks only the item matching the current reason; when it is 0, nothing is unchecked.
        switch (reasonCategory) {
            case REASON_CHEAT:
                cheatItem.setCheck(false);
                break;
            case REASON_EROTICISM:
                eroticismItem.setCheck(false);
                break;
            case REASON_MARKETING:
                marketingItem.setCheck(false);
                break;
            case REASON_POLITICAL_RUMOR:
                politicalRumorItem.setCheck(false);
                break;
            case REASON_RUMOR:
                rumorItem.setCheck(false);
                break;
        }
    }

    private void bindListeners() {
        cheatItem.setOnClickListener(itemClickListener);
        rumorItem.setOnClickListener(itemClickListener);
        eroticismItem.setOnClickListener(itemClickListener);
        marketingItem.setOnClickListener(itemClickListener);
        politicalRumorItem.setOnClickListener(itemClickListener);
    }

    private void submitTipOff() {
        // A pending report task is cancelled before a new one starts, so repeated taps leave only
        // the latest one running.
        if (tipOffTask != null) {
            tipOffTask.cancel(true);
            tipOffTask = null;
        }
        tipOffTask = new TipOffTask();
        TaskExecutor.execute(tipOffTask, new Void[0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                finish();
                break;
            case R.id.head_right_tv:
                // Submit checks that a reason was chosen, then that the target id is valid, and
                // shows a toast for the first check that fails.
                if (reasonCategory == 0) {
                    ToastUtils.show(R.string.tip_off_chooseReason, false);
                    return;
                }
                if (targetId == -1) {
                    ToastUtils.show(R.string.social_tip_invalidSocialId, false);
                    return;
                }
                submitTipOff();
                break;
        }
    }

    private void onTipOffSuccess() {
    }

    private void onTipOffFinished() {
    }

    private class TipOffTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            handleResult(result);
        }

        protected HttpResult request(Void... params) {
            Map<String, String> paramsMap = MapUtils.newMap();
            paramsMap.put("category", String.valueOf(reasonCategory));
            // bid is always sent as "1", together with the reason code and the target id as tid.
            paramsMap.put("bid", "1");
            paramsMap.put("tid", String.valueOf(targetId));
            return SocialApi.tipOff(paramsMap);
        }

        protected void handleResult(HttpResult result) {
            super.onPostExecute(result);
            onTipOffFinished();
            // A null result gets the network toast; a non-zero code shows the server message, or a
            // default text when it is empty, followed by a space and the formatted code.
            if (result == null) {
                ToastUtils.show(R.string.toast_net_work_disconnect, false);
                return;
            }
            if (result.getCode() == 0) {
                onTipOffSuccess();
                // Success hides the form and shows the success layout in place, and the header's
                // right text is cleared.
                findViewById(R.id.layout_tipOff).setVisibility(View.GONE);
                findViewById(R.id.layout_success_tipOff).setVisibility(View.VISIBLE);
                headView.setRightStr("");
            } else {
                String tip = result.getMsg();
                tip = StringUtils.isEmpty(tip) ? getString(R.string.social_tip_requestFail) : tip;
                tip += " " + String.format(getString(R.string.social_tip_requestFailCode), result.getCode());
                ToastUtils.show(tip, false);
            }
        }
    }
}
