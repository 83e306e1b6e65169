/*
 * Rotates a view about its vertical centre line while pushing it away from the viewer, deepest at
 * mid-turn. setAngles gives the range before the animation starts. initialize, called by the
 * framework with the view size, sets the pivot and creates the Camera that every frame uses.
 */
package com.torneren.V3.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis, e.g. the camera switch icon from 0 to 360 degrees, pushed
 * back by a depth while it turns.
 */
public class FlipAnimation extends Animation {

    private float fromDegrees;
    private float toDegrees;
    private int depthZ;
    private float centerX, centerY;
    private Camera camera;

    public FlipAnimation() {
    }

    /**
     * @param from  start angle in degrees
     * @param to    end angle in degrees
     * @param depth how far the view moves away at the half-way point
     */
    public void setAngles(float from, float to, int depth) {
        this.fromDegrees = from;
        this.toDegrees = to;
        this.depthZ = depth;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        // Deepest in the middle of the turn, back at the surface at both ends.
        float z = depthZ * (1f - Math.abs(2f * interpolatedTime - 1f));
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0f, 0f, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        // save and restore keep each frame's translation and rotation from piling onto the next
        // frame.
        camera.restore();
        // Moving the centre to the origin before the camera matrix and back after it makes the
        // turn pivot on the view's middle, not its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
