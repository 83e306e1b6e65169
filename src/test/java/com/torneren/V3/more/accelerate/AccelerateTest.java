/*
 * Runs an acceleration test end to end: a live run on the recorder screen, the result screen
 * charting the run file, the upload, the detail screen, the paged leaderboard and the user's own
 * records. It works against a CloudStub for HTTP and a DashcamStub reached through UNTool. setUp
 * logs in a user with a car, then runs the device search and connect by hand, reading UNTool's
 * callbacks from deviceMessages and storing the UID, IP and session id in CCGlobal. After setup,
 * await feeds queued device messages to the screens as broadcasts, and tearDown resets the
 * CCGlobal state that other tests read.
 */
package com.torneren.V3.more.accelerate;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.more.accelerate.recorder.AccelerateRecorderListActivity;
import com.torneren.V3.user.UserTestSupport;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.stub.CloudAccelerateEndpoints;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;
import com.torneren.stub.DashcamStub;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.torneren.V3.user.UserTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 0–100 km/h test from the live screen to the leaderboards, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccelerateTest {

    /**
     * Filled by UNTool's callback listener and unbounded; next consumes it during setup and await
     * drains it afterwards, so no message is read twice.
     */
    private final BlockingQueue<IOCtrlReturnMsg> deviceMessages = new LinkedBlockingQueue<>();
    private CloudStub cloud;
    private DashcamStub dashcam;
    private CloudStore.User user;
    private TornerenApplication app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = TornerenApplication.getInstance();
        cloud = CloudStub.start(0);
        user = cloud.store.addUser("13800000003", "secret");
        user.car = JSONObject.parseObject("{\"series_id\":\"2\",\"series_name\":\"Civic\"}");
        UserTestSupport.logIn(cloud, user);

        dashcam = DashcamStub.start(0);
        UNTool.setDeviceAddress(app, "127.0.0.1", dashcam.getPort());
        UNTool.getInstance().initTool(app);
        UNTool.getInstance().setCallbackListener(deviceMessages::add);
        UNTool.getInstance().sendSearchDevice();
        // The search reply's data is parsed from offset 0; UID and IP come back as byte arrays,
        // and trim strips the trailing NULs and spaces padding them.
        UNIOCtrlDefs.LanSearchInfo info = new UNIOCtrlDefs.LanSearchInfo(next(UNIOCtrlDefs.IOTYPE_LAN_SEARCH_RESP).getData(), 0);
        CCGlobal.device = new X1Device("T1");
        CCGlobal.device.setUid(new String(info.UID, "UTF-8").trim());
        CCGlobal.device.setIp(new String(info.IP, "UTF-8").trim());
        UNTool.getInstance().sendConnectDevice(CCGlobal.device.getUid(), CCGlobal.device.getPassword());
        // The session id from the connect reply is stored globally for every later request to the
        // device.
        CCGlobal.deviceSid = next(UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS).getSid();
        CCGlobal.isOffLineMode = false;
    }

    @After
    public void tearDown() {
        UNTool.getInstance().stopUNServiceResp(app);
        dashcam.stop();
        cloud.stop();
        CCGlobal.device = null;
        CCGlobal.isOffLineMode = true;
    }

    /**
     * Discards messages of any other type while searching; each poll waits up to 20 s, so it fails
     * only after 20 s with no message at all, and the total wait can run longer while unrelated
     * messages keep arriving.
     */
    private IOCtrlReturnMsg next(int type) throws InterruptedException {
        IOCtrlReturnMsg msg;
        while ((msg = deviceMessages.poll(20, TimeUnit.SECONDS)) != null) {
            if (msg.getIOCTRLType() == type) {
                return msg;
            }
        }
        throw new AssertionError("no message " + type);
    }

    /** Waits, handing device messages to the screens as the main activity's broadcast does. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Each polling round first forwards every queued message as the turnmsg broadcast with the
        // message as an extra, so receivers get device replies in arrival order, and then checks
        // the condition.
        UserTestSupport.await(() -> {
            IOCtrlReturnMsg msg;
            while ((msg = deviceMessages.poll()) != null) {
                app.sendBroadcast(new Intent("V3MainActivity.action.turnmsg").putExtra("V3MainActivity.IOCtrlReturnMsg", msg));
            }
            return condition.call();
        });
    }

    @Test
    public void liveTestUploadsAndReachesDetailLeaderboardsAndOwnRecords() throws Exception {
        // EXTRA_START_TYPE true starts a live run; when it ends the recorder finishes and starts
        // the result screen with a total of 5000 ms, the same time is stored in DeviceSettings and
        // a non-empty screenshot is written.
        Intent start = new Intent(app, AccelerateRecorderActivity.class).putExtra(AccelerateRecorderActivity.EXTRA_START_TYPE, true);
        AccelerateRecorderActivity recorder = Robolectric.buildActivity(AccelerateRecorderActivity.class, start).setup().get();
        await(recorder::isFinishing);
        Intent resultIntent = shadowOf(recorder).getNextStartedActivity();
        assertEquals(AccelerateResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        assertEquals(5000L, resultIntent.getLongExtra(AccelerateResultActivity.EXTRA_TOTAL_TIME, 0));
        assertEquals(5000L, DeviceSettings.getAccelerateTime(app));
        assertTrue(new File(AppPathConfig.SHOT_CUT_PATH).length() > 0);

        // The result screen downloads the run file and charts it up to the first speed over 100.
        AccelerateResultActivity result = Robolectric.buildActivity(AccelerateResultActivity.class, resultIntent).setup().get();
        FrameLayout chart = result.findViewById(R.id.acc_chart_view);
        await(() -> chart.getChildCount() == 1);
        // The chart is a single GraphicalView; its first series must hold 26 points, the last
        // within 4 of 100.
        XYSeries speed = ((GraphicalView) chart.getChildAt(0)).getDataset().getSeriesAt(0);
        assertEquals(100, speed.getY(speed.getItemCount() - 1), 4);
        assertEquals(26, speed.getItemCount());

        // Upload: the phone is on the dashcam's Wi-Fi, so it first agrees to switch.
        click(result, R.id.head_right_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        await(result::isFinishing);
        Intent detailIntent = shadowOf(result).getNextStartedActivity();
        assertEquals(1, CloudAccelerateEndpoints.tests(cloud.store).size());
        // After the upload the cloud holds one test and the stored time is back to 0.
        assertEquals(0L, DeviceSettings.getAccelerateTime(app));
        AccelerateDetailActivity detail = Robolectric.buildActivity(AccelerateDetailActivity.class, detailIntent).setup().get();
        // The score view describes 5000 ms as "5.00 s".
        assertEquals("5.00 s", detail.findViewById(R.id.acc_score_round_view).getContentDescription());
        assertEquals(1, ((ListView) detail.findViewById(R.id.acc_recorder_listview)).getCount());

        // 14 more tests by another user: the leaderboard takes two pages of 10.
        CloudStore.User other = cloud.store.addUser("13800000004", "secret");
        // Times 6000, 6100, … 7300 ms, so 15 tests in all with the user's 5000 ms run: the first
        // page shows 10, and selecting position 9 loads the second, reaching 15.
        for (int i = 0; i < 14; i++) {
            CloudAccelerateEndpoints.addTest(cloud.store, other, 6000 + i * 100, System.currentTimeMillis(), null, "");
        }
        AccelerateRankListActivity ranks = Robolectric.buildActivity(AccelerateRankListActivity.class).setup().get();
        ListView rankList = ranks.findViewById(R.id.acc_recorder_listview);
        await(() -> rankList.getCount() == 10);
        rankList.setSelection(9);
        await(() -> rankList.getCount() == 15);
        assertEquals(1L, rankList.getItemIdAtPosition(0));
        // A pull-to-refresh without network keeps the two pages shown: the next page is the third.
        SwipeRefreshLayout refresh = ranks.findViewById(R.id.refresh_layout);
        // Port 1 on localhost refuses connections, so the refresh fails; the wait only needs the
        // spinner to stop before the real URL is restored.
        ApiClient.setBaseUrl(app, "http://127.0.0.1:1");
        refresh.setRefreshing(true);
        ranks.onRefresh();
        await(() -> !refresh.isRefreshing());
        ApiClient.setBaseUrl(app, cloud.getBaseUrl());
        // Six more tests make 21 on the server; if the failed refresh kept both pages, scrolling
        // to 14 loads page three, which holds only the 21st, giving 15 + 1 = 16.
        for (int i = 0; i < 6; i++) {
            CloudAccelerateEndpoints.addTest(cloud.store, other, 8000 + i * 100, System.currentTimeMillis(), null, "");
        }
        rankList.setSelection(14);
        await(() -> rankList.getCount() > 15);
        assertEquals(16, rankList.getCount());

        // The user's own records list holds just the single uploaded run.
        AccelerateRecorderListActivity own = Robolectric.buildActivity(AccelerateRecorderListActivity.class).setup().get();
        ListView ownList = own.findViewById(R.id.acc_recorder_listview);
        await(() -> ownList.getCount() == 1);
        assertEquals(1L, ownList.getItemIdAtPosition(0));
    }

    @Test
    public void obdReadingAfterTheRunEndedAddsNoTime() throws Exception {
        Intent start = new Intent(app, AccelerateRecorderActivity.class).putExtra(AccelerateRecorderActivity.EXTRA_START_TYPE, true);
        AccelerateRecorderActivity recorder = Robolectric.buildActivity(AccelerateRecorderActivity.class, start).setup().get();
        // The loading view must first go GONE and then show again; awaiting both in order places
        // the reading below after that change.
        View loading = recorder.findViewById(R.id.loading_layout);
        await(() -> loading.getVisibility() == View.GONE);
        await(() -> loading.getVisibility() == View.VISIBLE);
        // A 41076 notice carrying a DS value of 101 arrives after that point; the result intent
        // must still carry 5000 ms, so the late reading adds no time.
        dashcam.notice(41076, "[{\"name\":\"DS\",\"value\":\"101\"}]".getBytes("UTF-8"));
        await(recorder::isFinishing);
        assertEquals(5000L, shadowOf(recorder).getNextStartedActivity().getLongExtra(AccelerateResultActivity.EXTRA_TOTAL_TIME, 0));
    }

    @Test
    public void unreadableRunFileEndsInTheErrorView() throws Exception {
        // A run file of plain text is placed on the stub's card, and the screen is pointed at it
        // by its path from the card root.
        File bad = new File(dashcam.getCardDir(), "DCIM/Acc/bad.obd");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), "not samples".getBytes("UTF-8"));
        Intent intent = new Intent(app, AccelerateResultActivity.class).putExtra(AccelerateResultActivity.EXTRA_FILE_PATH, "/DCIM/Acc/bad.obd");
        AccelerateResultActivity result = Robolectric.buildActivity(AccelerateResultActivity.class, intent).setup().get();
        TornerenLoadingLayout loading = result.findViewById(R.id.loading_layout);
        // Loading must end with no chart child, meaning the parse failure took the error path
        // rather than drawing anything.
        await(() -> !loading.isInLoadingState());
        assertEquals(0, ((FrameLayout) result.findViewById(R.id.acc_chart_view)).getChildCount());
    }
}
