/*
 * Runs the recorder tab from LAN search to the camera's page. Handler ticks send a search until a
 * search response arrives. onDeviceFound fills CCGlobal.device and asks UNTool to connect. A
 * connect success marks the fragment connected and requests all config, and the config and states
 * replies then lead to showDevicePage. The flags searching and connected, with devicePage, decide
 * which replies each step still accepts, so late or repeated messages are ignored. The global
 * CCGlobal fields (device, deviceSid, isOffLineMode, isViewDevice) are shared with the rest of the
 * app. Every path out of the connected state goes through onDeviceDisconnected.
 */
package com.torneren.V3.sdv;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.AppNetworkManager;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.recorder.RecorderConnectView;
import com.torneren.V3.recorder.DashcamRecorderFragment;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.UnsupportedEncodingException;

/**
 * The recorder container (the recorder tab of the SDV main screen). It shows the connection page,
 * finds and connects the camera, reads its config, states and card, then shows the camera's page:
 * the SDV (VR) recorder page for an SDV camera, DashcamRecorderFragment for a dashcam. A lost
 * connection, or a page shown without one, brings the connection page back (onDeviceDisconnected).
 */
public class RecorderParentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Message id of the search ticks posted to the inherited handler and read back in
     * onHandleMessage.
     */
    private static final int MSG_DEVICE_SEARCH = 7;
    // Searches go out at 0, 2.5 and 5 s; the fourth tick (7.5 s) times out.
    private static final int MAX_SEARCH_COUNT = 3;
    private static final int SEARCH_INTERVAL = 2500;

    private View connectPage;
    private RecorderConnectView connectView;
    /**
     * The camera page now in recorder_page_container, or null while the connection page shows.
     * Once it is set, onShown no longer searches, and later config and states replies no longer
     * rebuild the page.
     */
    private Fragment devicePage;
    /**
     * Ticks handled since startSearch reset it to zero.
     */
    private int searchCount;
    /**
     * True from startSearch until stopSearch. Ticks and LAN search responses that arrive while it
     * is false are dropped.
     */
    private boolean searching;
    /**
     * Set by the first connect success and cleared only in onDeviceDisconnected. While it is true,
     * connect failures are ignored and the disconnect messages take effect.
     */
    private boolean connected;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recorder_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectPage = ViewUtils.findView(view, R.id.recorder_connect_page);
        connectView = ViewUtils.findView(view, R.id.recorder_connect_view);
        connectView.setViewsClickListener(this);
        // The idle state and Wi-Fi name are shown even when no search starts, for example when the
        // tab is hidden or Wi-Fi is off.
        resetConnectView();
        // setUserVisibleHint skips onShown while getView() is null, so a tab made visible before
        // its view existed starts here instead.
        if (getUserVisibleHint()) {
            onShown();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes the tab's visibility on to the camera page so it learns when the tab is hidden.
        if (devicePage != null) {
            devicePage.setUserVisibleHint(isVisibleToUser);
        }
        if (isVisibleToUser && getView() != null) {
            onShown();
        }
    }

    private void onShown() {
        // Auto-search only runs when nothing is shown or pending and the session is offline.
        // onDeviceConnected clears isOffLineMode, so no search starts while a session is up.
        if (devicePage == null && !connected && !searching && CCGlobal.isOffLineMode) {
            refreshWifiName();
            if (AppNetworkManager.getInstance().isWifiConnected()) {
                startSearch();
            }
        }
    }

    private void startSearch() {
        // Drops any pending tick, so a restart never runs two tick chains at once.
        handler.removeMessages(MSG_DEVICE_SEARCH);
        searchCount = 0;
        searching = true;
        connectView.showSearching();
        // The first search goes out at once; the rest follow every SEARCH_INTERVAL ms.
        handler.sendEmptyMessage(MSG_DEVICE_SEARCH);
    }

    private void stopSearch() {
        handler.removeMessages(MSG_DEVICE_SEARCH);
        searching = false;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        if (msg.what == MSG_DEVICE_SEARCH && searching) {
            // Post-increment compares the old count: counts 0, 1 and 2 send a search and schedule
            // the next tick, and count 3 ends the search.
            if (searchCount++ < MAX_SEARCH_COUNT) {
                UNTool.getInstance().sendSearchDevice();
                handler.sendEmptyMessageDelayed(MSG_DEVICE_SEARCH, SEARCH_INTERVAL);
            } else {
                stopSearch();
                resetConnectView();
                // The time-out resets the view even while the tab is hidden, but the toast shows
                // only when the tab is visible.
                if (getUserVisibleHint()) {
                    ToastUtils.show(R.string.toast_device_connect_overtime, false);
                }
            }
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        switch (msg.getIOCTRLType()) {
            case UNIOCtrlDefs.IOTYPE_LAN_SEARCH_RESP: // found in the LAN search
                // Responses that come after a stop, time-out or cancel are dropped.
                if (searching) {
                    onDeviceFound(msg);
                }
                break;
            case UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS: // connected
                // Needs the device that onDeviceFound made. A failure clears it, so a late success
                // after a failure does nothing, and connected stops a repeated success.
                if (CCGlobal.device != null && !connected) {
                    onDeviceConnected(msg);
                }
                break;
            case UNIOCtrlDefs.IOTYPE_CONNECT_FAIL:
                onConnectFailed(R.string.toast_device_connect_overtime);
                break;
            case UNIOCtrlDefs.IOTYPE_CONNECT_BUSY:
                onConnectFailed(R.string.toast_device_has_connet_phone);
                break;
            case 12292:
                onConnectFailed(R.string.toast_app_device_mismatch);
                break;
            case 12293:
                onConnectFailed(R.string.toast_app_device_low_version);
                break;
            case 41013: // config: the first one after connecting names the device type
                // Only the config that arrives after connecting and before the page exists is
                // saved and followed by the two requests. Repeats while the page is shown fall
                // through.
                if (connected && devicePage == null) {
                    CCGlobal.saveConfig(new UNIOCtrlDefs.AW_cdr_net_config_cdr(msg.getData()));
                    CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
                    CCGlobal.sendIOCtrlMsgToDevs(41102, 0L);
                }
                break;
            case 41003: // card capacity
                CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(msg.getData()));
                break;
            case 41103: // states (record, sound, battery...): the page can now show them
                CCGlobal.saveCDRStates(new UNIOCtrlDefs.AW_cdr_states(msg.getData()));
                // The page is built once, on the first states reply after connecting. Later states
                // replies are only saved.
                if (connected && devicePage == null && CCGlobal.device != null) {
                    showDevicePage();
                }
                break;
            case 841:
            case UNIOCtrlDefs.IOTYPE_OFF_LINE:
            case 8196:
            case 41072: // session lost, offline, or the camera powers off
                // These are ignored unless a session is up, so no toast shows while only
                // searching.
                if (connected) {
                    ToastUtils.show(R.string.toast_device_disconnect, false);
                    onDeviceDisconnected();
                }
                break;
        }
    }

    private void onDeviceFound(IOCtrlReturnMsg msg) {
        UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(msg.getData(), 0);
        // Empty defaults mean a failed decode leaves uid empty, and the response is then skipped
        // below.
        String uid = "", ip = "";
        try {
            // trim removes every char up to U+0020 at both ends, which includes NUL characters in
            // a byte field.
            uid = new String(info.UID, "UTF-8").trim();
            ip = new String(info.IP, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A response without a UID is skipped and the search keeps running.
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        // The search stops before connecting, so a pending tick can't time out and reset the view
        // mid-connect.
        stopSearch();
        CCGlobal.device = new X1Device(AppNetworkManager.getInstance().getDeviceModel());
        CCGlobal.device.setUid(uid);
        CCGlobal.device.setIp(ip);
        // Drops any session held under the last stored sid before connecting to the found UID.
        UNTool.getInstance().sendDisConnectDevice(CCGlobal.deviceSid);
        UNTool.getInstance().sendConnectDevice(uid, CCGlobal.device.getPassword());
    }

    private void onDeviceConnected(IOCtrlReturnMsg msg) {
        // Set before anything else, so a repeated success message is ignored by the guard in
        // onIOCtrlReturn.
        connected = true;
        CCGlobal.deviceSid = msg.getSid();
        CCGlobal.device.setSid(msg.getSid());
        CCGlobal.isOffLineMode = false;
        CCGlobal.sendConnectState(1);
        // The replies come back through onIOCtrlReturn; the config and states replies build the
        // page.
        CCGlobal.getAllConfig();
    }

    private void onConnectFailed(int toastRes) {
        // After a session is up, stray failure messages must not tear it down.
        if (connected) {
            return;
        }
        stopSearch();
        // Clearing the device makes a late connect success fail the device check in
        // onIOCtrlReturn.
        CCGlobal.device = null;
        resetConnectView();
        if (getUserVisibleHint()) {
            ToastUtils.show(toastRes, false);
        }
    }

    private void showDevicePage() {
        boolean sdv = CCGlobal.isSDVDevice();
        Fragment page = sdv ? VrRecorderFragment.newInstance() : DashcamRecorderFragment.newInstance();
        FragmentManager fm = getChildFragmentManager();
        // A remove queued by onDeviceDisconnected with commitAllowingStateLoss is asynchronous;
        // running it now keeps it from taking effect after this replace.
        fm.executePendingTransactions();
        // commitNow makes the page exist before createVideoView and setUserVisibleHint are called
        // on it.
        fm.beginTransaction().replace(R.id.recorder_page_container, page).commitNowAllowingStateLoss();
        devicePage = page;
        connectPage.setVisibility(View.GONE);
        if (sdv) {
            CCGlobal.isViewDevice = true;
            // The SDV page streams only once its parent has made its video view.
            ((BaseRecorderFragment) page).createVideoView(getContext());
        }
        // A page built while the tab is hidden starts hidden.
        page.setUserVisibleHint(getUserVisibleHint());
    }

    /**
     * Back to the connection page: the camera's page goes, the session is marked offline.
     */
    public void onDeviceDisconnected() {
        stopSearch();
        // The field is cleared first, so onShown and the replies see no page even while the old
        // one is still being torn down.
        Fragment page = devicePage;
        devicePage = null;
        if (page != null) {
            page.setUserVisibleHint(false);
            if (page instanceof BaseRecorderFragment) {
                ((BaseRecorderFragment) page).dismissShortcutDialog();
                ((BaseRecorderFragment) page).releaseVideoView();
            }
            if (page.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
            }
        }
        connected = false;
        // Marking the session offline lets onShown search again the next time the tab is shown.
        CCGlobal.isOffLineMode = true;
        CCGlobal.isViewDevice = false;
        RecordQualityOptions.release();
        // connectPage is null when this runs before onViewCreated; the session state above is
        // still reset.
        if (connectPage != null) {
            connectPage.setVisibility(View.VISIBLE);
            resetConnectView();
        }
    }

    private void resetConnectView() {
        connectView.showDisconnected();
        refreshWifiName();
    }

    private void refreshWifiName() {
        String wifiName = AppNetworkManager.getInstance().getWifiName();
        // An empty name shows the "disconnected Wi-Fi" text instead of a blank.
        if (StringUtils.isEmpty(wifiName)) {
            connectView.setCurrentWifi(R.string.torneren_disconnect_wifi);
        } else {
            connectView.setCurrentWifi(wifiName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_connect_btn:
                // A tap without Wi-Fi opens settings, a tap while searching cancels, and otherwise
                // it searches unless already connected.
                if (!AppNetworkManager.getInstance().isWifiConnected()) {
                    ToastUtils.show(R.string.toast_wifi_not_connect, false);
                    ScreenUtils.openWifiSettings(getContext());
                } else if (searching) {
                    // A second tap while searching cancels the search.
                    stopSearch();
                    resetConnectView();
                } else if (!connected) {
                    startSearch();
                }
                break;
            case R.id.current_connect_wifi:
                ScreenUtils.openWifiSettings(getContext());
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the ticks keeps the handler from touching connectView once the view is gone.
        stopSearch();
        super.onDestroyView();
    }
}
