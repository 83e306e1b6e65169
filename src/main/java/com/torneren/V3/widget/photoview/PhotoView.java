/*
 * Displays a picture with zoom and pan driven by two gesture detectors. baseMatrix fits the
 * picture into the view, zoomMatrix holds the user's zoom and pan, and drawMatrix applies base
 * then zoom. Every change goes through applyMatrix, which rebuilds drawMatrix, clamps panning so
 * the picture stays over the view and hands the result to the ImageView. A new drawable or a size
 * change recomputes the fit and, for a new drawable, resets the zoom.
 */
package com.torneren.V3.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view and lets the user zoom (pinch, double tap) and
 * pan it. A single tap is reported to the OnPhotoTapListener.
 */
public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    /**
     * Fits the picture inside the view keeping its aspect ratio; identity while size or drawable
     * is unknown.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Only ever scaled uniformly and translated, so its X scale is the zoom level.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Rebuilt from the other two on every change; it is what the ImageView draws with.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused for mapping the picture's bounds so applyMatrix allocates no RectF.
     */
    private final RectF rect = new RectF();

    private PhotoViewListeners.OnPhotoTapListener photoTapListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Coordinates are fractions of the view, not of the picture; a view of size 0
                // sends nothing.
                if (photoTapListener != null && getWidth() > 0 && getHeight() > 0) {
                    photoTapListener.onPhotoTap(PhotoView.this,
                            e.getX() / getWidth(), e.getY() / getHeight());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 goes back to the fit; at the fit it zooms to 2 around the
                // tapped point.
                setScale(getScale() > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() > MIN_SCALE) {
                    // dx and dy are the distance scrolled since the last event, so the picture
                    // moves opposite to them to follow the finger; at the fit nothing pans.
                    zoomMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = getScale() * detector.getScaleFactor();
                // Clamps the new zoom to 1..3: at 2.8 with a factor of 1.2 the target 3.36 becomes
                // 3.
                target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, target));
                setScale(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewListeners.OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * The zoom over the fitted picture: 1 means the whole picture fits the view.
     */
    public float getScale() {
        // Reads the X scale of zoomMatrix; a panning translation does not change it.
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale around the point (focalX, focalY) of the view.
     */
    public void setScale(float scale, float focalX, float focalY) {
        // Works in relative terms: at zoom 1.5 asking for 2 posts a factor of about 1.33 around
        // the focus point.
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinch and tap/drag gestures are both tracked.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the parent pager must not take the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        // Always true, so this view receives the whole gesture after ACTION_DOWN.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null) {
            return; // called by ImageView's constructor, before this class is set up
        }
        // A new picture starts at the fit, with no zoom or pan from the previous one.
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        if (d != null && getWidth() > 0 && getHeight() > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio and centres: a 2000x1000 picture in a 1000x1000 view
            // scales by 0.5 to 1000x500, 250 pixels from the top.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps a zoomed picture over the view: no empty band opens on a side while the picture is
     * larger than the view on that axis, and a smaller picture stays centred.
     */
    private void applyMatrix() {
        // The picture is fitted first, then zoomed and panned in view coordinates.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            // A picture narrower than the view is centred: view 1000, mapped width 800 and left 20
            // gives dx 80, so left becomes 100.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            // The correction goes into zoomMatrix too, so later gestures start from the clamped
            // position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
