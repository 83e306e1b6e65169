/*
 * Drives the app's launch in Robolectric. setUp starts a DashcamStub and a CloudStub on free
 * ports, points UNTool and ApiClient at them, and sets Wi-Fi info so the screens will search.
 * splashToNext builds the splash, advances the main looper's clock past its delay and returns the
 * intent it started, which each test hands to V3MainActivity. Main-looper work runs only when a
 * test idles it. So every wait loop both idles the looper and sleeps, while UNTool talks to the
 * stubs over sockets.
 */
package com.torneren.V3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.more.accelerate.AccelerateRecorderActivity;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.more.update.UpdateInfoDialog;
import com.torneren.V3.sdv.SDVMainActivity;
import com.torneren.V3.social.PhotoSelectorActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.homepage.OwnHomePageActivity;
import com.torneren.V3.user.login.LoginActivity;
import com.torneren.stub.CloudStub;
import com.torneren.stub.CloudUpdateEndpoints;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, as the README's start command runs it: the dashcam and server stand-ins on
 * 127.0.0.1, the splash, then the main screen; a PNG of each tab goes to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private DashcamStub cam;
    private CloudStub cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets each stub pick a free port, which is read back with getPort and getBaseUrl.
        cam = DashcamStub.start(0);
        cloud = CloudStub.start(0);
        UNTool.setDeviceAddress(context, "127.0.0.1", cam.getPort());
        ApiClient.setBaseUrl(context, cloud.getBaseUrl());
        TestDashcam.joinWifi(context);
    }

    @After
    public void tearDown() {
        UNTool.getInstance().stopUNServiceResp(context);
        cam.stop();
        cloud.stop();
    }

    private Intent splashToNext() {
        V3InitActivity splash = Robolectric.buildActivity(V3InitActivity.class).setup().get();
        // The splash shows its placeholder window (it has no layout of its own).
        assertTrue(splash.getWindow().getDecorView().getBackground() instanceof LayerDrawable);
        // Three seconds of looper time cover the splash's delayed step. After that the splash must
        // be finishing and must have started exactly the activity returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Waits until the recorder tab has found and connected the dashcam stand-in. */
    private void awaitConnected() throws InterruptedException {
        // Each round advances the looper 200 ms and sleeps 50 ms of real time, so posted work and
        // socket threads both progress. The loop ends when the stub's appConnectState reaches 1,
        // or fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (cam.appConnectState != 1) {
            assertTrue("not connected", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    @Test
    public void splashOpensMainScreenWithFourTabs() throws Exception {
        Intent next = splashToNext();
        assertEquals(V3MainActivity.class.getName(), next.getComponent().getClassName());
        // Building with the splash's intent gives the main screen whatever extras the splash set.
        V3MainActivity main = Robolectric.buildActivity(V3MainActivity.class, next).setup().get();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.bottom_tab_container);
        assertEquals(4, tabs.getChildCount());
        // Waiting for the link first means the screenshots show the connected state.
        awaitConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The test assumes the fragment list is in tab order, so index i is the fragment of
            // tab i.
            View tabView = main.getSupportFragmentManager().getFragments().get(i).getView();
            assertNotNull("tab " + i, tabView);
            assertTrue(tabView.isShown());
            View decor = main.getWindow().getDecorView();
            // With NATIVE graphics mode on the class, drawing the decor view into this bitmap
            // renders real pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(new File(dir, "tab" + i + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
    }

    @Test
    public void storageDeniedBelowQIsAskedOnceThenTheSplashGoesOn() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 28 so the splash takes its below-Q storage permission path. finally
        // restores the real value for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ActivityController<V3InitActivity> splash = Robolectric.buildActivity(V3InitActivity.class).setup();
            ShadowActivity.PermissionsRequest asked = shadowOf(splash.get()).getLastRequestedPermission();
            assertNotNull(asked);
            // The permission dialog covers the splash; the user denies and it comes back.
            splash.pause().resume();
            // assertSame shows that resuming after the denial raised no second request. The same
            // request object is still the last one.
            assertSame(asked, shadowOf(splash.get()).getLastRequestedPermission());
            // Even with the permission denied, the splash finishes after its delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(splash.get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sdvCameraConnectedOnceMakesNextStartSdv() throws Exception {
        // The stub reports type 15000 during the connect the main screen makes. Within 20 s,
        // AppSession must record an SDV device, and a second splash must then route to
        // SDVMainActivity.
        cam.setDevType(15000);
        Robolectric.buildActivity(V3MainActivity.class, splashToNext()).setup();
        long end = System.currentTimeMillis() + 20000;
        while (!AppSession.isSdvDevice()) {
            assertTrue("no SDV camera connected", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertEquals(SDVMainActivity.class.getName(), splashToNext().getComponent().getClassName());
    }

    @Test
    public void meTabStartsLoginThenTheOwnHomePage() {
        V3MainActivity main = Robolectric.buildActivity(V3MainActivity.class, splashToNext()).setup().get();
        ((RadioGroup) main.findViewById(R.id.bottom_tab_container)).getChildAt(3).performClick();
        // Idling lets the fourth tab's fragment attach before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // With no saved token, the user row opens login.
        main.findViewById(R.id.me_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After a token is saved, the same click opens the own home page, which must survive its
        // setup without finishing.
        UserSession.saveToken(context, "t", "10001");
        main.findViewById(R.id.me_user).performClick();
        assertFalse(Robolectric.buildActivity(OwnHomePageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().isFinishing());
        main.findViewById(R.id.me_accelerate).performClick();
        // The accelerate row must pass EXTRA_START_TYPE as true, and the video post row must pass
        // VIDEO_TYPE under "type".
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(AccelerateRecorderActivity.EXTRA_START_TYPE, false));
        main.findViewById(R.id.me_video_post).performClick();
        assertEquals(PhotoSelectorActivity.VIDEO_TYPE, shadowOf(main).getNextStartedActivity().getIntExtra("type", 0));
        UserSession.clear(context);
    }

    @Test
    public void newerAppVersionShowsDialogThenDownloadsAndInstalls() throws Exception {
        // Publishes on the cloud stub an app one version code above this build, with a 300000-byte
        // body. The main screen's update check must open UpdateInfoDialog within 30 s.
        CloudUpdateEndpoints.publishApp(cloud, BuildConfig.VERSION_CODE + 1, "2.1.4", new byte[300000]);
        V3MainActivity main = Robolectric.buildActivity(V3MainActivity.class, splashToNext()).setup().get();
        long end = System.currentTimeMillis() + 30000;
        // idle() runs only tasks already due, without advancing the looper clock.
        while (!(ShadowDialog.getLatestDialog() instanceof UpdateInfoDialog)) {
            assertTrue("no update dialog", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.update_download).performClick();
        // The file name is built from the published version code. The loop waits for all 300000
        // bytes, allowing 30 s beyond the dialog deadline.
        File apk = new File(CCGlobal.DOWNLOAD_DIR, "CDR_V3_" + (BuildConfig.VERSION_CODE + 1) + ".apk");
        while (apk.length() != 300000) {
            assertTrue("no download", System.currentTimeMillis() < end + 30000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent install;
        // Several activities may have been started. The loop drains them until one carries
        // ACTION_VIEW.
        do {
            install = shadowOf(main).getNextStartedActivity();
        } while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        // This MIME type marks an Android package archive, the type the package installer opens.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void doubleBackExitsAndTellsTheDashcam() throws Exception {
        V3MainActivity main = Robolectric.buildActivity(V3MainActivity.class, splashToNext()).setup().get();
        awaitConnected();
        long end = System.currentTimeMillis() + 30000;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only arms the exit. The second, right after it, finishes the
        // screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // Finishing must reach the dashcam, seen when the stub's appConnectState returns to 0
        // within the same 30 s deadline.
        while (cam.appConnectState != 0) {
            assertTrue("no exit state", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
