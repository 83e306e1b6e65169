/*
 * Lazily created singleton that turns a network state code into feedback for the user.
 */
package com.torneren.V3.data;

import com.torneren.V3.R;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.widget.ToastUtils;

/**
 * 网络状态提示：非 0 的网络状态表示无法联网
 */
public class DataManager {
    private static DataManager instance;

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public void notifyNetworkState(int netType) {
        // Only NetworkUtils.NETWORK_OK passes silently; every other code shows the
        // unusable-network toast.
        if (netType != NetworkUtils.NETWORK_OK) {
            ToastUtils.show(R.string.toast_net_work_unuseable, false);
        }
    }
}
