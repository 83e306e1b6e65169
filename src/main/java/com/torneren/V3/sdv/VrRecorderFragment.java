/*
 * Drives the VR recorder screen on top of BaseRecorderFragment. It wires the VR mode, orientation
 * and gyro buttons, and swaps the video area between the portrait layout and a full-screen
 * landscape layout. In landscape it shows a RecorderVrLandOptView overlay that duplicates those
 * controls. Rotation is only requested through AbsMainActivity.setLandscape; the actual layout
 * swap happens later in onConfigurationChanged, which flips isPortrait, swaps the saved layout
 * params and shows or hides the overlay. onViewCreated must run before any rotation, since it
 * captures the portrait params that are restored later. Battery level, record state and the mode
 * and thumbnail tags from the base class are copied into the overlay whenever it exists.
 */
package com.torneren.V3.sdv;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torneren.V3.AbsMainActivity;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.util.Arrays;
import java.util.List;

/**
 * sdv录像(VR)
 */

public class VrRecorderFragment extends BaseRecorderFragment {
    private static final String TAG = "VrRecorderFragment";

    /**
     * landOptView stays null until the first switch to landscape inflates landOptViewStub, so
     * every use of it checks for null first.
     */
    private RelativeLayout videoViewContainer;
    private ViewStub landOptViewStub;
    private RecorderVrLandOptView landOptView;

    /**
     * The portrait params are the views' own layout params captured in setupLayoutParams, kept so
     * they can be reapplied when returning to portrait.
     */
    private RelativeLayout.LayoutParams portraitVideoLayoutParams;
    private RelativeLayout.LayoutParams landOptLayoutParams;
    private RelativeLayout.LayoutParams fullscreenLayoutParams;

    private RelativeLayout.LayoutParams portraitRecorderLayoutParams;
    /**
     * Reflects the last orientation seen by onConfigurationChanged, not the requested one. It
     * decides which way toggleOrientation rotates and what a tap on the video does.
     */
    private boolean isPortrait = true;

    /**
     * Refreshes the overlay when run and does nothing before the overlay has been inflated.
     */
    private Runnable landOptRunnable = new Runnable() {
        @Override
        public void run() {
            if (landOptView != null){
                landOptView.refresh();
            }
        }
    };

    public static VrRecorderFragment newInstance(){
        return new VrRecorderFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoViewContainer = ViewUtils.findView(view,R.id.video_view_container);

        ViewStub vrViewStub = ViewUtils.findView(view,R.id.vr_recorder_opt_viewstub);
        View vrView = vrViewStub.inflate();
        ViewUtils.setClickListener(vrView,R.id.vr_change_mode,this);
        ViewUtils.setClickListener(vrView,R.id.vr_change_lan_por,this);
        ViewUtils.setClickListener(vrView,R.id.vr_gyro_touch,this);

        // Only located here; the stub is inflated by inflateLandOptView on the first switch to
        // landscape.
        landOptViewStub = ViewUtils.findView(view,R.id.vr_land_opt_view);

        // Taps on the video parent reach the default branch of onClick.
        videoParentView.setOnClickListener(this);

        // Must follow the two findView calls above, because it reads the current layout params of
        // videoViewContainer and videoParentView.
        setupLayoutParams(view.getContext());
    }

