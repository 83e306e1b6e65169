/*
 * Exercises UserActivity against a new CloudStub with one signed-in user. The tests read that
 * user's store record to confirm each change reached the cloud. The camera, gallery and crop apps
 * never run: the tests read each started intent, write the file the outside app would have
 * written, and feed the result back with receiveResult. The second test recreates the activity
 * between each launch and its result, so pending camera and crop files must survive recreation.
 */
package com.torneren.V3.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.user.account.UserSession;
import com.torneren.stub.CloudStore;
import com.torneren.stub.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static com.torneren.V3.user.UserTestSupport.await;
import static com.torneren.V3.user.UserTestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile page against the cloud stand-in: avatar, nickname, car, logout. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private CloudStub cloud;
    private CloudStore.User user;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before the stub starts and the user signs in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cloud = CloudStub.start(0);
        user = cloud.store.addUser("13800000002", "secret");
        UserTestSupport.logIn(cloud, user);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        // FileProvider keeps the first test's folders; the next test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Read reflectively with a null receiver, because the field is static and not public.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void avatarNicknameCarAndLogout() throws Exception {
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Avatar: the camera writes through the FileProvider; gallery pick, crop into the app folder, upload.
        click(activity, R.id.click_editUserHeadPhoto);
        ShadowDialog.getLatestDialog().findViewById(R.id.operate_first).performClick();
        // Only the output scheme is checked; this camera request is then left without a result.
        assertEquals("content", ((Uri) shadow.getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        click(activity, R.id.click_editUserHeadPhoto);
        ShadowDialog.getLatestDialog().findViewById(R.id.operate_second).performClick();
        // The gallery pick is wrapped in a chooser, and the real pick intent is its EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());
        // Any existing file will do as the gallery result. Its three bytes are never uploaded,
        // because the cropped file is what gets sent.
        File picked = new File(CCGlobal.MAIN_DIR, "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop output is a file URI whose path lies directly in MAIN_DIR.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(CCGlobal.MAIN_DIR), cropped.getParentFile());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 9, 9, (byte) 0xFF, (byte) 0xD9};
        Files.write(cropped.toPath(), jpeg);
        // The crop returns no data, so the activity must read the output file it chose itself.
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // Waits twice: first for the store's head URL to become one served by the stub, then for
        // the session to hold that same URL.
        await(() -> user.headUrl.startsWith(cloud.getBaseUrl()));
        await(() -> user.headUrl.equals(UserSession.getHeadUrl(activity)));
        // cloud.files is keyed by the path after the base URL. The stored bytes must match what
        // the crop step wrote.
        assertArrayEquals(jpeg, cloud.files.get(user.headUrl.substring(cloud.getBaseUrl().length())));

        // Nickname through the editor.
        click(activity, R.id.click_edit_nick);
        // The editor is built from the intent the nickname row started.
        UserInfoEditActivity editor = Robolectric.buildActivity(UserInfoEditActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.edit_input)).setText("Speedy");
        click(editor, R.id.head_right_tv);
        // Finishing follows the save, after which both the store and the session hold the new
        // nickname.
        await(editor::isFinishing);
        assertEquals("Speedy", user.nick);
        assertEquals("Speedy", UserSession.getNickname(activity));

        // Car from the car list.
        click(activity, R.id.click_edit_car);
        CarListActivity cars = Robolectric.buildActivity(CarListActivity.class, shadow.getNextStartedActivity()).setup().get();
        ListView list = cars.findViewById(R.id.car_list);
        // The adapter is only set once the car list has loaded.
        await(() -> list.getAdapter() != null);
        // Position 1, the second row, whose series is expected to be Civic in both the store and
        // the session.
        list.performItemClick(null, 1, 1);
        await(cars::isFinishing);
        assertEquals("Civic", user.car.getString("series_name"));
        assertEquals("Civic", UserSession.getCar(activity).getSeries_name());

        click(activity, R.id.click_logout);
        // Logout finishes at once, returns RESULT_OK to the caller and clears the session.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertFalse(UserSession.isLogin(TornerenApplication.getInstance()));
    }

    @Test
    public void cameraPhotoIsCroppedAndUploadedAcrossRecreation() throws Exception {
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        click(controller.get(), R.id.click_editUserHeadPhoto);
        ShadowDialog.getLatestDialog().findViewById(R.id.operate_first).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The camera result goes to a recreated instance, so the pending photo file has to come
        // from saved state.
        shadowOf(controller.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The crop step receives the camera photo as a content URI.
        assertEquals("content", crop.getData().getScheme());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 7, (byte) 0xFF, (byte) 0xD9};
        // Writes what the crop app would have written at the output path it was given.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg);
        // The activity is recreated again before the crop result arrives, and the upload must
        // still happen.
        shadowOf(controller.recreate().get()).receiveResult(crop, Activity.RESULT_OK, null);
        await(() -> user.headUrl.startsWith(cloud.getBaseUrl()));
        assertArrayEquals(jpeg, cloud.files.get(user.headUrl.substring(cloud.getBaseUrl().length())));
    }
}
