/*
 * Runs a full-screen live view for a connected camera device. It starts the video stream on resume
 * and stops it on pause, on back and on disconnect replies, and it mirrors the cached device state
 * in CCGlobal.device onto the record, mute, battery and mode indicators. Controls stay inactive
 * until the video helper reports the view as shown: that callback posts MSG_INIT_VIEWS, and its
 * handling reads the intent, refreshes the views, binds the click listeners and hides the loading
 * layout. User actions and shortcut dialog choices go to the device as set commands, while replies
 * and notifications arrive in onIOCtrlReturn, which updates the cache and the views. The mode
 * view's tag holds the selected shortcut page, and several methods share it.
 */
package com.torneren.V3.sdv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.anim.FlashAnimationUtils;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.BezierPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Acts as its own click listener and video view listener, so every tap and every stream event is
 * routed back into this activity.
 */
public class RecorderFullScreenActivity extends TornerenBaseActivity implements View.OnClickListener, UNVideoViewHelper.UNVideoViewListener {

    /**
     * Message posted by videoViewShow after a 100 ms delay; its handling runs the deferred setup
     * in onHandleMessage.
     */
    private final static int MSG_INIT_VIEWS = 100;

    /**
     * Owns the video view inside video_parentview; it starts hidden and is hidden again whenever
     * the stream stops.
     */
    private UNVideoViewHelper videoViewHelper;
    /**
     * modeView's tag stores the current shortcut page index, and its image level shows either that
     * page or the recording state.
     */
    private ImageView muteStateView, thumbView, modeView;
    private ImageView takePhotoButton;
    private TextView settingTag, settingValue;
    private View settingLayout, recordingView;
    private TextView recordingTime, ratioView;
    private MagicIndicator magicIndicator;

    private TornerenLoadingLayout loadingLayout;
    private View gridLine;
    private ImageView batteryIcon;

    private ShortcutSettingDialog shortcutDialog;

    /**
     * Local copy of whether the device is recording, so setRecordingState swaps the panel only
     * when the state changes; selectShortcutPage also reads it to pick the mode image level.
     */
    private boolean isRecording = false;
    /**
     * True between onResume and onPause; mute replies that arrive while it is false are ignored
     * and leave the cache unchanged.
     */
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up here, but click listeners are bound only when MSG_INIT_VIEWS is
        // handled, so taps do nothing while the loading layout is showing.
        setContentView(R.layout.activity_recorder_fullscreen);

        magicIndicator = ViewUtils.findView(this, R.id.magic_indicator);
        // magicIndicator must be found before initNavigator, which attaches the navigator to it.
        initNavigator();

        muteStateView = ViewUtils.findView(this, R.id.dvr_mute_state);
        thumbView = ViewUtils.findView(this, R.id.dvr_lan_thumb_view);
        modeView = ViewUtils.findView(this, R.id.dvr_lan_current_mode);
        modeView.setImageLevel(0);
        batteryIcon = ViewUtils.findView(this, R.id.dvr_batter_icon);
        batteryIcon.setImageLevel(0);
        takePhotoButton = ViewUtils.findView(this, R.id.dvr_take_photo);

        settingLayout = ViewUtils.findView(this, R.id.dvr_setting_layout);
        settingTag = ViewUtils.findView(this, R.id.dvr_setting_tag);
        settingValue = ViewUtils.findView(this, R.id.dvr_setting);
        gridLine = ViewUtils.findView(this, R.id.video_sudoku_line);
        ratioView = ViewUtils.findView(this, R.id.dvr_ratio_view);

        initVideoView();

