/*
 * Builds a landscape VR control overlay for a recorder device, with left, top and right panels and
 * a bottom strip of capture modes. Choosing a mode in the strip stores its index as the tag of
 * currentModeView. That tag is the shared state read again by refresh, updateModeView and the
 * settings shortcut. Tapping the shortcut opens a ShortcutSettingDialog, and its listener writes
 * the chosen option to CCGlobal.device, refreshes the shown text and sends an IOCtrlMessage to the
 * device. onFinishInflate must run before any other public method, because every child view is
 * looked up there.
 */
package com.torneren.V3.sdv;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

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
 * 记录仪VR横屏菜单
 */
public class RecorderVrLandOptView extends RelativeLayout {
    //左、上、右菜单
    private View leftLayout, topLayout, rightLayout;
    //底部多种模式选择菜单
    private MagicIndicator magicIndicator;
    //触发相机模式的菜单图标
    private ImageView currentModeView;
    //左边立体照片模式
    private ImageView stereoMonoView;
    /**
     * The battery icon's drawable level comes from setBatterImageLevel, and thumbView shows the
     * image that loadThumb loads from the device.
     */
    private ImageView batteryIconView, thumbView;
    /**
     * settingTagView holds the setting's name and settingValueView the option text. The screen
     * position of settingValueView also sets the dialog offset once, in ensureSettingDialog.
     */
    private TextView settingTagView, settingValueView;
    //右边变了的菜单
    private View settingLayout;
    /**
     * Shown in place of settingLayout whenever the device's record switch is above zero.
     */
    private ImageView takePhotoView;
    //顶部变化的，拍照返回的档位
    private TextView ratioView;
    //设置弹框
    private ShortcutSettingDialog settingDialog;
    //菜单是否展开
    private boolean expanded = true;
    //录像模式与拍照模式的分界下标，小于它的为录像模式
    private int firstPhotoMode = 0;

