/*
 * Runs the live preview page. Visibility changes call startPreview or stopPreview, which post
 * messages 0 and 1 to the handler, so the stream starts and stops on the handler's thread in the
 * order asked. Device replies arrive through onIOCtrlReturn and are replayed on the handler as
 * message 5, where handleDeviceResponse updates the shared CCGlobal.device cache and the views.
 * The first stream start also schedules message 16, which starts downloads and asks for route
 * data, and videoViewShow posts a UI refresh once video appears. Orientation switches swap layout
 * params computed once in initLayoutParams.
 */
package com.torneren.V3.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torneren.V3.AbsMainActivity;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;
import com.torneren.V3.anim.FlashAnimationUtils;
import com.torneren.V3.anim.FlipAnimation;
import com.torneren.V3.anim.ViewTranslateUtils;
import com.torneren.V3.dialog.TipsWithCheckDialog;
import com.torneren.V3.media.down.DownloadManager;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.OBDWatermarkEntity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.more.setting.config.ConfigHelper;
import com.torneren.V3.recorder.states.RecorderStatesActivity;
import com.torneren.V3.route.trip.RouteFileReceiver;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.sdv.RecorderParentFragment;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Live preview page for the recorder. It shows the device video stream and turns device control
 * replies into UI changes. In portrait it pans the oversized video with a seek bar, and in
 * landscape it goes full screen with an option dialog.
 */
