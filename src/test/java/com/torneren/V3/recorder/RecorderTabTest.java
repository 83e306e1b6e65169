/*
 * Checks the recorder tab of V3MainActivity against a DashcamStub on the loopback address.
 * connect() opens the main screen, taps tab 0, and waits until CCGlobal reports a viewed device
 * with a visible video area and a card total above zero. The tests then tap views through click(),
 * which idles the main looper and returns any activity intent started. Stub handlers and config
 * are set before connect() so the first exchange already carries them. tearDown stops the stub
 * unless a test already did, as the stopped flag records.
 */
package com.torneren.V3.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.anim.FlipAnimation;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.common.FileListCache;
import static com.torneren.V3.TestDashcam.waitUntil;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.recorder.states.RecorderStatesActivity;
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

import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The recorder tab (tab 0 of the main screen, tapped) against the dashcam stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTabTest {
    private DashcamStub stub;
    private Context context;
    private V3MainActivity host;
    private View root;
    /**
     * Set by a test that stops the stub itself; tearDown then passes null so the stub is not
     * stopped twice.
     */
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        stub = TestDashcam.startForScreens(context);
    }

    @After
    public void tearDown() {
        TestDashcam.stopForScreens(context, stopped ? null : stub);
    }

    /**
     * Searches within activity_fragments_container, so the ids must belong to the shown tab's
     * views.
     */
    private View view(int id) {
        return root.findViewById(id);
    }

    /** Opens the main screen; the tab finds the dashcam, connects and shows its first frame. */
    private void connect() throws Exception {
        // Each call builds a new V3MainActivity, so connect() is meant to run once per test.
        host = Robolectric.buildActivity(V3MainActivity.class).setup().get();
        root = host.findViewById(R.id.activity_fragments_container);
        ((RadioGroup) host.findViewById(R.id.bottom_tab_container)).getChildAt(0).performClick();
        waitUntil("first frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the global flag can be set before the video area is
                // made visible.
                return CCGlobal.isViewDevice && view(R.id.video_parentview).getVisibility() == View.VISIBLE;
            }
        });
        // The card's capacity came with the config.
        waitUntil("card capacity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card capacity arrives separately from the first frame, and tests that
                // compare storage need it filled in.
                return CCGlobal.device.getTotal() > 0;
            }
        });
    }

    /**
     * Copies the current configuration so only the orientation differs from what the activity
     * already has.
     */
    private Configuration orientation(int orientation) {
        Configuration config = new Configuration(host.getResources().getConfiguration());
        config.orientation = orientation;
        return config;
    }

    /**
     * Idling runs work the click posted to the main looper before reading the recorded intent. The
     * result is null when the click started no activity.
     */
    private Intent click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void connectsShowsFramesCapturesRecordsAndSwitchesCamera() throws Exception {
        // Set before connect() so the device config the tab reads enables ADAS; the head_left_tv
        // row is then visible.
        stub.config.support_adas = 1;
        connect();
        assertEquals(View.VISIBLE, ((View) view(R.id.head_left_tv).getParent()).getVisibility());
        assertEquals(View.GONE, view(R.id.recorder_connect_view).getVisibility());
        ViewGroup videoParent = (ViewGroup) view(R.id.video_parentview);
        final ImageView frameView = (ImageView) videoParent.getChildAt(0);
        waitUntil("a decoded frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frameView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) frameView.getDrawable()).getBitmap() != null;
            }
        });
        // The stub records that the app reported itself connected.
        assertEquals(1, stub.appConnectState);

        // Capture: the two clips the reply names land in the phone's folders; the thumbnail follows.
        click(R.id.video_por_capture);
        TestDashcam.waitForCapturedClips();
        // Every clip in FileListCache must match byte for byte between the stub's URL and the file
        // DownloadQueue.getLocalFile names, so a partial download fails.
        for (X1File clip : FileListCache.<X1File>getList()) {
            assertArrayEquals(new URL(clip.getUrl()).openStream().readAllBytes(),
                    Files.readAllBytes(DownloadQueue.getLocalFile(clip).toPath()));
        }
        // The thumbnail tag holds the URL it came from, which must point at the stub's host.
        assertTrue(String.valueOf(view(R.id.video_thumb_view).getTag()).startsWith("http://" + stub.getHost()));

        // Record: the stand-in records at start; a tap stops it once the device confirms.
        assertTrue(RecorderShowFragment.isRecording);
        // The tap only sends the stop; isRecording turns false once the device's reply comes back.
        click(R.id.video_por_record);
        waitUntil("recording stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !RecorderShowFragment.isRecording;
            }
        });
        // Both the stub's config and the app's copy in CCGlobal.device must show recording off.
        assertEquals(0, stub.config.record_switch);
        assertEquals(0, CCGlobal.device.getRecord_switch());

        // Camera switch: the device's success turns the icon.
        click(R.id.video_change_camera);
        // The FlipAnimation is only set after the device reports success, so waiting on it proves
        // the round trip.
        waitUntil("camera switched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.video_change_camera).getAnimation() instanceof FlipAnimation;
            }
        });

        // Landscape: full screen with the options column; its record button starts recording again.
        host.onConfigurationChanged(orientation(Configuration.ORIENTATION_LANDSCAPE));
        // Idling lets the fragment react to the configuration change before isPortrait is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RecorderShowFragment.isPortrait);
        // The landscape options column is the latest dialog; its record button must start
        // recording again.
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof VideoLanOptDialog && options.isShowing());
        options.findViewById(R.id.video_lan_opt_record).performClick();
        waitUntil("recording again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecorderShowFragment.isRecording;
            }
        });
        // Going back to portrait must both restore isPortrait and dismiss the options dialog.
        host.onConfigurationChanged(orientation(Configuration.ORIENTATION_PORTRAIT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RecorderShowFragment.isPortrait);
        assertFalse(options.isShowing());

        // ADAS calibration: the guide and the base line over the video, a second tap ends it.
        click(R.id.head_left_tv);
        // The first tap opens RecorderAdasDialog and shows video_base_line over the video; the
        // second tap hides the line again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecorderAdasDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.video_base_line).getVisibility());
        click(R.id.head_left_tv);
        assertEquals(View.GONE, view(R.id.video_base_line).getVisibility());

        // The thumbnail goes to the album tab.
        click(R.id.video_thumb_view);
        // The thumbnail tap switches the main screen to the album tab, so the landscape tab is no
        // longer selected.
        assertFalse(host.isLandscapeTabSelected());
    }

    @Test
    public void showsGaugesAndOpensStatesHudAndSettings() throws Exception {
        // Enables OBD on the stub's config so the tab shows the speed and engine speed gauges.
        stub.config.support_obd = 1;
        final AtomicInteger rotation = new AtomicInteger(-1);
        // Records the value the app sends with the rotation request. Returning true marks the
        // request as handled here.
        stub.extraHandlers.put(UNIOCtrlDefs.IOTYPE_VIDEO_ROTATION_REQ, new DashcamStub.Handler() {
            @Override
            public boolean handle(DashcamStub s, DashcamStub.Client c, int type, byte[] payload) {
                rotation.set(new UNIOCtrlDefs.AW_cdr_cmd_resp(payload).value);
                return true;
            }
        });
        // The phone-side switches of the settings list: the speed display and the turned view.
        MoreSettingActivity switches = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        // These phone-side switches are toggled before connect() so the tab reads them when it
        // starts; the rotation request must then carry 4.
        switches.findViewById(R.id.more_setting_speed_display).performClick();
        switches.findViewById(R.id.more_setting_video_rotated).performClick();
        connect();
        assertEquals(4, rotation.get());
        // The OBD gauges show the pushed readings (41074 on while the video shows).
        waitUntil("speed gauge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 62 and 2100 are the readings the stub pushes; the gauges only match once those
                // pushes are received and applied.
                return ((DigitalProbeView) view(R.id.car_speed_view)).getProgress() == 62f
                        && ((DigitalProbeView) view(R.id.rotate_speed_view)).getProgress() == 2100f;
            }
        });

        // The more view opens RecorderStatesActivity; the flag checked below keeps the dashcam
        // link up while that screen shows.
        Intent states = click(R.id.video_more_view);
        assertEquals(RecorderStatesActivity.class.getName(), states.getComponent().getClassName());
        assertTrue((states.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0); // the link stays up
        final Activity statesScreen = Robolectric.buildActivity(RecorderStatesActivity.class, states).setup().get();
        waitUntil("states shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The battery line ends with the stub's 80%, so the states screen filled from the
                // device.
                return ((TextView) statesScreen.findViewById(R.id.states_battery)).getText().toString().endsWith("80%");
            }
        });

        // The HUD screen shows the OBD speed; it must read 62, the same as the gauge.
        Intent hud = click(R.id.video_regulate_adas);
        assertEquals(HUDShowActivity.class.getName(), hud.getComponent().getClassName());
        final Activity hudScreen = Robolectric.buildActivity(HUDShowActivity.class, hud).setup().get();
        waitUntil("OBD speed on the HUD", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "62".contentEquals(((TextView) hudScreen.findViewById(R.id.hud_speed_text)).getText());
            }
        });

        // The settings button opens MoreSettingActivity, and its storage entry puts a fragment
        // into more_setting_container.
        Intent settings = click(R.id.head_right_button);
        assertEquals(MoreSettingActivity.class.getName(), settings.getComponent().getClassName());
        MoreSettingActivity settingScreen = Robolectric.buildActivity(MoreSettingActivity.class, settings).setup().get();
        settingScreen.findViewById(R.id.more_setting_storage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settingScreen.getSupportFragmentManager().findFragmentById(R.id.more_setting_container));

        // Auto download off: a capture's clips stay on the card.
        settingScreen.findViewById(R.id.more_setting_auto_download).performClick();
        // The tag is cleared so the wait below only passes on the new capture's thumbnail. With
        // auto download toggled, FileListCache stays empty.
        view(R.id.video_thumb_view).setTag(null);
        click(R.id.video_por_capture);
        waitUntil("capture's thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.video_thumb_view).getTag() != null;
            }
        });
        assertTrue(FileListCache.getList().isEmpty());
    }

    @Test
    public void showsOfflineStateWhenTheDashcamGoesAway() throws Exception {
        connect();
        // Stopping the stub drops the link; the flag keeps tearDown from stopping it again.
        stub.stop();
        stopped = true;
        waitUntil("offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.isOffLineMode && view(R.id.recorder_connect_view).getVisibility() == View.VISIBLE;
            }
        });
        // In offline mode the video area is gone and the device no longer counts as viewed.
        assertEquals(View.GONE, view(R.id.video_parentview).getVisibility());
        assertFalse(CCGlobal.isViewDevice);
    }

    @Test
    public void reconnectsAfterSessionLossAndCleansUpOnPowerOff() throws Exception {
        connect();
        // Notice 841 with an empty payload must first show the search view, and then the tab must
        // reconnect on its own.
        stub.notice(841, new byte[0]);
        waitUntil("search view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.recorder_connect_view).getVisibility() == View.VISIBLE;
            }
        });
        waitUntil("reconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.isViewDevice && view(R.id.recorder_connect_view).getVisibility() == View.GONE;
            }
        });
        // Notice 41072 must take the tab offline, hide the video, and show the power-off toast.
        stub.notice(41072, new byte[0]);
        waitUntil("powered off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.isOffLineMode && view(R.id.video_parentview).getVisibility() == View.GONE;
            }
        });
        assertEquals(host.getString(R.string.toast_device_power_off_soon), ShadowToast.getTextOfLatestToast());
        // Connect searches again; a second tap cancels the search.
        view(R.id.wifi_connect_btn).performClick();
        // The first tap on the connect button starts a search.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RecorderConnectView) view(R.id.recorder_connect_view)).isSearching());
        final AtomicInteger searches = new AtomicInteger();
        // Counts LAN search requests that arrive after the second tap. Idling ten seconds of main
        // looper time plus a short sleep gives any late search time to reach the stub, and the
        // count must stay zero.
        stub.extraHandlers.put(UNIOCtrlDefs.IOTYPE_LAN_SEARCH_REQ, new DashcamStub.Handler() {
            @Override
            public boolean handle(DashcamStub s, DashcamStub.Client c, int type, byte[] p) {
                return searches.incrementAndGet() > 0;
            }
        });
        view(R.id.wifi_connect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(0, searches.get());
        assertFalse(((RecorderConnectView) view(R.id.recorder_connect_view)).isSearching());
    }
}
