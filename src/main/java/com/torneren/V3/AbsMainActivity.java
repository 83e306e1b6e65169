/*
 * Hosts the main tabbed screen: it connects callbacks from the UNTool service, keeps route data
 * syncing, and runs the in-app update flow. onCreate starts the tool and builds the tab controller
 * from the layout and fragments a subclass supplies. It then starts a route sync, an update check
 * and an OBD cache load. An update result goes to onVersionChecked, which shows a dialog; the
 * dialog's buttons reach onClick, which downloads or opens an info page. Download callbacks are
 * posted to the handler, and onHandleMessage drives the progress dialog and the install, sharing
 * apkFileName and downloadRunnable.
 */
package com.torneren.V3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.torneren.V3.common.VersionUtils;
import com.torneren.V3.dialog.LoadingProgressDialog;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.more.update.UpdateChecker;
import com.torneren.V3.more.update.UpdateInfoActivity;
import com.torneren.V3.more.update.UpdateInfoDialog;
import com.torneren.V3.obd.OBDCheckCache;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.share.ShareDispatcher;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenGuideView;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;

import java.io.File;
import java.util.List;

/**
 * Subclasses supply the layout, the fragments in tab order, and which tab indexes count as
 * landscape or default. Everything else about the main screen is handled here.
 */
