/*
 * Publishes a firmware image on a CloudStub, lets UpdateChecker find it, then has
 * UpdateInfoActivity download the package and stream it to the dashcam, comparing the stub's
 * otaImage byte for byte with the image. The same test then covers a dashcam that never fetches
 * the package, a screen rebuilt after that, and a local package of the wrong size. setUp points
 * ApiClient at the cloud and sets the stub's wifi_connect_mode config to 2 before loading the
 * config. Each button press that needs it goes through confirm, and TestDashcam.waitFor polls for
 * work that finishes asynchronously.
 */
package com.torneren.V3.more.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;
import com.torneren.stub.CloudStub;
import com.torneren.stub.CloudUpdateEndpoints;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** A newer firmware: the check finds it, the info screen downloads it and streams it to the dashcam. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private CloudStub cloud;
    private TestDashcam cam;
    private Context context;
    /**
     * Written by the checker's listener callback; the test polls it for non-null to know the check
     * has finished.
     */
    private FacturerVersionEntity found;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = CloudStub.start(0);
        ApiClient.setBaseUrl(context, cloud.getBaseUrl());
        cam = new TestDashcam(context);
        cam.stub.config.set("wifi_connect_mode", 2);
        CCGlobal.getAllConfig();
        CCGlobal.respGetAllConfig_cdr(cam.reply(41013));
    }

    @After
    public void tearDown() {
        cam.stop();
        cloud.stop();
    }

    @Test
    public void newerFirmwareDownloadsChecksAndStreamsToDashcam() throws Exception {
        // 200000 bytes, all 7; the local file reaching exactly this length marks the download as
        // complete.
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
        // The check must report type 2 and version name "T1-1.0.1" for the published package.
        checker.continueCheck(false);
        TestDashcam.waitFor(() -> found != null);
        assertEquals(2, found.getType());
        assertEquals("T1-1.0.1", found.getUpdateInfo().getVersion_name());

        Intent info = new Intent(context, UpdateInfoActivity.class).putExtra(UpdateInfoActivity.EXTRA_UPDATE_INFO, found);
        ActivityController<UpdateInfoActivity> screen = Robolectric.buildActivity(UpdateInfoActivity.class, info).setup();
        UpdateInfoActivity activity = screen.get();
        // The test expects the package at this path under DOWNLOAD_DIR; it is also the file
        // overwritten at the end.
        File fullImg = new File(CCGlobal.DOWNLOAD_DIR + "/Torneren_T1-1.0.0/full_img.fex");
        activity.findViewById(R.id.download_package_btn).performClick();
        TestDashcam.waitFor(() -> fullImg.length() == image.length);
        // Two seconds of main-looper time let callbacks posted after the download run before the
        // same button is pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // With the package on disk the button now starts the transfer; after the confirm, the
        // stub's otaImage appearing ends the wait.
        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        TestDashcam.waitFor(() -> cam.stub.otaImage != null);
        assertArrayEquals(image, cam.stub.otaImage);

        // A dashcam that never fetches the package: closing the screen frees the port for the next.
        final boolean[] asked = {false};
        // The handler for 41067 only records that it was called and never fetches, so the transfer
        // stalls.
        cam.stub.extraHandlers.put(41067, (stub, c, type, p) -> asked[0] = true);
        final UpdateInfoActivity waiting = activity;
        // A snapshot of otaServerSocket taken by reflection; the wait needs the handler to have
        // run and the field to hold a different object, showing a new attempt began.
        final Object sent = ReflectionHelpers.getField(waiting, "otaServerSocket");
        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        TestDashcam.waitFor(() -> asked[0] && ReflectionHelpers.getField(waiting, "otaServerSocket") != sent);
        activity.findViewById(R.id.head_left_button).performClick();
        // The screen is torn down fully, the stub's handlers are cleared, and a fresh screen must
        // reach the ota warning dialog, so the stalled attempt does not block the next one.
        screen.pause().stop().destroy();
        cam.stub.extraHandlers.clear();
        activity = Robolectric.buildActivity(UpdateInfoActivity.class, info).setup().get();
        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        TestDashcam.waitFor(() -> context.getString(R.string.update_info_ota_warning_argin).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()));

        // Overwriting the package with 3 bytes; confirming must then delete the file and show the
        // package-missing toast.
        FileOutputStream out = new FileOutputStream(fullImg);
        out.write(new byte[] {1, 2, 3});
        out.close();
        activity.findViewById(R.id.download_package_btn).performClick();
        confirm();
        assertFalse(fullImg.exists());
        assertEquals(context.getString(R.string.update_info_ota_packege_unexist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks confirm on the most recently shown dialog, then idles the main looper so the work the
     * click posts runs before the caller continues; it assumes the latest dialog is the
     * confirmation.
     */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
