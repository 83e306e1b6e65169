/*
 * Exercises the device link through static CCGlobal state and the UNTool singleton, against a
 * DashcamStub that TestDashcam starts and connects in setUp. Each test sends a request, then takes
 * the matching answer from TestDashcam's queue with reply(type), which waits and skips answers of
 * other types. It feeds that payload to a CCGlobal parser or an UNIOCtrlDefs struct. tearDown
 * stops the stub and resets CCGlobal.device and offline mode, so no test inherits another's
 * connection.
 */
package com.meltelin.un.tool;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;
import com.torneren.V3.TestDashcam;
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
import java.util.concurrent.Callable;

/** The device link against the dashcam stand-in (connected by TestDashcam), driven as CCGlobal does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private TestDashcam dashcam;
    /**
     * The same DashcamStub that dashcam started, kept so tests can change its config, read its
     * state or stop it.
     */
    private DashcamStub stub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Starts the stub on a free port, searches, connects and stores the session id in
        // CCGlobal.deviceSid. It throws if an expected reply never arrives.
        dashcam = new TestDashcam(context);
        stub = dashcam.stub;
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    @Test
    public void connectFillsConfigAndSetCommandChangesDevice() throws Exception {
        // Set before the config request, so the config reply parsed below carries this type. The
        // test expects isSDVDevice to hold for it.
        stub.setDevType(15000);
        assertTrue(CCGlobal.deviceSid > 0);
        assertEquals("http://" + stub.getHost(), CCGlobal.getDeviceHost());

        CCGlobal.getAllConfig();
        // getAllConfig only sends the request. Parsing the queued reply is what fills
        // CCGlobal.device, and the firmware and product fields are read from there.
        CCGlobal.respGetAllConfig_cdr(dashcam.reply(41013));
        assertEquals("V1.0.0-stub", CCGlobal.device.getFirmware_version());
        assertEquals("T1", CCGlobal.device.getProduct_vsn());
        assertTrue(CCGlobal.isSupportBackCamera());
        assertTrue(CCGlobal.isSDVDevice());

        CCGlobal.sendIOCtrlMsgToDevs(41002, 1);
        // The capacity struct is built from the reply's raw data. The test expects a normal card
        // whose total exceeds what remains, which checkDevStorageEnough must accept.
        CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(dashcam.reply(41003).getData()));
        assertTrue(CCGlobal.isTFCardNormal());
        assertTrue(CCGlobal.device.getTotal() > CCGlobal.device.getRemain());
        assertTrue(CCGlobal.checkDevStorageEnough());

        // The command reply must carry value 0. The stub's config must now hold the sent 1 in
        // mute, showing the change reached the device side.
        CCGlobal.sendIOCtrlMsgToDevs(40973, 1);
        assertEquals(0, new UNIOCtrlDefs.AW_cdr_cmd_resp(dashcam.reply(40974).getData()).value);
        assertEquals(1, stub.config.mute);
    }

    @Test
    public void downloadsDeviceFileWithProgressAndFailsOnMissingFile() throws Exception {
        CCGlobal.sendIOCtrlMsgToDevs(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_REQ, 0);
        // The list reply is parsed with the device host passed in. clip.getUrl() is later
        // downloaded from the stub.
        List<X1File> files = X1File.parseFileList(CCGlobal.getDeviceHost(),
                dashcam.reply(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_RESP).getData());
        X1File clip = null;
        // Keeps the last unlocked video in the list, not the first; any such clip satisfies the
        // test.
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
        // run() is called directly on the test thread, so the codes below are read only after the
        // download has returned.
        UNDLRunnable ok = new UNDLRunnable(new UNDLFile(clip.getName(), clip.getUrl(), CCGlobal.DOWNLOAD_DIR), listener);
        ok.run();
        // The test expects 103 first, at least one 104, and 100 last. Progress must end at 1, and
        // the saved file must match the clip's size.
        assertEquals(103, (int) codes.get(0));
        assertTrue(codes.contains(104));
        assertEquals(100, (int) codes.get(codes.size() - 1));
        assertEquals(1f, ok.getDlFile().getProgress(), 0f);
        assertEquals(clip.getSize(), new File(CCGlobal.DOWNLOAD_DIR, clip.getName()).length());

        codes.clear();
        // A path the test treats as missing on the device. The run must end with 101 and leave no
        // "_DLTMP" file behind in DOWNLOAD_DIR.
        new UNDLRunnable(new UNDLFile("gone.mp4", CCGlobal.getDeviceHost() + "/DCIM/Movie/gone.mp4",
                CCGlobal.DOWNLOAD_DIR), listener).run();
        assertEquals(101, (int) codes.get(codes.size() - 1));
        assertFalse(new File(CCGlobal.DOWNLOAD_DIR, "gone.mp4_DLTMP").exists());
    }

    @Test
    public void previewFramesReachTheHelper() throws Exception {
        RelativeLayout parent = new RelativeLayout(context);
        // The helper builds its views inside parent; the test later reads the first child as the
        // ImageView that shows frames.
        UNVideoViewHelper helper = new UNVideoViewHelper(context, parent, false);
        final List<String> events = new ArrayList<>();
        helper.setVideoViewListener(new UNVideoViewHelper.UNVideoViewListener() {
            public void videoViewShow() { events.add("show"); }
            public void videoViewShowing() { events.add("showing"); }
            public void videoViewEnd() { events.add("end"); }
            public void videoViewShotCutEnd() { events.add("shot"); }
        });
        // Frames arrive through UNTool rather than on the test thread. waitFor idles the main
        // looper until the listener has recorded the event.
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
        // Makes the stub answer the next connect with the busy type instead of success. reply only
        // checks that such a message is delivered.
        stub.connectResult = UNIOCtrlDefs.IOTYPE_CONNECT_BUSY;
        UNTool.getInstance().sendConnectDevice(stub.uid, null);
        dashcam.reply(UNIOCtrlDefs.IOTYPE_CONNECT_BUSY);
        stub.stop();
        // Stopping the stub while the session is open must produce an offline notice carrying the
        // current session id. A later connect to the stopped stub must then fail.
        assertEquals(CCGlobal.deviceSid, dashcam.reply(UNIOCtrlDefs.IOTYPE_OFF_LINE).getSid());
        UNTool.getInstance().sendConnectDevice(stub.uid, null);
        dashcam.reply(UNIOCtrlDefs.IOTYPE_CONNECT_FAIL);
    }

    /**
     * Wraps the list check in a Callable and names the awaited event in the timeout message.
     */
    private static void waitFor(final List<String> events, final String event) throws Exception {
        TestDashcam.waitUntil(event, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }
}
