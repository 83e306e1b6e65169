/*
 * Shows one device's drive route and keeps the screen in step with the shared
 * DriveRouteParseManager. Once the activity exists, the cached route and saved device are read
 * from DriveRoutePrefs and device data is requested. A device result then leads to a route request
 * for the saved id, and a refresh result is cached, parsed and shown. The bound route and the
 * settings version it was drawn under live as view tags on detailView and driveHeadView.
 * refreshIfChanged compares those tags with the current settings version. A login broadcast,
 * device selection, the packet dialog and the date list activity each reset the state or reload
 * the route.
 */
package com.torneren.V3.route;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.model.DeviceEntity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.model.RouteInfoEntity;
import com.torneren.V3.model.RouteTrack;
import com.torneren.V3.more.setting.config.ConfigHelper;
import com.torneren.V3.obd.OBDUnsupportDialog;
import com.torneren.V3.provider.dao.DevicesDao;
import com.torneren.V3.route.packet.PacketActivity;
import com.torneren.V3.route.packet.PacketAsyncDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.slideuppanel.SlidingUpPanelLayout;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

/**
 * Base for drive route screens: it keeps header, panel, device and route state. Subclasses draw
 * the tracks and clear them, and decide, through clearTracks, whether a settings change needs the
 * points drawn again.
 */
public abstract class BaseDriveRouteFragment extends BaseFragment implements View.OnClickListener, DevicesListDialog.OnDeviceSelectedListener, DriveRouteParseManager.OnRouteParsedListener, SlidingUpPanelLayout.OnPanelSlideListener {
    protected static final int MARGIN_SIZE = 8;

    /**
     * 每种速度等级对应的颜色
     */
    private static final int[] ROUTE_COLORS = {Color.rgb(255, 32, 69), Color.rgb(255, 204, 0), Color.rgb(0, 176, 68)};
    /**
     * Speeds up to 18 fall in level 0, 19 to 35 in level 1 and above 35 in level 2; getRouteColor
     * and isSameSpeedLevel both use these bounds, so a colour change always matches a level
     * change.
     */
    private static final int LOW_SPEED_LIMIT = 18;
    private static final int HIGH_SPEED_LIMIT = 35;

    protected SlidingUpPanelLayout slidingPanel;
    protected DriveRouteDetailView detailView;

    private TornerenHeadView headView;
    private DriveRouteHeadView driveHeadView;
    /**
     * 切换模式按钮
     */
    protected ImageView changeModelView;
    /**
     * 上一次的坐标
     */
    private List<RouteTrack> routeTracks;
    /**
     * Built in initDevices and rebuilt on demand in showDevicesDialog if it is null.
     */
    private DevicesListDialog devicesListDialog;
    /**
     * List handed to the device dialog; reloaded from the DAO on resume and after a packet result,
     * replaced by the received list in saveDevices and emptied on login.
     */
    private List<DeviceEntity> devices;
    private DevicesDao devicesDao;
    private PacketAsyncDialog packetAsyncDialog;
    private OBDUnsupportDialog obdUnsupportDialog;
    /**
     * result request code
     */
    private static final int REQUEST_DRIVE_INFO = 17;
    private static final int REQUEST_PACKET = 18;

    protected RouteHelper helper;
    /**
     * The manager is a shared instance, so the listener is set again on resume and when the
     * fragment becomes visible, letting the visible screen receive parse results.
     */
    private DriveRouteParseManager parseManager = DriveRouteParseManager.getInstance();

    /**
     * -1 means no device is chosen; a route is requested only for an id above 0, otherwise the
     * device list is requested.
     */
    private int deviceId = -1;
    /**
     * Set by collapsePanel while a programmatic collapse runs, so onPanelSlide keeps the overlay
     * on until the offset reaches 0.
     */
    private boolean collapsing = false;


