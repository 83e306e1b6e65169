package com.torneren.V3.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Sharing a phone photo from the viewer and a post's link, target by target. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots in a static cache; each test has its own storage folders. */
    public static void resetFileProvider() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void clickTarget(ShareDialog dialog, int code) {
        GridView grid = (GridView) dialog.findViewById(R.id.share_target_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ShareTarget) grid.getAdapter().getItem(i)).getTarget() == code) {
                grid.performItemClick(grid, i, i);
                return;
            }
        }
        fail("no target " + code);
    }

    @Test
    public void viewerPhotoGoesToChooserThroughFileProviderToEditorQqAndTwitter() throws Exception {
        resetFileProvider();
        File photo = new File(CCGlobal.PHOTO_DIR, "P1.jpg");
        new FileOutputStream(photo).close();
        AppPathConfig.mediaFiles = new ArrayList<>();
        AppPathConfig.mediaFiles.add(new X1File(photo));
        Intent open = new Intent(app, ShowPhotosActivity.class).putExtra(ShowPhotosActivity.LOCAL_FILE_EXTRA, true);
        ShowPhotosActivity viewer = Robolectric.buildActivity(ShowPhotosActivity.class, open).setup().get();

        viewer.findViewById(R.id.bottom_left_button).performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        clickTarget(dialog, 16);
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.torneren.V3.intl.fileProvider", stream.getAuthority());

        ShareEntity entity = ShareHelper3.fromFile(AppPathConfig.mediaFiles.get(0));
        ShareHelper2.share(viewer, 8, entity);
        Intent editor = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SocialEditPhotoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), editor.getStringArrayListExtra("list").get(0));

        ShareHelper2.share(viewer, 2, entity);
        assertEquals(app.getString(R.string.share_wechat_not_install), ShadowToast.getTextOfLatestToast());

        install("com.tencent.mobileqq");
        ShareHelper2.share(viewer, 4, entity);
        Intent qq = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals(Uri.fromFile(photo), qq.getParcelableExtra(Intent.EXTRA_STREAM));

        ShareHelper2.share(viewer, 1, entity);
        assertEquals("twitter.com", shadowOf(viewer).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void postLinkIsCopiedAndGoesToQqAndTwitterWhoseResultsAreTold() {
        Social social = JSON.parseObject("{\"title\":\"Trip\",\"content\":\"Hills\",\"category\":1,"
                + "\"share_url\":\"https://example.org/s/7\"}", Social.class);
        ShareEntity link = ShareHelper3.fromSocial(social);
        Activity host = Robolectric.setupActivity(FragmentActivity.class);

        ShareHelper2.share(host, 9, link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/s/7", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

        ShareHelper2.share(host, 4, link);
        Intent qq = shadowOf(host).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.org/s/7"));
        ShareHelper2.onActivityResult(10103, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.social_tip_cancel_share), ShadowToast.getTextOfLatestToast());

        ShareHelper2.share(host, 1, link);
        Uri tweet = shadowOf(host).getNextStartedActivity().getData();
        assertEquals("https://example.org/s/7", tweet.getQueryParameter("url"));
        assertEquals("Trip\nHills\n", tweet.getQueryParameter("text"));
    }
}
