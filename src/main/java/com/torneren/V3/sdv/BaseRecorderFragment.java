/*
 * Drives a camera's live-view recorder screen: it shows the device's video stream, lets the user
 * pick a capture mode from a sliding title strip, and sends record, photo and setting commands to
 * the device through CCGlobal. The mode button's tag holds the current mode index. Indices 0 and 1
 * are recording modes and 2 and above are photo modes, and most UI paths branch on that split.
 * Device state cached in CCGlobal.device is read to draw the UI, changed by the shortcut dialog,
 * and updated from device replies that arrive in onIOCtrlReturn. The video stream starts when the
 * fragment becomes visible and stops when it is hidden or paused, and each time it becomes visible
 * while connected the whole screen is redrawn from CCGlobal.device. Subclasses supply the video
 * helper, the mode titles, the default mode and the option strings for each setting type.
 */
package com.torneren.V3.sdv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.AbsMainActivity;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.anim.FlashAnimationUtils;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;
import com.meltelin.un.tool.video.VrRenderView;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public abstract class BaseRecorderFragment extends BaseFragment implements View.OnClickListener, ShortcutSettingDialog.OnShortcutChangeListener {
    protected TornerenHeadView headView;
    /**
     * Its tag holds the last thumbnail path from loadThumb; openFullScreen passes it on to the
     * full-screen activity.
     */
    protected ImageView thumbView;
    /**
     * Its tag holds the current mode index written by setCurrentMode and read by onClick,
     * refreshRecordState and openFullScreen; until the first setCurrentMode the tag is null and
     * callers fall back to their own defaults.
     */
    protected ImageView modeView;
    protected View recordingView;
    protected RelativeLayout videoParentView;
    protected TextView ratioView;
    /**
     * Built by the first createVideoView call and reused on later calls; while it is null,
     * setUserVisibleHint does no streaming or device refresh.
     */
    protected UNVideoViewHelper videoViewHelper;
    protected View controlPanel;
    protected View statusBar;
    protected View leftPanel;
    protected VrRenderView vrRenderView;

    private TextView recordingTimeView;
    private MagicIndicator magicIndicator;
    private TextView settingView;
    private TextView settingTagView;
    private ImageView takePhotoButton;
    /**
     * Created lazily by ensureShortcutDialog and reused for every setting type, so its screen
     * offset is fixed when it is first built.
     */
    private ShortcutSettingDialog shortcutDialog;
    private View settingLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every subclass shares this layout, so it must contain each view id looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_sdv_recorder_show, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = ViewUtils.findView(view, R.id.head_view);
        videoParentView = ViewUtils.findView(view, R.id.video_parentview);
        magicIndicator = ViewUtils.findView(view, R.id.magic_indicator);
        recordingView = ViewUtils.findView(view, R.id.recoding_view);
        recordingTimeView = ViewUtils.findView(view, R.id.recoding_time);
        ratioView = ViewUtils.findView(view, R.id.dvr_ratio_view);
        thumbView = ViewUtils.findView(view, R.id.dvr_thumb_view);
        modeView = ViewUtils.findView(view, R.id.dvr_current_mode);
        takePhotoButton = ViewUtils.findView(view, R.id.dvr_take_photo);
        settingView = ViewUtils.findView(view, R.id.dvr_setting);
        settingTagView = ViewUtils.findView(view, R.id.dvr_setting_tag);
        settingLayout = ViewUtils.findView(view, R.id.dvr_setting_layout);
        controlPanel = ViewUtils.findView(view, R.id.control_panel);
        leftPanel = ViewUtils.findView(view, R.id.left_panel);
        statusBar = ViewUtils.findView(view, R.id.status_bar);

        headView.setRightClickListener(this);
        thumbView.setOnClickListener(this);
        modeView.setOnClickListener(this);
        // The image level starts at 0, and the tag stays unset, until device state is applied
        // through setCurrentMode.
        modeView.setImageLevel(0);
        takePhotoButton.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // This runs after magicIndicator is bound, because setupNavigator attaches the navigator
        // to it.
        setupNavigator(view.getContext());
    }

    private void setupNavigator(final Context context) {
        // The titles and the default index are read once here, so a later change in the subclass's
        // list is not shown until the view is rebuilt.
        final List<String> list = getShortcutList(context);
        final int defaultIndex = getDefaultModeIndex();
        CommonNavigator commonNavigator = new CommonNavigator(context);
        commonNavigator.setSkimOver(true);

        // Half the screen width minus 10dp on both sides lets the first and last titles scroll to
        // the centre; on a 1080px-wide screen at density 3 this gives 540 - 30 = 510px of padding.
        int padding = UIUtil.getScreenWidth(context) / 2 - UIUtil.dip2px(context, 10);
        commonNavigator.setRightPadding(padding);
        commonNavigator.setLeftPadding(padding);
        CommonNavigatorAdapter adapter = new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // A null list yields an empty strip rather than a crash here.
                return list == null ? 0 : list.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setText(list.get(index));
                simplePagerTitleView.setTextSize(20);
                simplePagerTitleView.setNormalColor(Color.WHITE);
                // Only the title at defaultIndex skips this block: it gets no click listener, so
                // tapping it never changes mode, and it keeps the title view's default selected
                // colour.
                if (index != defaultIndex) {
                    simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.torneren_blue));
                    simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The call is not forced, so tapping the title of the mode already
                            // selected does nothing.
                            setCurrentMode(index, false);
                        }
                    });
                }
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator shape is drawn; the title colours alone mark the selected mode.
                return null;
            }
        };
        commonNavigator.setAdapter(adapter);
        magicIndicator.setNavigator(commonNavigator);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stream restarts on resume only if the fragment was visible before the pause and the
        // host activity still has the landscape tab selected.
        if (userVisible && isActivityTabSelected()) {
            setUserVisibleHint(true);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hiding the fragment stops the stream, and userVisible is then set back to true so that
        // onResume knows to start the stream again.
        if (userVisible) {
            setUserVisibleHint(false);
            userVisible = true;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Until a video helper exists, visibility changes neither start nor stop a stream, nor do
        // they refresh device state.
        if (videoViewHelper == null) {
            return;
        }
        if (isVisibleToUser) {
            startVideoStream();
        } else {
            stopVideoStream();
        }
        // The device refresh needs the fragment attached, because it touches resources and the
        // parent fragment.
        if (isVisibleToUser && isAdded()) {
            if (CCGlobal.isDeviceConnect()) {
                refreshDeviceState();
            } else {
                handleNotConnected();
            }
        }
    }

    private void startVideoStream() {
        // In offline mode no stream commands are sent, so visibility changes only affect the UI.
        if (!CCGlobal.isOffLineMode) {
            UNVideoViewHelper helper = createVideoView(getContext());
            Logger.debug("mVideoViewHelper.setVideoViewListener-------3");
            // The listener is cleared before the stream starts, so no earlier listener receives
            // callbacks from this stream.
            helper.setVideoViewListener(null);
            UNTool.getInstance().sendStartVideoStream(helper, CCGlobal.deviceSid);
            Logger.debug("startVideoStreamForOnResume");
        }
    }

    private void stopVideoStream() {
        if (!CCGlobal.isOffLineMode) {
            UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
            Logger.debug("stopVideoStreamForOnStop");
        }
    }

    private void handleNotConnected() {
        dismissShortcutDialog();
        // The parent is cast to RecorderParentFragment, so this fragment is meant to be nested in
        // that type; when it has no parent, nothing is reported.
        RecorderParentFragment fragment = (RecorderParentFragment) getParentFragment();
        if (fragment != null) {
            fragment.onDeviceDisconnected();
        }
    }

    private void refreshDeviceState() {
        // Delayed recording counts as active whenever the stored delay option is above 0. The
        // steps then run in order: record state, then a forced mode redraw using the stored mode
        // or mode 1, then the battery icon.
        boolean isVideoDelay = CCGlobal.device.getRecord_delayp() > 0;
        // 获取当前录制状态并更新状态
        refreshRecordState(CCGlobal.device.getRecord_switch(), CCGlobal.device.getRecord_sound(), isVideoDelay);
        // 更新当前切换的模式
        setCurrentMode(modeView.getTag() == null ? 1 : (int) modeView.getTag(), true);
        // 更新电量图标
        getBatteryLevel(CCGlobal.device.getBattery_percent());
    }

    /**
     * 更新当前录制状态
     *
     * @param record_switch 录制状态
     * @param record_sound  声音是否开启状态
     * @param isVideoDelay  是否处于延时录制状态
     */
    private void refreshRecordState(int record_switch, int record_sound, boolean isVideoDelay) {
        // 更新录制状态
        updateRecordState(record_switch);
        // 刷新录制声音提示
        onRecordSoundChanged(record_sound);
        Object tag = modeView.getTag();
        int index = 0;
        if (tag != null) {
            index = (int) tag;
        } else {
            // With no mode stored yet, an active delayed recording selects mode 0 and anything
            // else selects mode 1.
            if (record_switch > 0 && isVideoDelay) {
                index = 0;
            } else {
                index = 1;
            }
        }
        // The call is not forced, so it may return early when the mode is unchanged; the
        // visibility lines below then still apply the recording layout.
        setCurrentMode(index, false);
        if (record_switch > 0) {
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新录制状态
     */
    private void updateRecordState(int recordState) {
        // The layout is switched before the indicator is shown, so the mode strip and settings are
        // hidden in the same pass as the flashing indicator starts.
        onLayoutOffset(recordState);
        // 显示或隐藏录制动画
        showRecordingIndicator(recordState > 0);
    }

    protected void onLayoutOffset(int recordState) {
        if (recordState > 0) {
            magicIndicator.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
        } else {
            magicIndicator.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            takePhotoButton.setVisibility(View.INVISIBLE);
        }
        // 更改当前层级（是否显示录制中图标）
        int index = 1;
        // Without recording, the image level equals the stored mode, or 1 if none is stored; while
        // recording, it becomes recordState + 1, so a state of 1 gives level 2.
        Object tag = modeView.getTag();
        if (tag != null) {
            index = (int) tag;
        }
        if (recordState > 0) {
            index = recordState + 1;
        }
        modeView.setImageLevel(index);
    }

    /**
     * 显示录制动画
     *
     * @param recording 是否正在录制
     */
    protected void showRecordingIndicator(boolean recording) {
        if (recordingView == null) {
            return;
        }
        // The indicator is looked up on each call rather than cached; stopping clears its
        // animation, which matches the flashing started by FlashAnimationUtils.
        View indicatorView = ViewUtils.findView(recordingView, R.id.recoding_indicator_view);
        if (recording) {
            recordingView.setVisibility(View.VISIBLE);
            FlashAnimationUtils.startFlashing(indicatorView);
        } else {
            recordingView.setVisibility(View.GONE);
            indicatorView.clearAnimation();
        }
    }

    private void setOptionText(TextView view, int type, int selected) {
        String[] options = getSettingOptions(type);
        // An out-of-range selection shows blank text instead of throwing; with three options, a
        // selected value of 3 or -1 gives an empty label.
        if (ListUtils.isEmpty(options) || selected < 0 || selected >= options.length) {
            view.setText("");
        } else {
            view.setText(options[selected]);
        }
    }

    /**
     * 设置当前模式
     */
    private void setCurrentMode(int index, boolean force) {
        Object tag = modeView.getTag();
        // The redraw is skipped only when a mode is already stored, it equals index, and force is
        // false.
        if (tag == null || (int) tag != index || force) {
            // Calling both scroll and select moves the strip directly, because no pager drives
            // this indicator.
            magicIndicator.onPageScrolled(index, 0, 0);
            magicIndicator.onPageSelected(index);
            // Recording modes show the record-quality option in the ratio label, and photo modes
            // show the photo-quality option.
            if (index < 2) { // 设置录像设置参数
                setOptionText(ratioView, 2, CCGlobal.device.getRecord_quality());
            } else { // 设置拍照设置参数
                setOptionText(ratioView, 3, CCGlobal.device.getPhoto_quality());
            }
            // 录制中的录像模式统一显示层级 2
            int level = index > 2 || !isRecordEnabled() ? index : 2;
            // For example, while recording, mode 0 gets level 2 and mode 3 gets level 3; when not
            // recording, the level equals the mode index.
            modeView.setImageLevel(level);
            modeView.setTag(index);
            updateSettingPanel(index);
        }
    }

    private boolean isRecordEnabled() {
        // The null check lets setCurrentMode read this before any device data has been loaded.
        return CCGlobal.device != null && CCGlobal.device.getRecord_switch() > 0;
    }

    /**
     * 更新设置面板内容
     *
     * @param index 索引
     */
    private void updateSettingPanel(int index) {
        // Settings are shown by default; the check at the end swaps them for the photo button
        // while the device is recording.
        settingLayout.setVisibility(View.VISIBLE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        int resultInt = 0;
        // Indices with no case here, such as 2, keep the previous label and value text.
        switch (index) {
            case 0:
                settingTagView.setText(R.string.setting_shortcut_interval);
                resultInt = CCGlobal.device.getRecord_delayp();
                setOptionText(settingView, 1, resultInt);
                break;
            case 1:
                settingTagView.setText(R.string.setting_video_resolution);
                resultInt = CCGlobal.device.getRecord_quality();
                setOptionText(settingView, 2, resultInt);
                break;
            case 3:
                settingTagView.setText(R.string.setting_photo_quality);
                resultInt = CCGlobal.device.getPhoto_quality();
                setOptionText(settingView, 3, resultInt);
                break;
            case 4:
                settingTagView.setText(R.string.setting_shortcut_count_down);
                // Countdown, auto-shot interval and motion mode are stored 1-based on the device
                // but indexed from 0 in the option arrays, so a device value of 3 shows option 2
                // and a value of 0 is clamped to option 0.
                resultInt = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (resultInt < 0) {
                    resultInt = 0;
                }
                setOptionText(settingView, 4, resultInt);
                break;
            case 5:
                settingTagView.setText(R.string.setting_shortcut_interval);
                resultInt = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (resultInt < 0) {
                    resultInt = 0;
                }
                setOptionText(settingView, 5, resultInt);
                break;
            case 6:
                settingTagView.setText(R.string.setting_shortcut_frequency);
                resultInt = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (resultInt < 0) {
                    resultInt = 0;
                }
                setOptionText(settingView, 6, resultInt);
                break;
        }

        // This reads the device's stored switch, not an argument, so it follows whatever
        // CCGlobal.device holds at that moment.
        if (CCGlobal.device.getRecord_switch() > 0) {
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dvr_current_mode:
                // The mode button's tag is the current mode index stored by setCurrentMode;
                // tapping the button starts or stops recording, or takes a photo, in that mode.
                onModeClick((int) v.getTag());
                break;
            case R.id.dvr_setting_layout:
                // The dialog opened depends on the stored mode; mode 2 and any index outside 0, 1
                // and 3 to 6 opens nothing.
                showShortcutSettingFor((int) modeView.getTag());
                break;
            case R.id.dvr_take_photo:
                // The photo button passes index 0, which takePhoto clamps to photo mode 0.
                takePhoto(0);
                break;
            case R.id.dvr_thumb_view:
                switchToPortraitTab();
                break;
            case R.id.head_right_button:
                openActivity(MoreSettingActivity.class);
                break;
        }
    }

    protected void openFullScreen() {
        final Object modeTag = modeView.getTag();
        final Object thumbTag = thumbView.getTag();
        Intent intent = new Intent(getContext(), RecorderFullScreenActivity.class);
        // When no mode or thumbnail is stored, the full-screen activity gets mode 1 and, for the
        // thumbnail, an empty string.
        intent.putExtra("index", modeTag == null ? 1 : (int) modeTag);
        intent.putExtra("thumb", thumbTag == null ? "" : (String) thumbTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request code 100 is matched in onActivityResult, where an OK result switches the host to
        // its portrait tab.
        startActivityForResult(intent, 100);
    }

    protected void switchToPortraitTab() {
        AbsMainActivity activity = (AbsMainActivity) getActivity();
        if (activity != null) {
            activity.switchToPortraitTab();
        }
    }

    private boolean isActivityTabSelected() {
        AbsMainActivity activity = (AbsMainActivity) getActivity();
        if (activity != null) {
            // This fragment counts as on screen only while the host's landscape tab is selected;
            // with no activity attached, it reports false.
            return activity.isLandscapeTabSelected();
        }
        return false;
    }

    protected void onModeClick(int index) {
        // Same split as elsewhere: indices below 2 are recording modes and the rest are photo
        // modes.
        if (index < 2) {
            toggleRecord(index);
        } else {
            takePhoto(index);
        }
    }

    private void toggleRecord(int index) {
        // Nothing is sent unless CCGlobal's device status and storage checks both pass.
        if (!CCGlobal.checkDeviceStatus() || !CCGlobal.checkDevStorageEnough()) {
            return;
        }
        // The stored switch decides between stopping and starting; the UI itself changes later,
        // when the device's state replies arrive.
        if (CCGlobal.device.getRecord_switch() > 0) {
            Logger.debug("stop video record");
            CCGlobal.sendIOCtrlMsgToDevs(45066, 0L);
        } else {
            int delay = 0;
            // Only mode 0 starts recording with the value 1, the delayed recording that
            // refreshRecordState links to mode 0; mode 1 sends 0.
            if (index == 0) {
                delay = 1;
            }
            Logger.debug("start video record: value = " + delay);
            CCGlobal.sendIOCtrlMsgToDevs(45065, delay);
        }
    }

    protected void takePhoto(int index) {
        if (!CCGlobal.checkDeviceStatus() || !CCGlobal.checkDevStorageEnough()) {
            return;
        }
        // The photo mode sent is the mode index minus 3, clamped at 0, so index 5 sends 2 while
        // index 2, 3 or the button's 0 all send 0.
        int photoMode = index - 3;
        if (photoMode < 0) {
            photoMode = 0;
        }
        Logger.debug("start take photo: value = " + photoMode);
        CCGlobal.sendIOCtrlMsgToDevs(45064, photoMode);
    }

    private void showShortcutSettingFor(int index) {
        // Each case passes the dialog title, the option type for getSettingOptions, the device
        // command code and the current selection; cases 4 to 6 convert the 1-based device value to
        // a 0-based option index as updateSettingPanel does.
        switch (index) {
            case 0:
                showShortcutDialog(R.string.setting_shortcut_interval, 1, 41028, CCGlobal.device.getRecord_delayp());
                break;
            case 1:
                showShortcutDialog(R.string.setting_video_resolution, 2, 40961, CCGlobal.device.getRecord_quality());
                break;
            case 3:
                showShortcutDialog(R.string.setting_photo_quality, 3, 40965, CCGlobal.device.getPhoto_quality());
                break;
            case 4:
                int value = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (value < 0) {
                    value = 0;
                }
                showShortcutDialog(R.string.setting_shortcut_count_down, 4, 41036, value);
                break;
            case 5:
                value = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (value < 0) {
                    value = 0;
                }
                showShortcutDialog(R.string.setting_shortcut_interval, 5, 41038, value);
                break;
            case 6:
                value = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (value < 0) {
                    value = 0;
                }
                showShortcutDialog(R.string.setting_shortcut_frequency, 6, 41048, value);
                break;
        }
    }

    private void showShortcutDialog(int titleId, int shortcutId, int code, int selected) {
        // Any visible toast is cancelled first so that the unsupported notice or the dialog is not
        // covered by an older message.
        ToastUtils.cancel();
        String[] list = getSettingOptions(shortcutId);
        // A subclass returning null options for a type marks that setting as unsupported, and no
        // dialog is shown.
        if (list == null) {
            ToastUtils.show(R.string.toast_not_support_operation, false);
        } else {
            ensureShortcutDialog();
            // The background and options are set after show() is called on the dialog.
            shortcutDialog.show();
            shortcutDialog.setBackgroundRes(R.drawable.dialog_shortcut_setting_pro_bg);
            shortcutDialog.setOptions(titleId, list, code, selected);
        }
    }

    public void dismissShortcutDialog() {
        if (shortcutDialog != null && shortcutDialog.isShowing()) {
            shortcutDialog.dismiss();
        }
    }

    private void ensureShortcutDialog() {
        if (shortcutDialog == null) {
            shortcutDialog = new ShortcutSettingDialog(getActivity());
            int[] location = new int[2];
            settingTagView.getLocationOnScreen(location);
            // The dialog is offset by the distance from the setting label's top to the bottom of
            // the screen; with a 1920px-high screen and the label at y = 1700 the offset is 220.
            // It is measured only when the dialog is first created.
            int offset = ScreenUtils.getScreenHeight(getContext()) - location[1];
            shortcutDialog.setOffset(40, offset);
            shortcutDialog.setOnShortcutChangeListener(this);
        }
    }

    @Override
    public void onShortcutValueChanged(int selected, int code) {
        // Each case compares the picked option with the stored device value and does nothing when
        // they match; otherwise it updates the cache, the labels and the device, in that order.
        int preSelected = 0;
        switch (code) {
            case 40961:
                preSelected = CCGlobal.device.getRecord_quality();
                if (preSelected != selected) {
                    CCGlobal.device.setRecord_quality(selected);
                    setOptionText(settingView, 2, selected);
                    setOptionText(ratioView, 2, selected);
                    // Only record quality is converted with RecordQualityOptions.toDeviceValue
                    // before sending; the other settings send the option index or its 1-based
                    // form.
                    CCGlobal.sendIOCtrlMsgToDevs(code, RecordQualityOptions.toDeviceValue(selected));
                }
                break;
            case 40965:
                preSelected = CCGlobal.device.getPhoto_quality();
                if (preSelected != selected) {
                    CCGlobal.device.setPhoto_quality(selected);
                    setOptionText(settingView, 3, selected);
                    setOptionText(ratioView, 3, selected);
                    CCGlobal.sendIOCtrlMsgToDevs(code, selected);
                }
                break;
            case 41028:
                preSelected = CCGlobal.device.getRecord_delayp();
                if (preSelected != selected) {
                    CCGlobal.device.setRecord_delayp(selected);
                    // The delay setting refreshes only the settings label, because the ratio label
                    // shows quality options alone.
                    setOptionText(settingView, 1, selected);
                    CCGlobal.sendIOCtrlMsgToDevs(code, selected);
                }
                break;
            case 41036:
                preSelected = CCGlobal.device.getPhoto_timetakephotos();
                // The dialog gives a 0-based index while the device stores 1-based values, so
                // picking option 2 stores and sends 3, and the label still uses the 0-based index.
                int targetSelected = selected + 1;
                if (preSelected != targetSelected) {
                    CCGlobal.device.setPhoto_timetakephotos(targetSelected);
                    setOptionText(settingView, 4, selected);
                    CCGlobal.sendIOCtrlMsgToDevs(code, targetSelected);
                }
                break;
            case 41038:
                preSelected = CCGlobal.device.getPhoto_automatictakephotos();
                targetSelected = selected + 1;
                if (preSelected != targetSelected) {
                    CCGlobal.device.setPhoto_automatictakephotos(targetSelected);
                    setOptionText(settingView, 5, selected);
                    CCGlobal.sendIOCtrlMsgToDevs(code, targetSelected);
                }
                break;
            case 41048:
                preSelected = CCGlobal.device.getMotion_take_photo_mode();
                targetSelected = selected + 1;
                if (preSelected != targetSelected) {
                    CCGlobal.device.setMotion_take_photo_mode(targetSelected);
                    setOptionText(settingView, 6, selected);
                    CCGlobal.sendIOCtrlMsgToDevs(code, targetSelected);
                }
                break;
        }

    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg message) {
        // The device reply type selects the handler; payloads are decoded with the UNIOCtrlDefs
        // structures or read as text.
        switch (message.getIOCTRLType()) {
            case 41097: // 设备状态通知
                UNIOCtrlDefs.AW_cdr_state_notify notify = new UNIOCtrlDefs.AW_cdr_state_notify(message.getData());
                handleStateNotify(notify);
                break;
            case 41065:
                showRecordingIndicator(true);
                break;
            case 41066:
                showRecordingIndicator(false);
                break;
            case 45060: // 电量
                UNIOCtrlDefs.AW_cdr_cmd_resp status = new UNIOCtrlDefs.AW_cdr_cmd_resp(message.getData());
                CCGlobal.device.setBattery_percent(status.value);
                // The stored percent is always updated, but the icon is redrawn only when the
                // device is not charging, so the charging icon stays in place.
                if (CCGlobal.device.getBatter_charging() <= 0) {
                    getBatteryLevel(status.value);
                }
                break;
            case 41019:
                UNIOCtrlDefs.AW_cdr_cmd_resp recordSwitchResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(message.getData());
                // This applies only when the reply value is 0 and the fragment is visible; the
                // stored switch is replaced with CCGlobal.getOppValue of its old value, and that
                // result drives the layout.
                if (recordSwitchResp.value == 0 && getUserVisibleHint()) {
                    recordingTimeView.setText(R.string.torneren_device_recording);
                    // 设置录制中
                    int state = CCGlobal.getOppValue(CCGlobal.device.getRecord_switch());
                    CCGlobal.device.setRecord_switch(state);
                    updateRecordState(state);
                }
                break;
            case 45061: // 录制时间文本
                try {
                    // The payload is text for the recording time and is shown exactly as received.
                    final String time = new String(message.getData(), "utf-8");
                    if (recordingTimeView != null) {
                        recordingTimeView.setText(time);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 45062: // 缩略图路径
                try {
                    loadThumb(new String(message.getData(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 45069: // 充电状态
                // An empty payload is ignored; otherwise the charging flag is stored first, so
                // getBatteryLevel sees the new flag when it redraws with the last known percent.
                if (!ListUtils.isEmpty(message.getData())) {
                    status = new UNIOCtrlDefs.AW_cdr_cmd_resp(message.getData());
                    CCGlobal.device.setBatter_charging(status.value);
                    getBatteryLevel(CCGlobal.device.getBattery_percent());
                }
                break;
            case 40962:
            case 40966:
            case 41029:
            case 41037:
            case 41039:
            case 41049: // 快捷设置结果
                UNIOCtrlDefs.AW_cdr_cmd_resp resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(message.getData());
                // Only a result value of 0 shows the success toast; any other value is silent.
                if (resp.value == 0) {
                    ToastUtils.show(R.string.toast_set_success, true);
                }
                break;
        }
    }

    private void handleStateNotify(UNIOCtrlDefs.AW_cdr_state_notify notify) {
        // Notifications are dropped when no device has been loaded, since every case writes to
        // CCGlobal.device.
        if (notify == null || CCGlobal.device == null) {
            return;
        }
        switch (notify.enumType) {
            case 1: // 录制状态
                Logger.debug("CMD_NOTIFY_TYPE.STATE_NOTIFY_RECORD");
                // The record switch must be stored before setCurrentMode, because the icon level
                // there reads it through isRecordEnabled; when recording starts, the view is
                // forced to mode 1.
                updateRecordState(notify.value);
                CCGlobal.device.setRecord_switch(notify.value);
                if (notify.value > 0) {
                    setCurrentMode(1, true);
                }
                break;
            case 2: // 录制声音
                CCGlobal.device.setRecord_sound(notify.value);
                onRecordSoundChanged(notify.value);
                break;
            case 3: // obd 挂接状态
                CCGlobal.device.setHave_obd(notify.value);
                break;
            case 4: // 后车挂接状态
                CCGlobal.device.setHave_backcamera(notify.value);
                break;
            case 5: // 电池电量
                Logger.debug("battery = " + notify.value);
                CCGlobal.device.setBattery_percent(notify.value);
                getBatteryLevel(notify.value);
                break;
            case 8: // 充电状态
                CCGlobal.device.setBatter_charging(notify.value);
                getBatteryLevel(CCGlobal.device.getBattery_percent());
                break;
            case 9: // 当前录制时间
                Logger.debug("record time = " + notify.value);
                CCGlobal.device.setCurRecordTime(notify.value);
                // The time value is stored on the device and formatted for display with
                // DateUtils.formatDuration.
                String time = DateUtils.formatDuration(notify.value);
                if (recordingTimeView != null) {
                    recordingTimeView.setText(time);
                }
                break;
        }
    }

    private void loadThumb(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        // The path is stored on the thumbnail view before loading, so openFullScreen can pass it
        // on even while the image is still loading.
        thumbView.setTag(path);
        // The device host is put in front of the path to form the image URL, and ImageLoader loads
        // it into the view.
        String url = CCGlobal.getDeviceHost() + path;
        ImageLoader.getInstance().displayImage(url, thumbView, ImageUtil.getColorBgOptions());
    }

    protected int getBatteryLevel(int batterLevel) {
        int level = 0;
        // Charging wins over any percentage and gives level 7; otherwise 35 gives level 3 and 99
        // gives 6, while any value over 99, such as 100, falls to level 0.
        if (CCGlobal.device.getBatter_charging() > 0) {
            level = 7; // 7为充电
        } else if (batterLevel <= 10) {
            level = 1;
        } else if (batterLevel <= 20) {
            level = 2;
        } else if (batterLevel <= 40) {
            level = 3;
        } else if (batterLevel <= 60) {
            level = 4;
        } else if (batterLevel <= 80) {
            level = 5;
        } else if (batterLevel <= 99) {
            level = 6;
        } else {
            level = 0;
        }
        headView.setLeftImageLevel(level);
        return level;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the full-screen request opened by openFullScreen is handled; an OK result moves the
        // host to its portrait tab.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            switchToPortraitTab();
        }
    }


    public UNVideoViewHelper createVideoView(Context context) {
        // The helper is built once through the subclass factory; later calls reuse it and call
        // initRender again, which also works after releaseVideoView.
        if (videoViewHelper == null) {
            videoViewHelper = createVideoViewHelper(context);
        } else {
            videoViewHelper.initRender();
        }
        // The render view is re-read on every call so the field matches the helper's current
        // renderer.
        vrRenderView = videoViewHelper.getVrRenderView();
        return videoViewHelper;
    }

    public void releaseVideoView() {
        // The helper field is kept after release, so a later createVideoView re-initialises the
        // same helper rather than building a new one.
        if (videoViewHelper != null) {
            videoViewHelper.setVideoViewListener(null);
            videoViewHelper.setVideoViewShow(false);
            videoViewHelper.destroyViews();
        }
    }

    /**
     * Called only on the first createVideoView; the returned helper is kept for the fragment's
     * lifetime.
     */
    protected abstract UNVideoViewHelper createVideoViewHelper(Context context);

    /**
     * Titles for the mode strip, where a title's position is the mode index used throughout;
     * indices below 2 are recording modes.
     */
    protected abstract List<String> getShortcutList(Context context);

    /**
     * The title at this index is not clickable in the mode strip.
     */
    protected abstract int getDefaultModeIndex();

    /**
     * The types used here are 1 for the record delay, 2 for record quality, 3 for photo quality, 4
     * for the countdown, 5 for the auto-shot interval and 6 for the motion mode; a null array
     * makes the dialog show the unsupported notice.
     */
    protected abstract String[] getSettingOptions(int type);

    /**
     * Hook for subclasses, called with the device's record-sound value during a full refresh and
     * on sound notifications; it does nothing by default.
     */
    protected void onRecordSoundChanged(int sound) {
    }

}
