/*
 * Runs the SDV main activity under Robolectric against a local dashcam stub on a loopback port. It
 * checks which recorder page the container chooses for the stub's device type, and that the page's
 * controls change the stub's config. setUp points the device address at the stub before any test
 * builds the activity, because open() connects while the activity is being set up. A test that
 * needs another device type must change it before calling open(). Replies from the stub arrive
 * asynchronously, so tests find the current page through the container's child fragment manager
 * and poll with waitUntil; tearDown destroys the activity before stopping the stub.
 */
package com.torneren.V3.sdv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.recorder.DashcamRecorderFragment;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torneren.V3.TestDashcam.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDV main screen's recorder container with the dashcam stand-in as an SDV camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SdvRecorderTest {
    private DashcamStub stub;
    private ActivityController<SDVMainActivity> controller;
    private SDVMainActivity activity;
    /**
     * Set by open() to the last RecorderParentFragment among the activity's fragments. It stays
     * null if none is found, and the helpers below then fail on it.
     */
    private RecorderParentFragment container;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The port is not fixed here; it is read back with getPort() when the device address is
        // set.
        stub = DashcamStub.start(0);
        // Every test but dashcamGetsThePreviewPage keeps this type. That test overrides it before
        // open() because the activity reads the type when it connects.
        stub.setDevType(10001);
        // Starting with recording off lets the recording step assert that the tap switched it to
        // 1.
        stub.config.record_switch = 0;
        UNTool.setDeviceAddress(app, "127.0.0.1", stub.getPort());
        TestDashcam.joinWifi(app);
    }

    /** Opens the SDV main screen; it connects to the stand-in with the type that the test gave it. */
    private void open() {
        // setup() drives the activity through create, start and resume, so the connection to the
        // stub begins here.
        controller = Robolectric.buildActivity(SDVMainActivity.class).setup();
        activity = controller.get();
        // The loop keeps the last match. With a single container that match is the container.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderParentFragment) {
                container = (RecorderParentFragment) f;
            }
        }
    }

    @After
    public void tearDown() {
        // The controller is null when a test never reached open(); then only the stub is stopped.
        if (controller != null) {
            // Destroying the activity first ends its use of the stub before the stub is shut down
            // below.
            controller.pause().stop().destroy();
        }
        TestDashcam.stopForScreens(RuntimeEnvironment.getApplication(), stub);
    }

    private VrRecorderFragment connectSdvPage() throws Exception {
        open();
        // The page is swapped in only after the stub answers, so the check polls instead of
        // asserting once.
        waitUntil("SDV page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() instanceof VrRecorderFragment;
            }
        });
        // Once the SDV page is shown the container hides its connect page. The disconnect step
        // later expects this same view to be VISIBLE again.
        assertEquals(View.GONE, container.getView().findViewById(R.id.recorder_connect_page).getVisibility());
        return (VrRecorderFragment) page();
    }

    private Fragment page() {
        // Returns null when the container holds no page, which the disconnect check relies on.
        return container.getChildFragmentManager().findFragmentById(R.id.recorder_page_container);
    }

    /** Taps the mode strip's title at index. */
    private static void tapMode(View pageView, int index) {
        ViewGroup strip = pageView.findViewById(R.id.magic_indicator);
        View title = findTitle(strip, index);
        assertNotNull(title);
        title.performClick();
    }

    private static View findTitle(View v, int index) {
        // The title row is taken to be the first LinearLayout in depth-first order with exactly
        // seven children. If the number of modes changes, no row matches, null comes back and
        // tapMode's assertNotNull fails. Index 3 selects the fourth title, which the first test
        // expects to give mode tag 3.
        if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 7) {
            return ((LinearLayout) v).getChildAt(index);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTitle(((ViewGroup) v).getChildAt(i), index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sdvCameraShowsSdvPageAndItsControlsReachTheCamera() throws Exception {
        VrRecorderFragment page = connectSdvPage();
        final View view = page.getView();
        final ImageView mode = view.findViewById(R.id.dvr_current_mode);

        // The photo mode: its setting row and the shortcut dialog change the camera's value.
        tapMode(view, 3);
        assertEquals(3, mode.getTag());
        assertEquals("Photo quality", ((TextView) view.findViewById(R.id.dvr_setting_tag)).getText().toString());
        view.findViewById(R.id.dvr_setting_layout).performClick();
        ShortcutSettingDialog dialog = (ShortcutSettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(R.id.shortcut_options)).getChildAt(2).performClick();
        waitUntil("photo quality saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stub.config.photo_quality == 2 && "Setting saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("5M", ((TextView) view.findViewById(R.id.dvr_setting)).getText().toString());

        // A photo: the camera names its thumbnail, which the page keeps for the full screen.
        mode.performClick();
        // Only a non-null tag is required here; the exact path is checked with the later thumbnail
        // notice.
        waitUntil("photo thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.dvr_thumb_view).getTag() != null;
            }
        });

        // Recording from the video mode: the camera's notice shows the recording state.
        tapMode(view, 1);
        // The same mode button now starts recording, because its action follows the selected mode.
        mode.performClick();
        waitUntil("recording shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.recoding_view).getVisibility() == View.VISIBLE;
            }
        });
        // Both sides are checked: the stub's switch turned on, and the page shows the photo button
        // and mode level 2 while recording.
        assertEquals(1, stub.config.record_switch);
        assertEquals(View.VISIBLE, view.findViewById(R.id.dvr_take_photo).getVisibility());
        assertEquals(2, mode.getDrawable().getLevel());

        // Battery notices reach the header's battery icon (35 % is level 3).
        stub.setBattery(35, 0);
        waitUntil("battery level", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) view.findViewById(R.id.head_left_button)).getDrawable().getLevel() == 3;
            }
        });
        // A charging reply (not charging) keeps the level of the stored percentage.
        stub.notice(45069, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(0));
        // Waiting for this later notice lets the level assertion run only after the charging
        // notice sent just before it has been delivered.
        stub.notice(45062, "/t.jpg".getBytes("UTF-8"));
        waitUntil("thumbnail", () -> "/t.jpg".equals(view.findViewById(R.id.dvr_thumb_view).getTag()));
        assertEquals(3, ((ImageView) view.findViewById(R.id.head_left_button)).getDrawable().getLevel());

        // The camera goes away: back to the connection page.
        stub.stop();
        waitUntil("connection page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() == null
                        && container.getView().findViewById(R.id.recorder_connect_page).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void dashcamGetsThePreviewPage() throws Exception {
        // Type 1 makes the container choose DashcamRecorderFragment. It is set before open()
        // because the type is read on connect.
        stub.setDevType(1);
        open();
        waitUntil("preview page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() instanceof DashcamRecorderFragment;
            }
        });
    }

    @Test
    public void vrControlsAndLandscapeOverlay() throws Exception {
        VrRecorderFragment page = connectSdvPage();
        View view = page.getView();
        ImageView vrMode = view.findViewById(R.id.vr_change_mode);
        // Toggling the VR mode steps the button's drawable level to 1 and switches the render view
        // to CENTER_CROP.
        vrMode.performClick();
        assertEquals(1, vrMode.getDrawable().getLevel());
        assertEquals(ImageView.ScaleType.CENTER_CROP, page.vrRenderView.getScaleType());

        view.findViewById(R.id.vr_change_lan_por).performClick();
        // Robolectric records the requested orientation but does not change the configuration. The
        // test therefore sends the landscape configuration itself, so the page lays out its
        // overlay.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // findOverlay returns null if the page built no RecorderVrLandOptView, and the next line
        // then fails.
        RecorderVrLandOptView overlay = findOverlay(view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.control_panel).getVisibility());
        assertFalse(view.findViewById(R.id.vr_change_mode).isShown()); // the portrait buttons go under the overlay

        // The overlay has its own stereo/mono toggle and setting row, separate from the portrait
        // controls.
        ImageView stereo = overlay.findViewById(R.id.vr_land_stereo_mono);
        stereo.performClick();
        assertEquals(1, stereo.getDrawable().getLevel());
        assertEquals("Resolution", ((TextView) overlay.findViewById(R.id.vr_land_setting_tag)).getText().toString());
        assertTrue(overlay.getLayoutParams().width > overlay.getLayoutParams().height); // sized for landscape

        // The overlay's own toggle requests portrait again, which completes the round trip.
        overlay.findViewById(R.id.vr_land_change_lan_por).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void resolutionFromAShortListSetsItsDeviceValue() throws Exception {
        stub.config.record_quality_bitmap = 0x6; // the options are device values 1 and 2
        VrRecorderFragment page = connectSdvPage();
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // In the short list, option index 1 is the second allowed value, 2, and index 0 in full
        // screen below is the first, 1. Both checks assert device values, so passing the list
        // position on as the value (1, then 0) would fail.
        findOverlay(page.getView()).findViewById(R.id.vr_land_setting_layout).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_options)).getChildAt(1).performClick();
        waitUntil("overlay resolution", () -> stub.config.record_quality == 2);

        // Extra index 1 is what fullScreenOpensControlsTheCameraAndReturns shows the page sending,
        // so this activity is built as the page would start it.
        RecorderFullScreenActivity fullScreen = Robolectric.buildActivity(RecorderFullScreenActivity.class,
                new Intent().putExtra("index", 1)).setup().get();
        waitUntil("first frame", () -> fullScreen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        fullScreen.findViewById(R.id.dvr_setting_layout).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_options)).getChildAt(0).performClick();
        waitUntil("full-screen resolution", () -> stub.config.record_quality == 1);
    }

    private static RecorderVrLandOptView findOverlay(View v) {
        // Depth-first search for the landscape overlay. It returns the first one found, or null.
        if (v instanceof RecorderVrLandOptView) {
            return (RecorderVrLandOptView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecorderVrLandOptView found = findOverlay(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void fullScreenOpensControlsTheCameraAndReturns() throws Exception {
        VrRecorderFragment page = connectSdvPage();
        // Robolectric only records the started intent. The test checks that intent, then builds
        // the full-screen activity from it.
        page.getView().findViewById(R.id.video_parentview).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecorderFullScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index", -1));

        final RecorderFullScreenActivity fullScreen = Robolectric.buildActivity(RecorderFullScreenActivity.class, started)
                .setup().get();
        // The first frame ends the loading and binds the controls.
        waitUntil("first frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fullScreen.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        final ImageView mute = fullScreen.findViewById(R.id.dvr_mute_state);
        mute.performClick();
        waitUntil("muted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the stub's mute value and the button's level must reach 1. This shows the
                // tap reached the camera and the camera's answer updated the button.
                return stub.config.mute == 1 && mute.getDrawable().getLevel() == 1;
            }
        });

        // The landscape thumbnail closes full screen with RESULT_OK. The main activity sees that
        // only once receiveResult hands it back, after which its landscape tab must not be
        // selected.
        fullScreen.findViewById(R.id.dvr_lan_thumb_view).performClick();
        assertTrue(fullScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fullScreen).getResultCode());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(activity.isLandscapeTabSelected());
    }
}
