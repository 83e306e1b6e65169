/*
 * Start screen: onCreate sets up analytics and login settings, copies license files and asks for
 * storage permission. onResume schedules MSG_START_NEXT after 1 or 3 seconds. The handler then
 * opens the SDV or the standard main activity and finishes this one. onPause removes the pending
 * message, so leaving the screen, even for the permission dialog, cancels the switch until the
 * next onResume schedules it again.
 */
package com.torneren.V3;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.torneren.V3.common.AppStatusManager;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.more.setting.LoginSettings;
import com.torneren.V3.sdv.SDVMainActivity;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ScreenUtils;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.umeng.analytics.MobclickAgent;

public class V3InitActivity extends TornerenBaseActivity {
    private static final int MSG_START_NEXT = 0x1001;
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Runs only below Android Q. It checks write permission alone but requests both read and
     * write. The start timer never waits for the answer; only the pause while the dialog is up
     * delays it.
     */
    public void requestStoragePermission(Activity activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //检测是否有写的权限
                    int permission = ActivityCompat.checkSelfPermission(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                            // 没有写的权限，去申请写的权限，会弹出对话框
                            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
                    }
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
        // Settings are initialized before being loaded; onResume refreshes them on every return.
        LoginSettings.init(this);
        LoginSettings.load();
        copyLicenseFiles();
        requestStoragePermission(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginSettings.refresh();
        // A quick launch waits 1000 ms. Otherwise AppStatusManager is initialized and the wait is
        // 3000 ms.
        if (isQuickLaunch()) {
            scheduleNextScreen(1000);
        } else {
            AppStatusManager.getInstance().init();
            scheduleNextScreen(3000);
        }
    }

    private void copyLicenseFiles() {
        // The target is the app's internal files directory with a trailing slash; GeneralUtils
        // decides whether copying is needed.
        String appPath = getApplicationContext().getFilesDir() + "/";
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, appPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(MSG_START_NEXT);
    }

    @Override
    protected void onHandleMessage(Message message) {
        if (message.what == MSG_START_NEXT) {
            openNextActivity();
        }
    }

    private void openNextActivity() {
        // Chooses the main screen by device kind, then openActivity finishes this one.
        if (AppSession.isSdvDevice()) {
            openActivity(SDVMainActivity.class);
        } else {
            openActivity(V3MainActivity.class);
        }
    }

    /**
     * 在指定时间后打开下一个界面
     */
    private void scheduleNextScreen(int timeDelay) {
        // Only one start can be pending per resume, because onPause removes it by its code.
        Message startMessage = handler.obtainMessage(MSG_START_NEXT);
        handler.sendMessageDelayed(startMessage, timeDelay);
    }

    @Override
    protected void openActivity(Class<?> clazz) {
        // Finishing after the switch means back from the main screen does not return here.
        super.openActivity(clazz);
        finish();
    }

    private void checkUpdateInfo() {
        // Clears the stored update info once the installed version is at least the server's. For
        // example, server 20013 with installed 20013 clears it, while server 20014 keeps it.
        UpdateInfoEntity updateInfo = DeviceSettings.getUpdateInfo(this);
        if (updateInfo != null) {
            int serverVersion = ListUtils.parseInt(updateInfo.getVersion_code());
            int currentVersion = ScreenUtils.getVersionCode(this);
            if (currentVersion >= serverVersion) {
                // 清除版本升级
                DeviceSettings.saveUpdateInfo(this, null);
            }
        }
        LoginSettings.update(this);
    }

}
