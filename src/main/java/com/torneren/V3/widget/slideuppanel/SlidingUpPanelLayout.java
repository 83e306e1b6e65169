/*
 * Lays out two children, the main content and a sliding panel, and moves the panel according to a
 * slide offset. Drags on the panel are intercepted and turned into offset changes; on release, or
 * on setPanelState, a ValueAnimator carries the offset to its end value. changeState reports state
 * changes and setOffset reports every offset change, both to a copy of the listener list. The
 * panel's first child's measured height is the collapsed height, so the panel must be measured
 * before the main content.
 */
package com.torneren.V3.widget.slideuppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout of two children: the main content, and a panel at the bottom that slides up over it.
 * Collapsed, the panel shows only its own first child; expanded, all of it; hidden, nothing. The
 * panel follows vertical drags and settles at the nearer end. Overlaid, the main content fills the
 * whole layout under the panel; otherwise it stops where the collapsed panel starts. The slide
 * offset is 0 collapsed, 1 expanded, below 0 towards hidden.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, HIDDEN, DRAGGING
    }

    public interface OnPanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * A listener is added only once, by equality.
     */
    private final List<OnPanelSlideListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    /**
     * Kept in -1..1: 0 collapsed, 1 expanded, -1 fully hidden.
     */
    private float offset = 0f;
    private boolean overlayed = true;
    private ValueAnimator animator;
    /**
     * downY and downOffset are taken at ACTION_DOWN; drag moves are measured against them.
     */
    private float downY;
    private float downOffset;
    /**
     * True from the moment a drag past touch slop starts until the finger lifts.
     */
    private boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(OnPanelSlideListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public PanelState getPanelState() {
        return state;
    }

    /** Slides the panel to state (DRAGGING is not a target). */
    public void setPanelState(PanelState newState) {
        // A request for the current state does nothing; one made while DRAGGING still animates to
        // the target.
        if (newState == null || newState == PanelState.DRAGGING || newState == state) {
            return;
        }
        // HIDDEN maps to -1, which moves the panel down by its collapsed height, off the bottom.
        float target = newState == PanelState.EXPANDED ? 1f : newState == PanelState.COLLAPSED ? 0f : -1f;
        animateTo(target, newState);
    }

    public void setOverlayed(boolean overlayed) {
        if (this.overlayed != overlayed) {
            this.overlayed = overlayed;
            requestLayout();
        }
    }

    private View panel() {
        // Only the first two children are used; any further children are neither measured nor laid
        // out.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int collapsedHeight() {
        View panel = panel();
        // A panel with children collapses to its first child's measured height, which is only
        // valid after the panel is measured.
        if (panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0) {
            return ((ViewGroup) panel).getChildAt(0).getMeasuredHeight();
        }
        // A panel without children collapses to its full height, so it has no range to expand.
        return panel == null ? 0 : panel.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View panel = panel();
        // The panel is measured first because the main content's height below depends on
        // collapsedHeight.
        if (panel != null) {
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (getChildCount() > 0) {
            // Uses the spec size whatever the mode: height 1000 with a 120-pixel collapsed panel
            // leaves the main content 1000 overlaid or 880 otherwise.
            int mainHeight = overlayed ? height : Math.max(0, height - collapsedHeight());
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View main = getChildAt(0);
            main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        }
        View panel = panel();
        if (panel != null) {
            // The panel's top comes from the current offset, so a relayout keeps it where it slid
            // to.
            panel.layout(0, panelTop(), panel.getMeasuredWidth(), panelTop() + panel.getMeasuredHeight());
        }
    }

    private int panelTop() {
        int collapsed = collapsedHeight();
        // panelTop assumes a panel exists; its callers check for one first.
        int range = panel().getMeasuredHeight() - collapsed;
        if (offset >= 0) {
            return getHeight() - collapsed - (int) (range * offset);
        }
        // Height 1000, panel 600, collapsed 120: range 480, so offset 1 gives top 400, 0.5 gives
        // 640, 0 gives 880 and -1 gives 1000, off screen.
        return getHeight() - collapsed + (int) (collapsed * -offset);
    }

    private void setOffset(float newOffset) {
        // Out-of-range values are clamped, so animators and drags cannot push the panel past its
        // ends.
        offset = Math.max(-1f, Math.min(1f, newOffset));
        View panel = panel();
        if (panel != null && getHeight() > 0) {
            // Moves the panel by the difference without a new layout pass; before the first layout
            // only the offset is stored.
            panel.offsetTopAndBottom(panelTop() - panel.getTop());
        }
        // Listeners are called on a copy so one may add listeners during the callback; the panel
        // passed may be null.
        for (OnPanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelSlide(panel, offset);
        }
    }

    private void changeState(PanelState newState) {
        PanelState previous = state;
        state = newState;
        // Setting the same state again notifies nobody.
        if (previous != newState) {
            for (OnPanelSlideListener listener : new ArrayList<>(listeners)) {
                listener.onPanelStateChanged(panel(), previous, newState);
            }
        }
    }

    private void animateTo(float target, final PanelState endState) {
        // Cancelling the old animator stops it from writing offsets over the new one.
        if (animator != null) {
            animator.cancel();
        }
        // The state reads DRAGGING for the whole animation.
        changeState(PanelState.DRAGGING);
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after a cancel as well, so this flag stops a
            // cancelled slide from reporting its end state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only an animation that ran to its end sets the target state.
                if (!cancelled) {
                    changeState(endState);
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = ev.getY();
                // Recorded here too, because once intercepted the drag continues in onTouchEvent
                // without its own ACTION_DOWN.
                downOffset = offset;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only vertical movement beyond touch slop that started on a visible
                // panel; shorter movements stay with the children, such as taps on buttons.
                if (!dragging && onPanelAtDown() && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    if (animator != null) {
                        animator.cancel();
                    }
                    changeState(PanelState.DRAGGING);
                }
                // Once true, the children get ACTION_CANCEL and the rest of the gesture comes to
                // onTouchEvent.
                return dragging;
            default:
                return false;
        }
    }

    private boolean onPanelAtDown() {
        View panel = panel();
        // The down point counts as on the panel when it is at or below the panel's top; a hidden
        // panel never starts a drag.
        return panel != null && state != PanelState.HIDDEN && downY >= panel.getTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = panel();
        // Pixels between collapsed and expanded; 0 when the panel is no taller than its first
        // child, which leaves the panel fixed.
        int range = panel == null ? 0 : panel.getMeasuredHeight() - collapsedHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = offset;
                // A down outside the panel returns false, so the layout gets no further events of
                // that gesture.
                return onPanelAtDown();
            case MotionEvent.ACTION_MOVE:
                if (range > 0) {
                    if (!dragging) {
                        dragging = true;
                        changeState(PanelState.DRAGGING);
                    }
                    // Moving up raises the offset: with range 480, dragging 240 pixels up from 0
                    // gives 0.5. The clamp to 0..1 keeps a drag from hiding the panel.
                    setOffset(Math.max(0f, Math.min(1f, downOffset + (downY - ev.getY()) / range)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The panel settles at the nearer end: 0.5 or more expands, below collapses,
                    // each over 250 ms.
                    boolean expand = offset >= 0.5f;
                    animateTo(expand ? 1f : 0f, expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                return true;
            default:
                return true;
        }
    }
}
