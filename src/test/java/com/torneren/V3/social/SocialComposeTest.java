/*
 * Drives the compose flow from start to finish under Robolectric. pick() opens
 * PhotoSelectorActivity for a media type, selects every grid item and follows the started intent
 * into the next editor. publish() fills that editor, inserts the first tag, uploads, and reads the
 * one post back from the CloudStub store. The video tests first build a real 12 s MP4 with
 * makeClip, trim and mute it in SocialVideoEditActivity through synthetic touches on the range
 * bar, and inspect the written file with mp4parser. publish relies on the store holding no posts
 * before it runs, as SocialTestBase leaves it, because it reads back whichever post comes first.
 */
package com.torneren.V3.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.dialog.LoadingProgressDialog;
import com.torneren.V3.social.videoedit.SocialVideoEditActivity;
import com.torneren.V3.social.widget.VideoClipView;
import com.torneren.stub.CloudSocialEndpoints;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torneren.V3.user.UserTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking, editing and publishing posts as the author, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialComposeTest extends SocialTestBase {

    /**
     * Returns the activity that the finish button launches. It is built from that exact started
     * intent, so whatever the selector put in it reaches the editor, and the method fails if the
     * launched class is not next.
     */
    private <T extends Activity> T pick(int type, Class<T> next) throws Exception {
        Intent intent = new Intent(app, PhotoSelectorActivity.class).putExtra("type", type);
        final PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
        // The tip layout hides once the selector has loaded its media, so the grid is only read
        // after that.
        await(() -> selector.findViewById(R.id.layout_tip_photoSelector).getVisibility() == View.GONE);
        GridView grid = findGrid(selector.findViewById(R.id.content));
        // Clicks each item exactly once. The count check below then equals the grid size only if
        // every click added a selection.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(grid, i, i);
        }
        // Nothing picked on an earlier visit is still selected.
        assertEquals(String.valueOf(grid.getCount()), ((TextView) selector.findViewById(R.id.tv_selectCount_photoSelect)).getText());
        selector.findViewById(R.id.layout_finish_photoSelect).performClick();
        Intent started = shadowOf(selector).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(next, started).setup().get();
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null if the tree holds
     * none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView grid = findGrid(group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** Writes the title and content, taps the first tag into the content, publishes. */
    private CloudSocialEndpoints.Post publish(final SocialEditActivity editor, String title) throws Exception {
        ((EditText) editor.findViewById(R.id.et_title_socialEdit)).setText(title);
        EditText content = editor.findViewById(R.id.et_content_socialEdit);
        content.setText("on the road ");
        // The cursor sits at the end and the field has focus, so the tag tap below lands right
        // after "on the road ", as the expected content shows.
        content.setSelection(content.length());
        content.requestFocus();
        final RecyclerView tags = editor.findViewById(R.id.list_tag_socialEdit);
        // Tags arrive asynchronously. The child-count check is needed as well as the adapter
        // count, because getChildAt(0) is null until a row has been laid out.
        await(() -> tags.getAdapter().getItemCount() > 0 && tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        // The header right button only opens the upload dialog; tapping its upload view starts the
        // request, and the editor finishes once publishing succeeds.
        editor.findViewById(R.id.head_right_tv).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        upload.findViewById(R.id.social_uplaod_view).performClick();
        await(editor::isFinishing);
        Intent done = shadowOf(editor).getNextStartedActivity();
        assertEquals(SocialShareCompleteActivity.class.getName(), done.getComponent().getClassName());
        // Takes whichever post comes first, which is only meaningful because exactly one post is
        // published into a store holding no posts.
        CloudSocialEndpoints.Post post = CloudSocialEndpoints.posts(cloud.store).values().iterator().next();
        assertEquals(title, post.title);
        assertEquals("on the road #road#", post.content);
        assertEquals(author.uin, post.uin);
        return post;
    }

    @Test
    public void twoPhotosFromTheAppFolderPublishAndListOnTheOwnPage() throws Exception {
        signIn(author);
        // The selector lists files in this folder. Their bytes are not real image data; only the
        // count and the upload are checked.
        File dir = new File(CCGlobal.PHOTO_DIR);
        dir.mkdirs();
        for (String name : new String[]{"A_20240101_1.jpg", "A_20240101_2.jpg"}) {
            Files.write(new File(dir, name).toPath(), ("jpeg " + name).getBytes());
        }
        SocialEditPhotoActivity editor = pick(PhotoSelectorActivity.PHOTO_TYPE, SocialEditPhotoActivity.class);
        CloudSocialEndpoints.Post post = publish(editor, "Two photos");
        assertEquals(2, post.images.size());

        // Uses SocialCommunityTest's list helper on the author's shares, expecting the new post
        // with both images.
        final SocialCommunityTest.UserPosts list = new SocialCommunityTest().showList("/social/shares", author.uin);
        await(() -> list.items().size() == 1);
        assertEquals("Two photos", list.items().get(0).getTitle());
        assertEquals(2, list.items().get(0).getImgs_url().size());
    }

    @Test
    public void aDownloadedClipIsTrimmedMutedAndPublished() throws Exception {
        // Clips in VIDEO_DIR are what pick(VIDEO_TYPE) offers.
        File source = new File(CCGlobal.VIDEO_DIR, "2024_0101_120000_001_1.mp4");
        final SocialVideoEditActivity edit = editTwelveSecondClip(source);

        // Drag the start of the range to 45 %, mute, next.
        VideoClipView bar = edit.findViewById(R.id.edit_video_seek_bar);
        float left = bar.getPaddingLeft();
        // Point 45 % along the usable track between the paddings. For example, a width of 1000
        // with 20 px padding on each side gives 20 + 960 × 0.45 = 452.
        float x = left + (bar.getWidth() - left - bar.getPaddingRight()) * 0.45f;
        // Down at the left edge grabs the range start; the move and up events drag it to x.
        touch(bar, MotionEvent.ACTION_DOWN, left);
        touch(bar, MotionEvent.ACTION_MOVE, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        CheckedTextView mute = edit.findViewById(R.id.video_mute_view);
        mute.performClick();
        assertTrue(mute.isChecked());
        edit.findViewById(R.id.head_right_tv).performClick();
        await(edit::isFinishing);

        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(SocialEditVideoActivity.class.getName(), next.getComponent().getClassName());
        // The edited file's path is the first entry of the "list" extra.
        String edited = next.getStringArrayListExtra("list").get(0);
        Movie movie = MovieCreator.build(edited);
        // A single track with handler "vide" shows that muting removed the audio track entirely.
        assertEquals(1, movie.getTracks().size());
        assertEquals("vide", movie.getTracks().get(0).getHandler());
        // Seconds are the track duration divided by its timescale. Cutting 45 % off a 12 s clip
        // leaves about 6.6 s, and the bounds allow slack around that cut point.
        double seconds = (double) movie.getTracks().get(0).getDuration() / movie.getTracks().get(0).getTrackMetaData().getTimescale();
        assertTrue("edited " + seconds + " s", seconds < 11 && seconds > 5.1);

        SocialEditVideoActivity editor = Robolectric.buildActivity(SocialEditVideoActivity.class, next).setup().get();
        CloudSocialEndpoints.Post post = publish(editor, "Trimmed clip");
        assertEquals(2, post.category);
        // The uploaded video is reachable through the cloud's file endpoint.
        assertTrue(post.videoUrl.contains("/social/file?key="));
        assertFalse(new File(CCGlobal.CACHE_DIR).listFiles().length == 0);
    }

    @Test
    public void theHeaderBackButtonClosesTheVideoList() throws Exception {
        // Runs without signIn and only checks that the header back button finishes the selector.
        Intent intent = new Intent(app, PhotoSelectorActivity.class).putExtra("type", PhotoSelectorActivity.VIDEO_TYPE);
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
        selector.findViewById(R.id.head_left_button).performClick();
        assertTrue(selector.isFinishing());
    }

    @Test
    public void aClipThatCannotBeCutClosesTheEditingDialog() throws Exception {
        File source = new File(CCGlobal.VIDEO_DIR, "2024_0101_120000_001_1.mp4");
        final SocialVideoEditActivity edit = editTwelveSecondClip(source);
        VideoClipView bar = edit.findViewById(R.id.edit_video_seek_bar);
        // Drags the start to a third of the bar width, so the range no longer covers the whole
        // clip.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 3f);
        // The clip is gone (say, deleted in the album) before next is tapped.
        assertTrue(source.delete());
        edit.findViewById(R.id.head_right_tv).performClick();
        // Next shows a LoadingProgressDialog while it cuts.
        final LoadingProgressDialog loading = (LoadingProgressDialog) ShadowDialog.getLatestDialog();
        // The wait ends either when the dialog closes or when its progress reaches 5. A dialog
        // that stays open therefore fails the assert below rather than the wait.
        await(() -> !loading.isShowing() || loading.getProgressValue() == 5);
        assertFalse(loading.isShowing());
        // After the failed cut the editor stays open.
        assertFalse(edit.isFinishing());
    }

    /** Signs the author in and opens a 12 s downloaded clip in the video editor. */
    private SocialVideoEditActivity editTwelveSecondClip(File source) throws Exception {
        signIn(author);
        makeClip(source, 12);
        final SocialVideoEditActivity edit = pick(PhotoSelectorActivity.VIDEO_TYPE, SocialVideoEditActivity.class);
        final TextView end = edit.findViewById(R.id.clip_end_time);
        // The end label reads "12.0" only once the editor has read the clip's full length; the
        // drags in the tests assume that range.
        await(() -> "12.0".equals(end.getText().toString()));
        return edit;
    }

    /**
     * Sends one touch at x, half-way down the view, with equal down and event times. The event is
     * recycled after dispatch because obtain draws it from a shared pool.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A clip of this many seconds (2 frames a second, a key frame every 4 s, as segments joined)
     * with the app's background track as its sound.
     */
    private static void makeClip(File out, int seconds) throws Exception {
        out.getParentFile().mkdirs();
        List<Track> segments = new ArrayList<>();
        // Makes seconds / 4 segments of 8 frames at 2 fps, each 4 s long. For example, 12 gives 3
        // segments, and any remainder under 4 s is dropped.
        for (int s = 0; s < seconds / 4; s++) {
            File video = File.createTempFile("video", ".mp4");
            // Each segment is a separate encoder run, so each starts with a key frame; joining
            // them yields a key frame every 4 s.
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 2);
            for (int i = 0; i < 8; i++) {
                Picture picture = Picture.create(64, 48, ColorSpace.RGB);
                // The fill value changes with each frame and segment; for example, s = 1 and i = 2
                // give 40 + 8 − 100 = −52.
                Arrays.fill(picture.getPlaneData(0), (byte) (s * 40 + i * 4 - 100));
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
            segments.add(MovieCreator.build(video.getPath()).getTracks().get(0));
        }
        Movie movie = new Movie();
        // AppendTrack joins the segment video tracks into one continuous track.
        movie.addTrack(new AppendTrack(segments.toArray(new Track[0])));
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(new File("src/main/res/raw/social_bg_music_1.aac"))));
        FileOutputStream stream = new FileOutputStream(out);
        new DefaultMp4Builder().build(movie).writeContainer(stream.getChannel());
        stream.close();
    }
}
