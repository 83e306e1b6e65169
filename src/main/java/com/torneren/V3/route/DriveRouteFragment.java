/*
 * Shows a driving route on a Google map, with a header bar, a route header and a detail view
 * inside a sliding-up panel. On start it shows the route cached in DriveRoutePrefs, then asks
 * DriveRouteParseManager for the device list. Each device result leads to a route request for the
 * selected device, and route results are parsed from JSON and passed to showRoute. The map arrives
 * later through onMapReady, so drawing uses the stored tracks list and skips work while googleMap
 * is null. View tags hold shared state: the header tag is the day string used by the title click,
 * the detail view tag is the shown route, and the route header tag is the settings version at bind
 * time.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.slideuppanel.SlidingUpPanelLayout;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.meltelin.un.tool.util.CCGlobal;

import java.util.List;

/**
 * 足迹
 */
public class DriveRouteFragment extends BaseFragment implements View.OnClickListener,
        DevicesListDialog.OnDeviceSelectedListener, DriveRouteParseManager.OnRouteParsedListener,
        SlidingUpPanelLayout.OnPanelSlideListener, OnMapReadyCallback {
    private static final String TAG = "DriveRouteFragment";
    /**
     * Request codes that tell onActivityResult whether the day list or the packet screen returned.
     */
    private static final int REQUEST_ROUTE_LIST = 17;
    private static final int REQUEST_PACKET = 18;

    private TornerenHeadView headView;
    private DriveRouteHeadView routeHeadView;
    private DriveRouteDetailView detailView;
    private ImageView modelSwitchView;
    /**
     * Set by collapsePanel and cleared by onPanelSlide once the slide offset reaches 0; while it
     * is set, the overlay stays on.
     */
    private boolean collapsePending = false;
    private SlidingUpPanelLayout slidingPanel;
    private GoogleMap googleMap;
    /**
     * Last non-empty track list passed to drawTracks; onMapReady and the mode switch redraw from
     * it, and clearRoute and empty routes clear it in place.
     */
    private List<RouteTrack> tracks;
    /**
     * Bounds over every point of the last non-empty track list; drawing fits the camera to it with
     * 100 px padding.
     */
    private LatLngBounds trackBounds;
    private RouteHelper mapHelper;

    private OBDUnsupportDialog obdDialog;
    private DevicesListDialog devicesDialog;
    private List<DeviceEntity> devices;
    /**
     * -1 means no device is selected; requestRoute asks for a device's route only when this is
     * above 0, otherwise it asks for the device list first.
     */
    private int deviceId = -1;
    private DevicesDao devicesDao;
    private PacketAsyncDialog packetDialog;
    /**
     * On the login action, drops the device selection, clears the map and both route views, and
     * empties the in-memory device list.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.torneren.user.login.value".equals(intent.getAction())) {
                deviceId = -1;
                clearRoute();
                bindRoute(null);
                headView.setRightDetialVisible(View.GONE);
                headView.setRightTextTag(0);
                if (devices != null) {
                    devices.clear();
                }
            }
        }
    };

    private DriveRouteParseManager parseManager;

    /**
     * The listener is set on the shared manager here and again in onResume and setUserVisibleHint
     * when visible, and it is removed in onDestroy.
     */
    public DriveRouteFragment() {
        parseManager = DriveRouteParseManager.getInstance();
        parseManager.setOnRouteParsedListener(this);
    }

    public static DriveRouteFragment newInstance() {
        return new DriveRouteFragment();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drive_route_gmap, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = ViewUtils.findView(view, R.id.head_view);
        initHeadView();
        slidingPanel = ViewUtils.findView(view, R.id.sliding_panel_layout);
        slidingPanel.addPanelSlideListener(this);
        routeHeadView = ViewUtils.findView(view, R.id.drive_head_view);
        detailView = ViewUtils.findView(view, R.id.drive_detal_view);
        modelSwitchView = ViewUtils.findView(view, R.id.iv_change_model);
        modelSwitchView.setOnClickListener(this);
        // Level and tag 0 select the single-colour line; the switch stays unclickable until
        // drawTracks has drawn a non-empty route.
        modelSwitchView.setImageLevel(0);
        modelSwitchView.setTag(0);
        modelSwitchView.setClickable(false);
        mapHelper = RouteHelper.getInstance(TornerenApplication.getAppContext());
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.goolge_map_view);
        // The map is delivered later to onMapReady; until then googleMap is null and the draw
        // methods return early.
        mapFragment.getMapAsync(this);
    }

    /**
     * 初始化头部
     */
    private void initHeadView() {
        headView.setCenterClickListener(this);
        headView.setLoading(true);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        headView.setRightTextTag(0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters: the receiver and devices are set up before restoreState, which uses the
        // views found in onViewCreated and then starts the device request.
        super.onActivityCreated(savedInstanceState);
        registerLoginReceiver();
        initDevices();

        restoreState();
    }

    private void initDevices() {
        devicesDialog = new DevicesListDialog(getContext());
        devicesDialog.setOnDeviceSelectedListener(this);
        devicesDao = new DevicesDao(getContext());
        devices = devicesDao.queryAll();
    }

    /**
     * Shows the cached route without a toast only if bindRoute has never stored a route in the
     * detail view tag. It restores the selected device id and mark, then requests the device list,
     * whose result triggers the route request.
     */
    private void restoreState() {
        // 这相当于只刷新一次。因为切换到另一个界面又重新切回来，不会再次刷新
        RouteInfoEntity routeInfo = DriveRoutePrefs.getRouteInfo(TornerenApplication.getAppContext());
        if (detailView.getTag() == null) {// 未曾显示，需要刷新
            showRoute(routeInfo, true);
        }
        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
        String rightStr = DriveRoutePrefs.getDeviceMark(TornerenApplication.getAppContext());
        // A stored mark replaces the right-hand text and sets its tag to 1; with no mark the
        // header keeps its initial tag of 0.
        if (!StringUtils.isEmpty(rightStr)) {
            headView.setRightStr(rightStr);
            headView.setRightTextTag(1);
        }
        if (parseManager != null) {
            parseManager.requestDevices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // userVisible decides whether this fragment takes back the shared manager's listener on
        // resume.
        if (parseManager != null && userVisible) {
            parseManager.setOnRouteParsedListener(this);
        }
        if (devicesDao != null) {
            // Reloads devices from the database so the device dialog lists the rows stored now.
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
        // Pairs with the listener set in the constructor and the receiver registered in
        // onActivityCreated.
        parseManager.removeOnRouteParsedListener(this);
        if (getContext() != null) {
            getContext().unregisterReceiver(loginReceiver);
        }
    }

    /**
     * 显示足迹
     *
     * @param routeInfo
     * @param silent    是否是沉默的，即不显示toast提示
     */
    private void showRoute(RouteInfoEntity routeInfo, boolean silent) {
        if (routeInfo != null) {
            setHeadDate(routeInfo.getStart_time());
            drawTracks(routeInfo.getTracks(), silent);
        } else {
            clearRoute();
        }
        bindRoute(routeInfo);
    }

    /**
     * 绑定足迹
     *
     * @param routeInfo
     */
    private void bindRoute(RouteInfoEntity routeInfo) {
        routeHeadView.setRouteInfo(routeInfo);
        // The settings version is stored here so refreshIfDeviceChanged can rebind when it
        // changes.
        routeHeadView.setTag(ConfigHelper.getSettingsVersion(getContext()));
        detailView.setRouteInfo(routeInfo);
        // A non-null tag marks that a route has been shown; restoreState and
        // refreshIfDeviceChanged read it back.
        detailView.setTag(routeInfo);
    }

    /**
     * 设置Head中的时间
     *
     * @param time
     */
    private void setHeadDate(long time) {
        // The title shows date and time, while the tag keeps the day as "yyyy-M-d" without
        // padding; onClick splits that tag on "-" to open the day list.
        headView.setCenterStr(DateUtils.format(time, "yyyy.MM.dd - HH:mm"));
        headView.setCenterTextDrawableRight(R.mipmap.icon_down_arrow);
        headView.setTag(DateUtils.format(time, "yyyy-M-d"));
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        // Any route change returns the switch to the single-colour mode, matching what drawTracks
        // draws.
        modelSwitchView.setImageLevel(0);
        modelSwitchView.setTag(0);
    }

    /**
     * 清楚足迹
     */
    private void clearRoute() {
        if (googleMap != null) {
            googleMap.clear();
        }
        headView.setCenterStr(R.string.drive_route_empty);
        headView.setCenterTextDrawableRight(0);
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        // A null tag makes the title click do nothing, because onClick needs a non-empty date
        // string.
        headView.setTag(null);
        modelSwitchView.setImageLevel(0);
        modelSwitchView.setTag(0);
        modelSwitchView.setClickable(false);
        if (tracks != null) {
            tracks.clear();
        }
    }

    /**
     * 绘制track中的点
     *
     * @param tracks
     * @param silent 静默的：不显示toast提示信息
     */
    private void drawTracks(List<RouteTrack> tracks, boolean silent) {
        // Non-empty tracks are stored, bounded, drawn in one colour and enable the mode switch.
        // Empty tracks clear the map and the stored list, disable the switch, and show a toast
        // unless silent.
        if (!ListUtils.isEmpty(tracks)) {
            this.tracks = tracks;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latlng : toLatLngList(tracks)) {
                builder.include(latlng);
            }
            // Built before drawPolyline, which reads trackBounds to move the camera.
            trackBounds = builder.build();
            drawPolyline(tracks);
            modelSwitchView.setClickable(true);
        } else {
            if (googleMap != null) {
                googleMap.clear();
            }
            if (this.tracks != null) {
                this.tracks.clear();
            }
            modelSwitchView.setClickable(false);
            if (!silent) {
                ToastUtils.show(R.string.drive_route_no_track, false);
            }
        }
    }

    private LatLng toLatLng(RouteTrack track) {
        // getLa is passed as latitude and getLn as longitude.
        return new LatLng(track.getLa(), track.getLn());
    }

    private List<LatLng> toLatLngList(List<RouteTrack> tracks) {
        List<LatLng> latlngs = FileListCache.newArrayList();
        for (RouteTrack track : tracks) {
            latlngs.add(toLatLng(track));
        }
        return latlngs;
    }

    /**
     * 绘制起始点。
     *
     * @param tracks
     */
    private void drawStartEndMarkers(List<RouteTrack> tracks) {
        if (googleMap != null) {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(toLatLng(tracks.get(0)))
                    .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_start)));
            googleMap.addMarker(new MarkerOptions().position(toLatLng(tracks.get(tracks.size() - 1)))
                    .anchor(.5f, 1f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_end)));
        }
    }

    /**
     * 依据数据绘制线路
     *
     * @param tracks
     */
    private void drawPolyline(List<RouteTrack> tracks) {
        // With no map yet the tracks stay stored, and onMapReady draws them.
        if (!ListUtils.isEmpty(tracks)) {
            if (googleMap == null) {
                return;
            }
            drawStartEndMarkers(tracks);
            final float LINE_WIDTH_DP = 8f;
            // Converts 8 dp to pixels plus 0.5; at density 3.0 the width is 24.5.
            float width = getResources().getDisplayMetrics().density * LINE_WIDTH_DP + 0.5f;
            List<LatLng> latlngList = toLatLngList(tracks);
            googleMap.addPolyline(new PolylineOptions().addAll(latlngList).width(width)
                    .color(0xFF2BA6FB));
            if (trackBounds != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(trackBounds, 100));
            }
        }
    }

    /**
     * Splits the route into runs of consecutive points in the same speed band. Each run is drawn
     * in its band colour, with a helper marker at a middle point. A new run starts at the previous
     * point, so the pieces join. Example with speeds 10, 12, 20, 25, 40 (bands 0, 0, 1, 1, 2): at
     * i=2 it draws points 0..1 with a marker at index 1. At i=4 it draws 1..3 with a marker at
     * index 2, and because 4 is the last point it also draws 3..4.
     */
    private void drawColoredPolyline(List<RouteTrack> tracks) {
        if (!ListUtils.isEmpty(tracks)) {
            if (googleMap == null) {
                return;
            }
            drawStartEndMarkers(tracks);
            final float LINE_WIDTH_DP = 8f;
            float width = getResources().getDisplayMetrics().density * LINE_WIDTH_DP + 0.5f;
            List<LatLng> latlngList = FileListCache.newArrayList();
            // 当前同速度段的起点
            int segmentStart = 0;
            // A single point draws only the start and end markers, since no band comparison
            // happens.
            for (int i = 0; i < tracks.size(); i++) {
                RouteTrack track = tracks.get(i);
                if (i == 0) {
                    latlngList.add(toLatLng(track));
                } else {
                    int pre = i - 1;
                    if (sameSpeedBand(tracks.get(pre).getSp(), tracks.get(i).getSp())) {
                        latlngList.add(toLatLng(track));
                        // The last point ends the open run; it is drawn in the colour of the
                        // previous point's band, with the marker at index (segmentStart + last) /
                        // 2.
                        if (i == tracks.size() - 1) {
                            RouteTrack midTrack = tracks.get((i + segmentStart) / 2);
                            mapHelper.addTrackMarker(TornerenApplication.getAppContext(), midTrack, googleMap);
                            googleMap.addPolyline(new PolylineOptions().addAll(latlngList).width(width)
                                    .color(speedColor(tracks.get(pre).getSp())));
                        }
                    } else {
                        // A band change closes the run up to pre. The marker index (segmentStart +
                        // i) / 2 counts i, the first point of the new band.
                        RouteTrack midTrack = tracks.get((segmentStart + i) / 2);
                        mapHelper.addTrackMarker(TornerenApplication.getAppContext(), midTrack, googleMap);
                        googleMap.addPolyline(new PolylineOptions().addAll(latlngList).width(width)
                                .color(speedColor(tracks.get(pre).getSp())));
                        latlngList.clear();
                        latlngList.add(toLatLng(tracks.get(pre)));
                        latlngList.add(toLatLng(track));
                        // The new run starts at pre, so its list holds pre and i.
                        segmentStart = pre;
                        if (i == tracks.size() - 1) {
                            // A band change at the last point leaves the run [pre, last], drawn here.
                            mapHelper.addTrackMarker(TornerenApplication.getAppContext(), tracks.get(pre), googleMap);
                            googleMap.addPolyline(new PolylineOptions().addAll(latlngList).width(width)
                                    .color(speedColor(track.getSp())));
                        }
                    }
                }
            }
            if (trackBounds != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(trackBounds, 100));
            }
        }
    }

    private boolean sameSpeedBand(int sp1, int sp2) {
        // Band 0 is speed up to 18, band 1 is 19 to 35, band 2 is above 35; so 18 and 19 differ
        // while 20 and 35 match.
        int band1 = sp1 <= SPEED_HIGH_MAX ? sp1 <= SPEED_LOW_MAX ? 0 : 1 : 2;
        int band2 = sp2 <= SPEED_HIGH_MAX ? sp2 <= SPEED_LOW_MAX ? 0 : 1 : 2;
        return band1 == band2;
    }

    /**
     * Inclusive upper limits of the low and middle speed bands; sameSpeedBand and speedColor must
     * use the same limits.
     */
    private static final int SPEED_LOW_MAX = 18;
    private static final int SPEED_HIGH_MAX = 35;
    /**
     * Indexed by band: entry 0 for band 0, entry 1 for band 1, entry 2 for band 2.
     */
    private static final int[] SPEED_COLORS = {Color.rgb(255, 32, 69), Color.rgb(255, 204, 0), Color.rgb(0, 176, 68)};

    /**
     * Uses the same limits as sameSpeedBand, so a run's colour matches the band that grouped it.
     */
    private int speedColor(int sp) {
        if (sp <= SPEED_LOW_MAX) {
            return SPEED_COLORS[0];
        } else if (sp <= SPEED_HIGH_MAX) {
            return SPEED_COLORS[1];
        } else {
            return SPEED_COLORS[2];
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && parseManager != null) {
            parseManager.setOnRouteParsedListener(this);
        }
        if (isVisibleToUser && !UserSession.isLogin(getContext())) {
            if (headView != null) {// 防止还未onCreate就调用setUserVisibleHint
                deviceId = -1;
                clearRoute();
                bindRoute(null);
                headView.setRightDetialVisible(View.GONE);
            }
        }

        if (isVisibleToUser && isAdded()) {
            refreshIfDeviceChanged();
        }
    }

    /**
     * Compares the settings version stored by bindRoute with the current one; a null tag means
     * nothing was bound yet, so nothing happens. On a change it rebinds and, if the map exists,
     * clears and redraws with toasts enabled. Rebinding stores the new version, so the next call
     * does nothing until it changes again.
     */
    private void refreshIfDeviceChanged() {
        Integer tag = (Integer) routeHeadView.getTag();
        RouteInfoEntity routeInfo = (RouteInfoEntity) detailView.getTag();
        if (tag != null && tag != ConfigHelper.getSettingsVersion(getContext())) {
            bindRoute(routeInfo);
            if (googleMap != null) {
                googleMap.clear();
                showRoute(routeInfo, false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ROUTE_LIST) {
                // The day list returns a route as JSON; it is shown without updating the cache.
                String routeInfo = data.getStringExtra("drive_info");
                collapsePanel();
                loadRouteJson(routeInfo, false, false);
            } else if (requestCode == REQUEST_PACKET) {
                Logger.debug("onActivityResult--->REQUEST_PACKET");
                // The packet screen may have changed the stored device, so the id, mark and device
                // list are reread before requesting the route.
                deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
                if (devicesDao != null) {
                    devices = devicesDao.queryAll();
                }
                String rightStr = DriveRoutePrefs.getDeviceMark(TornerenApplication.getAppContext());
                if (!StringUtils.isEmpty(rightStr)) {
                    headView.setRightStr(rightStr);
                    headView.setRightTextTag(1);
                }
                requestRoute();
            }
        }
    }

    /**
     * 折叠Panel。
     */
    private void collapsePanel() {
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            collapsePending = true;
            slidingPanel.setOverlayed(true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
    }

    /**
     * True only for the collapsed, expanded and hidden states; any other state blocks the title
     * click.
     */
    private boolean isPanelSettled() {
        SlidingUpPanelLayout.PanelState state = slidingPanel.getPanelState();
        return state == SlidingUpPanelLayout.PanelState.COLLAPSED || state == SlidingUpPanelLayout.PanelState.EXPANDED || state == SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_title_tv://点击刷新日期
                // The tag is the "yyyy-M-d" string from setHeadDate; the month extra is
                // zero-based, so a tag month of 3 is sent as 2.
                String date = (String) headView.getTag();
                if (!StringUtils.isEmpty(date) && isPanelSettled()) {
                    Intent intent = new Intent(getActivity(), DriveRouteListActivity.class);
                    String[] dateArr = date.split("-");
                    intent.putExtra("year", Integer.parseInt(dateArr[0]));
                    intent.putExtra("month", Integer.parseInt(dateArr[1]) - 1);
                    intent.putExtra("day", Integer.parseInt(dateArr[2]));
                    intent.putExtra("deviceId", deviceId);
                    startActivityForResult(intent, REQUEST_ROUTE_LIST);
                }
                break;
            // head view中的左侧按钮
            case R.id.head_left_button:
                showPacketDialog();
                break;
            case R.id.head_left_button_2:
                showObdDialog();
                break;
            case R.id.head_right_tv:
                showDevicesDialog();
                break;
            case R.id.packet_async_view:
                dismissPacketDialog();
                // The packet screen opens, with load type 1, only when CCGlobal.checkDeviceStatus
                // returns true.
                if (CCGlobal.checkDeviceStatus()) {
                    startPacketActivity(1);
                }
                break;
            case R.id.packet_refresh_view://点击刷新日期
                dismissPacketDialog();
                requestRoute();
                break;
            case R.id.iv_change_model:
                ImageView image = (ImageView) v;
                // The image tag holds the current level; CCGlobal.getOppValue gives the new one.
                // Above 0 selects the speed-coloured line, otherwise the single colour. Both
                // redraws clear the map first.
                int level = CCGlobal.getOppValue((Integer) image.getTag());
                image.setImageLevel(level);
                image.setTag(level);
                if (level > 0) {
                    drawColoredPolyline(tracks);
                } else {
                    drawPolyline(tracks);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request the Drive Route to SERVER
     */
    private void requestRoute() {
        headView.setLoading(true);
        headView.setLeftDetialVisible(View.INVISIBLE);
        collapsePanel();
        if (deviceId > 0) {
            parseManager.requestRoute(deviceId);
        } else {
            parseManager.requestDevices();
        }
    }

    private void showPacketDialog() {
        // Stops before creating the dialog when UserSession.checkLogin returns false.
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
        // The listener is this fragment, whose onClick handles packet_async_view and
        // packet_refresh_view.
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
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The result returns to onActivityResult as REQUEST_PACKET.
        startActivityForResult(intent, REQUEST_PACKET);
    }

    /**
     * 显示链接设备对话框
     */
    private void showDevicesDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (devicesDialog == null) {
            devicesDialog = new DevicesListDialog(getContext());
        }
        // The dialog is given the current selection and list after it is shown; a choice returns
        // through onDeviceSelected.
        devicesDialog.show();
        devicesDialog.setDevices(deviceId, devices);
    }

    /**
     * 显示OBD不支持对话框
     */
    private void showObdDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (obdDialog == null) {
            obdDialog = new OBDUnsupportDialog(getContext());
        }
        // The message and hidden cancel button are set after show, each time the reused dialog
        // opens.
        obdDialog.show();
        obdDialog.setMessage(R.string.obd_check_mot_support_tips_2);
        obdDialog.setCancelVisible(false);
    }

    //======数据解析事件=================================
    @Override
    public void onRouteParsed(DriveRouteParseManager.RouteParseType type, HttpResult result) {
        // Other parse types are ignored; route refreshes are handled with the silent flag off.
        if (type == DriveRouteParseManager.RouteParseType.ROUTE_DEVICE) {// 获取设备列表
            handleDeviceResult(result);
        } else if (type == DriveRouteParseManager.RouteParseType.ROUTE_REFRESH) {// 获取Route数据
            handleRouteResult(result, false);
        }
    }

    private void handleDeviceResult(HttpResult result) {
        // Devices are saved only for code 0 with data. The id is reread from prefs after that,
        // since saveDevices may have changed it. Without a valid id the header loading state is
        // reset and no route is requested.
        if (result != null && result.getCode() == 0 && !StringUtils.isEmpty(result.getData())) {
            saveDevices(result.getData());
        }
        deviceId = DriveRoutePrefs.getDeviceId(TornerenApplication.getAppContext());
        if (deviceId > 0 && parseManager != null) {
            parseManager.requestRoute(deviceId);// 继而获取route中的数据
        } else {// 异常，下面几项还原
            headView.setLeftImageViewVisiable(true);
            headView.setLoading(false);
        }
    }

    /**
     * An empty parsed list changes nothing; a parse error is printed and leaves the stored devices
     * and selection unchanged.
     */
    private void saveDevices(String data) {
        try {
            Context context = TornerenApplication.getAppContext();
            List<DeviceEntity> devices = JSONArray.parseArray(data, DeviceEntity.class);
            if (devicesDao == null) {
                devicesDao = new DevicesDao(context);
            }
            if (!ListUtils.isEmpty(devices)) {
                // saveAll replaces the stored rows with the response, so this checks the stored
                // selection against the response. A device that is still known stays selected.
                // Otherwise the first device in the response becomes the selection.
                devicesDao.saveAll(devices);
                if (!devicesDao.exists(DriveRoutePrefs.getDeviceId(context))) {
                    DriveRoutePrefs.saveDevice(context, devices.get(0));
                }
                this.devices = devices;
                headView.setRightStr(DriveRoutePrefs.getDeviceMark(context));
                headView.setRightTextTag(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 0 loads the JSON and caches it when not silent. Another code clears the cached route
     * and shows an empty one. A null result only resets the header. In silent mode the header tag
     * is cleared afterwards.
     */
    private void handleRouteResult(HttpResult result, boolean silent) {
        if (result != null) {
            if (result.getCode() == 0) {
                loadRouteJson(result.getData(), !silent, silent);
            } else {
                DriveRoutePrefs.saveRouteInfo(TornerenApplication.getAppContext(), "");
                showRoute(null, false);
            }
        }
        headView.setLeftImageViewVisiable(true);
        headView.setLoading(false);
        if (silent) {
            headView.setTag(null);// 这相应于禁用点击事件
        }
    }

    /**
     * The cache is written only when asked and the user is logged in, even with empty JSON. Empty
     * JSON or a parse error leaves the current route on screen.
     */
    private void loadRouteJson(String routeInfoJson, boolean updateCache, boolean fromRefresh) {
        if (updateCache) {
            if (UserSession.isLogin(TornerenApplication.getAppContext())) {
                DriveRoutePrefs.saveRouteInfo(TornerenApplication.getAppContext(), routeInfoJson);
            }
        }
        if (!StringUtils.isEmpty(routeInfoJson)) {
            try {
                RouteInfoEntity routeInfo = JSONObject.parseObject(routeInfoJson, RouteInfoEntity.class);
                showRoute(routeInfo, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While a collapse is pending, the overlay stays on until the offset reaches 0. Otherwise the
     * overlay is on only when fully collapsed. The detail view switches at offset 0 and 1 and
     * keeps its state in between.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (collapsePending) {
            if (slideOffset <= 0) {
                collapsePending = false;
                slidingPanel.setOverlayed(true);
            }
        } else {
            slidingPanel.setOverlayed(slideOffset <= 0);
        }
        if (slideOffset <= 0) {
            detailView.setCollapsed(true);
        } else if (slideOffset >= 1.0F) {
            detailView.setCollapsed(false);
        }
    }

    @Override
    public void onDeviceSelected(DeviceEntity entity) {
        // Choosing the device already selected does nothing, so no duplicate request is sent.
        if (entity == null || entity.getDevice_id() == deviceId) {
            return;
        }
        this.deviceId = entity.getDevice_id();
        headView.setTag(null);// 正在发起新的查询请求，则避免重复的请求！！！
        headView.setRightStr(entity.getMark());
        headView.setLoading(true);
        headView.setRightTextTag(1);
        // Clearing the detail tag marks the route as not shown while the new one loads.
        detailView.setTag(null);
        // Saved before the request so restoreState and handleDeviceResult read this device from
        // prefs.
        DriveRoutePrefs.saveDevice(getContext(), entity);
        collapsePanel();
        parseManager.requestRoute(deviceId);
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.torneren.user.login.value");
        // Unregistered in onDestroy.
        getContext().registerReceiver(loginReceiver, filter);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this point the draw methods returned early, so the stored tracks are drawn now.
        this.googleMap = googleMap;
        configureMap();
        modelSwitchView.setVisibility(View.VISIBLE);
        // A route shown before the map was ready (the cached one) is drawn now.
        drawPolyline(tracks);
    }

    private void configureMap() {
        // Turns off the location button, zoom buttons, tilt gestures and compass.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);// center "my location"
        uiSettings.setZoomControlsEnabled(false);// zoom in/out
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
    }
}
