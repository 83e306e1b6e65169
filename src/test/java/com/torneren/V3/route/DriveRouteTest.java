/*
 * Checks the route tab, DriveRouteFragment, against a CloudStub and a dashcam stub while signed
 * in. setUp points ApiClient at the cloud stub, creates and logs in a user, and saves the token
 * through UserSession. Tests upload tracks with RouteApi, add the tab to a plain
 * AppCompatActivity, and read the map through mapOf. Results from screens started for a result are
 * fed back by hand with receiveResult. The cloud stub is stopped in tearDown, and the TestDashcam
 * only when a test made one.
 */
package com.torneren.V3.route;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.V3MainActivity;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.DeviceEntity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.provider.dao.DevicesDao;
import com.torneren.V3.route.packet.PacketActivity;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.stub.CloudStub;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torneren.V3.TestDashcam.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The route tab against the cloud and dashcam stand-ins, signed in. */
@RunWith(RobolectricTestRunner.class)
public class DriveRouteTest {
    private CloudStub cloud;
    private TestDashcam dashcam;
    private TornerenApplication app;

    @Before
    public void setUp() throws Exception {
        app = TornerenApplication.getInstance();
        // Port 0 lets the stub take a free port; getBaseUrl reports the one it got.
        cloud = CloudStub.start(0);
        // The stub's log output goes into an in-memory buffer and is never printed.
        cloud.out = new PrintStream(new ByteArrayOutputStream());
        ApiClient.setBaseUrl(app, cloud.getBaseUrl());
        JSONObject login = cloud.store.login(cloud.store.addUser("13800000008", "pw"));
        // The saved token and uin make every later request from the app run as this user.
        UserSession.saveToken(app, login.getString("token"), login.getString("uin"));
    }

    @After
    public void tearDown() {
        // Only the sync test creates a TestDashcam, so the field is null elsewhere.
        if (dashcam != null) {
            dashcam.stop();
        }
        cloud.stop();
    }

