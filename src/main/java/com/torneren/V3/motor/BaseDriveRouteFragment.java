/*
 * Shows one driving route for the selected device: a head bar with date and device mark, a route
 * summary head, and a toggle between two track drawing modes, with the actual drawing left to
 * subclasses. On creation it shows the route saved in DriveRoutePrefs, then asks the shared
 * DriveRouteParseManager for devices; handleDeviceResult follows that with a route request, and
 * handleRefreshResult parses the returned JSON into a RouteInfoEntity and passes it to showRoute.
 * State is split between fields (deviceId, tracks, devices) and view tags: headView holds the
 * route date string, and driveHeadView holds the settings version and the bound route. A login
 * broadcast, or becoming visible while logged out, resets all of it.
 */
package com.torneren.V3.motor;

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
import com.torneren.V3.provider.dao.DevicesDao;
import com.torneren.V3.route.DevicesListDialog;
import com.torneren.V3.route.DriveRouteHeadView;
import com.torneren.V3.route.DriveRouteListActivity;
import com.torneren.V3.route.DriveRouteParseManager;
import com.torneren.V3.route.DriveRoutePrefs;
import com.torneren.V3.route.RouteHelper;
import com.torneren.V3.route.packet.PacketActivity;
import com.torneren.V3.route.packet.PacketAsyncDialog;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.Logger;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

/**
 * 行车路线页面基类
 */
