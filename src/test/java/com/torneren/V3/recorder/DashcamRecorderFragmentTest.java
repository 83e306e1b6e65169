/*
 * Checks the preview page that RecorderParentFragment hosts inside SDVMainActivity, with the
 * DashcamStub started by TestDashcam.startForScreens. setUp builds the activity and finds the
 * container among the support fragments. The test waits until the container's child page is a
 * DashcamRecorderFragment and CCGlobal.isViewDevice is set. It then waits for a decoded frame,
 * captures, and stops the recording the stub starts with. tearDown takes the activity through
 * pause, stop and destroy before stopping the stub.
 */
package com.torneren.V3.recorder;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import static com.torneren.V3.TestDashcam.waitUntil;
import com.torneren.V3.sdv.RecorderParentFragment;
import com.torneren.V3.sdv.SDVMainActivity;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The preview page in the recorder container it names, with the stand-in as a car dashcam. */
@RunWith(RobolectricTestRunner.class)
public class DashcamRecorderFragmentTest {
    private DashcamStub stub;
    private ActivityController<SDVMainActivity> controller;
    /**
     * Set in setUp; if no RecorderParentFragment is present it stays null, and page() then throws
     * a NullPointerException.
     */
    private RecorderParentFragment container;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        stub = TestDashcam.startForScreens(app);
        controller = Robolectric.buildActivity(SDVMainActivity.class).setup();
        // Keeps the last matching fragment found. The activity is expected to hold exactly one
        // container.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderParentFragment) {
                container = (RecorderParentFragment) f;
            }
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestDashcam.stopForScreens(RuntimeEnvironment.getApplication(), stub);
    }

    /**
     * Looked up on every call because the container can swap the fragment in
     * recorder_page_container. A cached reference could point at a page that is no longer shown.
     */
    private Fragment page() {
        return container.getChildFragmentManager().findFragmentById(R.id.recorder_page_container);
    }

    @Test
    public void previewsCapturesAndRecords() throws Exception {
        waitUntil("preview page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() instanceof DashcamRecorderFragment && CCGlobal.isViewDevice;
            }
        });
        final View root = page().getView();
        // The frame view is taken as the first child of video_parentview; the wait below needs it
        // shown and holding a BitmapDrawable.
        final ImageView frameView = (ImageView) ((ViewGroup) root.findViewById(R.id.video_parentview)).getChildAt(0);
        waitUntil("a decoded frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frameView.isShown() && frameView.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals(View.VISIBLE, root.findViewById(R.id.video_change_camera).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.recorder_connect_view).getVisibility());

        root.findViewById(R.id.video_por_capture).performClick();
        // Returns once the clips named in the capture reply are in place, via the shared
        // TestDashcam helper.
        TestDashcam.waitForCapturedClips();

        // isRecording is static, so it reflects whichever recorder page last set it. The stub
        // begins in the recording state.
        assertTrue(DashcamRecorderFragment.isRecording);
        root.findViewById(R.id.video_por_record).performClick();
        waitUntil("recording stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DashcamRecorderFragment.isRecording && root.findViewById(R.id.recoding_view).getVisibility() == View.GONE;
            }
        });
        // The stub's own config shows the device actually received the stop, not just that the
        // page changed its flag.
        assertEquals(0, stub.config.record_switch);
    }
}
