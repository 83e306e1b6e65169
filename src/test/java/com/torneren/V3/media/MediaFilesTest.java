/*
 * Drives the album tab's dashcam and phone lists, their multi-select download, share and delete,
 * and the photo viewer through Robolectric, with a DashcamStub reached through TestDashcam. Each
 * test first builds a list screen with openFromAlbum from the click on an album row, then waits
 * with loaded and waitUntil until asynchronous loading has finished. After that it clicks views
 * and waits on state it can observe: selection counts, DownloadQueue idling, files on disk or on
 * the stub's card, and finishing activities. setUp gives every test a fresh dashcam with its
 * config already in CCGlobal, and tearDown empties the process-wide DownloadQueue and stops the
 * stub so that no test sees another's state.
 */
package com.torneren.V3.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.folder.FolderListFragment;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.share.ShareTest;
import com.torneren.V3.social.PhotoSelectorActivity;
import com.torneren.V3.util.FileNameUtil;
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

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The album tab, the dashcam and phone lists and the photo viewer against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
    /**
     * Rebuilt in setUp for every test; its stub field is kept separately as stub, which tests use
     * for the card directory and the TF-card state.
     */
    private TestDashcam cam;
    private DashcamStub stub;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cam = new TestDashcam(app);
        stub = cam.stub;
        // Asks for the full config, then hands CCGlobal the stub's reply to 41013 as that
        // response, so the screens open with the device's configuration already loaded.
        CCGlobal.getAllConfig();
        CCGlobal.respGetAllConfig_cdr(cam.reply(41013));
    }

    @After
    public void tearDown() {
        // DownloadQueue is a singleton that outlives the test, so a leftover entry would otherwise
        // keep isDownloading true in the next test's waits.
        DownloadQueue.getInstance().clear();
        cam.stop();
    }

    /**
     * Polls the condition for at most 8000 ms of wall-clock time and fails with the given label
     * when that runs out. Each round advances the paused main looper by 16 ms so posted callbacks
     * and layout run, checks the condition, and then sleeps 20 ms of real time so work finishing
     * outside the main looper has time to complete. An exception from the condition propagates at
     * once.
     */
    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // lets frames (layout) run
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /** Opens a category row of the album tab and returns the list screen it starts. */
    private MediaFileListActivity openFromAlbum(int listId, int row) {
        // A bare FragmentActivity hosts the album fragment, and commitNow attaches it
        // synchronously so that getView is non-null on the next line.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        FolderListFragment album = new FolderListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, album).commitNow();
        ((ViewGroup) album.getView().findViewById(listId)).getChildAt(row).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Builds and sets up the list activity from that recorded intent by hand, because
        // Robolectric never launches it by itself.
        return Robolectric.buildActivity(MediaFileListActivity.class, started).setup().get();
    }

    /**
     * Looks up the fragment in fragment_container and blocks until isLoaded turns true, so callers
     * can read files without racing the load.
     */
    private static MediaFileFragment loaded(MediaFileListActivity list) throws Exception {
        final MediaFileFragment fragment = (MediaFileFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        waitUntil("list loaded", new Callable<Boolean>() {
            public Boolean call() {
                return fragment.isLoaded();
            }
        });
        return fragment;
    }

    /**
     * Returns the first file whose location contains folder as a substring, in list order, or null
     * when none matches; the delete test relies on that null.
     */
    private static X1File find(MediaFileFragment fragment, String folder) {
        for (X1File f : fragment.files) {
            if (f.getLocation().contains(folder)) {
                return f;
            }
        }
        return null;
    }

    /** Waits until count cells of grid show a decoded picture in their view imageId. */
    private static void waitForPictures(final ViewGroup grid, final int count, final int imageId) throws Exception {
        // Only cells currently attached to the grid are counted, and the count must match exactly:
        // with count 2, one decoded picture, or a third one, keeps the wait going.
        waitUntil("pictures shown", new Callable<Boolean>() {
            public Boolean call() {
                int shown = 0;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (((ImageView) grid.getChildAt(i).findViewById(imageId)).getDrawable() instanceof BitmapDrawable) {
                        shown++;
                    }
                }
                return shown == count;
            }
        });
    }

    @Test
    public void albumListsDashcamFilesDownloadsTwoAndPhoneListsThem() throws Exception {
        // Row 0 of the dashcam list; the stub's card is expected to hold three files for it, one
        // of them under /Movie/ and one under /Photo/.
        MediaFileListActivity list = openFromAlbum(R.id.folder_device_list, 0);
        final MediaFileFragment fragment = loaded(list);
        assertEquals(3, fragment.files.size());
        final RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.media_recycler_view);
        // Waits for position 0's thumbnail to hold a BitmapDrawable, meaning a decoded picture and
        // not just a placeholder; the holder is null while that cell is not laid out.
        waitUntil("thumbnail shown", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
                return holder != null && ((ImageView) holder.itemView.findViewById(R.id.media_thumb))
                        .getDrawable() instanceof BitmapDrawable;
            }
        });

        // head_right_tv switches the list into select mode, as the TF-card test asserts, so
        // onItemClick below toggles a selection instead of opening the viewer.
        list.findViewById(R.id.head_right_tv).performClick();
        fragment.onItemClick(find(fragment, "/Movie/"));
        fragment.onItemClick(find(fragment, "/Photo/"));
        assertEquals(2, fragment.getSelectedCount());
        // bottom_left_button queues the two selected files; the wait ends when the queue reports
        // it is no longer downloading.
        list.findViewById(R.id.bottom_left_button).performClick();
        waitUntil("downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !DownloadQueue.getInstance().isDownloading();
            }
        });
        // One file is expected in each of VIDEO_DIR and PHOTO_DIR; videos is kept so its path can
        // be compared with the phone list's entry.
        File[] videos = new File(CCGlobal.VIDEO_DIR).listFiles();
        assertEquals(1, videos.length);
        assertEquals(1, new File(CCGlobal.PHOTO_DIR).listFiles().length);

        // The post composer's selector shows the downloaded photo and clip with their pictures.
        for (int type : new int[]{PhotoSelectorActivity.PHOTO_TYPE, PhotoSelectorActivity.VIDEO_TYPE}) {
            // Each selector is built with its "type" extra and the main looper is idled so its
            // pages attach; only a visible page whose root is a GridView is checked, for exactly
            // one decoded cover.
            PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class,
                    new Intent(app, PhotoSelectorActivity.class).putExtra("type", type)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment page : selector.getSupportFragmentManager().getFragments()) {
                if (page.isVisible() && page.getView() instanceof GridView) {
                    waitForPictures((GridView) page.getView(), 1, R.id.photo_cover);
                }
            }
        }

        // Row 0 of the phone list must now show both downloaded files, and its /video/ entry must
        // point at the file found in VIDEO_DIR.
        MediaFileListActivity phoneList = openFromAlbum(R.id.folder_phone_list, 0);
        final MediaFileFragment phone = loaded(phoneList);
        assertEquals(2, phone.files.size());
        assertEquals(videos[0].getAbsolutePath(), find(phone, "/video/").getLocation());
        waitForPictures((ViewGroup) phone.getView().findViewById(R.id.media_recycler_view), 2, R.id.media_thumb);
        // Both shared to the system chooser, each through the FileProvider.
        ShareTest.resetFileProvider();
        // Enter select mode, then head_left_tv; the chooser below receiving two streams shows both
        // files ended up selected.
        phoneList.findViewById(R.id.head_right_tv).performClick();
        phoneList.findViewById(R.id.head_left_tv).performClick();
        phoneList.findViewById(R.id.bottom_left_button).performClick();
        // The share dialog's last target is clicked; count - 1 serves as both its position and its
        // id.
        GridView targets = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_target_grid);
        int more = targets.getAdapter().getCount() - 1;
        targets.performItemClick(targets, more, more);
        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent, and
        // the Uris it streams sit in EXTRA_STREAM.
        Intent send = shadowOf(phoneList).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(1).getScheme());

        // Deleted from the phone with their thumbnails.
        File[] thumbs = {new File(FileNameUtil.getThumbPath(phone.files.get(0).getName())),
                new File(FileNameUtil.getThumbPath(phone.files.get(1).getName()))};
        // The thumbnails are checked to exist first, so the later assertFalse shows the delete
        // removed them rather than them never being made.
        assertTrue(thumbs[0].exists() && thumbs[1].exists());
        phoneList.findViewById(R.id.bottom_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        // Deleting from the phone empties files; the thumbnail check runs only after that, once
        // the work has finished.
        waitUntil("deleted", new Callable<Boolean>() {
            public Boolean call() {
                return phone.files.isEmpty();
            }
        });
        assertFalse(thumbs[0].exists() || thumbs[1].exists());
    }

    @Test
    public void deleteOnDashcamRemovesTheFileFromItsList() throws Exception {
        MediaFileListActivity list = openFromAlbum(R.id.folder_device_list, 0);
        final MediaFileFragment fragment = loaded(list);
        // The chosen movie is kept so that after the reload its path can be checked on the stub's
        // card as well as in the list.
        X1File movie = find(fragment, "/Movie/");
        list.findViewById(R.id.head_right_tv).performClick();
        fragment.onItemClick(movie);
        list.findViewById(R.id.bottom_right_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_button_confirm).performClick();
        // Both conditions must hold so that the size is read from a finished reload; three files
        // minus the deleted one gives 2.
        waitUntil("list reloaded without the file", new Callable<Boolean>() {
            public Boolean call() {
                return fragment.isLoaded() && fragment.files.size() == 2;
            }
        });
        assertNull(find(fragment, "/Movie/"));
        assertFalse(new File(stub.getCardDir(), movie.getLocation()).exists());
    }

    @Test
    public void viewerLocksDownloadsAndDeletesOnDashcamAndPhone() throws Exception {
        MediaFileListActivity list = openFromAlbum(R.id.folder_device_list, 0);
        MediaFileFragment fragment = loaded(list);
        // Outside select mode the click opens the viewer; the extra defaults to true, so a missing
        // LOCAL_FILE_EXTRA would fail the assertion, just as a true one would.
        fragment.onItemClick(find(fragment, "/Photo/"));
        Intent viewerIntent = shadowOf(list).getNextStartedActivity();
        assertFalse(viewerIntent.getBooleanExtra(ShowPhotosActivity.LOCAL_FILE_EXTRA, true));
        final ShowPhotosActivity viewer = Robolectric.buildActivity(ShowPhotosActivity.class, viewerIntent).setup().get();
        // The viewer's current file is read from the static AppPathConfig.mediaFiles list at index
        // 0; the lock wait and the card path below both use this object.
        final X1File photo = AppPathConfig.mediaFiles.get(0);
        viewer.findViewById(R.id.head_right_button).performClick();
        waitUntil("locked", new Callable<Boolean>() {
            public Boolean call() {
                return photo.isLocked();
            }
        });
        assertEquals(app.getString(R.string.toast_file_locked), ShadowToast.getTextOfLatestToast());

        // Downloaded and then deleted on the dashcam (41004, 41005) from the viewer.
        viewer.findViewById(R.id.bottom_left_button).performClick();
        waitUntil("downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !DownloadQueue.getInstance().isDownloading();
            }
        });
        // The card path is taken before the delete, while photo still carries its location on the
        // card.
        File onCard = new File(stub.getCardDir(), photo.getLocation());
        viewer.findViewById(R.id.bottom_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        // The viewer finishing marks the end of the dashcam delete, after which the card file must
        // be gone.
        waitUntil("deleted on the dashcam", new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
        assertFalse(onCard.exists());

        // Then deleted from the phone in the viewer.
        File local = DownloadQueue.getLocalFile(photo);
        MediaFileFragment phone = loaded(openFromAlbum(R.id.folder_phone_list, 2));
        phone.onItemClick(phone.files.get(0));
        Intent localIntent = shadowOf(phone.getActivity()).getNextStartedActivity();
        ShowPhotosActivity localViewer = Robolectric.buildActivity(ShowPhotosActivity.class, localIntent).setup().get();
        // No wait follows the confirm: the phone delete finishes synchronously, so the file is
        // gone and RESULT_OK is set as soon as the click returns.
        localViewer.findViewById(R.id.bottom_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        assertFalse(local.exists());
        assertTrue(localViewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(localViewer).getResultCode());
    }

    @Test
    public void viewerDeleteTheDashcamRefusesClosesItsDialogWithAMessage() throws Exception {
        MediaFileListActivity list = openFromAlbum(R.id.folder_device_list, 0);
        MediaFileFragment fragment = loaded(list);
        X1File photo = find(fragment, "/Photo/");
        fragment.onItemClick(photo);
        ShowPhotosActivity viewer = Robolectric.buildActivity(ShowPhotosActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The card file is removed behind the app's back, so the dashcam's delete request fails.
        new File(stub.getCardDir(), photo.getLocation()).delete();
        viewer.findViewById(R.id.bottom_right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        // After the confirm click the latest dialog is the one shown while the request runs; it
        // closing and the delete-fail toast together show the refusal was handled.
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("delete refused", () -> !loading.isShowing());
        assertEquals(app.getString(R.string.toast_file_delete_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tfCardChangeEndsSelectModeAndReloads() throws Exception {
        // Row 1 of the dashcam list is used here, and select mode is entered before the card state
        // changes.
        MediaFileListActivity list = openFromAlbum(R.id.folder_device_list, 1);
        final MediaFileFragment fragment = loaded(list);
        list.findViewById(R.id.head_right_tv).performClick();
        assertTrue(fragment.isSelectMode());
        // The stub's card state is set to 0 and its reply to 41069 is produced; the wait needs
        // both the end of select mode and a finished reload, after which the bottom bar is hidden.
        stub.setTfState(0);
        cam.reply(41069);
        waitUntil("select mode ended", new Callable<Boolean>() {
            public Boolean call() {
                return !fragment.isSelectMode() && fragment.isLoaded();
            }
        });
        assertEquals(View.GONE, list.findViewById(R.id.file_bottom_view).getVisibility());
    }
}
