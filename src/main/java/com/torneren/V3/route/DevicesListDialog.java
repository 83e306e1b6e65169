/*
 * Keeps its own copy of the device list and the selected id. setDevices may be called before or
 * after the dialog is shown. It always refills the list, but the adapter exists only after
 * onCreate, so the adapter is notified only then. A tap reads the device, dismisses the dialog and
 * then hands the device to the listener.
 */
package com.torneren.V3.route;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.DeviceEntity;
import com.torneren.V3.widget.ItemListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's dashcams with the current one marked; a tap hands the device to the listener
 * and closes the dialog.
 */
public class DevicesListDialog extends Dialog {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceEntity device);
    }

    /**
     * The list object never changes, only its contents, so the adapter built in onCreate always
     * reads the current devices.
     */
    private final List<DeviceEntity> devices = new ArrayList<>();
    /**
     * -1 until setDevices runs. The item whose getDevice_id equals this id gets the check mark.
     */
    private int selectedId = -1;
    private OnDeviceSelectedListener listener;
    private ItemListAdapter<DeviceEntity> adapter;
    private TextView emptyView;

    public DevicesListDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_devices_list);
        ListView listView = (ListView) findViewById(R.id.devices_list_view);
        emptyView = (TextView) findViewById(R.id.devices_empty_tv);
        adapter = new ItemListAdapter<DeviceEntity>(devices, R.layout.item_device) {
            @Override
            protected void bind(View convertView, DeviceEntity device) {
                ((TextView) convertView.findViewById(R.id.device_name_tv)).setText(device.getMark());
                // INVISIBLE keeps the mark's space, so every row keeps the same layout whether it
                // is marked or not.
                convertView.findViewById(R.id.device_selected_iv)
                        .setVisibility(device.getDevice_id() == selectedId ? View.VISIBLE : View.INVISIBLE);
            }
        };
        listView.setAdapter(adapter);
        // Shown instead of the list when there are no devices, including after setDevices with
        // null.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is read before dismiss, and the listener runs after it, so the dialog
                // is already closing when the listener acts.
                DeviceEntity device = devices.get(position);
                dismiss();
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /** The devices to list and the id of the current one. */
    public void setDevices(int selectedId, List<DeviceEntity> devices) {
        this.selectedId = selectedId;
        this.devices.clear();
        // null simply leaves the list empty.
        if (devices != null) {
            this.devices.addAll(devices);
        }
        // Before onCreate there is no adapter yet; the adapter made later reads the filled list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