public abstract class AbsMainActivity extends TornerenBaseActivity implements View.OnClickListener,
        FragmentTabController.OnTabChangeListener, UpdateChecker.UpdateCheckListener, UNDLRunnableListener {
    /**
     * Action and extra key under which broadcastIOCtrlMsg re-sends every tool callback except type
     * 2468.
     */
    public static final String ACTION_TURN_MSG = "V3MainActivity.action.turnmsg";
    public static final String EXTRA_IOCTRL_MSG = "V3MainActivity.IOCtrlReturnMsg";
    /**
     * Posted one second after DL_DONE, so the progress bar stays at full for a second before the
     * installer opens.
     */
    private static final int DOWNLOAD_INSTALL_MSG = 0x1000;

    private FragmentTabController tabController;
    private RadioGroup bottomTabGroup;
    private TornerenGuideView guideView;

    /**
     * Non-null only while an update download runs. It is cleared on done, failed or cancelled, and
     * on the user's cancel, so the cancel button only acts on a live task.
     */
    private UNDLRunnable downloadRunnable;
    /**
     * Set in downloadUpdate and read by installDownloadedApk, so the install step looks for the
     * file named after the version that was downloaded.
     */
    private String apkFileName;
    private UpdateInfoDialog updateDialog;
    private LoadingProgressDialog loadingDialog;
    private UpdateChecker updateChecker;

    /**
     * Counts back presses inside the 1500 ms window. Handler message 1 resets it when the window
     * ends, and the second press also resets it.
     */
    protected int backPressCount = 0;

    /**
     * Drops callbacks whose type is -1. Type 2468 goes to the handler, where it is ignored, and
     * every other type is broadcast.
     */
    private UNTool.UNToolCallbackListener toolCallbackListener = new UNTool.UNToolCallbackListener() {
        @Override
        public void handleUNToolCallback(IOCtrlReturnMsg returnMsg) {
            Message message = handler.obtainMessage();
            message.obj = returnMsg;
            message.what = returnMsg.getIOCTRLType();
            if (message.what != -1) {
                if (returnMsg.getIOCTRLType() == 2468) {
                    handler.sendMessage(message);
                } else {
                    broadcastIOCtrlMsg(returnMsg);
                }
            }
        }
    };

    // 接收网络状态变化
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Starts a route sync whenever connectivity changes and NetworkUtils reports the network
        // OK, unless RouteManager says a sync is already running.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtils.checkNetwork() == NetworkUtils.NETWORK_OK
                        && !RouteManager.isSyncing) {
                    RouteManager.getInstance(TornerenApplication.getInstance()).sync();
                }
            }
        }
    };

    /**
     * Leaves the bundle empty, so no view or fragment state is saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存界面状态
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onKeyDown reads these two flags to choose the back-press toast; with these values it
        // always picks the exit text.
        CCGlobal.isOffLineMode = true;
        CCGlobal.isViewDevice = false;
        // The listener is set after initTool, so tool callbacks reach toolCallbackListener.
        UNTool.getInstance().initTool(this);
        UNTool.getInstance().setCallbackListener(toolCallbackListener);
        // The layout must exist before initViews looks up bottom_tab_container and guide_view in
        // it.
        setContentView(getLayoutResId());
        initViews();
        // The first sync runs at startup whatever the network state; later ones come from
        // connectivityReceiver.
        RouteManager.getInstance(TornerenApplication.getInstance()).sync();
        updateChecker = UpdateChecker.getInstance(TornerenApplication.getInstance());
        // Registering before check() lets the result reach onVersionChecked. onDestroy clears this
        // listener again.
        updateChecker.setUpdateCheckListener(this);
        updateChecker.check();
        OBDCheckCache.getInstance(TornerenApplication.getInstance()).load();
    }

    private void initViews() {
        bottomTabGroup = ViewUtils.findView(this, R.id.bottom_tab_container);
        // The first tab button is clicked before the controller below is built.
        ViewUtils.getChildAt(bottomTabGroup, 0).performClick();
        List<Fragment> fragmentList = createFragments();
        tabController = new FragmentTabController(getSupportFragmentManager(),
                fragmentList, R.id.activity_fragments_container, bottomTabGroup);
        tabController.setOnTabChangeListener(this);
        guideView = ViewUtils.findView(this, R.id.guide_view);
        showGuideIfNeeded();
    }

    /**
     * Shows the guide overlay only for a logged-in user when DeviceSettings still marks it
     * pending, then marks it shown. It is also called each time tab 0 is selected, so a user who
     * logs in later sees it when they return to that tab.
     */
    private void showGuideIfNeeded() {
        if (UserSession.isLogin(this) && DeviceSettings.shouldShowGuide(this)) {
            guideView.setVisibility(View.VISIBLE);
            guideView.startGuide();
            DeviceSettings.markGuideShown(this);
        }
    }

    @Override
    protected void onHandleMessage(Message message) {
        switch (message.what) {
            case 2468: {
                // 无需处理
                break;
            }
            case 1:
                // The back-press window has expired, so the next press counts as the first again.
                backPressCount = 0;
                break;
            case UNDLRunnable.DL_DONE: // 下载完成，开始安装
                downloadRunnable = null;
                // Forces the bar to full, then waits one second before the install step.
                loadingDialog.setProgress(1.0F);
                handler.sendEmptyMessageDelayed(DOWNLOAD_INSTALL_MSG, 1000);
                break;
            case UNDLRunnable.DL_FAILED:
            case UNDLRunnable.DL_CANCELLED:
                downloadRunnable = null;
                dismissLoadingDialog();
                break;
            case UNDLRunnable.DL_START: // 显示下载进度框
                showDownloadDialog();
                break;
            case UNDLRunnable.DL_PROGRESS: // 下载中
                // The progress comes from the UNDLFile that downloadRtn attached as obj.
                final UNDLFile downloadFile = (UNDLFile) message.obj;
                loadingDialog.setProgress(downloadFile.getProgress());
                break;
            case DOWNLOAD_INSTALL_MSG:
                dismissLoadingDialog();
                installDownloadedApk();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the path from DOWNLOAD_DIR and the apkFileName set by downloadUpdate. If that file
     * does not exist, nothing happens and no message is shown.
     */
    private void installDownloadedApk() {
        String appPath = CCGlobal.DOWNLOAD_DIR + File.separator + apkFileName;
        File file = new File(appPath);
        if (file.exists()) {
            installApk(file);
        }
    }

    /**
     * Opens the system package installer on a file Uri. FLAG_ACTIVITY_NEW_TASK starts it in its
     * own task.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is live only while this activity is in the foreground; onPause removes it.
        registerConnectivityReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterConnectivityReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to ShareDispatcher so share flows can read their
        // results.
        ShareDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it means an unpaired onPause does not crash.
     */
    private void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves through Home or a similar action, the UN service is unbound and
        // stopped.
        UNTool.getInstance().unBindUNService(this);
        UNTool.getInstance().stopUNService(this);
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ToastUtils.cancel();
        // Landscape hides the tab bar and goes full screen with no layout limits; portrait
        // reverses each of those steps. Any other orientation changes nothing here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            bottomTabGroup.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            bottomTabGroup.setVisibility(View.VISIBLE);
        }
        V3ContextWrapper.refresh(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds from the UN service and stops it through stopUNServiceResp.
        UNTool.getInstance().unBindUNService(AbsMainActivity.this);
        UNTool.getInstance().stopUNServiceResp(AbsMainActivity.this);
        if (updateChecker != null) {
            // Clearing the listener keeps the shared UpdateChecker from calling back into a
            // destroyed activity.
            updateChecker.setUpdateCheckListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the update dialog's two buttons. The download button carries the
        // FacturerVersionEntity under tag_first and an action code under tag_second. Action 1 with
        // update info downloads directly, and anything else opens UpdateInfoActivity.
        switch (v.getId()) {
            case R.id.update_download:
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                FacturerVersionEntity versionEntity = (FacturerVersionEntity) v.getTag(R.id.tag_first);
                int updateAction = (Integer) v.getTag(R.id.tag_second);
                if (updateAction == 1 && versionEntity.getUpdateInfo() != null) {
                    downloadUpdate(versionEntity.getUpdateInfo());
                } else {
                    openUpdateInfoPage(versionEntity);
                }
                break;
            case R.id.update_cancel:
                // The cancel button's plain tag holds the check way. For way 1, checking continues
                // only if VersionUtils allows it.
                int checkWay = (int) v.getTag();
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                if (checkWay == 1 && VersionUtils.shouldContinueCheck(this)) {
                    updateChecker.continueCheck(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开升级文件信息页面
     */
    private void openUpdateInfoPage(FacturerVersionEntity info) {
        Intent intent = new Intent(this, UpdateInfoActivity.class);
        intent.putExtra(UpdateInfoActivity.EXTRA_UPDATE_INFO, info);
        // FLAG_ACTIVITY_NO_USER_ACTION stops onUserLeaveHint from firing here, so opening the info
        // page does not stop the UN service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    /**
     * 下载升级文件
     */
    private void downloadUpdate(UpdateInfoEntity info) {
        if (info != null) {
            // The name depends only on the version code; version code 20013, for example, gives
            // CDR_V3_20013.apk. A file already at that path is installed instead of downloaded
            // again.
            apkFileName = "CDR_V3_" + info.getVersion_code() + ".apk";
            String apkPath = CCGlobal.DOWNLOAD_DIR + File.separator + apkFileName;
            File apkFile = new File(apkPath);
            if (apkFile.exists()) {
                installApk(apkFile);
            } else {
                UNDLFile downloadFile = new UNDLFile(apkFileName, info.getDownload_url(),
                        CCGlobal.DOWNLOAD_DIR, info.getSize());
                // This activity is the download listener, so status and progress arrive through
                // downloadRtn.
                downloadRunnable = new UNDLRunnable(downloadFile, this);
                DownloadExecutor.execute(downloadRunnable);
            }
        }
    }

    @Override
    public void onTabChanged(RadioGroup group, int checkedId, int checkedIndex) {
        // Returning to the first tab offers the guide again.
        if (checkedIndex == 0) {
            showGuideIfNeeded();
        }
    }

    @Override
    public void onVersionChecked(FacturerVersionEntity versionEntity) {
        if (versionEntity == null) {
            return;
        }
        int checkWay = versionEntity.getType();
        UpdateInfoEntity updateInfo = versionEntity.getUpdateInfo();
        if (checkWay == 1) {
            if (updateInfo != null) {
                showUpdateDialog(versionEntity, checkWay, versionEntity.getVersion());
            } else {
                updateChecker.continueCheck(false);
            }
        } else if (checkWay == 2) {
            if (updateInfo != null) {
                showUpdateDialog(versionEntity, checkWay, versionEntity.getVersion());
            }
        }
    }

    private void showUpdateDialog(FacturerVersionEntity versionInfo, int checkWay, String version) {
        // One dialog is reused. Its content and listener are set after show() on every call.
        if (updateDialog == null) {
            updateDialog = new UpdateInfoDialog(this);
        }
        updateDialog.show();
        updateDialog.setVersionInfo(versionInfo, checkWay, version);
        updateDialog.setOnButtonClickListener(this);
        updateDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void downloadRtn(int type, UNDLRunnable runnable) {
        // Hands the status to the handler, so the dialog updates in onHandleMessage and not inside
        // the download callback.
        Message message = handler.obtainMessage();
        message.what = type;
        message.obj = runnable.getDlFile();
        message.sendToTarget();
    }

    /**
     * Cancels toasts and marks the activity as exiting, then sends connect state 0 through
     * CCGlobal before finishing.
     */
    protected void exitApp() {
        ToastUtils.cancel();
        setExiting(true);
        CCGlobal.sendConnectState(0);
        finish();
    }

    /**
     * The dialog can't be dismissed by back or an outside touch, only by its cancel button. That
     * button stops the running download, closes the dialog and resumes the update check.
     */
    private void showDownloadDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingProgressDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(R.string.update_info_package_loading);
        loadingDialog.setCancelVisibility(View.VISIBLE);
        // 取消下载升级文件
        loadingDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadRunnable != null) {
                    downloadRunnable.cancelDownload();
                    downloadRunnable = null;
                }
                loadingDialog.dismiss();
                updateChecker.continueCheck(false);
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Re-broadcasts a tool callback app-wide under ACTION_TURN_MSG.
     */
    protected void broadcastIOCtrlMsg(IOCtrlReturnMsg msg) {
        Intent intent = new Intent(ACTION_TURN_MSG);
        intent.putExtra(EXTRA_IOCTRL_MSG, msg);
        sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a showing guide. On a landscape tab, a non-repeat back rotates to
        // portrait; otherwise it counts toward exit. For example, presses at 0 ms and 800 ms exit
        // the app. Presses at 0 ms and 2000 ms do not, because message 1 reset the count at 1500
        // ms.
        if (keyCode == KeyEvent.KEYCODE_BACK && guideView.isShowingGuide()) {
            guideView.setVisibility(View.GONE);
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            int currentTab = tabController.getCurrentIndex();
            if (isShowingLandscape(currentTab)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                backPressCount++;
                if (backPressCount == 2) {
                    // Removing the pending reset stops it from clearing a count after exitApp.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    backPressCount = 0;
                    exitApp();
                } else {
                    int msgID = !CCGlobal.isOffLineMode && CCGlobal.isViewDevice ?
                            R.string.toast_double_click_return_desktop : R.string.toast_double_click_exist;
                    ToastUtils.show(msgID, true);
                    handler.sendEmptyMessageDelayed(1, 1500);
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * When true for the current tab, back rotates the screen to portrait instead of counting
     * toward exit.
     */
    protected abstract boolean isShowingLandscape(int tabIndex);

    protected abstract int getLayoutResId();

    protected abstract List<Fragment> createFragments();

    /**
     * The index isLandscapeTabSelected compares with the current tab.
     */
    protected abstract int getLandscapeTabIndex();

    /**
     * The tab that switchToPortraitTab clicks.
     */
    protected abstract int getDefaultTabIndex();

    public void lockPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setLandscape(boolean landscape) {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isLandscapeTabSelected() {
        return tabController.getCurrentIndex() == getLandscapeTabIndex();
    }

    /**
     * Rotates to portrait, then clicks the default tab button so the controller switches fragments
     * through its normal click path.
     */
    public void switchToPortraitTab() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewUtils.getChildAt(bottomTabGroup, getDefaultTabIndex()).performClick();
    }
}
