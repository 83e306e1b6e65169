package com.meltelin.un.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.model.X1File;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device link against the dashcam stand-in, driven as the recorder screen and CCGlobal do. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final BlockingQueue<IOCtrlReturnMsg> replies = new LinkedBlockingQueue<>();
    private DashcamStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        stub = DashcamStub.start(0);
        context = RuntimeEnvironment.getApplication();
        UNTool.setDeviceAddress(context, "127.0.0.1", stub.getPort());
        UNTool.getInstance().initTool(context);
        UNTool.getInstance().setCallbackListener(new UNTool.UNToolCallbackListener() {
            @Override
            public void handleUNToolCallback(IOCtrlReturnMsg msg) {
                replies.add(msg);
            }
        });
    }

    @After
    public void tearDown() {
        UNTool.getInstance().stopUNServiceResp(context);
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

    /** Search, then connect with the uid found, as RecorderShowFragment does. */
    private void connect() throws Exception {
        UNTool.getInstance().sendSearchDevice();
        UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(await(12322).getData(), 0);
        CCGlobal.device = new X1Device("T1");
        CCGlobal.device.setUid(new String(info.UID, "UTF-8").trim());
        CCGlobal.device.setIp(new String(info.IP, "UTF-8").trim());
        UNTool.getInstance().sendConnectDevice(CCGlobal.device.getUid(), CCGlobal.device.getPassword());
        CCGlobal.deviceSid = await(12289).getSid();
        CCGlobal.isOffLineMode = false;
    }

    @Test
    public void connectFillsConfigAndSetCommandChangesDevice() throws Exception {
        stub.setDevType(15000);
        connect();
        assertTrue(CCGlobal.deviceSid > 0);
        assertEquals("http://" + stub.getHost(), CCGlobal.getDeviceHost());

        CCGlobal.getAllConfig();
        CCGlobal.respGetAllConfig_cdr(await(41013));
        assertEquals("V1.0.0-stub", CCGlobal.device.getFirmware_version());
        assertEquals("T1", CCGlobal.device.getProduct_vsn());
        assertTrue(CCGlobal.isSupportBackCamera());
        assertTrue(CCGlobal.isSDVDevice());

        CCGlobal.sendIOCtrlMsgToDevs(41002, 1);
        CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(await(41003).getData()));
        assertTrue(CCGlobal.isTFCardNormal());
        assertTrue(CCGlobal.device.getTotal() > CCGlobal.device.getRemain());
        assertTrue(CCGlobal.checkDevStorageEnough());

        CCGlobal.sendIOCtrlMsgToDevs(40973, 1);
        assertEquals(0, new UNIOCtrlDefs.AW_cdr_cmd_resp(await(40974).getData()).value);
        assertEquals(1, stub.config.mute);
    }

    @Test
    public void downloadsDeviceFileWithProgressAndFailsOnMissingFile() throws Exception {
        connect();
        CCGlobal.sendIOCtrlMsgToDevs(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_REQ, 0);
        List<X1File> files = X1File.parseFileList(CCGlobal.getDeviceHost(),
                await(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_RESP).getData());
        X1File clip = null;
        for (X1File f : files) {
            if (f.isVideo() && !f.isLocked()) {
                clip = f;
            }
        }
        assertNotNull(clip);

        final List<Integer> codes = new ArrayList<>();
        UNDLRunnableListener listener = new UNDLRunnableListener() {
            @Override
            public void downloadRtn(int code, UNDLRunnable runnable) {
                codes.add(code);
            }
        };
        UNDLRunnable ok = new UNDLRunnable(new UNDLFile(clip.getName(), clip.getUrl(), CCGlobal.DOWNLOAD_DIR), listener);
        ok.run();
        assertEquals(103, (int) codes.get(0));
        assertTrue(codes.contains(104));
        assertEquals(100, (int) codes.get(codes.size() - 1));
        assertEquals(1f, ok.getDlFile().getProgress(), 0f);
        assertEquals(clip.getSize(), new File(CCGlobal.DOWNLOAD_DIR, clip.getName()).length());

        codes.clear();
        new UNDLRunnable(new UNDLFile("gone.mp4", CCGlobal.getDeviceHost() + "/DCIM/Movie/gone.mp4",
                CCGlobal.DOWNLOAD_DIR), listener).run();
        assertEquals(101, (int) codes.get(codes.size() - 1));
        assertFalse(new File(CCGlobal.DOWNLOAD_DIR, "gone.mp4_DLTMP").exists());
    }

    @Test
    public void previewFramesReachTheHelper() throws Exception {
        connect();
        RelativeLayout parent = new RelativeLayout(context);
        UNVideoViewHelper helper = new UNVideoViewHelper(context, parent, false);
        final List<String> events = new ArrayList<>();
        helper.setVideoViewListener(new UNVideoViewHelper.UNVideoViewListener() {
            public void videoViewShow() { events.add("show"); }
            public void videoViewShowing() { events.add("showing"); }
            public void videoViewEnd() { events.add("end"); }
            public void videoViewShotCutEnd() { events.add("shot"); }
        });
        UNTool.getInstance().sendStartVideoStream(helper, CCGlobal.deviceSid);
        waitFor(events, "showing");
        assertEquals("show", events.get(0));
        assertNotNull(((ImageView) parent.getChildAt(0)).getDrawable());
        helper.goShotCut();
        waitFor(events, "shot");
        assertNotNull(helper.getShotCut());
        UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
        waitFor(events, "end");
    }

    @Test
    public void linkFailuresReachTheListener() throws Exception {
        stub.connectResult = 12291;
        UNTool.getInstance().sendConnectDevice(stub.uid, null);
        await(12291);
        stub.connectResult = 12289;
        connect();
        stub.stop();
        assertEquals(CCGlobal.deviceSid, await(842).getSid());
        UNTool.getInstance().sendConnectDevice(stub.uid, null);
        await(12290);
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }
}
