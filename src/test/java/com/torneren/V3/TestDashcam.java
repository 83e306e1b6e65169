/*
 * Connects the app's UNTool singleton to a DashcamStub as the recorder tab does, and exposes the
 * replies as a queue. The constructor installs a callback that queues every message for
 * reply(type) and rebroadcasts it on the main thread, as the activities expect. It then searches,
 * connects and stores the session in CCGlobal, and stop undoes the link and that state. The static
 * helpers serve screen tests: startForScreens and stopForScreens set up and tear down a stub the
 * screens find for themselves. The wait methods run the main looper until a condition holds.
 */
package com.torneren.V3;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.model.X1Device;
import com.torneren.stub.DashcamStub;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tests' link to the dashcam stand-in: connected as the recorder tab does, replies broadcast as AbsMainActivity does. */
public class TestDashcam {
    public final DashcamStub stub;
    private final Context context;
    /**
     * Filled from UNTool's callback, and a blocking queue so that reply can wait on it from the
     * test thread.
     */
    private final BlockingQueue<IOCtrlReturnMsg> replies = new LinkedBlockingQueue<>();

    public TestDashcam(final Context context) throws Exception {
        this.context = context;
        stub = DashcamStub.start(0);
        // Points UNTool at the stub on the loopback address and the stub's chosen port.
        UNTool.setDeviceAddress(context, "127.0.0.1", stub.getPort());
        UNTool.getInstance().initTool(context);
        final Handler main = new Handler(Looper.getMainLooper());
        UNTool.getInstance().setCallbackListener(new UNTool.UNToolCallbackListener() {
            @Override
            public void handleUNToolCallback(final IOCtrlReturnMsg msg) {
                replies.add(msg);
                // The broadcast is posted, so it goes out only when a test idles the main looper.
                // The queue receives the message right away.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent("V3MainActivity.action.turnmsg")
                                .putExtra("V3MainActivity.IOCtrlReturnMsg", msg));
                    }
                });
            }
        });
        UNTool.getInstance().sendSearchDevice();
        // The search reply is parsed from offset 0. trim drops characters up to U+0020 at both
        // ends, NUL bytes included, from the fixed byte fields.
        UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(reply(UNIOCtrlDefs.IOTYPE_LAN_SEARCH_RESP).getData(), 0);
        CCGlobal.device = new X1Device("T1");
        CCGlobal.device.setUid(new String(info.UID, "UTF-8").trim());
        CCGlobal.device.setIp(new String(info.IP, "UTF-8").trim());
        // The password comes from the X1Device built for "T1", not from the stub.
        UNTool.getInstance().sendConnectDevice(CCGlobal.device.getUid(), CCGlobal.device.getPassword());
        // Later requests pass CCGlobal.deviceSid, so it must hold this success reply's session id.
        CCGlobal.deviceSid = reply(UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS).getSid();
        CCGlobal.isOffLineMode = false;
    }

    public IOCtrlReturnMsg reply(int type) throws InterruptedException {
        IOCtrlReturnMsg msg;
        // Each poll waits up to 20 s, and replies of other types are discarded for good, so tests
        // must ask in arrival order. Example: with 41003 then 8196 queued, reply(8196) drops 41003
        // and returns 8196. A later reply(41003) then waits 20 s and throws.
        while ((msg = replies.poll(20, TimeUnit.SECONDS)) != null) {
            if (msg.getIOCTRLType() == type) {
                return msg;
            }
        }
        // An AssertionError makes JUnit report a failed test rather than an error.
        throw new AssertionError("no reply " + type);
    }

    public void stop() {
        // Stops the tool's service before the stub. It then restores CCGlobal to no device and
        // offline mode.
        UNTool.getInstance().stopUNServiceResp(context);
        stub.stop();
        CCGlobal.device = null;
        CCGlobal.isOffLineMode = true;
    }

    /** Runs the main looper until condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // idle() runs only due tasks and leaves the looper clock alone, unlike waitUntil.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A stand-in the recorder screens find themselves: the phone on its Wi-Fi, tips seen, auto download on. */
    public static DashcamStub startForScreens(Context context) throws Exception {
        DashcamStub stub = DashcamStub.start(0);
        UNTool.setDeviceAddress(context, "127.0.0.1", stub.getPort());
        joinWifi(context);
        // Saved settings the screens then read: auto download on and tips dismissed.
        DeviceSettings.setAutoDownload(context, true);
        DeviceSettings.setTipsDismissed(context);
        return stub;
    }

    /** Ends the link the screens made and stub (null: stopped already). */
    public static void stopForScreens(Context context, DashcamStub stub) {
        UNTool.getInstance().stopUNServiceResp(context);
        if (stub != null) stub.stop();
        CCGlobal.device = null;
        CCGlobal.isOffLineMode = true;
        CCGlobal.isViewDevice = false;
        // Empties the shared file list cache, so the next test's screens start with no clips.
        FileListCache.getList().clear();
    }

    /** Runs the main looper (its clock too) until condition holds (30 s at most). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // idleFor advances the looper clock 25 ms, so delayed posts fire. The sleep gives
            // socket threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /** Waits until the clips a capture names (two at least) are all in the phone's folders. */
    public static void waitForCapturedClips() throws Exception {
        waitUntil("clips downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<X1File> files = FileListCache.getList();
                // Fewer than two cached files never passes, so an empty or one-clip list keeps
                // waiting.
                if (files.size() < 2) return false;
                for (X1File f : files) {
                    if (!DownloadQueue.getLocalFile(f).exists()) return false;
                }
                return true;
            }
        });
    }

    /** The phone is on the dashcam's Wi-Fi (the screens search only then). */
    public static void joinWifi(Context context) {
        // ShadowWifiInfo.newInstance gives a WifiInfo the test can fill. The shadow WifiManager
        // then returns it as its connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSSID("Torneren-T1");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