    private void setupLayoutParams(Context context){
        // These are references to the views' existing params objects, reapplied unchanged in the
        // portrait branch of onConfigurationChanged.
        portraitVideoLayoutParams = (RelativeLayout.LayoutParams) videoViewContainer.getLayoutParams();
        portraitRecorderLayoutParams = (RelativeLayout.LayoutParams) videoParentView.getLayoutParams();

        int screenHeight = ScreenUtils.getScreenHeight(context);
        int screenWidth = ScreenUtils.getScreenWidth(context);
        // Fixed pixel size from the portrait screen dimensions read once here, swapped for
        // landscape. Rotation does not re-measure it.
        landOptLayoutParams = new RelativeLayout.LayoutParams(screenHeight,screenWidth);
        // -1 is MATCH_PARENT for both width and height, so in landscape the video parent fills its
        // container.
        fullscreenLayoutParams = new RelativeLayout.LayoutParams(-1,-1);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected UNVideoViewHelper createVideoViewHelper(Context context) {
        return new UNVideoViewHelper(context,videoParentView,true);
    }

    @Override
    protected List<String> getShortcutList(Context context) {
        // The same titles also label the landscape overlay's mode list in inflateLandOptView.
        return Arrays.asList(context.getResources().getStringArray(R.array.array_setting_shortcut));
    }

    @Override
    protected String[] getSettingOptions(int type) {
        String[] options = null;
        // Maps a setting type code to its option labels: codes 1 to 6 each pick one list, and any
        // other code falls through and returns null.
        switch (type){
            case 1:
                options = getResources().getStringArray(R.array.array_record_delay_time);
                break;
            case 2:
                options = RecordQualityOptions.getOptions();
                break;
            case 3:
                options = getResources().getStringArray(R.array.array_photo_quality);
                break;
            case 4:
                options = getResources().getStringArray(R.array.array_capture_timing);
                break;
            case 5:
                options = getResources().getStringArray(R.array.array_capture_auto);
                break;
            case 6:
                options = getResources().getStringArray(R.array.array_capture_motion);
                break;
        }
        return options;
    }

    @Override
    protected int getBatteryLevel(int level){
        // The base class computes the level, and it is copied to the overlay's battery icon only
        // when the overlay exists, so both indicators show the same value.
        int res = super.getBatteryLevel(level);
        if (landOptView != null){
            landOptView.setBatterImageLevel(res);
        }
        return res;
    }

    @Override
    protected int getDefaultModeIndex() {
        // Passed to the overlay with the shortcut titles as its initially selected index.
        return 2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the control panel, gives the container the swapped-screen params and
        // makes the parent fill it. The status bar becomes INVISIBLE, so it still takes up space.
        // Render-view taps are then routed to onClick.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){ //横屏
            isPortrait = false;
            controlPanel.setVisibility(View.GONE);
            videoViewContainer.setLayoutParams(landOptLayoutParams);
            videoParentView.setLayoutParams(fullscreenLayoutParams);
            statusBar.setVisibility(View.INVISIBLE);

            setLandOptVisible(true);
            vrRenderView.setRenderClickListener(this);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ //竖屏
            // Portrait reapplies the captured params and clears the render click listener, so taps
            // on the render view stop reaching onClick.
            isPortrait = true;
            controlPanel.setVisibility(View.VISIBLE);
            videoViewContainer.setLayoutParams(portraitVideoLayoutParams);
            videoParentView.setLayoutParams(portraitRecorderLayoutParams);
            statusBar.setVisibility(View.VISIBLE);

            setLandOptVisible(false);
            if (vrRenderView != null){
                vrRenderView.setRenderClickListener(null);
            }
        }
        // Runs after both branches. In landscape it reads landOptView, which
        // setLandOptVisible(true) has just made non-null. An orientation that is neither landscape
        // nor portrait leaves isPortrait unchanged and reanimates to the same target.
        updateLeftPanelAnimation();

    }

    private void updateLeftPanelAnimation(){
        // The target is 0 in portrait, or the width of the overlay's left layout in landscape. The
        // animation runs translationX from leftPanel's left coordinate to that target, for example
        // from 0 to 120 when getLeft is 0 and the width is 120, then back to 0 on return to
        // portrait.
        int offset = isPortrait ? 0 : landOptView.getLeftLayoutWidth();
        Logger.info("left = " + leftPanel.getLeft());
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(leftPanel,"translationX",leftPanel.getLeft(),offset);
        objectAnimator.start();
    }

    @Override
    protected void onLayoutOffset(int recordState) {
        super.onLayoutOffset(recordState);
        // Keeps the overlay's record switch in step with the record state the base class reports.
        if (landOptView != null){
            landOptView.updateRecordSwitch(recordState);
        }
    }

    /**
     * Hiding keeps the overlay inflated but INVISIBLE, detaches its click listener, and resets its
     * layout so the next show starts from the default arrangement.
     */
    private void setLandOptVisible(boolean visible){
        if (visible){
            inflateLandOptView();
        }else {
            if (landOptView != null){
                landOptView.setVisibility(View.INVISIBLE);
                landOptView.setViewsClickListener(null);
                landOptView.resetLayout();
            }
        }
    }

