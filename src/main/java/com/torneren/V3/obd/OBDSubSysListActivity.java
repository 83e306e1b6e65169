/*
 * Reads a serialized subsystem from its intent. For the fault-code row (negative id) it shows a
 * single text; otherwise it lists that subsystem's stored check rows from OBDResultDao. The text
 * view is the list's empty view, so the same view carries either the fault-code text or the
 * empty-list message.
 */
package com.torneren.V3.obd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.OBDCheckModel;
import com.torneren.V3.model.OBDCheckResult;
import com.torneren.V3.provider.dao.OBDResultDao;
import com.torneren.V3.widget.ItemListAdapter;
import com.torneren.V3.widget.TornerenHeadView;

import java.util.ArrayList;
import java.util.List;

/**
 * One subsystem of the last OBD check (extra "OBDSubSysListActivity.system.info"): its items with
 * value, normal range and state. The fault-code row shows the fault code instead.
 */
public class OBDSubSysListActivity extends TornerenBaseActivity implements View.OnClickListener {
    public static final String EXTRA_SYSTEM_INFO = "OBDSubSysListActivity.system.info";

    /**
     * Filled once in onCreate, and the adapter shows this list directly.
     */
    private final List<OBDCheckResult> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_sub_sys_list);
        OBDCheckModel.OBDSubSystemItem system =
                (OBDCheckModel.OBDSubSystemItem) getIntent().getSerializableExtra(EXTRA_SYSTEM_INFO);
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setLeftClickListener(this);
        TextView emptyView = (TextView) findViewById(R.id.obd_sub_empty_tv);
        ListView listView = (ListView) findViewById(R.id.obd_sub_list_view);
        listView.setEmptyView(emptyView);
        // Without the extra, the screen keeps no title and an empty list, and the empty view keeps
        // its layout text.
        if (system == null) {
            return;
        }
        headView.setCenterStr(system.getName());
        // The text is chosen in this order: a negative error means the check left no result; then
        // an empty extra means no code was found; otherwise the extra itself is the code.
        if (system.getId() < 0) {
            // The fault-code row: the code itself, or "none" when the check found none.
            emptyView.setText(system.getError() < 0 ? getString(R.string.obd_check_item_empty)
                    : TextUtils.isEmpty(system.getExtra()) ? getString(R.string.obd_sub_no_fault_code) : system.getExtra());
            return;
        }
        // Rows come in check order. With no rows, the empty view shows the no-item text.
        results.addAll(new OBDResultDao(this).findAllBySubSystem(system.getId()));
        emptyView.setText(R.string.obd_check_item_empty);
        listView.setAdapter(new ItemListAdapter<OBDCheckResult>(results, R.layout.item_obd_sub_item) {
            // A support value of 0 shows the not-supported text instead of the value, and any
            // non-zero error shows the warning icon.
            @Override
            protected void bind(View convertView, OBDCheckResult r) {
                ((TextView) convertView.findViewById(R.id.obd_item_name)).setText(r.getMean());
                ((TextView) convertView.findViewById(R.id.obd_item_value)).setText(r.getSupport() == 0
                        ? getString(R.string.obd_sub_not_supported) : r.getValue());
                ((TextView) convertView.findViewById(R.id.obd_item_range)).setText(r.getRange());
                ((ImageView) convertView.findViewById(R.id.obd_item_state)).setImageResource(
                        r.getError() == 0 ? R.mipmap.car_check_state_right : R.mipmap.car_check_state_warn);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        }
    }
}