public class DashcamRecorderFragment extends BaseFragment implements View.OnClickListener, DownloadManager.DownloadCallback,
        UNVideoViewHelper.UNVideoViewListener {
    /**
     * Also the key under which this page registers with, and unregisters from, DownloadManager.
     */
    private static final String TAG = "DashcamRecorderFragment";

    /**
     * Takes no arguments; all state comes from CCGlobal and the settings.
     */
    public static DashcamRecorderFragment newInstance() {
        return new DashcamRecorderFragment();
    }

    /**
     * Posted by videoViewShow. Besides refreshing the controls, its handling may also show the
     * tips dialog.
     */
    private static final int MSG_REFRESH_DEVICE_UI = 100; // 刷新设备UI消息

    private TornerenHeadView headView;
    // 视频容器
    private RelativeLayout videoContainer, parentView, optLayout;
    private ImageButton porRecordButton, porCaptureButton;
    private View recordingView;
    private ImageView regulateAdasView, changeOrientationButton, baseLineView;
    private ImageView changeCameraView;
    /**
     * carSpeedView gets obdEntity.DS after unit conversion, and rotateSpeedView gets ES, both from
     * updateObdData.
     */
    private DigitalProbeView carSpeedView, rotateSpeedView;
    private ImageView thumbView;
    private View bottomLayout;
    /**
     * Created on the first landscape toggle and then reused. Its buttons use this fragment as
     * their click listener, so onClick also handles the video_lan_opt ids.
     */
    private VideoLanOptDialog landscapeOptDialog;
    // sdk视频显示
    private UNVideoViewHelper videoViewHelper;
    /**
     * Built once in initLayoutParams. The portrait objects are the views' own layout params,
     * edited in place, and setPortraitLayout puts them back after landscape.
     */
    private LinearLayout.LayoutParams portraitContainerParams, landscapeContainerParams;
    private RelativeLayout.LayoutParams portraitViewParams, landscapeViewParams, portraitOptParams;

    /**
     * Static, so every instance of this fragment shares the same value.
     */
    public static boolean isPortrait = true; // 是否是竖屏
    public static boolean isRecording = false; // 是否在录制
    /**
     * toggleAdas replaces this on each open, and onConfigurationChanged dismisses it before
     * switching layout.
     */
    private RecorderAdasDialog adasDialog;
    /**
     * Built on first need and shown again on later refreshes while neither stop flag is set.
     */
    private TipsWithCheckDialog tipsDialog;

    /**
     * Sent back to the device with every 41122 request. 0 until a task id above 1 arrives.
     */
    private long lastTaskId; // 最后一次行程ID
    /**
     * Milliseconds of the last 41123 task message. 0 means none has been received yet.
     */
    private long lastActivityTime; // 最后一次行程活动时间：10s更新一次活动ID

    // 下载管理
    private DownloadManager downloadManager;

    private FlipAnimation rotateAnimation; // 翻转动画
    /**
     * Created on the first OBD message; later messages refill the same object.
     */
    private OBDWatermarkEntity obdEntity;
    private AppCompatSeekBar slideSeekBar;
    /**
     * Horizontal pan of the video in pixels. It is positive when the seek bar is left of centre
     * and is kept across orientation changes.
     */
    private int seekOffset = 0;

    /**
     * Set in onActivityCreated, after onCreateView. initSpeedView runs from onCreateView before
     * this is set, so it calls getContext() instead.
     */
    private Context context;

    public DashcamRecorderFragment() {
        lastTaskId = 0L;
        lastActivityTime = 0L;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recorder_show, container, false);

        headView = ViewUtils.findView(rootView, R.id.head_view);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        headView.initStyle();
        headView.setLeftTextViewBg(R.drawable.inset_round_button_gray);
        headView.setCenterStr(R.string.torneren_tab_recorder);
        // The shared layout's search view belongs to RecorderShowFragment; here the container searches.
        ViewUtils.findView(rootView, R.id.recorder_connect_view).setVisibility(View.GONE);

        videoContainer = ViewUtils.findView(rootView, R.id.video_container);// 视频区域
        optLayout = ViewUtils.findView(rootView, R.id.video_opt_layout);// 视频操作布局
        parentView = ViewUtils.findView(rootView, R.id.video_parentview);
        porCaptureButton = ViewUtils.findView(rootView, R.id.video_por_capture);
        porRecordButton = ViewUtils.findView(rootView, R.id.video_por_record);
        recordingView = ViewUtils.findView(rootView, R.id.recoding_view);
        changeCameraView = ViewUtils.findView(rootView, R.id.video_change_camera);
        changeOrientationButton = ViewUtils.findView(rootView, R.id.video_change_orientation);
        regulateAdasView = ViewUtils.findView(rootView, R.id.video_regulate_adas);
        baseLineView = ViewUtils.findView(rootView, R.id.video_base_line);
        slideSeekBar = ViewUtils.findView(rootView, R.id.video_slide_seekbar);

        // Must follow the lookups above, because it reads and edits the layout params of
        // videoContainer, parentView and optLayout.
        initLayoutParams(rootView.getContext());// 初始化显示大小

        porRecordButton.setOnClickListener(this);
        porCaptureButton.setOnClickListener(this);
        parentView.setOnClickListener(this);
        changeCameraView.setOnClickListener(this);
        changeOrientationButton.setOnClickListener(this);
        regulateAdasView.setOnClickListener(this);
        // seekListener is a field initialiser, so it already exists when onCreateView runs.
        slideSeekBar.setOnSeekBarChangeListener(seekListener);

        carSpeedView = ViewUtils.findView(rootView, R.id.car_speed_view);
        rotateSpeedView = ViewUtils.findView(rootView, R.id.rotate_speed_view);
        // Needs carSpeedView, so it must come after that lookup.
        initSpeedView();

        bottomLayout = ViewUtils.findView(rootView, R.id.bottom_layout);
        thumbView = ViewUtils.findView(rootView, R.id.video_thumb_view);
        thumbView.setOnClickListener(this);
        ViewUtils.setClickListener(rootView, R.id.video_more_view, this);
        return rootView;
    }

    private void initSpeedView() {
        // Only carSpeedView gets a maximum here; rotateSpeedView keeps the maximum from its own
        // setup.
        int value = ConfigHelper.convertSpeed(getContext(), 255.0);
        // The maximum is one above the converted value of 255.0, so that reading stays below full
        // scale.
        int max = value + 1;
        carSpeedView.setMaxProgress(max);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every later use of context reads this field.
        context = getContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume of a page that was visible goes back through setUserVisibleHint, so the stream
        // restarts or the parent learns there is no connection.
        if (userVisible) { // 界面可见
            // The preview resumes only if the activity reports isLandscapeTabSelected.
            if (isActivityVisible()) {
                setUserVisibleHint(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (userVisible) {
            // Hiding goes through setUserVisibleHint, which stops the stream and, when
            // disconnected, zeroes the dials.
            setUserVisibleHint(false);
            // The flag is set back to true after the hide call, so that onResume, which checks it,
            // starts the preview again when the page comes back.
            userVisible = true;
        }
    }

    /**
     * 控制fragment是否可见
     *
     * @param isVisibleToUser 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Does nothing until the fragment is attached. A visible page with no connected device
        // notifies the parent instead of starting the preview.
        if (!isAdded()) {
            return;
        }
        // 设备没有链接，则通知父页面
        if (!CCGlobal.isDeviceConnect() && isVisibleToUser) {
            notifyParentNotConnected();
            return;
        }
        // Hiding always reaches stopPreview, even without a connection. A visible page reaches
        // startPreview only while connected.
        if (isVisibleToUser) {
            startPreview();
        } else {
            stopPreview();
            resetSpeedViews();
        }
    }

    // 设备没有连接，则通知父界面
    private void notifyParentNotConnected() {
        // The parent must be a RecorderParentFragment or absent; any other parent fails the cast.
        RecorderParentFragment fragment = (RecorderParentFragment) getParentFragment();
        if (fragment != null) {
            fragment.onDeviceDisconnected();
        }
    }

    /**
     * 重置速度等显示到初始状态
     */
    private void resetSpeedViews() {
        // Speed views are zeroed only when the device is disconnected. A connected device keeps
        // its last readings while the page is hidden.
        if (!CCGlobal.isDeviceConnect() && carSpeedView != null && rotateSpeedView != null) {
            carSpeedView.setProgress(0.0F);
            rotateSpeedView.setProgress(0.0F);
        }
    }

    /**
     * 根据设备信息，刷新UI显示
     */
    private void refreshDeviceUi() {
        // Without a cached device, only the seek bar is touched. INVISIBLE rather than GONE keeps
        // each control's space, so the layout does not shift.
        if (CCGlobal.device != null) {
            // 是否支持OBD
            if (CCGlobal.isSupportOBD()) {
                regulateAdasView.setVisibility(View.VISIBLE);
            } else {
                regulateAdasView.setVisibility(View.INVISIBLE);
            }
            //设备是否支持后摄像机
            changeCameraView.setVisibility(CCGlobal.isSupportBackCamera() ? View.VISIBLE : View.INVISIBLE);
            //设备是否支持ADAS
            if (CCGlobal.isSupportAdas()) {
                headView.setLeftDetialVisible(View.VISIBLE);
            } else {
                headView.setLeftDetialVisible(View.INVISIBLE);
            }
            if (DeviceSettings.isSpeedDisplayEnabled(context)) {
                carSpeedView.setVisibility(View.VISIBLE);
                rotateSpeedView.setVisibility(View.VISIBLE);
            } else {
                carSpeedView.setVisibility(View.INVISIBLE);
                rotateSpeedView.setVisibility(View.INVISIBLE);
            }
            // Also sets the static isRecording, the recording indicator and the landscape dialog's
            // record state from the cached switch.
            updateRecordButton(CCGlobal.device.getRecord_switch());
        }
        if (isPortrait) {
            slideSeekBar.setVisibility(View.VISIBLE);
        }
    }

    public void startPreview() {
        // Offline mode skips the stream entirely. Because the start is posted rather than called,
        // a stop posted after it always runs after it.
        if (!CCGlobal.isOffLineMode) {
            handler.sendEmptyMessage(0); // 开始预览
        }
    }

    public void stopPreview() {
        if (!CCGlobal.isOffLineMode) {
            // 隐藏ADAS基准线
            baseLineView.setVisibility(View.GONE);
            // When the device view is active and ADAS is supported, the header label returns to
            // the regulate title. This matches the hidden base line, so the next toggleAdas opens
            // the dialog.
            if (CCGlobal.isViewDevice) {
                if (CCGlobal.device.getSupport_adas() > 0) {
                    headView.setLeftStr(R.string.adas_regulate_title);
                }
            }
            handler.sendEmptyMessage(1);// 停止预览
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        // Device replies are posted to the handler so that handleDeviceResponse and its view
        // updates run on the handler's looper thread.
        Message message = handler.obtainMessage();
        message.what = 5;
        message.obj = msg;
        message.sendToTarget();
    }

    private void handleDeviceResponse(IOCtrlReturnMsg msg) {
        // Reply types not listed here are ignored. Each case reads msg.getData() in its own
        // format: a response struct, a state struct, a packet or UTF-8 text.
        switch (msg.getIOCTRLType()) {
            case 841:// 视频关闭
                // Before the first stream start there is no helper, so this reply changes nothing.
                if (videoViewHelper != null) { // 隐藏视频
                    videoViewHelper.setVideoViewShow(false);
                }
                break;

            case 41015:// 前后摄像机切换
                UNIOCtrlDefs.AW_cdr_cmd_resp changeCameraResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // Any value of 0 or more counts as success and spins the camera icon; a negative
                // value only shows a toast.
                if (changeCameraResp.value >= 0) {
                    ensureRotateAnimation();
                    rotateAnimation.setAngles(0f, 360f, 200);
                    changeCameraView.startAnimation(rotateAnimation);// 开始动画
                } else {
                    ToastUtils.show(R.string.toast_tips_device_change_cam_fail, false);
                }
                break;

            case 41019:// 录制开关回调
                UNIOCtrlDefs.AW_cdr_cmd_resp recordSwitchResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                // A reply of 0 means the device accepted the toggle. Only then is the cached
                // record switch flipped, so the button reflects confirmed state rather than the
                // tap.
                if (recordSwitchResp.value == 0) {
                    int recordSwitch = CCGlobal.device.getRecord_switch();
                    int opposite = CCGlobal.getOppValue(recordSwitch);
                    CCGlobal.device.setRecord_switch(opposite);// 设置录制状态

                    updateRecordButton(opposite);// 更新显示

                    // 设置录制标识
                    if (opposite == 1) {
                        setRecordingIndicator(true);
                    } else {
                        setRecordingIndicator(false);
                        // The same 41002 request with 1 is also sent when a TF card is inserted.
                        CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
                    }
                }
                break;

            case 41057:// 短期视频开始
                ToastUtils.show(R.string.toast_short_begin_resp, true);
                break;

            case 41058:// 拉取短期视频列表
                byte[] data = msg.getData();
                // With auto download off or no payload, the list reply is ignored.
                if (data != null && DeviceSettings.isAutoDownload(context)) {
                    try {
                        String shortList = new String(data, "utf-8").trim();
                        if (StringUtils.isEmpty(shortList)) {
                            // This return leaves handleDeviceResponse entirely; nothing follows
                            // the switch, so it acts like break.
                            return;
                        }
                        // trim already strips terminators at both ends; this removes any left
                        // inside the text.
                        shortList = shortList.replace("\0", "");// 替换结束符
                        // The expected reply is "front;back;thumb". An empty camera field is kept
                        // by split, so "A;;T" queues only A, with thumbnail T. Trailing empty
                        // fields are dropped, so "A;T;" has only two items and is ignored.
                        String[] shortItems = shortList.split(";");
                        if (shortItems.length < 3) {
                            return;
                        }
                        // The new files are appended to the shared cached list, and then the whole
                        // cached list is passed to DownloadQueue, not just the two new entries.
                        // Both files use the third field as their thumbnail.
                        List<X1File> fileList = FileListCache.getList();
                        // The reply holds relative names. The device host is put in front of each
                        // one to form the download and thumbnail URLs.
                        String prefix = CCGlobal.getDeviceHost();
                        if (!TextUtils.isEmpty(shortItems[0])) { // 前摄像头
                            X1File frontFile = new X1File(shortItems[0]);
                            frontFile.setUrl(prefix + shortItems[0]);// 设置下载URL
                            frontFile.setThumbUrl(prefix + shortItems[2]);
                            fileList.add(frontFile);
                        }
                        if (!TextUtils.isEmpty(shortItems[1])) { // 后摄像头
                            X1File backFile = new X1File(shortItems[1]);
                            backFile.setUrl(prefix + shortItems[1]);
                            backFile.setThumbUrl(prefix + shortItems[2]);
                            fileList.add(backFile);
                        }
                        // Even with both camera fields empty, a non-empty cached list is still
                        // handed to DownloadQueue again.
                        if (!ListUtils.isEmpty(fileList)) {
                            DownloadQueue.getInstance().addFiles(fileList);// 添加到下载列表
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 41065: // 录制通知
                setRecordingIndicator(true);
                break;

            case 41066: // 停止录制通知
                setRecordingIndicator(false);
                break;

            case 41069: // TF卡状态变化回调
                // The TF card state value is read from the generic response struct.
                handleTfCardState(new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData()).value);
                break;

            case 41076: // OBD信息
                // OBD JSON is parsed only while the page is visible. Parse or encoding errors are
                // printed and the message is dropped.
                if (userVisible) { // 界面可见，才处理OBD信息
                    try {
                        // The payload must be a JSON array of CDRObdObject; updateObdData turns it
                        // into DS and ES.
                        List<OBDWatermarkEntity.CDRObdObject> obdObjectLst = JSONObject.parseArray(new String(msg.getData(), "UTF-8"),
                                OBDWatermarkEntity.CDRObdObject.class);
                        updateObdData(obdObjectLst);
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 41097: // 设备状态通知
                UNIOCtrlDefs.AW_cdr_state_notify notify = new UNIOCtrlDefs.AW_cdr_state_notify(msg.getData());
                // handleStateNotify drops the notice when no device is cached.
                handleStateNotify(notify);
                break;

            case 41103: // 保存设备状态
                CCGlobal.saveCDRStates(new UNIOCtrlDefs.AW_cdr_states(msg.getData()));
                break;

            case 41119: // 弧线数据分包
                if (RouteFileReceiver.receiving) break; // 已经在接收弧线数据，不处理
                UNIOCtrlDefs.Aw_mutil_packet packet = new UNIOCtrlDefs.Aw_mutil_packet(msg.getData());
                RouteFileReceiver.handlePacket(packet);// 处理弧线文件
                // A packet is the last one once its end reaches the total. For example, total 1000
                // with offset 900 and length 100 builds the file. Every packet is dropped while
                // RouteFileReceiver.receiving is set.
                if (packet.offset + packet.length >= packet.total) { // 最后一包
                    RouteFileReceiver.finishReceive();// 生成弧线文件
                }
                break;

            case 41123: // 开车时获取BoxID和任务ID
                // The time is stamped before the payload is parsed, so even an unreadable task
                // message holds off the 41122 request in notifyRecordState for 10 seconds.
                lastActivityTime = System.currentTimeMillis();
                try {
                    String taskMsg = new String(msg.getData(), "UTF-8");
                    handleRecordTask(taskMsg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case 45062:// 缩略图返回
                try {
                    String fileName = new String(msg.getData(), "UTF-8");
                    // An empty name leaves the thumbnail and its tag as they were.
                    showThumb(fileName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Created lazily once and reused for every camera switch. fillAfter keeps the final frame
     * after the animation ends.
     */
    private void ensureRotateAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = new FlipAnimation();
            rotateAnimation.setDuration(500L);
            rotateAnimation.setFillAfter(true);
        }
    }

    private void handleTfCardState(int value) { // TF卡状态变化处理
        // Other values are ignored. Removal and the abnormal state both call clearDeviceStorage
        // and differ only in their toast.
        switch (value) {
            case 0: // TF卡移除
                clearDeviceStorage();
                ToastUtils.show(R.string.toast_tfcard_removed, false);
                break;

            case 1: // TF卡插入
                // Insertion only sends the 41002 request and shows a toast; the cached capacity is
                // not touched here.
                CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
                ToastUtils.show(R.string.toast_tfcard_inserted, true);
                break;

            case 2: // TF卡异常
                // 清空设备容量
                clearDeviceStorage();
                ToastUtils.show(R.string.toast_dev_tf_card_abnormal, false);
                break;
        }
    }

    /**
     * Capacity and the record switch are zeroed in the cached device. The button and indicator are
     * reset even when no device is cached.
     */
    private void clearDeviceStorage() {
        if (CCGlobal.device != null) { // 清空设备容量
            CCGlobal.device.setRemain(0L);
            CCGlobal.device.setTotal(0L);
            CCGlobal.device.setWonSize(0L);
            CCGlobal.device.setWarnSize(0L);
            CCGlobal.device.setRecord_switch(0);
        }
        updateRecordButton(0);// 更新录制按钮
        setRecordingIndicator(false);// 隐藏录制标识
    }

    private void updateObdData(List<OBDWatermarkEntity.CDRObdObject> obdObjectLst) {
        // The entity is created even when the views are gone, but it is filled only when both
        // views exist, so messages before onCreateView change nothing visible.
        if (obdEntity == null) {
            obdEntity = new OBDWatermarkEntity();
        }
        if (carSpeedView != null && rotateSpeedView != null) {
            OBDWatermarkEntity.createOBDEntity(obdObjectLst, obdEntity);
            // Only the vehicle speed DS is converted to the configured unit. ES is shown as
            // received. obdEntity is created once and refilled on each message.
            int speed = ConfigHelper.convertSpeed(context, obdEntity.DS);
            carSpeedView.setProgress(speed);
            rotateSpeedView.setProgress(obdEntity.ES);
        }
    }

    private void handleStateNotify(UNIOCtrlDefs.AW_cdr_state_notify notify) {
        // Types other than 1 to 6 are ignored. A missing cached device drops every notice,
        // including the type 6 request.
        if (notify == null || CCGlobal.device == null) {
            return;
        }
        switch (notify.enumType) {
            case 1: // 行车记录仪
                // updateRecordButton below sets the indicator again from value != 0, so that call
                // decides its final state. The cached switch is written last.
                setRecordingIndicator(notify.value > 0);
                updateRecordButton(notify.value);
                CCGlobal.device.setRecord_switch(notify.value);
                break;

            case 2: // 录音开关
                // Types 2 to 5 only update the cached device; no view is updated here.
                CCGlobal.device.setRecord_sound(notify.value);
                break;

            case 3: // OBD
                CCGlobal.device.setHave_obd(notify.value);
                break;

            case 4: // 后置摄像头
                CCGlobal.device.setHave_backcamera(notify.value);
                break;

            case 5: // 电量变化
                CCGlobal.device.setBattery_percent(notify.value);
                break;

            case 6: // 搜索BoxId
                // lastTaskId stays 0 until handleRecordTask accepts a task id above 1.
                CCGlobal.sendIOCtrlMsgToDevs(41122, lastTaskId);
                break;
        }
    }

    private void handleRecordTask(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        // Only the first two fields are used. Example: "12,ABC" gives task 12 and box ABC, and
        // "12,ABC,9" gives the same.
        String[] items = msg.split(",");
        // Input must be "taskId,boxId". Input such as "5," splits into one item and is ignored.
        if (items.length < 2) {
            return;
        }
        int taskId = ListUtils.parseInt(items[0]);
        String boxId = items[1];

        // A task is started only for ids above 1 that differ from the last one. lastTaskId is
        // stored even when the box id is "NULL", so a later message with the same id and a real
        // box id will not start the task.
        if (taskId > 1 && lastTaskId != taskId) {
            lastTaskId = taskId;
            // Example: after "12,ABC" starts a trip, another "12,ABC" does nothing, and "1,ABC"
            // never starts one. The comparison with "NULL" is case-sensitive.
            if (boxId != null && !boxId.equals("NULL")) {
                RouteManager.getInstance().addTrip(taskId, boxId);
            }
        }
    }

    private void showThumb(String fileName) {
        if (!StringUtils.isEmpty(fileName)) {
            String imageUrl = CCGlobal.getDeviceHost() + fileName;
            // The URL is kept in the tag so the landscape dialog can show the same thumbnail
            // later.
            thumbView.setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, thumbView, ImageUtil.getDefaultOptions());
        }

    }

    /**
     * 设置是否显示录制标识
     *
     * @param isRecording
     */
    private void setRecordingIndicator(boolean isRecording) {
        // The parameter hides the static isRecording field. Only the parameter is read here, so
        // this method never changes the field.
        if (recordingView == null) {
            return;
        }
        // The flashing child lives inside recordingView; showing starts its animation and hiding
        // clears it.
        View view = ViewUtils.findView(recordingView, R.id.recoding_indicator_view);
        if (isRecording) {
            recordingView.setVisibility(View.VISIBLE);
            FlashAnimationUtils.startFlashing(view);
        } else {
            recordingView.setVisibility(View.GONE);
            view.clearAnimation();
        }
    }

    /**
     * 设置竖屏显示
     */
    public void setPortraitLayout() {
        // Called from onConfigurationChanged. It needs the views from onCreateView and an attached
        // activity for its window.
        isPortrait = true;
        headView.setVisibility(View.VISIBLE);
        // Restores the portrait params saved in initLayoutParams; handleConfigurationChanged
        // reapplies the pan later.
        videoContainer.setLayoutParams(portraitContainerParams);
        parentView.setLayoutParams(portraitViewParams);
        optLayout.setLayoutParams(portraitOptParams);
        changeOrientationButton.setImageResource(R.drawable.selector_video_fullscreen_open);
        baseLineView.setBackgroundResource(R.mipmap.icon_adas_por_base_line);
        bottomLayout.setBackgroundResource(R.color.torneren_light_black);
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Leaves full screen and drops the no-limits layout that landscape mode added.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void initLayoutParams(Context context) {
        // The names are swapped on purpose: oriHeight holds the screen width and oriWidth the
        // screen height. In portrait these are the short and long sides, which become the
        // landscape height and width.
        int oriHeight = ScreenUtils.getScreenWidth(context);
        int oriWidth = ScreenUtils.getScreenHeight(context);
        // The landscape container fills the screen: on a 1080x1920 phone it is 1920 wide and 1080
        // high.
        landscapeContainerParams = new LinearLayout.LayoutParams(oriWidth, oriHeight);
        portraitContainerParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        // The portrait video is sized from the long side of the screen and is wider than the
        // screen. For 1080x1920: height = 1920*11/20 = 1056 and width = 1056*16/9 = 1877. The seek
        // bar pans across the 797 pixels that overflow.
        int height = oriWidth * 11 / 20;
        int width = height * 16 / 9;
        portraitContainerParams.width = width;
        portraitContainerParams.height = height;
        videoContainer.setLayoutParams(portraitContainerParams);

        // True when the screen is wider than 16:9. 1920x1080 gives false and a 1920x1080 video.
        // 2340x1080 gives true and a video 1080 high and 1080*16/9 = 1920 wide, centred.
        boolean wideScreen = (float) oriWidth / oriHeight > 16f / 9;
        int viewW, viewH;
        viewW = wideScreen ? oriHeight * 16 / 9 : oriWidth;// 视频在横向显示时的宽度（小于屏幕的宽度）
        viewH = wideScreen ? oriHeight : oriWidth * 9 / 16;// 视频在横向显示时的高度（小于屏幕的高度）
        landscapeViewParams = new RelativeLayout.LayoutParams(viewW, viewH);
        landscapeViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        portraitViewParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        portraitViewParams.width = width;
        portraitViewParams.height = height;
        parentView.setLayoutParams(portraitViewParams);

        portraitOptParams = (RelativeLayout.LayoutParams) optLayout.getLayoutParams();
        // The operation layout stays screen wide (1080 in the example) and as tall as the video
        // (1056), centred. Its controls stay on screen while the wider video pans behind them.
        portraitOptParams.width = oriHeight;
        portraitOptParams.height = height;
        portraitOptParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        optLayout.setLayoutParams(portraitOptParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closes the ADAS dialog, resets the flash animations and swaps the layout, then posts
        // message 15 for the rest.
        super.onConfigurationChanged(newConfig);
        // 关闭ADAS调整Dialog
        dismissAdasDialog();
        FlashAnimationUtils.resetAll();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // This must run before setPortraitLayout, because dismissLandscapeDialog only acts
            // while isPortrait is still false and setPortraitLayout sets it to true.
            dismissLandscapeDialog();
            setPortraitLayout();
        }

        if (!CCGlobal.isOffLineMode) {
            slideSeekBar.setVisibility(View.INVISIBLE);
            // The rest of the orientation work is posted so that it runs after this callback
            // returns. In offline mode the seek bar is hidden and nothing restores it here.
            handler.sendEmptyMessage(15);
        }
    }

    private void handleConfigurationChanged() {
        // Entering landscape, this opens the option dialog. The dialog was dismissed when the page
        // last went to portrait, and toggleLandscapeOptDialog does nothing in portrait. With no
        // cached device, nothing opens.
        if (isPortrait) {
            slideSeekBar.setVisibility(View.VISIBLE);
            ViewTranslateUtils.translate(videoContainer, seekOffset);
            // Re-applies the portrait pan kept in seekOffset, since the landscape layout reset the
            // video translation to 0.
            ViewTranslateUtils.translate(optLayout, -seekOffset);
        } else {
            slideSeekBar.setVisibility(View.INVISIBLE);
            toggleLandscapeOptDialog();
        }
    }

    private void setLandscapeLayout() {
        isPortrait = false;
        headView.setVisibility(View.GONE);
        videoContainer.setLayoutParams(landscapeContainerParams);
        parentView.setLayoutParams(landscapeViewParams);
        // optLayout takes the same params object as parentView, so in landscape the controls cover
        // exactly the video area.
        optLayout.setLayoutParams(landscapeViewParams);
        // Only the video's pan is cleared. seekOffset is kept so handleConfigurationChanged can
        // apply it again on return to portrait.
        ViewTranslateUtils.translate(videoContainer, 0.0F);
        changeOrientationButton.setImageResource(R.drawable.selector_video_fullscreen_close);
        baseLineView.setBackgroundResource(R.mipmap.icon_adas_lan_base_line);
        bottomLayout.setBackgroundResource(R.color.color_transparent);
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen with no layout limits, so the video can cover the status bar area.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void toggleAdas() {
        // The base line's visibility is the on/off state of ADAS adjustment, and the header's left
        // label names the next action.
        if (baseLineView.getVisibility() != View.VISIBLE) { // 显示ADAS调整
            headView.setLeftStr(R.string.adas_regulate_cancel);
            // A new dialog is created on each open. dismissAdasDialog only closes the latest one.
            adasDialog = new RecorderAdasDialog(context);
            if (!isPortrait) {
                adasDialog.setLandscape(context);
            } else if (seekOffset != 0) { // 非默认位置，将视频、操作区置于中心位置并重置SeekBar
                // Centring matches progress 50, which seekListener maps to an offset of 0.
                ViewTranslateUtils.translate(videoContainer, 0.0F);
                ViewTranslateUtils.translate(optLayout, 0.0F);
                slideSeekBar.setProgress(50);
                seekOffset = 0;
            }
            adasDialog.show();
            baseLineView.setVisibility(View.VISIBLE);
        } else { // 关闭ADAS调整
            // Closing hides the line and resets the label but leaves adasDialog untouched.
            baseLineView.setVisibility(View.GONE);
            headView.setLeftStr(R.string.adas_regulate_title);
        }
    }

    /**
     * 关闭ADAS调整Dialog
     */
    private void dismissAdasDialog() {
        if (adasDialog != null && adasDialog.isShowing()) {
            adasDialog.dismiss();
        }
    }

    private void dismissLandscapeDialog() {
        if (!isPortrait) {
            if (landscapeOptDialog != null && landscapeOptDialog.isShowing()) {
                landscapeOptDialog.dismiss();
            }
        }
    }

    protected void openPlaybackActivity() {
        // No activity is started here. The host is asked to switchToPortraitTab, and nothing
        // happens when the fragment is detached.
        AbsMainActivity activity = (AbsMainActivity) getActivity();
        if (activity != null) {
            activity.switchToPortraitTab();
        }
    }

    private boolean isActivityVisible() {
        // The host must be an AbsMainActivity, and a detached fragment counts as not visible.
        AbsMainActivity activity = (AbsMainActivity) getActivity();
        return activity != null && activity.isLandscapeTabSelected();
    }

    /**
     * 弹出提示框
     */
    private void showTipsIfNeeded() {
        // Two flags hold the dialog back: the static dontShowAgain of the dialog class and the
        // saved setting. The dialog is built once and reused.
        if (!TipsWithCheckDialog.dontShowAgain && !DeviceSettings.isTipsDismissed(context)) {
            if (tipsDialog == null) {
                tipsDialog = new TipsWithCheckDialog(context);
            }
            tipsDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles both this page's views and the landscape dialog's buttons, which share this
        // listener; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.head_left_tv: // ADAS调节
                toggleAdas();
                break;

            case R.id.head_right_button: // 设置
                openActivity(MoreSettingActivity.class);
                break;

            case R.id.video_por_capture: // 竖屏抓图
            case R.id.video_lan_opt_capture: // 横屏抓图
                capturePicture();
                break;

            case R.id.video_por_record: // 录像
            case R.id.video_lan_opt_record:
                toggleRecord();
                break;

            case R.id.video_change_camera: // 切换摄像头
                changeCamera();
                break;

            case R.id.video_change_orientation: // 切换横竖屏
                toggleOrientation();
                break;

            case R.id.video_regulate_adas: // 调整ADAS
                // refreshDeviceUi shows this button only when the device supports OBD.
                openActivity(HUDShowActivity.class);
                break;

            case R.id.video_lan_opt_more: // 更多
            case R.id.video_more_view:
                openActivity(RecorderStatesActivity.class);
                break;

            case R.id.video_thumb_view: // 缩略图
            case R.id.video_lan_opt_thumb:
                openPlaybackActivity();
                break;

            case R.id.video_parentview: // 视频界面
                // Taps on the video toggle the landscape controls only while connected; in
                // portrait, toggleLandscapeOptDialog returns at once.
                if (CCGlobal.isDeviceConnect()) {
                    toggleLandscapeOptDialog();
                }
                break;

        }
    }

    private void capturePicture() {
        // A capture is requested only when the device status and storage checks both pass.
        if (CCGlobal.checkDeviceStatus() && CCGlobal.checkDevStorageEnough()) {
            CCGlobal.sendIOCtrlMsgToDevs(41056, 0L);
        }
    }

    private void toggleOrientation() {
        AbsMainActivity activity = (AbsMainActivity) getActivity();
        if (activity != null) {
            // Passes true from portrait and false from landscape; no layout is changed here.
            activity.setLandscape(isPortrait);
        }
    }

    private void toggleRecord() {
        if (CCGlobal.checkDeviceStatus() && CCGlobal.checkDevStorageEnough()) {
            int recordSwitch = CCGlobal.device.getRecord_switch();
            // The button sends the opposite of the cached switch. The cache itself changes only
            // when the 41019 reply reports success.
            CCGlobal.sendIOCtrlMsgToDevs(41018, CCGlobal.getOppValue(recordSwitch));
        }
    }

    private void updateRecordButton(int recordSwitch) {
        // Does nothing before onCreateView, so isRecording, the indicator and the landscape dialog
        // are not updated either.
        if (porRecordButton == null) {
            return;
        }
        if (recordSwitch == 0) { // 录制状态：0未录制，其他录制中
            porRecordButton.setImageResource(R.mipmap.icon_video_start);
            isRecording = false;
        } else {
            // Any non-zero switch counts as recording. isRecording is static, so the value is
            // shared by every instance.
            porRecordButton.setImageResource(R.mipmap.icon_video_stop);
            isRecording = true;
        }
        setRecordingIndicator(isRecording);
        if (this.landscapeOptDialog != null) {
            this.landscapeOptDialog.setRecordState(recordSwitch);
        }
    }

    private void changeCamera() {
        // Only the status check applies here, not the storage check. The 41015 reply then drives
        // the icon spin or the failure toast.
        if (CCGlobal.checkDeviceStatus()) {
            CCGlobal.sendIOCtrlMsgToDevs(41014, 0L);
        }
    }

    private void toggleLandscapeOptDialog() {
        // Returns at once in portrait or without a cached device. The dialog is built once, with
        // the context from onActivityCreated.
        if (isPortrait || CCGlobal.device == null) {
            return;
        }
        if (landscapeOptDialog == null) {
            landscapeOptDialog = new VideoLanOptDialog(context);
        }
        if (landscapeOptDialog.isShowing()) {
            landscapeOptDialog.dismiss();
        } else {
            landscapeOptDialog.show();
            // The listener and the record state are set on every show, so the dialog reflects the
            // current switch.
            landscapeOptDialog.setListener(this);
            landscapeOptDialog.setRecordState(CCGlobal.device.getRecord_switch());
            // Before any thumbnail has arrived, the dialog gets an empty URL.
            String imageUrl = thumbView.getTag() == null ? "" : (String) thumbView.getTag();
            landscapeOptDialog.setThumbUrl(imageUrl);
        }
    }

    /**
     * 拖动进度条时平移视频区域
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made in code, such as setProgress(50) in toggleAdas, are ignored, and so is
            // any change in landscape.
            if (!fromUser || !isPortrait) {
                return;
            }
            // The overflow is read from the container's current laid-out width each time. Integer
            // maths truncates: progress 49 with 797 of overflow gives 797/100 = 7 pixels.
            int extra = videoContainer.getWidth() - ScreenUtils.getScreenWidth(context);
            // Progress 50 is the centre and gives an offset of 0. With 797 pixels of overflow,
            // progress 0 gives 50*797/100 = 398, which shifts the video right, and progress 100
            // gives -398. The opposite shift moves the screen-wide operation layout back by the
            // same amount the video moves.
            seekOffset = (50 - progress) * extra / 100;
            ViewTranslateUtils.translate(videoContainer, seekOffset);
            ViewTranslateUtils.translate(optLayout, -seekOffset);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Downloads that are already queued are not stopped here. Only this page's callback is
        // removed.
        if (downloadManager != null) {
            downloadManager.unregister(TAG);
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * This handler is bound to the looper of the thread that creates the fragment. Message codes:
     * 5 is a device reply, 0 and 1 start and stop the stream, 15 handles the orientation change
     * that follows, and 16 starts the downloads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5: // 设备回复
                    handleDeviceResponse((IOCtrlReturnMsg) msg.obj);
                    break;

                case 0: // 开启视频流预览
                    startVideoStream();
                    break;

                case 1: // 关闭视频流预览
                    stopVideoStream();
                    break;

                // Refreshes the device controls, shows the seek bar in portrait and offers the
                // tips dialog.
                case MSG_REFRESH_DEVICE_UI:
                    refreshDeviceUi();
                    if (isPortrait) {
                        slideSeekBar.setVisibility(View.VISIBLE);
                    }
                    showTipsIfNeeded();
                    break;

                case 15: // 屏幕方向变化
                    handleConfigurationChanged();
                    break;

                case 16: // 开启下载服务
                    // With auto download off, only the route data request is sent, and no
                    // DownloadManager callbacks reach this page.
                    if (DeviceSettings.isAutoDownload(context)) { // 自动下载
                        startDownloadService();
                    }
                    // Skipped while RouteFileReceiver is already taking in route packets.
                    if (!RouteFileReceiver.receiving) { // 不在接收弧线数据
                        CCGlobal.sendIOCtrlMsgToDevs(41118, 0L);// 获取弧线数据
                    }
                    break;

            }
        }
    };

    @Override
    public void videoViewShow() {
        // Called by the helper once video shows. In offline mode, the device view flag, the UI and
        // the device all stay as they are.
        if (!CCGlobal.isOffLineMode) {
            // The device view is marked active and the UI refresh is posted to the handler thread.
            CCGlobal.isViewDevice = true;
            handler.sendEmptyMessage(MSG_REFRESH_DEVICE_UI);
            notifyRecordState(1);
        }
    }

    /**
     * The other helper callbacks need no action on this page.
     */
    @Override
    public void videoViewShotCutEnd() {
    }

    @Override
    public void videoViewShowing() {
    }

    @Override
    public void videoViewEnd() {

    }

    private void startVideoStream() {
        // The helper is created once and reused. The listener and the stream start are sent on
        // every call.
        if (videoViewHelper == null) {
            videoViewHelper = new UNVideoViewHelper(context, parentView, false);
            // Posted only when the helper is first created, so the download service starts once, 5
            // seconds after the first preview.
            handler.sendEmptyMessageDelayed(16, 5000L); // 延迟启动下载服务
        }
        videoViewHelper.setVideoViewListener(this);// 设置监听
        UNTool.getInstance().sendStartVideoStream(videoViewHelper, CCGlobal.deviceSid);// 开启视频预览
        // Read on every start, so a changed rotation setting applies from the next preview.
        int orientation = DeviceSettings.isVideoRotated(context) ? 4 : 0;
        UNTool.getInstance().sendVideoRotation(orientation); // 设置视频旋转角度
    }

    /**
     * 停止视频流预览
     */
    public void stopVideoStream() {
        // With enable 0, notifyRecordState sends at most the 41074 message and never the task
        // request.
        UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
        notifyRecordState(0);
    }

    private void startDownloadService() {
        // Registers under TAG so that onFileListLoaded or onFileListFailed reach this page, then
        // starts the manager.
        downloadManager = DownloadManager.getInstance();
        downloadManager.register(TAG, this);
        downloadManager.start();
    }

    // 通知设备预览状态，并在超过10秒未收到行程信息时重新请求
    private void notifyRecordState(int enable) {
        // The device is told the preview state only when OBD display is enabled.
        if (DeviceSettings.isSpeedDisplayEnabled(context)) {
            CCGlobal.sendIOCtrlMsgToDevs(41074, enable);
        }

        // 开车时获取行程ID和BoxID
        long currentTime = System.currentTimeMillis();
        // lastActivityTime starts at 0, so the first preview start always requests the task. After
        // that, the request is repeated only when no 41123 message has arrived for more than 10
        // seconds.
        if (enable > 0 && (currentTime - lastActivityTime) > 10 * 1000L) {
            // Example: a 41123 message at 100000 ms and a restart at 108000 ms give 8000 ms, so no
            // request is sent; a restart at 111000 ms gives 11000 ms and sends 41122.
            CCGlobal.sendIOCtrlMsgToDevs(41122, lastTaskId);
        }
    }

    @Override
    public void onFileListLoaded() {
        // Nothing is handed on when this page never started the service.
        if (downloadManager == null) {
            return;
        }
        // The list is taken now, on the callback's thread, and the Runnable later adds that same
        // list.
        final List<X1File> fileList = downloadManager.getFileList();
        // The list is read here, and the hand-off to DownloadQueue is run on the UI thread.
        // Unregistering right after makes this a one-shot callback per start.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadQueue.getInstance().addFiles(fileList); // 启动下载
            }
        });
        downloadManager.unregister(TAG);// 注销
    }

    @Override
    public void onFileListFailed() {
        // After a failure the page is unregistered. Message 16 is posted only once, so this
        // fragment does not start the service again.
        if (downloadManager != null) {
            downloadManager.unregister(TAG);// 注销
        }
    }
}