    private void inflateLandOptView(){
        // A ViewStub can be inflated only once, so the first call inflates it and applies the
        // landscape params and titles, and later calls just make it visible again.
        if (landOptView == null){
            landOptView = (RecorderVrLandOptView) landOptViewStub.inflate();
            landOptView.setLayoutParams(landOptLayoutParams);
            landOptView.setTitles(getShortcutList(getContext()), getDefaultModeIndex());
        }else {
            landOptView.setVisibility(View.VISIBLE);
        }
        // The listener is reattached on every show because hiding cleared it.
        landOptView.setViewsClickListener(this);
        // The mode and thumbnail tags on the portrait views are pushed into the overlay on each
        // show. If a tag is set, it must hold an Integer and a String respectively.
        Object recMode = modeView.getTag();
        Object thumbPath = thumbView.getTag();
        // Tags not yet set fall back to record mode 1 and an empty thumbnail path. A set tag must be
        // an Integer and a String respectively, or the cast throws.
        landOptView.onDeviceStatus(recMode == null ? 1 : (int) recMode,thumbPath == null ? "" : (String) thumbPath);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own shared buttons first; the cases below cover only the VR
        // buttons and the video taps.
        super.onClick(v);
        int id = v.getId();
        switch (id){
            // Each portrait button and its overlay counterpart share a case, so both act the same
            // way.
            case R.id.vr_change_mode: //VR模式
            case R.id.vr_land_change_mode:
                changeRecordMode((ImageView) v);
                break;
            case R.id.vr_change_lan_por: //横竖屏
            case R.id.vr_land_change_lan_por:
                toggleOrientation();
                break;
            case R.id.vr_gyro_touch: //陀螺仪
            case R.id.vr_land_gyro_touch:
                toggleGyroTouch((ImageView) v);
                break;
            // From landscape, settings first requests portrait and then opens MoreSettingActivity.
            case R.id.vr_land_lan_set:
                toggleOrientation();
                openActivity(MoreSettingActivity.class);
                break;
            // The thumbnail first requests portrait and then switches to the portrait tab.
            case R.id.vr_land_thumb_view:
                toggleOrientation();
                switchToPortraitTab();
                break;
            case R.id.vr_land_stereo_mono:
                toggleStereoMono((ImageView) v);
                break;
            case R.id.vr_land_take_photo:
                takePhoto(0);
                break;
            case R.id.vr_land_current_mode:
                // The overlay's mode button must carry its mode index as an Integer tag; a missing
                // tag makes the unboxing throw NullPointerException.
                int curIndex = (int) v.getTag();
                onModeClick(curIndex);
                break;
            default:
                // A tap on the video opens the full screen in portrait, and in landscape slides
                // the overlay's menus out or back in.
                if (v == videoParentView || v == vrRenderView) {
                    if (isPortrait) {
                        openFullScreen();
                    } else if (landOptView != null) {
                        landOptView.toggleLayout();
                    }
                }
                break;
        }
    }

    private void toggleGyroTouch(ImageView imageView){
        // When the gyroscope is unsupported, only a toast is shown and the icon level is left
        // unchanged.
        if (ScreenUtils.isGyroSupported(TornerenApplication.getInstance())){
            if (vrRenderView != null){
                // gyroTouchSwitch toggles the mode and returns a boolean: true selects icon level
                // 0, and false selects level 1.
                int res = vrRenderView.gyroTouchSwitch() ? 0 : 1;
                imageView.setImageLevel(res);
            }
        }else {
            ToastUtils.show(R.string.toast_not_support_operation,false);
        }
    }

    private void toggleStereoMono(ImageView imageView){
        if (vrRenderView != null){
            // Here the mapping is the reverse of the gyro button: true from stereoMonoSwitch
            // selects level 1.
            imageView.setImageLevel(vrRenderView.stereoMonoSwitch() ? 1 : 0);
        }
    }

    /**
     * 改变VR显示模式
     * @param imageView 模式改变按钮
     */
    private void changeRecordMode(ImageView imageView){
        if (vrRenderView != null){
            // changeVRMode returns the new mode, which is used directly as the button's image
            // level.
            int level = vrRenderView.changeVRMode();
            imageView.setImageLevel(level);
        }
    }

    private void toggleOrientation(){
        // setLandscape(isPortrait) asks for landscape while in portrait and for portrait
        // otherwise. isPortrait changes only when onConfigurationChanged arrives, and nothing
        // happens while the fragment is detached.
        AbsMainActivity absMainActivity = (AbsMainActivity) getActivity();
        if (absMainActivity != null){
            absMainActivity.setLandscape(isPortrait);
        }
    }
}
