/*
 * Bridges the device's JPEG stream to the screen. onVideoFrame decodes each frame on the caller's
 * thread, then posts to the main thread, which alone touches the view, the stored frame, the
 * first-frame flag, the pending snapshot and the listener. initRender and destroyViews add and
 * drop the view while frame survives, so a rebuilt view shows the last picture at once.
 * onStreamStart and onVideoEnd re-arm firstFrame so the next frame reports videoViewShow instead
 * of videoViewShowing. goShotCut copies the stored frame, or waits for the next one.
 */
package com.meltelin.un.tool.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows the device's live preview: UNTool hands it the JPEG frames the device sends after
 * sendStartVideoStream; each is decoded and drawn in a view it adds to the given parent. The
 * listener hears of the first frame (videoViewShow), later frames (videoViewShowing), the end of
 * the stream (videoViewEnd) and a finished snapshot (videoViewShotCutEnd), on the main thread.
 * vr marks the 360 page; its frames go to a VrRenderView (display mode, stereo, gyro/touch).
 */
public class UNVideoViewHelper {

    public interface UNVideoViewListener {
        void videoViewShow();

        void videoViewShowing();

        void videoViewEnd();

        void videoViewShotCutEnd();
    }

    private final Context context;
    private final RelativeLayout parent;
    private final boolean vr;
    /**
     * All posted work runs on the main looper in posting order, so a frame posted before
     * onVideoEnd is shown and reported before the end.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView videoView;
    private UNVideoViewListener listener;
    /**
     * Remembered apart from the view, so a view made by initRender after destroyViews gets the
     * last requested visibility.
     */
    private boolean viewShow = true;
    /**
     * True until a stream's first frame has been reported. onStreamStart and onVideoEnd set it
     * again, and it is cleared only when a listener is present to hear videoViewShow.
     */
    private boolean firstFrame = true;
    /**
     * Set by goShotCut when no frame has arrived yet; the next decoded frame takes the snapshot
     * and clears it.
     */
    private boolean shotCutPending;
    /**
     * The last decoded frame, kept across destroyViews so initRender can show it again.
     */
    private Bitmap frame;
    /**
     * A separate copy, so it stays as it was while later frames replace frame.
     */
    private Bitmap shotCut;

    public UNVideoViewHelper(Context context, RelativeLayout parent, boolean vr) {
        this.context = context;
        this.parent = parent;
        this.vr = vr;
        initRender();
    }

    /** Adds the render view to the parent (again, after destroyViews). */
    public void initRender() {
        // Returning when a view exists keeps repeated calls from adding a second view; with no
        // parent nothing is built.
        if (videoView != null || parent == null) {
            return;
        }
        if (vr) {
            videoView = new VrRenderView(context);
        } else {
            videoView = new ImageView(context);
            videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        videoView.setVisibility(viewShow ? View.VISIBLE : View.INVISIBLE);
        // Index 0 puts the picture beneath any overlays already in the parent.
        parent.addView(videoView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (frame != null) {
            videoView.setImageBitmap(frame);
        }
    }

    public void destroyViews() {
        if (videoView != null && parent != null) {
            parent.removeView(videoView);
        }
        // Cleared even with no parent, so initRender builds a new view next time.
        videoView = null;
    }

    public void setVideoViewListener(UNVideoViewListener listener) {
        this.listener = listener;
    }

    public void setVideoViewShow(boolean show) {
        viewShow = show;
        if (videoView != null) {
            videoView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The VR page's frame view (null unless vr, or while its views are destroyed). */
    public VrRenderView getVrRenderView() {
        // The cast holds because initRender makes a VrRenderView whenever vr is true.
        return vr ? (VrRenderView) videoView : null;
    }

    /** Takes a snapshot of the picture shown (or of the next frame); videoViewShotCutEnd follows. */
    public void goShotCut() {
        // Posted so frame is read on the main thread, in order with frames already queued; the
        // snapshot is the latest frame handled before this runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    takeShotCut();
                } else {
                    shotCutPending = true;
                }
            }
        });
    }

    public Bitmap getShotCut() {
        return shotCut;
    }

    /** Called by UNTool when a stream is asked for: the next frame counts as the first. */
    public void onStreamStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                firstFrame = true;
            }
        });
    }

    /** Called by UNTool on its reader thread with one JPEG frame. */
    public void onVideoFrame(byte[] jpeg) {
        // Decoded here, off the main thread; a frame that does not decode is dropped with no
        // callback and without touching firstFrame.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before the view update, so a snapshot taken below, or a later initRender,
                // uses this frame.
                frame = bitmap;
                if (firstFrame) {
                    // A stream's first frame shows the view again after setVideoViewShow(false).
                    setVideoViewShow(true);
                }
                if (videoView != null) {
                    videoView.setImageBitmap(bitmap);
                }
                // Taken after the frame is stored, so a pending snapshot captures this very frame
                // and videoViewShotCutEnd comes before this frame's show callback.
                if (shotCutPending) {
                    takeShotCut();
                }
                UNVideoViewListener l = listener;
                if (l == null) {
                    return;
                }
                // Without a listener firstFrame stays true, so each frame keeps forcing the view
                // visible until a listener is set.
                if (firstFrame) {
                    firstFrame = false;
                    l.videoViewShow();
                } else {
                    l.videoViewShowing();
                }
            }
        });
    }

    /** Called by UNTool when the device ends the stream. */
    public void onVideoEnd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Re-armed so a later stream's first frame calls videoViewShow again.
                firstFrame = true;
                if (listener != null) {
                    listener.videoViewEnd();
                }
            }
        });
    }

    private void takeShotCut() {
        shotCutPending = false;
        // Copied as ARGB_8888 and immutable.
        shotCut = frame.copy(Bitmap.Config.ARGB_8888, false);
        if (listener != null) {
            listener.videoViewShotCutEnd();
        }
    }
}