        recordingView = ViewUtils.findView(this, R.id.recoding_view);
        recordingTime = ViewUtils.findView(this, R.id.recoding_time);
        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        // The loading layout stays visible until the deferred setup sets it to GONE.
        loadingLayout.showLoading();
    }

    /**
     * Creates the helper with this activity as listener, so videoViewShow later triggers the
     * deferred setup; the view starts hidden until the stream is shown.
     */
    private void initVideoView() {
        RelativeLayout relativeLayout = ViewUtils.findView(this, R.id.video_parentview);
        videoViewHelper = new UNVideoViewHelper(this, relativeLayout, false);
        videoViewHelper.setVideoViewListener(this);
        videoViewHelper.setVideoViewShow(false);
    }

    /**
     * Builds the title strip from the array_setting_shortcut strings; a title's position is the
     * page index used by selectShortcutPage, updateSettingPanel and showShortcutSetting.
     */
    private void initNavigator() {
        final List<String> titles = Arrays.asList(getResources().getStringArray(R.array.array_setting_shortcut));
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setSkimOver(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(titles.get(index));
                titleView.setNormalColor(Color.WHITE);
                titleView.setTextSize(20.0F);
                // The title at index 2 gets no selected color and no click listener, so it cannot
                // be picked from the strip; updateSettingPanel and showShortcutSetting have no
                // case for 2 either.
                if (index != 2) {
                    titleView.setSelectedColor(getResources().getColor(R.color.torneren_blue));
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectShortcutPage(index);
                        }
                    });
                }
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                BezierPagerIndicator indicator = new BezierPagerIndicator(context);
                // Places the Bezier indicator 33 dp down, converted to pixels for the current
                // screen density.
                indicator.setYOffset(UIUtil.dip2px(context, 33.0));
                indicator.setColors(getResources().getColor(R.color.torneren_blue));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
    }

    /**
     * Called only during the deferred setup; every listener sends the tap to onClick, which
     * switches on the view id.
     */
    private void bindClickListeners() {
        muteStateView.setOnClickListener(this);
        ViewUtils.setClickListener(this, R.id.change_lan_por, this);
        ViewUtils.setClickListener(this, R.id.grid_indicate, this);
        ViewUtils.setClickListener(this, R.id.dvr_lan_set, this);
        thumbView.setOnClickListener(this);
        modeView.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    /**
     * Applies a record and a mute state, then re-selects the page from the mode tag, or page 1 if
     * no page has been chosen. When the tag is set, selectShortcutPage returns at once because the
     * index equals the tag, so only the record and mute views change.
     */
    private void refreshViews(int recordState, int muteState) {
        Logger.debug("refreshViews : record = " + recordState + "; mute = " + muteState);
        updateRecordState(recordState);
        updateMuteState(muteState);
        Object modeTag = modeView.getTag();
        int curMode = modeTag == null ? 1 : (int) modeTag;
        selectShortcutPage(curMode);
    }

    /**
     * Shared by refreshes, replies and notifications; any positive record state counts as
     * recording.
     */
    private void updateRecordState(int recordState) {
        setRecordingState(recordState);
        showRecordingIndicator(recordState > 0);
    }

    /**
     * The mute icon's image level is the raw sound value; nothing changes while CCGlobal.device is
     * null.
     */
    private void updateMuteState(int muteState) {
        if (CCGlobal.device != null) {
            muteStateView.setImageLevel(muteState);
        }
    }

    private void setRecordingState(int recordState) {
        // Returns when the sign of the new state matches the flag, so states 1 and 2 in a row
        // leave the panel and image untouched.
        if (isRecording == (recordState > 0)) {
            return;
        }
        isRecording = recordState > 0;
        // While recording, the shortcut strip and setting panel give way to the photo button; when
        // recording stops they come back.
        if (isRecording) {
            magicIndicator.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
        } else {
            magicIndicator.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            takePhotoButton.setVisibility(View.INVISIBLE);
        }
        Object modeTag = modeView.getTag();
        int curMode = modeTag == null ? 1 : (int) modeTag;
        // Recording state r shows image level r + 1, so state 1 gives level 2; when not recording
        // the level is the current page, defaulting to 1.
        int modeLevel = recordState > 0 ? (recordState + 1) : curMode;
        modeView.setImageLevel(modeLevel);
    }

    /**
     * Shows the recording label and flashes its indicator, or hides the label and clears the
     * animation; does nothing while recordingView is null.
     */
    private void showRecordingIndicator(boolean isShown) {
        if (recordingView == null) {
            return;
        }
        View indicator = ViewUtils.findView(recordingView, R.id.recoding_indicator_view);
        if (isShown) {
            recordingView.setVisibility(View.VISIBLE);
            FlashAnimationUtils.startFlashing(indicator);
        } else {
            recordingView.setVisibility(View.GONE);
            indicator.clearAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // The stream is started each time the screen comes to the front and stopped in onPause, so
        // it runs only while this screen is visible.
        UNTool.getInstance().sendStartVideoStream(videoViewHelper, CCGlobal.deviceSid);
        refreshViews(CCGlobal.device.getRecord_switch(), CCGlobal.device.getRecord_sound());
        updateBattery(CCGlobal.device.getBattery_percent(), CCGlobal.device.getBatter_charging() > 0);
        if (CCGlobal.device.getRecord_switch() > 0) {
            // The elapsed record time is filled in only when the cache says recording is on; later
            // updates come from time notifications.
            showRecordTime(CCGlobal.device.getCurRecordTime());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag before stopping makes late mute replies skip the cache update and
        // toast.
        isResumed = false;
        stopVideoStream();
    }

    private void selectShortcutPage(int index) {
        Object modeTag = modeView.getTag();
        // Selecting the page that is already current does nothing, including the setting panel
        // redraw.
        if (modeTag != null && ((int) modeTag == index)) {
            return;
        }
        // Moves the indicator by calling its scroll and selection callbacks directly with zero
        // offset, without a pager behind it.
        magicIndicator.onPageScrolled(index, 0, 0);
        magicIndicator.onPageSelected(index);
        // Pages 0 and 1 show the video resolution in ratioView; pages 2 and above show the photo
        // quality.
        if (index < 2) {
            setOptionText(ratioView, RecordQualityOptions.getOptions(), CCGlobal.device.getRecord_quality());
        } else {
            showOptionText(ratioView, R.array.array_photo_quality, CCGlobal.device.getPhoto_quality());
        }
        // While recording, pages up to 2 show the level of page 2
        int modeLevel = (index > 2 || !isRecording) ? index : 2;
        modeView.setImageLevel(modeLevel);
        // The tag is written after the early-return check, and onClick reads it to decide which
        // action and which shortcut dialog belong to the current page.
        modeView.setTag(index);
        updateSettingPanel(index);
    }

    /**
     * Shows the label and current value of the page's setting. Visibility is first reset to the
     * setting panel, then switched to the photo button if the cache says recording is on; page 2
     * matches no case and leaves the label and value as they were.
     */
    private void updateSettingPanel(int index) {
        settingLayout.setVisibility(View.VISIBLE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        switch (index) {
            case 0:
                settingTag.setText(R.string.setting_shortcut_interval);
                // The delay value is used directly as an array index, unlike the photo settings
                // below.
                int delayTime = CCGlobal.device.getRecord_delayp();
                showOptionText(settingValue, R.array.array_record_delay_time, delayTime);
                break;
            case 1:
                settingTag.setText(R.string.setting_video_resolution);
                setOptionText(settingValue, RecordQualityOptions.getOptions(), CCGlobal.device.getRecord_quality());
                break;
            case 3:
                settingTag.setText(R.string.setting_photo_quality);
                int quality = CCGlobal.device.getPhoto_quality();
                showOptionText(settingValue, R.array.array_photo_quality, quality);
                break;
            case 4:
                settingTag.setText(R.string.setting_shortcut_count_down);
                // The device stores this option 1-based while the array is 0-based: a stored 3
                // shows entry 2, and a stored value of 0 or less is clamped to entry 0.
                int countdownSelected = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (countdownSelected < 0) {
                    countdownSelected = 0;
                }
                showOptionText(settingValue, R.array.array_capture_timing, countdownSelected);
                break;
            case 5:
                settingTag.setText(R.string.setting_shortcut_interval);
                int intervalSelected = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (intervalSelected < 0) {
                    intervalSelected = 0;
                }
                showOptionText(settingValue, R.array.array_capture_auto, intervalSelected);
                break;
            case 6:
                settingTag.setText(R.string.setting_shortcut_frequency);
                int frequencySelected = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (frequencySelected < 0) {
                    frequencySelected = 0;
                }
                showOptionText(settingValue, R.array.array_capture_motion, frequencySelected);
                break;
            default:
                break;
        }
        if (CCGlobal.device.getRecord_switch() > 0) {
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the string array for the resource id and shows the entry at valueIndex.
     */
    private void showOptionText(TextView textView, int arrayId, int valueIndex) {
        setOptionText(textView, getResources().getStringArray(arrayId), valueIndex);
    }

    /**
     * Empty arrays and out-of-range or negative indexes clear the text instead of throwing, so
     * index 5 on a 5-entry array shows an empty string.
     */
    private void setOptionText(TextView textView, String[] options, int valueIndex) {
        if (ListUtils.isEmpty(options) || valueIndex < 0 || valueIndex >= options.length) {
            textView.setText("");
        } else {
            textView.setText(options[valueIndex]);
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT_VIEWS:
                // initFromIntent writes the mode tag before refreshViews reads it, so refreshViews
                // keeps the page from the intent instead of falling back to page 1.
                initFromIntent();
                refreshViews(CCGlobal.device.getRecord_switch(), CCGlobal.device.getRecord_sound());
                bindClickListeners();
                // Hiding the loading layout last means the screen only becomes usable once state
                // is drawn and the listeners are bound.
                loadingLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The intent's "index" extra picks the starting page, defaulting to 1; the "thumb" extra is a
     * path relative to the device host.
     */
    private void initFromIntent() {
        int curMode = getIntent().getIntExtra("index", 1);
        String thumbUrl = getIntent().getStringExtra("thumb");
        selectShortcutPage(curMode);
        loadThumb(thumbUrl);
    }

    /**
     * Null or empty paths are skipped; otherwise the device host is prefixed to the path and
     * ImageLoader loads it into the thumbnail view asynchronously.
     */
    private void loadThumb(String thumbUrl) {
        if (!StringUtils.isEmpty(thumbUrl)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            thumbUrl = CCGlobal.getDeviceHost() + thumbUrl;
            imageLoader.displayImage(thumbUrl, thumbView, ImageUtil.getColorBgOptions());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dvr_lan_thumb_view:
                // Tapping the thumbnail finishes with RESULT_OK, while the orientation button
                // further down finishes without setting a result.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.dvr_lan_current_mode:
                // The tag is the current page, so pages 0 and 1 toggle recording and pages 2 and
                // above take a photo.
                selectMode((int) v.getTag());
                break;
            case R.id.change_lan_por:
                finish();
                break;
            case R.id.grid_indicate:
                toggleGrid((ImageView) v);
                break;
            case R.id.dvr_lan_set:
                openActivity(MoreSettingActivity.class);
                break;
            case R.id.dvr_mute_state:
                toggleMute();
                break;
            case R.id.dvr_take_photo:
                // The photo button passes mode 0, which takePhoto sends as photo mode 0.
                takePhoto(0);
                break;
            case R.id.dvr_setting_layout:
                // Opens the dialog for the setting of the page stored in the mode tag.
                showShortcutSetting((int) modeView.getTag());
                break;
            default:
                break;
        }
    }

    /**
     * The grid icon's image level follows the grid: 1 when the lines are shown, 0 when hidden.
     */
    private void toggleGrid(ImageView gridIcon) {
        if (gridLine.getVisibility() == View.VISIBLE) {
            gridLine.setVisibility(View.INVISIBLE);
            gridIcon.setImageLevel(0);
        } else {
            gridLine.setVisibility(View.VISIBLE);
            gridIcon.setImageLevel(1);
        }
    }

    /**
     * Hides the video view and sends the stop request for the current session; it runs on pause,
     * on back and on disconnect replies, so one close can reach it more than once.
     */
    private void stopVideoStream() {
        if (videoViewHelper != null) {
            videoViewHelper.setVideoViewShow(false);
        }
        UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
    }

    /**
     * Modes below 2 are recording pages and go to toggleRecord; the rest take a photo.
     */
    private void selectMode(int mode) {
        if (mode < 2) {
            toggleRecord(mode);
        } else {
            takePhoto(mode);
        }
    }

    /**
     * Sends CCGlobal.getOppValue of the cached sound value; the cache itself is flipped only when
     * onIOCtrlReturn sees a successful 40974 reply while resumed.
     */
    private void toggleMute() {
        if (CCGlobal.checkDeviceStatus()) {
            sendSetCommand(40973, CCGlobal.getOppValue(CCGlobal.device.getRecord_sound()));
        }
    }

    private void takePhoto(int mode) {
        if (CCGlobal.checkDeviceStatus() && CCGlobal.checkDevStorageEnough()) {
            // Mode m sends m - 3, so page 4 sends 1 and page 3 sends 0; modes below 3 are clamped
            // to 0.
            int photoMode = mode - 3;
            if (photoMode < 0) {
                photoMode = 0;
            }
            sendSetCommand(45064, photoMode);
        }
    }

    /**
     * Stops recording if it is running, otherwise starts it.
     *
     * @param mode 0 sends 1 as the start value, any other mode sends 0
     */
    private void toggleRecord(int mode) {
        // Does nothing unless the device status and storage checks pass; the cached record switch
        // picks between the stop and start commands, and the cache is flipped only when the 41019
        // reply reports success.
        if (CCGlobal.checkDeviceStatus() && CCGlobal.checkDevStorageEnough()) {
            if (CCGlobal.device.getRecord_switch() > 0) {
                sendSetCommand(45066, 0);
            } else {
                sendSetCommand(45065, (mode == 0 ? 1 : 0));
            }
        }
    }

    /**
     * Opens the dialog for the page's setting together with the command the dialog hands back on a
     * choice. The 1-based device values are shifted to 0-based indexes and clamped at 0; page 2
     * and unknown pages open nothing.
     */
    private void showShortcutSetting(int index) {
        int valueSelected;
        switch (index) {
            case 0:
                // The delay setting is passed as stored, because its array index and device value
                // are the same.
                showShortcutDialogWithRes(R.string.setting_shortcut_interval, R.array.array_record_delay_time,
                        41028, CCGlobal.device.getRecord_delayp());
                break;
            case 1:
                valueSelected = CCGlobal.device.getRecord_quality();
                showShortcutDialog(R.string.setting_video_resolution, RecordQualityOptions.getOptions(),
                        40961, valueSelected);
                break;
            case 3:
                showShortcutDialogWithRes(R.string.setting_photo_quality, R.array.array_photo_quality,
                        40965, CCGlobal.device.getPhoto_quality());
                break;
            case 4:
                valueSelected = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (valueSelected < 0) {
                    valueSelected = 0;
                }
                showShortcutDialogWithRes(R.string.setting_shortcut_count_down, R.array.array_capture_timing,
                        41036, valueSelected);
                break;
            case 5:
                valueSelected = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (valueSelected < 0) {
                    valueSelected = 0;
                }
                showShortcutDialogWithRes(R.string.setting_shortcut_interval, R.array.array_capture_auto,
                        41038, valueSelected);
                break;
            case 6:
                valueSelected = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (valueSelected < 0) {
                    valueSelected = 0;
                }
                showShortcutDialogWithRes(R.string.setting_shortcut_frequency, R.array.array_capture_motion,
                        41048, valueSelected);
                break;
        }
    }

    /**
     * Receives the chosen option index and the command the dialog was opened with. Each branch
     * acts only when the choice differs from the cache, and it updates the cache and labels before
     * sending, so the view changes without waiting for a reply.
     */
    private ShortcutSettingDialog.OnShortcutChangeListener dialogListener = new ShortcutSettingDialog.OnShortcutChangeListener() {
        @Override
        public void onShortcutValueChanged(int valueSelected, int cmd) {
            switch (cmd) {
                case 41028:
                    if (CCGlobal.device.getRecord_delayp() != valueSelected) {
                        CCGlobal.device.setRecord_delayp(valueSelected);
                        showOptionText(settingValue, R.array.array_record_delay_time, valueSelected);
                        sendSetCommand(cmd, valueSelected);
                    }
                    break;
                case 40961:
                    if (CCGlobal.device.getRecord_quality() != valueSelected) {
                        CCGlobal.device.setRecord_quality(valueSelected);
                        setOptionText(settingValue, RecordQualityOptions.getOptions(), valueSelected);
                        // ratioView shows the resolution on the video pages, so it is updated
                        // along with the setting label.
                        setOptionText(ratioView, RecordQualityOptions.getOptions(), valueSelected);
                        // The cache keeps the option index, but the device is sent the value
                        // RecordQualityOptions.toDeviceValue returns for it.
                        sendSetCommand(cmd, RecordQualityOptions.toDeviceValue(valueSelected));
                    }
                    break;
                case 40965:
                    if (CCGlobal.device.getPhoto_quality() != valueSelected) {
                        CCGlobal.device.setPhoto_quality(valueSelected);
                        showOptionText(settingValue, R.array.array_photo_quality, valueSelected);
                        // ratioView shows photo quality on the photo pages, so it changes too.
                        showOptionText(ratioView, R.array.array_photo_quality, valueSelected);
                        sendSetCommand(cmd, valueSelected);
                    }
                    break;
                case 41036:
                    // These settings are stored and sent 1-based: picking index 0 stores and sends
                    // 1, and the comparison uses the same offset.
                    if (CCGlobal.device.getPhoto_timetakephotos() != valueSelected + 1) {
                        CCGlobal.device.setPhoto_timetakephotos(valueSelected + 1);
                        showOptionText(settingValue, R.array.array_capture_timing, valueSelected);
                        sendSetCommand(cmd, valueSelected + 1);
                    }
                    break;
                case 41038:
                    if (CCGlobal.device.getPhoto_automatictakephotos() != valueSelected + 1) {
                        CCGlobal.device.setPhoto_automatictakephotos(valueSelected + 1);
                        showOptionText(settingValue, R.array.array_capture_auto, valueSelected);
                        sendSetCommand(cmd, valueSelected + 1);
                    }
                    break;
                case 41048:
                    if (CCGlobal.device.getMotion_take_photo_mode() != valueSelected + 1) {
                        CCGlobal.device.setMotion_take_photo_mode(valueSelected + 1);
                        showOptionText(settingValue, R.array.array_capture_motion, valueSelected);
                        sendSetCommand(cmd, valueSelected + 1);
                    }
                    break;
            }
        }

    };

    @Override
    protected void onBackAction() {
        super.onBackAction();
        // Stops the stream before finishing so the device is not left streaming to a closed
        // screen.
        stopVideoStream();
        finish();
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg result) {
        // A null reply is ignored.
        if (result == null) {
            return;
        }
        int type = result.getIOCTRLType();
        byte[] data = result.getData();
        UNIOCtrlDefs.AW_cdr_cmd_resp rsp;
        Logger.debug("type = " + Integer.toHexString(type));
        switch (type) {
            // Any of these three types stops the stream and closes the screen.
            case 841:
            case UNIOCtrlDefs.IOTYPE_OFF_LINE:
            case 8196:
                stopVideoStream();
                finish();
                break;
            // response to starting or stopping a recording
            case 41019:
                rsp = new UNIOCtrlDefs.AW_cdr_cmd_resp(data);
                // A response value of 0 counts as success; only then is the cached record switch
                // flipped and the panel redrawn, with the time label reset to the recording text
                // until the next time notification.
                if (rsp.value == 0) {
                    recordingTime.setText(R.string.torneren_device_recording);
                    int recordState = CCGlobal.getOppValue(CCGlobal.device.getRecord_switch());
                    CCGlobal.device.setRecord_switch(recordState);
                    updateRecordState(recordState);
                }
                break;
            // response to toggling the record sound
            case 40974:
                rsp = new UNIOCtrlDefs.AW_cdr_cmd_resp(data);
                if (rsp.value == 0) {
                    // Skipped while paused, which also leaves the cached sound value unchanged.
                    if (isResumed) {
                        int muteState = CCGlobal.getOppValue(CCGlobal.device.getRecord_sound());
                        CCGlobal.device.setRecord_sound(muteState);
                        updateMuteState(muteState);
                        showToast(R.string.toast_set_success, true);
                    }
                }
                break;
            case 41013:
                // A full configuration payload replaces the saved config, then the record and mute
                // state are redrawn from it.
                UNIOCtrlDefs.AW_cdr_net_config_cdr deviceInf = new UNIOCtrlDefs.AW_cdr_net_config_cdr(data);
                CCGlobal.saveConfig(deviceInf);
                refreshViews(deviceInf.record_switch, deviceInf.mute);
                break;
            // path of a new thumbnail
            case 45062:
                try {
                    // The payload bytes are decoded as UTF-8 into a path relative to the device
                    // host.
                    String thumb = new String(data, "UTF-8");
                    loadThumb(thumb);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 45063:
                // This type makes the screen request the device state again.
                queryDeviceState();
                break;
            case 41097:
                handleStateNotify(new UNIOCtrlDefs.AW_cdr_state_notify(data));
                break;
            case 41072:
                finish();
                break;
        }
    }

    /**
     * Maps battery percent to an icon level: charging wins with 7, then 1 up to 10%, 2 up to 20%,
     * 3 up to 40%, 4 up to 60%, 5 up to 80%, 6 up to 99%, and 0 for 100% or more. For example, 45%
     * while not charging gives level 4.
     */
    private void updateBattery(int batteryPercent, boolean isCharging) {
        int level;
        if (isCharging) {
            level = 7;
        } else if (batteryPercent <= 10) {
            level = 1;
        } else if (batteryPercent <= 20) {
            level = 2;
        } else if (batteryPercent <= 40) {
            level = 3;
        } else if (batteryPercent <= 60) {
            level = 4;
        } else if (batteryPercent <= 80) {
            level = 5;
        } else if (batteryPercent <= 99) {
            level = 6;
        } else {
            level = 0;
        }
        batteryIcon.setImageLevel(level);
    }

    /**
     * Formats a count of seconds through DateUtils for the recording label; nothing is shown while
     * the label is null.
     */
    private void showRecordTime(int seconds) {
        String text = DateUtils.formatDuration(seconds);
        if (recordingTime != null) {
            recordingTime.setText(text);
        }
    }

    private void showToast(int textId, boolean isShort) {
        ToastUtils.show(textId, isShort);
    }

    /**
     * Sends a type 41012 request with no payload and a size of 0 for the current session.
     */
    public void queryDeviceState() {
        IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.deviceSid, 41012, null, 0);
        UNTool.getInstance().sendIOCtrlMsg(msg);
    }

    /**
     * Wraps one int in the set-command payload and sends it for the current session; the call does
     * not wait for a reply, and results are handled in onIOCtrlReturn.
     */
    private void sendSetCommand(int type, int value) {
        IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.deviceSid, type, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(value),
                UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize());
        UNTool.getInstance().sendIOCtrlMsg(msg);
    }

    @Override
    public void videoViewShow() {
        // Delays the deferred setup by 100 ms after the video view appears; the other video
        // callbacks do nothing.
        handler.sendEmptyMessageDelayed(MSG_INIT_VIEWS, 100);
    }

    @Override
    public void videoViewEnd() {
    }

    @Override
    public void videoViewShotCutEnd() {
    }

    @Override
    public void videoViewShowing() {
    }

    /**
     * Resolves the options from a string array resource, then opens the dialog the same way as for
     * code-built options.
     */
    private void showShortcutDialogWithRes(int titleId, int optionsId, int cmd, int valueSelected) {
        String[] optionsArr = getResources().getStringArray(optionsId);
        showShortcutDialog(titleId, optionsArr, cmd, valueSelected);
    }

    /**
     * @param titleId       标题
     * @param options       选项值
     * @param valueSelected 初始选择
     */
    private void showShortcutDialog(int titleId, String[] options, int cmd, int valueSelected) {
        // Cancels any visible toast first; a null options array shows a not-supported toast
        // instead of a dialog.
        ToastUtils.cancel();
        if (options == null) {
            showToast(R.string.toast_not_support_operation, false);
            return;
        }
        // The dialog is created on first use and shown before its background and options are set.
        ensureShortcutDialog();
        shortcutDialog.show();
        shortcutDialog.setBackgroundRes(R.drawable.dialog_shortcut_setting_lan_bg);
        shortcutDialog.setOptions(titleId, options, cmd, valueSelected);
    }

    /**
     * Built once and reused. The x offset is the distance from settingValue's left edge to the
     * screen's right edge, measured only at creation: a 1920 px wide screen with the label at x
     * 1500 gives 420.
     */
    private void ensureShortcutDialog() {
        if (shortcutDialog == null) {
            shortcutDialog = new ShortcutSettingDialog(this);
            shortcutDialog.setOnShortcutChangeListener(dialogListener);
            int yOffset = 40;
            int[] location = new int[2];
            settingValue.getLocationOnScreen(location);
            int xOffset = ScreenUtils.getScreenWidth(this) - location[0];
            shortcutDialog.setOffset(xOffset, yOffset);
        }
    }

    private void handleStateNotify(UNIOCtrlDefs.AW_cdr_state_notify notify) {
        // Ignored when the payload or the cached device is missing, since every branch reads or
        // writes the cache.
        if (notify == null || CCGlobal.device == null) {
            return;
        }
        int enumType = notify.enumType;
        switch (enumType) {
            // record state
            case 1:
                // The view is updated before the cache, and the screen jumps to page 1 when
                // recording starts.
                updateRecordState(notify.value);
                CCGlobal.device.setRecord_switch(notify.value);
                if (notify.value > 0) {
                    selectShortcutPage(1);
                }
                break;
            // mute state
            case 2:
                // The cached sound setting follows the notification, so the next toggle sends its
                // opposite.
                CCGlobal.device.setRecord_sound(notify.value);
                updateMuteState(notify.value);
                break;
            // battery percent
            case 5:
                // Battery percent and charging arrive separately, so each branch combines its new
                // value with the cached other half.
                CCGlobal.device.setBattery_percent(notify.value);
                updateBattery(notify.value, CCGlobal.device.getBatter_charging() > 0);
                break;
            // charging state
            case 8:
                CCGlobal.device.setBatter_charging(notify.value);
                updateBattery(CCGlobal.device.getBattery_percent(), notify.value > 0);
                break;
            // recording time
            case 9:
                // Time notifications keep the recording label current while recording runs.
                showRecordTime(notify.value);
                break;
        }
    }

}
