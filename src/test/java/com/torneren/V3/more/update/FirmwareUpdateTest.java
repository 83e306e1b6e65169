package com.torneren.V3.more.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;
import com.torneren.stub.CloudStub;
import com.torneren.stub.CloudUpdateEndpoints;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A newer firmware: the check finds it, the info screen downloads it and streams it to the dashcam. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final BlockingQueue<IOCtrlReturnMsg> replies = new LinkedBlockingQueue<>();
    private CloudStub cloud;
    private DashcamStub cam;
    private Context context;
    private FacturerVersionEntity found;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = CloudStub.start(0);
        ApiClient.setBaseUrl(context, cloud.getBaseUrl());
        cam = DashcamStub.start(0);
        cam.config.set("wifi_connect_mode", 2);
        UNTool.setDeviceAddress(context, "127.0.0.1", cam.getPort());
        UNTool.getInstance().initTool(context);
        UNTool.getInstance().setCallbackListener(new UNTool.UNToolCallbackListener() {
            @Override
            public void handleUNToolCallback(IOCtrlReturnMsg msg) {
                replies.add(msg);
            }
        });
        UNTool.getInstance().sendSearchDevice();
        UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(await(12322).getData(), 0);
        CCGlobal.device = new X1Device("T1");
        CCGlobal.device.setUid(new String(info.UID, "UTF-8").trim());
        CCGlobal.device.setIp(new String(info.IP, "UTF-8").trim());
        UNTool.getInstance().sendConnectDevice(CCGlobal.device.getUid(), CCGlobal.device.getPassword());
        CCGlobal.deviceSid = await(12289).getSid();
        CCGlobal.isOffLineMode = false;
        CCGlobal.getAllConfig();
        CCGlobal.respGetAllConfig_cdr(await(41013));
    }

    @After
    public void tearDown() {
        UNTool.getInstance().stopUNServiceResp(context);
        cam.stop();
        cloud.stop();
        CCGlobal.device = null;
        CCGlobal.isOffLineMode = true;
    }

    @Test
    public void newerFirmwareDownloadsChecksAndStreamsToDashcam() throws Exception {
        byte[] image = new byte[200000];
        Arrays.fill(image, (byte) 7);
        CloudUpdateEndpoints.publishFirmware(cloud, "Torneren", "T1", "1.0.1", image);
        UpdateChecker checker = UpdateChecker.getInstance(context);
        checker.setUpdateCheckListener(new UpdateChecker.UpdateCheckListener() {
            @Override
            public void onVersionChecked(FacturerVersionEntity versionEntity) {
                found = versionEntity;
            }
        });
        checker.continueCheck(false);
        waitUntil(() -> found != null);
        assertEquals(2, found.getType());
        assertEquals("T1-1.0.1", found.getUpdateInfo().getVersion_name());

        UpdateInfoActivity activity = Robolectric.buildActivity(UpdateInfoActivity.class,
                new Intent(context, UpdateInfoActivity.class).putExtra(UpdateInfoActivity.EXTRA_UPDATE_INFO, found))
                .setup().get();
        File fullImg = new File(CCGlobal.DOWNLOAD_DIR + "/Torneren_T1-1.0.0/full_img.fex");
        activity.findViewById(R.id.download_package_btn).performClick();
        waitUntil(() -> fullImg.length() == image.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        waitUntil(() -> cam.otaImage != null);
        assertArrayEquals(image, cam.otaImage);

        FileOutputStream out = new FileOutputStream(fullImg);
        out.write(new byte[] {1, 2, 3});
        out.close();
        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        assertFalse(fullImg.exists());
        assertEquals(context.getString(R.string.update_info_ota_packege_unexist), ShadowToast.getTextOfLatestToast());
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IOCtrlReturnMsg await(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        IOCtrlReturnMsg msg;
        while ((msg = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (msg.getIOCTRLType() == type) {
                return msg;
            }
        }
        throw new AssertionError("no reply " + type);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