public abstract class BaseDriveRouteFragment extends BaseFragment implements View.OnClickListener,
        DevicesListDialog.OnDeviceSelectedListener, DriveRouteParseManager.OnRouteParsedListener {
    private static final String TAG = "DriveRouteFragment";

    protected final static int HEAD_PADDING = 8;  //顶部空隙
    /**
     * 低速速度值
     */
    private static final int LOW_SPEED_LIMIT = 18;
    /**
     * 高速速度值
     */
    private static final int HIGH_SPEED_LIMIT = 35;
    /**
     * 轨迹颜色
     */
    private final static int[] TRACK_COLORS = new int[]{Color.rgb(0xFF, 0x20, 0x45),
            Color.rgb(0xFF, 0xCC, 0x00), Color.rgb(0x00, 0xb0, 0x44)};

    /**
     * Request code for DriveRouteListActivity; on RESULT_OK its "drive_info" extra is parsed and
     * shown but not written to prefs.
     */
    private final static int REQUEST_ROUTE_LIST = 17; //选择浏览线路
    /**
     * Request code for PacketActivity; on RESULT_OK the device id and mark are read again from
     * prefs and the route is requested anew.
     */
    private final static int REQUEST_PACKET = 18;     //打包

    /**
     * Its tag holds the route date as a "yyyy-M-d" string, or null when there is no route or the
     * device has just changed; the title click only opens the route list from this tag.
     */
    private TornerenHeadView headView;
    /**
     * tag_first holds the settings version at the last bind and tag_second the bound
     * RouteInfoEntity, which refreshIfDeviceChanged and loadRouteInfo read back.
     */
    private DriveRouteHeadView driveHeadView;

    //模式改变view
    protected ImageView modelChangeView;

    /**
     * 轨迹集合
     */
    private List<RouteTrack> tracks;
    /**
     * 设备选择
     */
    private DevicesListDialog devicesDialog;
    /**
     * Device cache passed to the device dialog; it is reloaded from the DAO on resume and after
     * packing, replaced by a server list in saveDevices, and emptied on the login broadcast.
     */
    private List<DeviceEntity> devices;
    private DevicesDao devicesDao;

    private PacketAsyncDialog packetDialog;

    /**
     * -1 means no device; requestRoute and handleDeviceResult only request a route when the id is
     * above 0, and otherwise fall back to a device request or stop loading.
     */
    private int deviceId = -1;

    /**
     * On the login action the page drops the device, the drawn route, the bound route and the
     * device mark, so nothing from the previous account stays visible.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.torneren.user.login.value".equals(intent.getAction())) {
                deviceId = -1;
                clearRoute();
                bindRouteHead(null);
                headView.setRightDetialVisible(View.GONE);

                if (devices != null) {
                    devices.clear();
                }
            }
        }
    };

    private DriveRouteParseManager parseManager;

    protected RouteHelper routeHelper;

    /**
     * The fragment sets itself as the manager's listener here; it is set again in onResume when
     * userVisible is true and in setUserVisibleHint, and removed in onDestroy.
     */
    public BaseDriveRouteFragment() {
        parseManager = DriveRouteParseManager.getInstance();
        parseManager.setOnRouteParsedListener(this);

        // Built from the application instance rather than the activity context.
        routeHelper = RouteHelper.getInstance(TornerenApplication.getInstance());
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        headView = ViewUtils.findView(v, R.id.head_view);
        setupHeadView();

        driveHeadView = ViewUtils.findView(v, R.id.drive_head_view);
        driveHeadView.reset();

        modelChangeView = ViewUtils.findView(v, R.id.iv_change_model);
        modelChangeView.setOnClickListener(this);
        // Level 0 is the default mode drawn by drawTracks, and the tag mirrors the level for
        // onClick; the view is made unclickable after the listener is set, and only showTracks
        // enables it once tracks exist.
        modelChangeView.setImageLevel(0);
        modelChangeView.setTag(0);
        modelChangeView.setClickable(false);
    }

    private void setupHeadView() {
        headView.setCenterClickListener(this);
        headView.setLoading(true);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        // Right text tag is 0 while no device mark is shown and set to 1 once one is.
        headView.setRightTextTag(0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses getContext(); onDestroy unregisters the same receiver only when the context is
        // still non-null.
        registerLoginReceiver();

        initDevices();
        loadRouteInfo();
    }

    private void initDevices() {
        devicesDialog = new DevicesListDialog(getContext());
        devicesDialog.setOnDeviceSelectedListener(this);

        devicesDao = new DevicesDao(getContext());
        devices = devicesDao.queryAll();
    }

    private void loadRouteInfo() {
        RouteInfoEntity route = DriveRoutePrefs.getRouteInfo(TornerenApplication.getInstance());
        // tag_second is written by bindRouteHead, so after a null route it stays null and the
        // saved history is shown again on the next creation.
        if (driveHeadView.getTag(R.id.tag_second) == null) {
            //创建时加载历史行车信息，页面隐藏后创建不需要再加载
            showRoute(route, true);
        }

        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getInstance());
        String deviceMark = DriveRoutePrefs.getDeviceMark(TornerenApplication.getInstance());
        if (!StringUtils.isEmpty(deviceMark)) {
            headView.setRightStr(deviceMark);
            headView.setRightTextTag(1);
        }

        // Only devices are requested here; handleDeviceResult then requests the route for the
        // stored device.
        if (parseManager != null) {
            parseManager.requestDevices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parseManager != null && userVisible) {
            parseManager.setOnRouteParsedListener(this);
        }

        // Reloads the cache so devices saved while the page was away show in the dialog.
        if (devicesDao != null) {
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

        // Must pair with the registration in onActivityCreated.
        parseManager.removeOnRouteParsedListener(this);

        if (getContext() != null) {
            getContext().unregisterReceiver(loginReceiver);
        }
    }

    /**
     * 显示路线相关信息
     */
    private void showRoute(RouteInfoEntity routeInfo, boolean silent) {
        // With a null route the page is cleared instead, but bindRouteHead still runs so the head
        // and tags also reflect the empty state.
        if (routeInfo != null) {
            showHeadDate(routeInfo.getStart_time());
            showTracks(routeInfo.getTracks(), silent);
        } else {
            clearRoute();
        }

        bindRouteHead(routeInfo);
    }

    private void bindRouteHead(RouteInfoEntity routeInfo) {
        driveHeadView.setRouteInfo(routeInfo);
        // The stored version lets refreshIfDeviceChanged notice settings changed while the page
        // was hidden.
        driveHeadView.setTag(R.id.tag_first, ConfigHelper.getSettingsVersion(getContext()));
        driveHeadView.setTag(R.id.tag_second, routeInfo);
    }

    private void showHeadDate(long time) {
        // Two formats: the title shows date and time, while the tag keeps only a dash-separated
        // year-month-day that onClick splits into three integers.
        headView.setCenterStr(DateUtils.format(time, "yyyy.MM.dd - HH:mm"));
        headView.setCenterTextDrawableRight(R.mipmap.icon_down_arrow);
        headView.setTag(DateUtils.format(time, "yyyy-M-d"));

        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);

        // A new route is drawn in the default mode, so the toggle returns to level 0.
        modelChangeView.setImageLevel(0);
        modelChangeView.setTag(0);
    }

    private void clearRoute() {
        // The boolean result of clearTracks is ignored here; only refreshIfDeviceChanged uses it.
        clearTracks();
        headView.setCenterStr(R.string.drive_route_empty);
        headView.setCenterTextDrawableRight(0);
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        // A null tag stops the title click from opening the route list.
        headView.setTag(null);

        modelChangeView.setImageLevel(0);
        modelChangeView.setTag(0);
        modelChangeView.setClickable(false);

        if (tracks != null) {
            tracks.clear();
        }
    }

    /**
     * 显示轨迹
     */
    private void showTracks(List<RouteTrack> tracks, boolean silent) {
        // Covers both a null and an empty track list.
        if (ListUtils.isEmpty(tracks)) {
            clearTracks();
            if (this.tracks != null) {
                this.tracks.clear();
            }
            modelChangeView.setClickable(false);

            // On the first history load (silent true) the "no track" toast is not shown.
            if (!silent) {
                ToastUtils.show(R.string.drive_route_no_track, false);
            }
            return;
        }

        // Kept so the mode toggle in onClick can redraw the same tracks in the other mode.
        this.tracks = tracks;

        modelChangeView.setClickable(true);

        drawTracks(tracks);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && parseManager != null) {
            parseManager.setOnRouteParsedListener(this);
        }

        // Same reset as the login receiver, applied whenever the page becomes visible while logged
        // out; headView is null before onViewCreated, so the check also skips calls made before
        // the view exists.
        if (isVisibleToUser && !UserSession.isLogin(getContext()) && headView != null) {
            deviceId = -1;
            clearRoute();
            bindRouteHead(null);
            headView.setRightDetialVisible(View.GONE);
        }

        if (isVisibleToUser && isAdded()) {
            // Runs only while the fragment is added, because it reads the settings version through
            // getContext().
            refreshIfDeviceChanged();
        }
    }

    private void refreshIfDeviceChanged() {
        Object settingsVersion = driveHeadView.getTag(R.id.tag_first);
        RouteInfoEntity data = (RouteInfoEntity) driveHeadView.getTag(R.id.tag_second);
        // The view is only rebound when a version was stored and the settings version has changed
        // since. The stored route is then redrawn only if clearTracks returns true.
        if (settingsVersion != null && ((int) settingsVersion) != ConfigHelper.getSettingsVersion(getContext())) {
            // Example: tag_first 3 and current version 4 rebinds the same route and stores 4, so
            // later calls do nothing until the version changes again.
            bindRouteHead(data);

            if (clearTracks()) {
                showRoute(data, false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the page unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ROUTE_LIST) {
                // save is false, so a route browsed from the list does not replace the route saved
                // in prefs.
                parseRoute(data.getStringExtra("drive_info"), false);
            } else if (requestCode == REQUEST_PACKET) {
                Logger.debug("onActivityResult--->" + "REQUEST_PACKET");
                // Packing may have changed the current device, so the field, cache and mark are
                // refreshed before the route request.
                deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getInstance());
                if (devicesDao != null) {
                    devices = devicesDao.queryAll();
                }
                String deviceMark = DriveRoutePrefs.getDeviceMark(TornerenApplication.getInstance());
                if (!StringUtils.isEmpty(deviceMark)) {
                    headView.setRightStr(deviceMark);
                    headView.setRightTextTag(1);
                }

                requestRoute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                showPacketDialog();
                break;
            case R.id.head_right_tv:
                showDevicesDialog();
                break;
            case R.id.head_title_tv:
                /**
                 *标题右边小箭头 单击中间actionBar事件
                 */
                Object tag = headView.getTag();
                // The tag is the date string written by showHeadDate; clearRoute and
                // onDeviceSelected set it to null.
                if (!StringUtils.isEmpty((String) tag)) {
                    Intent intent = new Intent(getActivity(), DriveRouteListActivity.class);
                    String[] dateParts = ((String) tag).split("-");
                    intent.putExtra("year", Integer.parseInt(dateParts[0]));
                    // The month is sent one lower than in the tag, e.g. a tag month of 3 is sent
                    // as 2.
                    intent.putExtra("month", Integer.parseInt(dateParts[1]) - 1);
                    intent.putExtra("day", Integer.parseInt(dateParts[2]));
                    intent.putExtra("deviceId", deviceId);

                    startActivityForResult(intent, REQUEST_ROUTE_LIST);
                }
                break;
            case R.id.iv_change_model:
                ImageView iv = (ImageView) v;
                // The new level comes from the level stored in the tag; a level above 0 draws with
                // drawTrackLines, otherwise drawTracks, and the tag keeps the new level for the
                // next click.
                int level = CCGlobal.getOppValue((int) iv.getTag());

                iv.setImageLevel(level);
                iv.setTag(level);

                if (level > 0) {
                    drawTrackLines(tracks);
                } else {
                    drawTracks(tracks);
                }
                break;
            // The refresh item of the packet dialog reloads the route.
            case R.id.packet_refresh_view:
                dismissPacketDialog();

                requestRoute();
                break;
            case R.id.packet_async_view:
                dismissPacketDialog();

                // PacketActivity is only started with load type 1 when the device status check
                // passes.
                if (CCGlobal.checkDeviceStatus()) {
                    startPacketActivity(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With a known device the route is requested directly; otherwise devices are requested first,
     * and handleDeviceResult then requests the route.
     */
    private void requestRoute() {
        headView.setLoading(true);
        headView.setLeftDetialVisible(View.INVISIBLE);
        if (deviceId > 0) {
            parseManager.requestRoute(deviceId);
        } else {
            parseManager.requestDevices();
        }
    }

    private void showPacketDialog() {
        // Stops here when the login check fails.
        if (!UserSession.checkLogin(this)) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (packetDialog == null) {
            packetDialog = new PacketAsyncDialog(getContext());
        }
        packetDialog.show();
        // The item listener is set on every show, so the dialog's clicks reach onClick through the
        // packet_refresh_view and packet_async_view cases.
        packetDialog.setOnItemClickListener(this);
    }

    private void dismissPacketDialog() {
        if (packetDialog != null && packetDialog.isShowing()) {
            packetDialog.dismiss();
        }
    }

    private void startPacketActivity(int type) {
        Intent intent = new Intent(getContext(), PacketActivity.class);
        intent.putExtra(PacketActivity.EXTRA_LOAD_TYPE, type);
        // CLEAR_TOP brings back an existing PacketActivity instance on top of the stack instead of
        // adding another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(intent, REQUEST_PACKET);
    }

    /**
     * 设备列表
     */
    private void showDevicesDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (devicesDialog == null) {
            devicesDialog = new DevicesListDialog(getContext());
        }
        devicesDialog.show();
        // The dialog gets the current id along with the list, after it is shown.
        devicesDialog.setDevices(deviceId, devices);
    }

    @Override
    public void onRouteParsed(DriveRouteParseManager.RouteParseType type, HttpResult result) {
        // Only device and refresh results are handled; other types are ignored.
        if (type == DriveRouteParseManager.RouteParseType.ROUTE_DEVICE) {
            handleDeviceResult(result);
        } else if (type == DriveRouteParseManager.RouteParseType.ROUTE_REFRESH) {
            handleRefreshResult(result);
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    private void handleDeviceResult(HttpResult result) {
        // The device cache is replaced only for a result with code 0 and non-empty data, but the
        // stored device id is still read and used either way.
        if (result != null && result.getCode() == 0 && !StringUtils.isEmpty(result.getData())) {
            saveDevices(result.getData());
        }

        // saveDevices may have replaced the stored device with the first one of the response, so
        // the id is read from prefs again.
        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getInstance());
        if (deviceId > 0 && parseManager != null) {
            parseManager.requestRoute(deviceId);
        } else {
            headView.setLeftImageViewVisiable(true);
            headView.setLoading(false);
        }
    }

    private void saveDevices(String data) {
        try {
            Context context = TornerenApplication.getInstance();
            // A JSONException is caught below, which leaves the devices, the stored device and the
            // mark unchanged.
            List<DeviceEntity> deviceEntities = JSONArray.parseArray(data, DeviceEntity.class);
            if (devicesDao == null) {
                devicesDao = new DevicesDao(context);
            }
            if (!ListUtils.isEmpty(deviceEntities)) {
                // The stored device id is read before saveAll and checked after it.
                int did = DriveRoutePrefs.getDeviceId(context);
                // The check runs after saveAll, so it tests the stored device id against the
                // devices of the response. When it is not among them, the first device of the
                // response becomes the current one.
                devicesDao.saveAll(deviceEntities);
                if (!devicesDao.exists(did)) {
                    DriveRoutePrefs.saveDevice(context, deviceEntities.get(0));
                }

                // The cache takes the server list directly in place of the DAO query.
                devices = deviceEntities;

                String deviceMark = DriveRoutePrefs.getDeviceMark(context);

                // The mark is read back from prefs, so it is the mark of the first device when the
                // stored one was replaced.
                headView.setRightStr(deviceMark);
                headView.setRightTextTag(1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleRefreshResult(HttpResult result) {
        // A null result only ends the loading state below; a non-zero code clears the saved route
        // to an empty string and shows the empty page.
        if (result != null) {
            if (result.getCode() == 0) {
                parseRoute(result.getData(), true);
            } else {
                DriveRoutePrefs.saveRouteInfo(TornerenApplication.getInstance(), "");
                showRoute(null, false);
            }
        }

        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
    }

    private void parseRoute(String data, boolean save) {
        // Prefs are written before the empty and parse checks, so an empty or unparseable response
        // still replaces the saved route; nothing is saved while logged out.
        if (save && UserSession.isLogin(TornerenApplication.getInstance())) {
            DriveRoutePrefs.saveRouteInfo(TornerenApplication.getInstance(), data);
        }

        // Empty data or a parse failure leaves the route currently shown in place.
        if (!StringUtils.isEmpty(data)) {
            try {
                RouteInfoEntity entity = JSONObject.parseObject(data, RouteInfoEntity.class);
                showRoute(entity, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeviceSelected(DeviceEntity entity) {
        if (entity != null) {
            // Choosing the device that is already selected does nothing.
            if (entity.getDevice_id() == deviceId) {
                return;
            }

            deviceId = entity.getDevice_id();
            headView.setTag(null);
            headView.setRightStr(entity.getMark());
            headView.setLoading(true);
            headView.setRightTextTag(1);
            // Clearing the bound route means loadRouteInfo will show saved history again if the
            // view is recreated.
            driveHeadView.setTag(R.id.tag_second, null);

            // The choice is written to prefs before the request, so later reads of the device id
            // and mark match it.
            DriveRoutePrefs.saveDevice(getContext(), entity);
            //请求服务器获取车辆信息
            parseManager.requestRoute(deviceId);
        }
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.torneren.user.login.value");
        // Matches only the login action checked in the receiver.
        getContext().registerReceiver(loginReceiver, filter);
    }

    protected int getTrackColor(int speed) {
        // Bounds are inclusive: a speed of 18 gets the first color, 19 to 35 the second, and 36 or
        // more the third.
        if (speed <= LOW_SPEED_LIMIT) {
            return TRACK_COLORS[0];
        } else if (speed <= HIGH_SPEED_LIMIT) {
            return TRACK_COLORS[1];
        } else {
            return TRACK_COLORS[2];
        }
    }

    protected boolean isSameSpeedLevel(int last, int current) {
        // Both speeds are mapped to the same three bands as getTrackColor, e.g. 20 and 35 give
        // true, while 18 and 19 give false.
        int lastLevel = last <= LOW_SPEED_LIMIT ? 0 : last <= HIGH_SPEED_LIMIT ? 1 : 2;
        int currentLevel = current <= LOW_SPEED_LIMIT ? 0 : current <= HIGH_SPEED_LIMIT ? 1 : 2;
        return lastLevel == currentLevel;
    }

    /**
     * 切换模式后绘制轨迹
     */
    protected abstract void drawTrackLines(List<RouteTrack> track);

    /**
     * 默认模式绘制轨迹
     */
    protected abstract void drawTracks(List<RouteTrack> tracks);

    /**
     * 清空轨迹时调用；返回值决定是否重新显示路线
     */
    protected abstract boolean clearTracks();

}