    /**
     * getMapAsync delivers the map through a callback on the main looper, so idling runs it. The
     * result is null if the map was not ready by then.
     */
    private static GoogleMap mapOf(DriveRouteFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.goolge_map_view))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static DriveRouteFragment startTab(AppCompatActivity host) {
        DriveRouteFragment fragment = DriveRouteFragment.newInstance();
        // commitNow attaches the fragment synchronously. The visible hint is set by hand because
        // no pager hosts the fragment here.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        return fragment;
    }

    private static String title(AppCompatActivity host) {
        return ((TextView) host.findViewById(R.id.head_title_tv)).getText().toString();
    }

    /** Taps a route of the day's list, which returns it to the tab. */
    private static void pick(AppCompatActivity host, ShadowActivity.IntentForResult started, Activity list, int position)
            throws Exception {
        // The tap makes the list activity finish with the chosen route. Its result intent is then
        // delivered to the host, and idling lets the tab redraw.
        shadowOf((ListView) list.findViewById(R.id.route_list_view)).performItemClick(position);
        waitFor(list::isFinishing);
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today at 18:00:00 local time in seconds. Milliseconds are left unset, but the division by
     * 1000 drops them.
     */
    private static long todayAt18() {
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 18);
        evening.set(Calendar.MINUTE, 0);
        evening.set(Calendar.SECOND, 0);
        return evening.getTimeInMillis() / 1000;
    }

    /** The app's start: the recorder tab hands over the dashcam's trip and track; they go up unasked. */
    @Test
    public void atStartTheRecordersTripAndTrackAreSyncedInTheBackground() throws Exception {
        // The dashcam stub's trip id is today at 18:00; setDeviceAddress and joinWifi make the app
        // reach the stub on the loopback address.
        DashcamStub cam = DashcamStub.start(0);
        cam.tripId = todayAt18();
        cam.tripName = "Evening drive";
        UNTool.setDeviceAddress(app, "127.0.0.1", cam.getPort());
        TestDashcam.joinWifi(app);
        try {
            Robolectric.buildActivity(V3MainActivity.class).setup();
            // Polls the server from the test thread, idling the main looper 200 ms each round so
            // the background sync can progress. It passes once the route list contains the trip
            // name.
            waitFor(() -> {
                HttpResult route = RouteApi.getRoute(1, 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return route.getCode() == 0 && route.getData().contains("Evening drive");
            });
        } finally {
            // In finally, so the stub stops even when the wait fails.
            TestDashcam.stopForScreens(app, cam);
        }
    }

    private static File track(long start) throws Exception {
        File track = File.createTempFile("track", ".txt");
        FileWriter writer = new FileWriter(track);
        writer.write(start + ",31.20,121.40,20\n" + (start + 30) + ",31.21,121.41,40\n");
        writer.close();
        return track;
    }

    @Test
    public void syncNowUploadsTheDashcamTrackThenTheTabDrawsItAndTheDayListReachesOtherDays() throws Exception {
        // The account's other dashcam is on the tab.
        assertEquals(0, RouteApi.uploadTrack("CAM-A", "CAM-A", track(1700000000L)).getCode());
        // Only this test needs a TestDashcam, since the packet screen below reads the track from
        // it.
        dashcam = new TestDashcam(app);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final DriveRouteFragment fragment = startTab(host);
        final GoogleMap map = mapOf(fragment);
        // The tab first loads CAM-A, the device with an uploaded track; the loading view must be
        // gone before the test goes on.
        waitFor(() -> "CAM-A".contentEquals(((TextView) host.findViewById(R.id.head_right_tv)).getText())
                && !host.findViewById(R.id.head_loading_view).isShown());

        // The recorder tab handed over the evening trip (start, s) with its name.
        RouteManager.getInstance().addTrip(todayAt18(), "Evening drive");

        // Menu -> sync now: the packet screen reads the track in 41119 packets and uploads it.
        host.findViewById(R.id.head_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the fragment's onClick with a view carrying the sync item's id, as the opened menu
        // would, and the packet screen is started for a result.
        fragment.onClick(new TextView(host) {{ setId(R.id.packet_async_view); }});
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PacketActivity.class.getName(), started.intent.getComponent().getClassName());
        final Activity packet = Robolectric.buildActivity(PacketActivity.class, started.intent).setup().get();
        waitFor(packet::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(packet).getResultCode());
        // The tab only needs RESULT_OK to reload, so no data intent is passed.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);

        // The tab reloads: the synced dashcam, then its latest drive (18:00) on the map.
        waitFor(() -> title(host).endsWith("18:00"));
        // Two devices are now stored, CAM-A and the synced T1, and the map shows one route line
        // with two markers.
        assertEquals(2, new DevicesDao(app).queryAll().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertTrue(map.getPolylines().get(0).getPoints().size() >= 2);
        assertEquals("T1", ((TextView) host.findViewById(R.id.head_right_tv)).getText().toString());
        assertEquals("Evening drive", ((TextView) host.findViewById(R.id.route_detail_name)).getText().toString());

        // Speed mode: one line per run of points in a speed band, in the band colours.
        host.findViewById(R.id.iv_change_model).performClick();
        // Collects distinct colours so the test can tell three bands from three lines of the same
        // colour.
        Set<Integer> colours = new HashSet<>();
        for (PolylineOptions line : map.getPolylines()) {
            colours.add(line.getColor());
        }
        assertEquals(3, map.getPolylines().size());
        assertEquals(3, colours.size());

        // The date opens the day's list; its other drive (08:00, ending on a band change) comes back.
        host.findViewById(R.id.head_title_tv).performClick();
        started = shadowOf(host).getNextStartedActivityForResult();
        final Activity list = Robolectric.buildActivity(DriveRouteListActivity.class, started.intent).setup().get();
        final ListView routes = list.findViewById(R.id.route_list_view);
        // The day's list holds two drives: the 18:00 one synced above and an 08:00 one.
        waitFor(() -> routes.getAdapter().getCount() == 2);
        pick(host, started, list, 0);
        assertTrue(title(host).endsWith("08:00"));
        host.findViewById(R.id.iv_change_model).performClick();
        // Runs: low, middle, high, middle, then the last point alone in the low band.
        assertEquals(5, map.getPolylines().size());
        // In speed mode the 08:00 drive is split into five lines, and the marker count rises by
        // five beside them.
        assertEquals(2 + 5, map.getMarkers().size());

        // The list's calendar reaches a drive of the day before; a day without one shows the empty text.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        // Uploads a track for the dashcam now selected, dated the previous day at 09:00, so the
        // list's calendar can find it.
        assertEquals(0, RouteApi.uploadTrack(CCGlobal.device.getUid(), "T1", track(day.getTimeInMillis() / 1000)).getCode());
        host.findViewById(R.id.head_title_tv).performClick();
        started = shadowOf(host).getNextStartedActivityForResult();
        final DriveRouteListActivity days = Robolectric.buildActivity(DriveRouteListActivity.class, started.intent).setup().get();
        final ListView dayRoutes = days.findViewById(R.id.route_list_view);
        CalendarView calendar = days.findViewById(R.id.route_list_calendar);
        waitFor(() -> dayRoutes.getAdapter().getCount() == 2);
        // CalendarView months are zero-based, so 0 is January; that day has no drive and shows the
        // empty text.
        days.onSelectedDayChange(calendar, 2001, 0, 1);
        final TextView empty = days.findViewById(R.id.route_list_empty_tv);
        waitFor(() -> app.getString(R.string.drive_route_list_empty).contentEquals(empty.getText()));
        assertEquals(0, dayRoutes.getAdapter().getCount());
        // The Calendar month is already zero-based, so it is passed on unchanged.
        days.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        waitFor(() -> dayRoutes.getAdapter().getCount() == 1);
        pick(host, started, days, 0);
        assertTrue(title(host).endsWith("09:00"));
        // The picked drive is the two-line track, so its line has exactly two points.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void devicePickerSwitchesToTheOtherDashcamsRoute() throws Exception {
        for (String uid : new String[]{"CAM-A", "CAM-B"}) {
            // CAM-A and CAM-B each get a two-point track with different start times, so their
            // titles differ.
            assertEquals(0, RouteApi.uploadTrack(uid, uid, track("CAM-A".equals(uid) ? 1700000000L : 1700100000L)).getCode());
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        startTab(host);
        waitFor(() -> "CAM-A".contentEquals(((TextView) host.findViewById(R.id.head_right_tv)).getText())
                && !host.findViewById(R.id.head_loading_view).isShown());
        // Kept so the wait below can see the title change after the picker switch.
        String routeA = title(host);
        assertEquals(2, new DevicesDao(app).queryAll().size());

        host.findViewById(R.id.head_right_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DevicesListDialog dialog = (DevicesListDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.findViewById(R.id.devices_list_view);
        shadowOf(devices).populateItems();
        // Row 1 is the second device; picking it loads CAM-B's route and saves its device id, 2.
        shadowOf(devices).performItemClick(1);
        waitFor(() -> !title(host).equals(routeA) && title(host).startsWith("2023")
                && !host.findViewById(R.id.head_loading_view).isShown());
        assertEquals("CAM-B", ((TextView) host.findViewById(R.id.head_right_tv)).getText().toString());
        assertEquals(2, DriveRoutePrefs.getDeviceId(app));

        // A login drops the previous user's device and route from the screen.
        Robolectric.buildActivity(LoginActivity.class).setup().get().finishLogin();
        // finishLogin must clear the shown route, leaving the tab's empty title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.drive_route_empty), title(host));

        // A new tab draws the cached route once its map is ready, with no server to answer.
        cloud.stop();
        // With the cloud stub stopped, the new tab can only get its two markers from the cached
        // route.
        AppCompatActivity again = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals(2, mapOf(startTab(again)).getMarkers().size());
    }

    @Test
    public void aStoredDashcamTheServerNoLongerListsGivesWayToAListedOne() throws Exception {
        assertEquals(0, RouteApi.uploadTrack("CAM-A", "CAM-A", track(1700000000L)).getCode());
        // Device 99 is stored and selected locally but is not on the server. The tab must fall
        // back to CAM-A, the listed device with a route.
        DeviceEntity gone = new DeviceEntity();
        gone.setDevice_id(99);
        gone.setMark("OLD");
        new DevicesDao(app).saveAll(Collections.singletonList(gone));
        DriveRoutePrefs.saveDevice(app, gone);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        startTab(host);
        waitFor(() -> title(host).startsWith("2023"));
        assertEquals("CAM-A", ((TextView) host.findViewById(R.id.head_right_tv)).getText().toString());
    }

    @Test
    public void aRemovedTabTakesNoMoreRouteResults() throws Exception {
        assertEquals(0, RouteApi.uploadTrack("CAM-A", "CAM-A", track(1700000000L)).getCode());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DriveRouteFragment fragment = startTab(host);
        mapOf(fragment);
        waitFor(() -> title(host).startsWith("2023"));
        // The fragment is removed before the request, so the route result arrives with no tab
        // attached.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        DriveRouteParseManager.getInstance().requestRoute(DriveRoutePrefs.getDeviceId(app));
        // Waits up to 3000 rounds of 10 ms for the request to post work to the main looper, then
        // idles it so that result is delivered to the removed tab.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