    /**
     * The listener is registered here before any view exists; the handlers that touch views run
     * only after results arrive.
     */
    public BaseDriveRouteFragment() {
        parseManager.setOnRouteParsedListener(this);
        helper = RouteHelper.getInstance(TornerenApplication.getAppContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headView = ViewUtils.findView(view, R.id.head_view);
        initHeadView();

        slidingPanel = ViewUtils.findView(view, R.id.sliding_panel_layout);
        slidingPanel.addPanelSlideListener(this);

        driveHeadView = ViewUtils.findView(view, R.id.drive_head_view);

        detailView = ViewUtils.findView(view, R.id.drive_detal_view);

        changeModelView = ViewUtils.findView(view, R.id.iv_change_model);
        changeModelView.setOnClickListener(this);
        changeModelView.setImageLevel(0);
        changeModelView.setTag(0);
        // The mode button starts at level 0 and not clickable; updateTracks enables it only after
        // storing a non-empty track list, so the toggle in onClick has tracks to draw.
        changeModelView.setClickable(false);
    }

    private void initHeadView() {
        headView.setCenterClickListener(this);
        // The header stays in loading state until a device result without a device, a refresh
        // result or a cleared route turns it off.
        headView.setLoading(true);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        // Right text tag 0 marks no device name shown, and 1 is set whenever a device mark is
        // written.
        headView.setRightTextTag(0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //注册用户登录广播
        registerLoginReceiver();

        // Dialog and DAO are built before initRoute asks for devices, whose result reads and
        // replaces the device list.
        initDevices();

        initRoute();
    }

    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is checked again inside loginReceiver.
        intentFilter.addAction("action.torneren.user.login.value");
        getContext().registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // userVisible comes from BaseFragment; only a visible fragment reclaims the shared
        // listener.
        if (parseManager != null && userVisible) {
            parseManager.setOnRouteParsedListener(this);
        }

        if (devicesDao != null) {
            // Devices are re-read because another screen may have changed them while this one was
            // paused.
            devices = devicesDao.queryAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        parseManager.removeOnRouteParsedListener(this);

        // Unregistering only with a context avoids a call on a detached fragment.
        if (getContext() != null) {
            getContext().unregisterReceiver(loginReceiver);
        }
    }

    private void initDevices() {
        devicesListDialog = new DevicesListDialog(getContext());
        devicesListDialog.setOnDeviceSelectedListener(this);
        devicesDao = new DevicesDao(getContext());
        devices = devicesDao.queryAll();
    }


    private void initRoute() {
        RouteInfoEntity routeInfo = DriveRoutePrefs.getRouteInfo(TornerenApplication.getAppContext());

        // A null tag means no route is bound yet; the cached route is shown with isCache true, so
        // a route without tracks raises no toast.
        if (detailView.getTag() == null) {
            showRoute(routeInfo, true);
        }

        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
        String deviceMark = DriveRoutePrefs.getDeviceMark(TornerenApplication.getAppContext());
        // A saved mark is shown at once, before the device request returns.
        if (!StringUtils.isEmpty(deviceMark)) {
            headView.setRightStr(deviceMark);
            headView.setRightTextTag(1);
        }

        if (parseManager != null) {
            parseManager.requestDevices();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && parseManager != null) {
            parseManager.setOnRouteParsedListener(this);
        }
        // Becoming visible while logged out drops the device and route, matching the login
        // broadcast reset.
        if (isVisibleToUser && !UserSession.isLogin(getContext()) && headView != null) {
            deviceId = -1;
            clearRoute();
            bindRouteInfo(null);
            headView.setRightDetialVisible(View.GONE);
        }
        // Views read in refreshIfChanged come from onViewCreated, so the check waits for an added
        // fragment.
        if (isVisibleToUser && isAdded()) {
            refreshIfChanged();
        }
    }

    protected void refreshIfChanged() {
        // Both tags are written together in bindRouteInfo.
        Integer configModel = (Integer) driveHeadView.getTag();
        RouteInfoEntity routeInfo = (RouteInfoEntity) detailView.getTag();

        // A null version tag means nothing was bound yet, so there is nothing to compare.
        if (configModel != null) {
            //配置信息一项或多项有改变，需要刷新
            if (configModel != ConfigHelper.getSettingsVersion(getContext())) {
                // Rebinding stores the current settings version, so a second call with no new
                // change does nothing.
                bindRouteInfo(routeInfo);

                // The route is redrawn only when the subclass says the points need reloading;
                // isCache false means an empty track list shows a toast.
                if (clearTracks()) {
                    showRoute(routeInfo, false);
                }
            }
        }
    }

    @Override
    protected String getLogTag() {
        return BaseDriveRouteFragment.class.getSimpleName();
    }

    /**
     * 系统设置改变后是否需要重载轨迹点
     * (called to clear the drawn tracks; true when they are to be drawn again)
     */
    protected abstract boolean clearTracks();

    /**
     * Called when the mode button is at a level above 0.
     */
    protected abstract void drawRefreshedTracks(List<RouteTrack> routeTracks);

    /**
     * Called for each newly shown route and when the mode button returns to level 0.
     */
    protected abstract void drawTracks(List<RouteTrack> routeTracks);

    private void updateHeadTime(long time) {
        headView.setCenterStr(DateUtils.format(time, "yyyy.MM.dd - HH:mm"));
        headView.setCenterTextDrawableRight(R.mipmap.icon_down_arrow);
        // This tag has no zero padding and is split on '-' in onClick; a month field of 3 is sent
        // as 2 because the list screen takes a zero-based month.
        headView.setTag(DateUtils.format(time, "yyyy-M-d")); //标记该路径的开始日期
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        // A newly shown route always starts in the plain drawing mode.
        changeModelView.setImageLevel(0);
        changeModelView.setTag(0);
    }

    private void clearRoute() {
        // The return value is ignored here because nothing is redrawn after a clear.
        clearTracks();
        headView.setCenterStr(R.string.drive_route_empty);
        headView.setCenterTextDrawableRight(0);
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        // A null tag blocks the date click in onClick.
        headView.setTag(null);
        changeModelView.setImageLevel(0);
        changeModelView.setTag(0);
        changeModelView.setClickable(false);
        // routeTracks holds the list taken from the route entity, so clear() empties that same
        // list object.
        if (routeTracks != null) {
            routeTracks.clear();
        }
    }

    /**
     * A null route clears the screen; either way the route is bound, so the tags always reflect
     * what is shown.
     */
    private void showRoute(RouteInfoEntity routeInfo, boolean isCache) {
        if (routeInfo != null) {
            updateHeadTime(routeInfo.getStart_time());
            updateTracks(routeInfo.getTracks(), isCache);
        } else {
            clearRoute();
        }

        bindRouteInfo(routeInfo);
    }

    private void updateTracks(List<RouteTrack> tracks, boolean isCache) {
        // An empty or null list clears the drawing, keeps the mode button disabled and warns only
        // for fresh data.
        if (ListUtils.isEmpty(tracks)) {
            clearTracks();
            if (routeTracks != null) {
                routeTracks.clear();
            }
            changeModelView.setClickable(false);

            if (!isCache) {
                ToastUtils.show(R.string.drive_route_no_track, false);
            }
            return;
        }

        routeTracks = tracks;
        changeModelView.setClickable(true);
        drawTracks(tracks);
    }

    /**
     * Writes the settings version and the route as tags; refreshIfChanged and initRoute read them
     * back.
     */
    private void bindRouteInfo(RouteInfoEntity routeInfo) {
        driveHeadView.setRouteInfo(routeInfo);
        driveHeadView.setTag(ConfigHelper.getSettingsVersion(getContext()));

        detailView.setRouteInfo(routeInfo);
        detailView.setTag(routeInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results are handled; data is then used without a null check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DRIVE_INFO) {
                String routeJson = data.getStringExtra("drive_info");
                collapsePanel();
                // needSave is false, so a route picked from the list does not replace the cached
                // refresh result.
                parseRouteJson(routeJson, false);

            } else if (requestCode == REQUEST_PACKET) {
                Logger.debug("onActivityResult--->REQUEST_PACKET");
                deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
                if (devicesDao != null) {
                    devices = devicesDao.queryAll();
                }
                String deviceMark = DriveRoutePrefs.getDeviceMark(TornerenApplication.getAppContext());
                // A new device may have been chosen in the packet screen, so the mark is read
                // again before reloading.
                if (!StringUtils.isEmpty(deviceMark)) {
                    headView.setRightStr(deviceMark);
                    headView.setRightTextTag(1);
                }
                reloadRoute();
            }
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

    }

    private void collapsePanel() {
        // Only a panel not already collapsed is animated; collapsing is set first so the slide
        // callbacks see it.
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            collapsing = true;
            slidingPanel.setOverlayed(true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void parseRouteJson(String routeJson, boolean needSave) {
        // Raw JSON is cached before parsing, and only while logged in, so a body that fails to
        // parse is still cached.
        if (needSave && UserSession.isLogin(TornerenApplication.getAppContext())) {
            DriveRoutePrefs.saveRouteInfo(TornerenApplication.getAppContext(), routeJson);
        }

        // Empty JSON is skipped, and a parse failure leaves the current display as it was.
        if (!StringUtils.isEmpty(routeJson)) {
            try {
                RouteInfoEntity routeInfo = JSONObject.parseObject(routeJson, RouteInfoEntity.class);
                showRoute(routeInfo, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // While collapsing, the overlay is forced on until offset 0 ends the animation; otherwise
        // the overlay is on only at offset 0.
        if (collapsing) {//收起动画
            if (slideOffset <= 0) {
                collapsing = false;
                slidingPanel.setOverlayed(true);
            }
        } else {
            slidingPanel.setOverlayed(slideOffset <= 0);
        }
        // The detail view flips state only at the ends, offset 0 or 1, not during the slide.
        if (slideOffset <= 0) {
            detailView.setCollapsed(true);
        } else if (slideOffset >= 1) {
            detailView.setCollapsed(false);
        }
    }

    @Override
    public void onRouteParsed(DriveRouteParseManager.RouteParseType type, HttpResult result) {
        // Other parse types are ignored.
        if (type == DriveRouteParseManager.RouteParseType.ROUTE_DEVICE) {
            handleDeviceResult(result);
        } else if (type == DriveRouteParseManager.RouteParseType.ROUTE_REFRESH) {
            handleRefreshResult(result);
        }
    }


    private void handleDeviceResult(HttpResult result) {
        // Devices are stored only for code 0 with data; the device id is re-read either way, since
        // saveDevices may have replaced it.
        if (result != null && result.getCode() == 0) {
            if (!StringUtils.isEmpty(result.getData())) {
                saveDevices(result.getData());
            }
        }

        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
        // A valid device keeps the header loading until the route result arrives; otherwise
        // loading stops here.
        if (deviceId > 0 && parseManager != null) {
            parseManager.requestRoute(deviceId);
            return;
        }
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
    }

    private void saveDevices(String data) {
        try {
            Context context = TornerenApplication.getAppContext();
            List<DeviceEntity> entities = JSONArray.parseArray(data, DeviceEntity.class);
            if (devicesDao == null) {
                devicesDao = new DevicesDao(context);
            }

            if (!ListUtils.isEmpty(entities)) {
                // This check runs after saveAll, so it tests the received devices. If the saved
                // id is not among them, the first received device becomes the current one.
                devicesDao.saveAll(entities);
                if (!devicesDao.exists(DriveRoutePrefs.getDeviceId(context))) {
                    DriveRoutePrefs.saveDevice(context, entities.get(0));
                }
                devices = entities;
                headView.setRightStr(DriveRoutePrefs.getDeviceMark(context));
                headView.setRightTextTag(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleRefreshResult(HttpResult result) {
        // A null result leaves the route untouched; a non-zero code clears both the cache and the
        // screen.
        if (result != null) {
            if (result.getCode() == 0) {
                parseRouteJson(result.getData(), true);
            } else {
                DriveRoutePrefs.saveRouteInfo(TornerenApplication.getAppContext(), "");
                showRoute(null, false);
            }
        }
        // Loading ends for every refresh result, including null.
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_title_tv: //标题，日期点击
                String date = (String) headView.getTag();
                // Without a start date, or while the panel is between states, the click does
                // nothing.
                if (StringUtils.isEmpty(date) || !isPanelStateValid()) {
                    break;
                }
                Intent turnActivity = new Intent(getActivity(), DriveRouteListActivity.class);
                String[] dates = date.split("-");
                turnActivity.putExtra("year", Integer.parseInt(dates[0]));
                turnActivity.putExtra("month", Integer.parseInt(dates[1]) - 1);
                turnActivity.putExtra("day", Integer.parseInt(dates[2]));
                turnActivity.putExtra("deviceId", deviceId);
                startActivityForResult(turnActivity, REQUEST_DRIVE_INFO);
                break;
            case R.id.head_left_button: //打开数据包
                showPacketDialog();
                break;
            case R.id.head_left_button_2: //OBD不支持提示
                showObdUnsupportedDialog();
                break;
            case R.id.head_right_tv: //打开设备列表
                showDevicesDialog();
                break;
            case R.id.iv_change_model:
                ImageView imageView = (ImageView) v;
                // The new level comes from CCGlobal.getOppValue on the current tag; a positive
                // level draws refreshed tracks, and any other value draws plain ones.
                int model = CCGlobal.getOppValue((Integer) imageView.getTag());
                imageView.setImageLevel(model);
                imageView.setTag(model);
                if (model > 0) {
                    drawRefreshedTracks(routeTracks);
                } else {
                    drawTracks(routeTracks);
                }
                break;
            case R.id.packet_async_view: //立即同步
                dismissPacketDialog();

                // A false device status stops here, after the dialog is already dismissed.
                if (!CCGlobal.checkDeviceStatus()) {
                    return;
                }
                startPacketActivity(1);
                break;
            case R.id.packet_refresh_view: //刷新
                dismissPacketDialog();
                // Refresh closes the dialog first, then reloads with the current device.
                reloadRoute();
                break;
        }
    }

    /**
     * Only COLLAPSED, EXPANDED and HIDDEN count as settled; any other panel state blocks the date
     * click.
     */
    private boolean isPanelStateValid() {
        SlidingUpPanelLayout.PanelState panelState = slidingPanel.getPanelState();
        return (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED
                || panelState == SlidingUpPanelLayout.PanelState.EXPANDED
                || panelState == SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    private void showPacketDialog() {
        // A false login check returns without showing the dialog.
        if (!UserSession.checkLogin(this)) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (packetAsyncDialog == null) {
            packetAsyncDialog = new PacketAsyncDialog(getContext());
        }
        packetAsyncDialog.show();
        // Item clicks come back to onClick as the packet_async_view and packet_refresh_view cases.
        packetAsyncDialog.setOnItemClickListener(this);
    }

    private void dismissPacketDialog() {
        if (packetAsyncDialog != null && packetAsyncDialog.isShowing()) {
            packetAsyncDialog.dismiss();
        }
    }

    private void startPacketActivity(int type) {
        Intent intent = new Intent(getContext(), PacketActivity.class);
        intent.putExtra(PacketActivity.EXTRA_LOAD_TYPE, type);
        // CLEAR_TOP reuses an existing packet activity in the task, and its result comes back as
        // REQUEST_PACKET.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_PACKET);
    }

    private void showObdUnsupportedDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (obdUnsupportDialog == null) {
            obdUnsupportDialog = new OBDUnsupportDialog(getContext());
        }
        obdUnsupportDialog.show();
        obdUnsupportDialog.setMessage(R.string.obd_check_mot_support_tips_2);
        obdUnsupportDialog.setCancelVisible(false);
    }

    private void showDevicesDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (devicesListDialog == null) {
            devicesListDialog = new DevicesListDialog(getContext());
        }
        devicesListDialog.show();
        // Devices and the current id are passed after show, each time the dialog opens.
        devicesListDialog.setDevices(deviceId, devices);
    }


    @Override
    public void onDeviceSelected(DeviceEntity device) {
        // Picking the device already shown does nothing.
        if (device != null && device.getDevice_id() != deviceId) {
            deviceId = device.getDevice_id();
            // Both tags are cleared so the date click stays blocked until the new route is shown
            // and bound.
            headView.setTag(null);
            headView.setRightStr(device.getMark());
            headView.setLoading(true);
            headView.setRightTextTag(1);
            detailView.setTag(null);
            // Saved before the request so handleDeviceResult and initRoute later read this device.
            DriveRoutePrefs.saveDevice(getContext(), device);
            collapsePanel();
            parseManager.requestRoute(deviceId);
        }
    }


    /**
     * 重载当前轨迹，即刷新
     */
    private void reloadRoute() {
        // The loading state is turned off again by the refresh or device result handler.
        headView.setLoading(true);
        headView.setLeftDetialVisible(View.INVISIBLE);
        collapsePanel();
        // Without a device the device list is fetched instead, and its handler then requests the
        // route.
        if (deviceId > 0) {
            parseManager.requestRoute(deviceId);
        } else {
            parseManager.requestDevices();
        }
    }


    /**
     * 用户登录广播
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets like a logged-out visible hint, and also clears the right text tag and the
            // device list.
            if ("action.torneren.user.login.value".equals(intent.getAction())) {
                deviceId = -1;
                clearRoute();
                bindRouteInfo(null);
                headView.setRightDetialVisible(View.GONE);
                headView.setRightTextTag(0);
                if (devices != null) {
                    devices.clear();
                }
            }
        }
    };


    /**
     * 获取速度对应的颜色
     */
    protected int getRouteColor(int speed) {
        // A speed of 18 gives the first colour, 30 the second and 36 the third.
        if (speed <= LOW_SPEED_LIMIT) {
            return ROUTE_COLORS[0];
        } else if (speed <= HIGH_SPEED_LIMIT) {
            return ROUTE_COLORS[1];
        } else {
            return ROUTE_COLORS[2];
        }
    }

    /**
     * 判断速度是否来自于同一个等级
     */
    protected boolean isSameSpeedLevel(int speed1, int speed2) {
        // Levels match the colour index in getRouteColor, so 20 and 35 count as the same level
        // while 35 and 36 do not.
        int level1, level2;

        if (speed1 > HIGH_SPEED_LIMIT) {
            level1 = 2;
        } else if (speed1 > LOW_SPEED_LIMIT) {
            level1 = 1;
        } else {
            level1 = 0;
        }

        if (speed2 > HIGH_SPEED_LIMIT) {
            level2 = 2;
        } else if (speed2 > LOW_SPEED_LIMIT) {
            level2 = 1;
        } else {
            level2 = 0;
        }

        return level1 == level2;
    }
}
