package com.torneren.V3.more.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device settings' storage page against the dashcam stand-in: the card, formatting it, losing it. */
@RunWith(RobolectricTestRunner.class)
public class SettingStorageTest {
    private final BlockingQueue<IOCtrlReturnMsg> replies = new LinkedBlockingQueue<>();
    private DashcamStub stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub = DashcamStub.start(0);
        app = RuntimeEnvironment.getApplication();
        UNTool.setDeviceAddress(app, "127.0.0.1", stub.getPort());
        UNTool.getInstance().initTool(app);
        // Replies reach the screens as the main screen hands them on: a broadcast.
        UNTool.getInstance().setCallbackListener(new UNTool.UNToolCallbackListener() {
            @Override
            public void handleUNToolCallback(IOCtrlReturnMsg msg) {
                replies.add(msg);
                app.sendBroadcast(new Intent("V3MainActivity.action.turnmsg").putExtra("V3MainActivity.IOCtrlReturnMsg", msg));
            }
        });
        // Connected, with its config and card, as the recorder tab leaves it.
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
        CCGlobal.sendIOCtrlMsgToDevs(41002, 1);
        CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(await(41003).getData()));
    }

    @After
    public void tearDown() {
        UNTool.getInstance().stopUNServiceResp(app);
        stub.stop();
        CCGlobal.device = null;
        CCGlobal.isOffLineMode = true;
    }

    private IOCtrlReturnMsg await(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        IOCtrlReturnMsg msg;
        while ((msg = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (msg.getIOCTRLType() == type) {
                return msg;
            }
        }
        throw new AssertionError("no reply " + type);
    }

    private void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    @Test
    public void showsTheCardFormatsItAndFollowsItsRemoval() throws Exception {
        final MoreSettingActivity screen = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        screen.findViewById(R.id.more_setting_storage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final TextView sdText = (TextView) screen.findViewById(R.id.sd_storage_text);
        long total = CCGlobal.device.getTotal();
        assertTrue(total > CCGlobal.device.getRemain());
        String used = FileNameUtil.formatStorageSize(total - CCGlobal.device.getRemain());
        assertEquals(screen.getString(R.string.setting_storage_sd_total, used, FileNameUtil.formatStorageSize(total)),
                sdText.getText().toString());

        // Format (40991): confirmed, the device empties the card and the page shows it free.
        screen.findViewById(R.id.setting_storage_format_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        waitUntil("card formatted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.device.getRemain() == CCGlobal.device.getTotal();
            }
        });
        assertEquals(screen.getString(R.string.setting_storage_sd_total, FileNameUtil.formatStorageSize(0),
                FileNameUtil.formatStorageSize(total)), sdText.getText().toString());
        assertEquals(0L, CCGlobal.device.getWonSize());
        assertEquals(0, countFiles(stub.getCardDir()));

        // The card taken out (41069): the page shows no card.
        stub.setTfState(0);
        waitUntil("card gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.device.getTotal() == 0;
            }
        });
        assertEquals(screen.getString(R.string.setting_storage_sd_total, FileNameUtil.formatStorageSize(0),
                FileNameUtil.formatStorageSize(0)), sdText.getText().toString());

        // Its back returns to the settings list.
        screen.getSupportFragmentManager().findFragmentById(R.id.more_setting_container).getView()
                .findViewById(R.id.head_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.more_setting_container));
    }

    private static int countFiles(java.io.File dir) {
        int n = 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) return 0;
        for (java.io.File f : files) {
            n += f.isDirectory() ? countFiles(f) : 1;
        }
        return n;
    }
}