    /**
     * Reads the mode index that selectPage stored in currentModeView's tag. A page must therefore
     * have been selected since the last resetLayout, which clears the tag.
     */
    private View.OnClickListener tagClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) currentModeView.getTag();
            onShortcutClicked(pos);
        }
    };

    /**
     * index is the option row picked in the dialog, and settingTag is the device command it came
     * from. The first three commands store the row as is. The last three store and send row + 1
     * and skip the send when the device already holds that value. Example: picking row 2 for 41036
     * stores and sends 3, and the text shows options[2].
     */
    private ShortcutSettingDialog.OnShortcutChangeListener dialogListener = new ShortcutSettingDialog.OnShortcutChangeListener() {
        @Override
        public void onShortcutValueChanged(int index, int settingTag) {
            switch (settingTag) {
                // Each case pairs a command with the option type that getSettingOptions uses for
                // it, the same pairs onShortcutClicked passes to the dialog.
                case 41028:
                    CCGlobal.device.setRecord_delayp(index);
                    setValueText(settingValueView,1,index);
                    sendDeviceSetting(settingTag, index);
                    break;
                case 40961:
                    CCGlobal.device.setRecord_quality(index);
                    setValueText(settingValueView,2,index);
                    setValueText(ratioView,2,index);
                    // The row index is kept on the device object, but the value sent is converted
                    // by RecordQualityOptions.toDeviceValue.
                    sendDeviceSetting(settingTag, RecordQualityOptions.toDeviceValue(index));
                    break;
                case 40965:
                    CCGlobal.device.setPhoto_quality(index);
                    setValueText(settingValueView,3,index);
                    setValueText(ratioView,3,index);
                    sendDeviceSetting(settingTag, index);
                    break;
                case 41036:
                    // The pre-increment also changes index, so the index-1 passed to setValueText
                    // below is the original dialog row again.
                    int photo_timetakephotos = ++index;
                    if (CCGlobal.device.getPhoto_timetakephotos() != photo_timetakephotos) {
                        CCGlobal.device.setPhoto_timetakephotos(photo_timetakephotos);
                        setValueText(settingValueView,4,index-1);
                        sendDeviceSetting(settingTag, photo_timetakephotos);
                    }
                    break;
                case 41038:
                    int photo_automatictakephotos = ++index;
                    if (CCGlobal.device.getPhoto_automatictakephotos() != photo_automatictakephotos) {
                        CCGlobal.device.setPhoto_automatictakephotos(photo_automatictakephotos);
                        setValueText(settingValueView,5,index-1);
                        sendDeviceSetting(settingTag, photo_automatictakephotos);
                    }
                    break;
                case 41048:
                    int motion_take_photo_mode = ++index;
                    if (CCGlobal.device.getMotion_take_photo_mode() != motion_take_photo_mode) {
                        CCGlobal.device.setMotion_take_photo_mode(motion_take_photo_mode);
                        setValueText(settingValueView,6,index-1);
                        sendDeviceSetting(settingTag, motion_take_photo_mode);
                    }
                    break;
            }
        }
    };

    public RecorderVrLandOptView(Context context) {
        this(context, null);
    }

    public RecorderVrLandOptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Does no setup. The child views are found in onFinishInflate, so this view must be inflated
     * from a layout that holds those ids.
     */
    public RecorderVrLandOptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Caches the child views once. The panel-level views are searched within this view, and their
     * children are searched within their own panel.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        leftLayout = ViewUtils.findView(this, R.id.left_layout);
        rightLayout = ViewUtils.findView(this, R.id.right_layout);
        topLayout = ViewUtils.findView(this, R.id.top_layout);
        magicIndicator = ViewUtils.findView(this, R.id.vr_land_magic_indicator);

        batteryIconView = ViewUtils.findView(leftLayout, R.id.vr_land_batter_icon);
        stereoMonoView = ViewUtils.findView(leftLayout, R.id.vr_land_stereo_mono);
        ratioView = ViewUtils.findView(topLayout, R.id.vr_land_ratio_view);

        currentModeView = ViewUtils.findView(rightLayout, R.id.vr_land_current_mode);
        settingLayout = ViewUtils.findView(rightLayout, R.id.vr_land_setting_layout);
        takePhotoView = ViewUtils.findView(rightLayout, R.id.vr_land_take_photo);
        settingTagView = ViewUtils.findView(rightLayout, R.id.vr_land_setting_tag);
        settingValueView = ViewUtils.findView(rightLayout, R.id.vr_land_setting);
        thumbView = ViewUtils.findView(rightLayout, R.id.vr_land_thumb_view);

        //设置陀螺仪/触摸模式图标
        ImageView gyro = ViewUtils.findView(leftLayout, R.id.vr_land_gyro_touch);
        // Level 1 selects the gyro image when ScreenUtils reports gyro touch as enabled, and level
        // 0 selects the other image.
        gyro.setImageLevel(ScreenUtils.isGyroTouchEnabled(getContext()) ? 1 : 0);
    }

    /**
     * Replaces the navigator on each call. The adapter reads titles lazily, so a null list gives
     * zero tabs and the list must not change while shown.
     */
    public void setTitles(final List<String> titles, final int selected) {
        // firstPhotoMode is the boundary between recording and photo modes that selectPage uses,
        // not the current page.
        firstPhotoMode = selected;
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setSkimOver(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setText(titles.get(index));
                simplePagerTitleView.setTextSize(20);
                simplePagerTitleView.setNormalColor(Color.WHITE);
                // The title at the boundary index gets no selected color and no click listener
                // from here. Every other title can switch the mode by a tap through selectPage.
                if (index != selected) {
                    // 选中时的文字颜色及点击切换
                    simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.torneren_blue));
                    simplePagerTitleView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPage(index);
                        }
                    });
                }
                return simplePagerTitleView;
            }

            // 设置底部指示器
            @Override
            public IPagerIndicator getIndicator(Context context) {
                BezierPagerIndicator indicator = new BezierPagerIndicator(context);
                // Sets the bezier indicator's Y offset to 33dp, converted to pixels for the
                // current screen density.
                indicator.setYOffset(UIUtil.dip2px(context, 33));
                indicator.setColors(getResources().getColor(R.color.torneren_blue));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
    }

    /**
     * Does nothing when the position is already the tagged one. Calling it again for the shown
     * mode therefore re-reads nothing from the device.
     */
    private void selectPage(int position) {
        if (currentModeView.getTag() == null || ((int) currentModeView.getTag() != position)) {
            // Offset 0 places the indicator exactly on the page, with no partial scroll, before
            // the page is marked selected.
            magicIndicator.onPageScrolled(position, 0, 0);
            magicIndicator.onPageSelected(position);
            // Positions below firstPhotoMode are recording modes and use the record quality options
            // (type 2). The rest use photo quality (type 3).
            int setting = position < firstPhotoMode ? 2 : 3;
            // Example: with firstPhotoMode 3, position 1 shows the record quality row and position
            // 4 shows the photo quality row, both through setValueText.
            setValueText(ratioView, setting, position < firstPhotoMode ? CCGlobal.device.getRecord_quality() : CCGlobal.device.getPhoto_quality());
            // While recording, positions 0 to 2 all show icon level 2. Otherwise the icon level
            // equals the position.
            if (position <= 2 && CCGlobal.device.getRecord_switch() > 0) {
                currentModeView.setImageLevel(2);
            } else {
                currentModeView.setImageLevel(position);
            }
            currentModeView.setTag(position);
            updateSettingView(position);
        }
    }

    /**
     * Points the right-hand shortcut at the setting for this mode. For modes 4 to 6 the device
     * value is 1-based, so 1 is subtracted and the result is clamped at 0. Example: a count of 0
     * gives -1, then 0, so the first option is shown.
     */
    private void updateSettingView(int position) {
        settingLayout.setVisibility(View.VISIBLE);
        takePhotoView.setVisibility(View.INVISIBLE);
        switch (position) {
            case 0:
                settingTagView.setText(R.string.setting_shortcut_interval);
                int delayp = CCGlobal.device.getRecord_delayp();
                setValueText(settingValueView,1, delayp);
                break;
            case 1:
                settingTagView.setText(R.string.setting_video_resolution);
                int record_quality = CCGlobal.device.getRecord_quality();
                setValueText(settingValueView,2, record_quality);
                break;
            case 2:
                // Mode 2 has no shortcut, so the label and value keep whatever text the previous
                // mode left.
                break;
            case 3:
                settingTagView.setText(R.string.setting_photo_quality);
                int photo_quality = CCGlobal.device.getPhoto_quality();
                setValueText(settingValueView,3, photo_quality);
                break;
            case 4:
                settingTagView.setText(R.string.setting_shortcut_count_down);
                int photo_timetakephotos = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (photo_timetakephotos < 0) {
                    photo_timetakephotos = 0;
                }
                setValueText(settingValueView,4, photo_timetakephotos);
                break;
            case 5:
                settingTagView.setText(R.string.setting_shortcut_interval);
                int photo_automatictakephotos = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (photo_automatictakephotos < 0) {
                    photo_automatictakephotos = 0;
                }
                setValueText(settingValueView,5, photo_automatictakephotos);
                break;
            case 6:
                settingTagView.setText(R.string.setting_shortcut_frequency);
                int motion_take_photo_mode = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (motion_take_photo_mode < 0) {
                    motion_take_photo_mode = 0;
                }
                setValueText(settingValueView,6, motion_take_photo_mode);
                break;
        }
        // Runs after the switch so that, while recording, the take-photo button replaces the
        // settings panel whatever the mode.
        if (CCGlobal.device.getRecord_switch() > 0) {
            settingLayout.setVisibility(View.INVISIBLE);
            takePhotoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param textView    显示设置结果文字控件
     * @param settingTag 哪种设置
     * @param index       设置点击选项
     */
    private void setValueText(TextView textView, int settingTag, int index) {
        // Leaves the text unchanged for an unknown type (null options), an empty list, or an index
        // outside the options. Example: index 5 with 3 options does nothing.
        String[] options = getSettingOptions(settingTag);
        if (!ListUtils.isEmpty(options) && index >= 0 && index < options.length) {
            textView.setText(options[index]);
        }
    }

    /**
     * 根据设备状态更新菜单和缩略图
     */
    public void onDeviceStatus(int position, String thumbUrl) {
        // The thumbnail is loaded first, then the menus are rebuilt for the given mode from
        // CCGlobal.device.
        loadThumb(thumbUrl);
        refreshFromDevice(position);
    }

    /**
     * Shows the device's current settings and record state again, on the mode shown.
     */
    public void refresh() {
        // Skipped with no device. With no tagged mode, mode 1 is used.
        if (CCGlobal.device != null) {
            // When a mode is already tagged, selectPage returns at once for that same position, so
            // in that case only updateRecordSwitch re-reads the device.
            refreshFromDevice(currentModeView.getTag() == null ? 1 : (int) currentModeView.getTag());
        }
    }

    public void setBatterImageLevel(int level) {
        batteryIconView.setImageLevel(level);
    }

    /**
     * 根据设备上传的默认设置更新界面菜单
     */
    private void refreshFromDevice(int position) {
        // Select first, so that updateModeView then sees the new tag when it picks the icon level.
        selectPage(position);
        updateRecordSwitch(CCGlobal.device.getRecord_switch());
    }

    public void updateRecordSwitch(int recordSwitch) {
        updateModeView(recordSwitch);
    }

    /**
     * While recording, the mode strip and settings panel are hidden and the take-photo button is
     * shown. The icon is changed only for tagged modes below 2, or for no tag, which counts as 1.
     * Example: tag 1 with recordSwitch 2 gives level 3, and with recordSwitch 0 it keeps level 1.
     */
    private void updateModeView(int recordSwitch) {
        if (recordSwitch > 0) {
            magicIndicator.setVisibility(INVISIBLE);
            settingLayout.setVisibility(INVISIBLE);
            takePhotoView.setVisibility(VISIBLE);
        } else {
            magicIndicator.setVisibility(VISIBLE);
            settingLayout.setVisibility(VISIBLE);
            takePhotoView.setVisibility(INVISIBLE);
        }
        int level = currentModeView.getTag() == null ? 1 : (int) currentModeView.getTag();
        if (level < 2) {
            if (recordSwitch > 0) {
                level = recordSwitch + 1;
            }
            currentModeView.setImageLevel(level);
        }
    }

    /**
     * @param path 图片地址
     */
    private void loadThumb(String path) {
        if (!StringUtils.isEmpty(path)) {
            // The path from the device is relative, so the device host is put before it to form
            // the address for ImageLoader.
            path = CCGlobal.getDeviceHost() + path;
            ImageLoader.getInstance().displayImage(path, thumbView, ImageUtil.getDefaultOptions());
        }
    }

    public int getLeftLayoutWidth() {
        // Before layout the width is 0, so a 54dp fallback converted to pixels is returned.
        return leftLayout.getWidth() == 0 ? UIUtil.dip2px(getContext(), 54) : leftLayout.getWidth();
    }

    //展开动画
    private AnimatorSet animatorSet = new AnimatorSet();

    /**
     * 左右上三个菜单展开、收回动画
     *
     * @return 动画后菜单是否展开
     */
    public boolean toggleLayout() {
        // Any running animation is stopped, and a fresh set holds only the next one.
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        // Collapsing moves each panel off its own edge by its current size: left by minus its
        // width, top by minus its height, right by plus its width, and the strip down by its
        // height. Expanding runs the same moves back to 0.
        if (expanded) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(leftLayout, "translationX", 0, -leftLayout.getWidth()),
                    ObjectAnimator.ofFloat(topLayout, "translationY", 0, -topLayout.getHeight()),
                    ObjectAnimator.ofFloat(rightLayout, "translationX", 0, rightLayout.getWidth()),
                    ObjectAnimator.ofFloat(magicIndicator, "translationY", 0, magicIndicator.getHeight()));
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(leftLayout, "translationX", -leftLayout.getWidth(), 0),
                    ObjectAnimator.ofFloat(topLayout, "translationY", -topLayout.getHeight(), 0),
                    ObjectAnimator.ofFloat(rightLayout, "translationX", rightLayout.getWidth(), 0),
                    ObjectAnimator.ofFloat(magicIndicator, "translationY", magicIndicator.getHeight(), 0));
        }

        animatorSet.setDuration(300).start();
        // The flag flips as soon as the animation starts, so a second call during the 300ms
        // animation reverses from the new state.
        expanded = !expanded;
        return expanded;
    }

    /**
     * 重置菜单样式
     */
    public void resetLayout() {
        // A zero-length animation puts every panel back at translation 0 at once. Clearing the tag
        // makes the next selectPage treat any position as a new mode, and the stereo/mono icon
        // goes back to level 0.
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(leftLayout, "translationX", -leftLayout.getWidth(), 0),
                ObjectAnimator.ofFloat(topLayout, "translationY", -topLayout.getHeight(), 0),
                ObjectAnimator.ofFloat(rightLayout, "translationX", rightLayout.getWidth(), 0),
                ObjectAnimator.ofFloat(magicIndicator, "translationY", magicIndicator.getHeight(), 0));
        animatorSet.setDuration(0).start();
        expanded = true;
        currentModeView.setTag(null);
        stereoMonoView.setImageLevel(0);
    }

    /**
     * One listener serves all the listed panel buttons, and the caller tells them apart by id.
     */
    public void setViewsClickListener(OnClickListener l) {
        ViewUtils.setClickListener(leftLayout, R.id.vr_land_change_lan_por, l);
        ViewUtils.setClickListener(leftLayout, R.id.vr_land_change_mode, l);
        ViewUtils.setClickListener(leftLayout, R.id.vr_land_gyro_touch, l);
        ViewUtils.setClickListener(leftLayout, R.id.vr_land_stereo_mono, l);

        ViewUtils.setClickListener(rightLayout, R.id.vr_land_lan_set, l);
        ViewUtils.setClickListener(rightLayout, R.id.vr_land_setting_layout, l);
        ViewUtils.setClickListener(rightLayout, R.id.vr_land_take_photo, l);
        ViewUtils.setClickListener(rightLayout, R.id.vr_land_current_mode, l);
        ViewUtils.setClickListener(rightLayout, R.id.vr_land_thumb_view, l);
        // Must come after the shared listener: settingLayout was found under the same id as the
        // setting-layout line above, and this replaces that listener so that taps open the
        // shortcut dialog.
        settingLayout.setOnClickListener(tagClickListener);
    }

    //设备设置选项信息，与设置类型编号一一对应
    private String[] getSettingOptions(int position) {
        switch (position) {
            case 1:
                return getResources().getStringArray(R.array.array_record_delay_time);
            case 2:
                return RecordQualityOptions.getOptions();
            case 3:
                return getResources().getStringArray(R.array.array_photo_quality);
            case 4:
                return getResources().getStringArray(R.array.array_capture_timing);
            case 5:
                return getResources().getStringArray(R.array.array_capture_auto);
            case 6:
                return getResources().getStringArray(R.array.array_capture_motion);
            default:
                return null;
        }
    }

    /**
     * 点击菜单响应
     *
     * @param mode 当前模式下标
     */
    private void onShortcutClicked(int mode) {
        // Mode 2 opens no dialog. Modes 4 to 6 turn the 1-based device value into a 0-based row,
        // clamped at 0, to match the row + 1 that the dialog listener stores back.
        switch (mode) {
            case 0:
                showSettingDialog(R.string.setting_shortcut_interval, 1, 41028, CCGlobal.device.getRecord_delayp());
                break;
            case 1:
                showSettingDialog(R.string.setting_video_resolution,2, 40961, CCGlobal.device.getRecord_quality());
                break;
            case 3:
                showSettingDialog(R.string.setting_photo_quality,3,40965,CCGlobal.device.getPhoto_quality());
                break;
            case 4:
                int photo_timetakephotos = CCGlobal.device.getPhoto_timetakephotos() - 1;
                if (photo_timetakephotos < 0) {
                    photo_timetakephotos = 0;
                }
                showSettingDialog(R.string.setting_shortcut_count_down, 4, 41036, photo_timetakephotos);
                break;
            case 5:
                int photo_automatictakephotos = CCGlobal.device.getPhoto_automatictakephotos() - 1;
                if (photo_automatictakephotos < 0) {
                    photo_automatictakephotos = 0;
                }
                showSettingDialog(R.string.setting_shortcut_interval,5, 41038, photo_automatictakephotos);
                break;
            case 6:
                int motion_take_photo_mode = CCGlobal.device.getMotion_take_photo_mode() - 1;
                if (motion_take_photo_mode < 0) {
                    motion_take_photo_mode = 0;
                }
                showSettingDialog(R.string.setting_shortcut_frequency,6, 41048, motion_take_photo_mode);
                break;
        }
    }

    /**
     * Creates the dialog only once, so the offset comes from where settingValueView sat at that
     * first call. Example: a screen 1920 wide with the view at x 1700 gives an offset of 220.
     */
    private void ensureSettingDialog() {
        if (settingDialog == null) {
            settingDialog = new ShortcutSettingDialog(getContext());
            settingDialog.setOnShortcutChangeListener(dialogListener);
            int[] location = new int[2];
            settingValueView.getLocationOnScreen(location);
            int w = ScreenUtils.getScreenWidth(getContext()) - location[0];
            settingDialog.setOffset(w, 40);
        }
    }

    /**
     * 显示设备配置弹框
     *
     * @param titleResId  弹框标题
     * @param position    设置类型，用于取选项文字
     * @param settingTag set对应的指令，配置类型
     * @param selectedIndex    当前选项
     */
    private void showSettingDialog(int titleResId,int position, int settingTag, int selectedIndex) {
        // The dialog is shown before its background and options are set. Its choices come back
        // through dialogListener with the same settingTag.
        ToastUtils.cancel();
        ensureSettingDialog();
        settingDialog.show();
        settingDialog.setBackgroundRes(R.drawable.dialog_shortcut_setting_lan_bg);
        settingDialog.setOptions(titleResId, getSettingOptions(position), settingTag, selectedIndex);
    }

    /**
     * 发送设备设置指令
     *
     * @param settingTag 指令类型
     * @param value      设置值
     */
    private void sendDeviceSetting(int settingTag, int value) {
        // The message carries the device session id and the command tag. Its payload is the value
        // packed by AW_cdr_set_cmd, together with that command's total size.
        IOCtrlMessage message = new IOCtrlMessage(CCGlobal.deviceSid, settingTag,
                UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(value), UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize());
        UNTool.getInstance().sendIOCtrlMsg(message);
    }
}
