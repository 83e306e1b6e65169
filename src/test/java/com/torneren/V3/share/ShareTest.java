/*
 * Checks sharing target by target under Robolectric. It covers a phone photo shared from the
 * viewer's dialog and then directly through ShareDispatcher.share, and a post's link built with
 * ShareUtils.fromSocial. No other app is launched, so each share is asserted through the intent
 * Robolectric records on the host activity, a toast, or the clipboard. Targets that need another
 * app get it from install(), which registers the package on the shadow package manager; target 2
 * is first tried without its package to check the not-installed toast.
 */
package com.torneren.V3.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.R;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.dialog.ShareTarget;
import com.torneren.V3.social.SocialEditPhotoActivity;
import com.torneren.V3.social.model.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** Sharing a phone photo from the viewer and a post's link, target by target. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots in a static cache; each test has its own storage folders. */
    public static void resetFileProvider() throws Exception {
        // sCache is a private static map in the support FileProvider. Clearing it by reflection
        // makes the next share read the provider's paths for this test's folders, so it must run
        // before the test's first file share.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The WeChat app's certificate, which the WeChat SDK checks before it hands the app a request. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Registers a package with the given signatures. With none, the package is merely present,
     * which is enough for com.tencent.mobileqq and com.qzone, while target 2 also needs the
     * certificate above.
     */
    private void install(String pkg, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Finds the grid item whose ShareTarget code matches and clicks it, using its position as both
     * position and id.
     */
    private static void clickTarget(ShareDialog dialog, int code) {
        GridView grid = (GridView) dialog.findViewById(R.id.share_target_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ShareTarget) grid.getAdapter().getItem(i)).getTarget() == code) {
                grid.performItemClick(grid, i, i);
                return;
            }
        }
        // Reaching here means the dialog does not offer that code, and the test fails naming it.
        fail("no target " + code);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the app's graphics, as its start runs them
    public void viewerPhotoGoesToChooserThroughFileProviderToEditorQqAndTwitter() throws Exception {
        resetFileProvider();
        File photo = new File(CCGlobal.PHOTO_DIR, "P1.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 200 by 100 JPEG is written rather than an empty file, so there is image data
        // behind the viewer and the shared entity.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The viewer reads this static list, so it is replaced before the activity is built. The
        // same X1File becomes the entity shared below.
        AppPathConfig.mediaFiles = new ArrayList<>();
        AppPathConfig.mediaFiles.add(new X1File(photo));
        Intent open = new Intent(app, ShowPhotosActivity.class).putExtra(ShowPhotosActivity.LOCAL_FILE_EXTRA, true);
        ShowPhotosActivity viewer = Robolectric.buildActivity(ShowPhotosActivity.class, open).setup().get();

        viewer.findViewById(R.id.bottom_left_button).performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        // Target 16 dismisses the dialog and starts a chooser. Its inner intent carries a content
        // Uri under the app's FileProvider authority, not the file path.
        clickTarget(dialog, 16);
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.torneren.V3.intl.fileProvider", stream.getAuthority());

        // From here the dispatcher is called directly with the entity the viewer's file gives, one
        // target code at a time.
        ShareEntity entity = ShareUtils.fromFile(AppPathConfig.mediaFiles.get(0));
        ShareDispatcher.share(viewer, 8, entity);
        Intent editor = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SocialEditPhotoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), editor.getStringArrayListExtra("list").get(0));

        // Without the package, target 2 only shows the not-installed toast. Once the package is
        // installed with the certificate, it starts an activity in that package carrying the path
        // and non-empty thumbnail bytes.
        ShareDispatcher.share(viewer, 2, entity);
        assertEquals(app.getString(R.string.share_wechat_not_install), ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm", new Signature(WECHAT_CERT));
        ShareDispatcher.share(viewer, 2, entity);
        Intent wechat = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals(photo.getAbsolutePath(), wechat.getStringExtra("_wximageobject_imagePath"));
        assertTrue(wechat.getByteArrayExtra("_wxobject_thumbdata").length > 0);

        install("com.tencent.mobileqq");
        ShareDispatcher.share(viewer, 4, entity);
        Intent qq = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // Target 4 gets a plain file Uri, while target 5 just below gets a content Uri, as 16 did.
        assertEquals(Uri.fromFile(photo), qq.getParcelableExtra(Intent.EXTRA_STREAM));
        install("com.qzone");
        ShareDispatcher.share(viewer, 5, entity);
        assertEquals("content", ((Uri) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        ShareDispatcher.share(viewer, 1, entity);
        // Target 1 needs no installed package: it starts an intent whose data is a twitter.com
        // address.
        assertEquals("twitter.com", shadowOf(viewer).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void postLinkIsCopiedAndGoesToQqAndTwitterWhoseResultsAreTold() {
        // The JSON fills title, content, category and share_url; every link target below must
        // carry that share_url.
        Social social = JSON.parseObject("{\"title\":\"Trip\",\"content\":\"Hills\",\"category\":1,"
                + "\"share_url\":\"https://example.org/s/7\"}", Social.class);
        ShareEntity link = ShareUtils.fromSocial(social);
        Activity host = Robolectric.setupActivity(FragmentActivity.class);

        // For a link, target 16's chooser wraps a text intent instead of a stream, with the
        // app-name prefix before the URL.
        ShareDispatcher.share(host, 16, link);
        Intent text = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Shared from " + app.getString(R.string.app_name) + ": https://example.org/s/7",
                text.getStringExtra(Intent.EXTRA_TEXT));

        // Target 9 starts nothing. It puts the URL on the clipboard as a URI item, not as plain
        // text.
        ShareDispatcher.share(host, 9, link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/s/7", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

        ShareDispatcher.share(host, 4, link);
        Intent qq = shadowOf(host).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.org/s/7"));
        // The result is fed to the static onActivityResult with code 10103 and no data. A cancel
        // must show the cancel toast, and no activity instance is passed for it.
        ShareDispatcher.onActivityResult(10103, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.social_tip_cancel_share), ShadowToast.getTextOfLatestToast());

        ShareDispatcher.share(host, 1, link);
        Uri tweet = shadowOf(host).getNextStartedActivity().getData();
        assertEquals("https://example.org/s/7", tweet.getQueryParameter("url"));
        // The tweet text is the title and the content, each followed by a newline; the link goes
        // separately in the url parameter.
        assertEquals("Trip\nHills\n", tweet.getQueryParameter("text"));
    }
}
