/*
 * Turns touches into zoom, pan and tap actions on the video. Both gesture detectors see every
 * event; the scale detector updates zoom and the scale matrix, and onTouchEvent turns one-finger
 * moves into pan steps measured in raw screen coordinates. Every change goes through applyPan,
 * which keeps the running pan total and passes that step's delta with the current matrix to the
 * player view. setExoPlayerView must be called before any of this reaches the player, since every
 * call to it is skipped while the field is null.
 */
package seltatra.com.lanrovia.exoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The TextureView that {@link ExoPlayerView} renders the video into. A pinch zooms the video frame
 * between 1x and 4x, a one-finger drag pans the zoomed frame, and both are handed to
 * {@link ExoPlayerView#applyMatrix}. Back at 1x the frame returns to the centre. A tap shows or
 * hides the controls.
 */
public class VideoSurface extends TextureView {

    /**
     * The zoom ceiling; the floor is 1x, set in the clamp inside onScale.
     */
    private static final float MAX_ZOOM = 4.0f;

    /**
     * Holds only the scale, reset on each pinch step; the pan reaches applyMatrix as a separate dx
     * and dy.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private ExoPlayerView exoPlayerView;

    private float zoom = 1.0f;
    // Total pan applied so far, undone when the zoom returns to 1x
    private float panX;
    private float panY;
    // Screen position of the dragging finger at the previous event. Screen coordinates are used
    // because this view moves with the pan.
    private float lastRawX;
    private float lastRawY;
    /**
     * True once lastRawX and lastRawY hold a position from the current one-finger drag; the first
     * move after it was cleared only records the position and does not pan.
     */
    private boolean dragAnchored;

    public VideoSurface(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom builds up step by step and is clamped: at 3.5x a scale factor of 1.5 gives
                // 5.25, which is held at 4, and at 1x a factor of 0.8 stays at 1.
                zoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.setScale(zoom, zoom);
                // Once clamped, the value is exactly 1.0f, so the equality test holds; undoing the
                // whole pan puts the frame back at the centre.
                if (zoom == 1.0f) {
                    applyPan(-panX, -panY);
                } else {
                    // A zero pan step still hands the new scale to applyMatrix.
                    applyPan(0, 0);
                }
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps before setExoPlayerView is called are still consumed, but do nothing.
                if (exoPlayerView != null) {
                    if (exoPlayerView.isControllerVisible()) {
                        exoPlayerView.hideController();
                    } else {
                        exoPlayerView.showController();
                    }
                }
                return true;
            }
        });
    }

    public void setExoPlayerView(ExoPlayerView exoPlayerView) {
        this.exoPlayerView = exoPlayerView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors get every event before the switch, so pinches and taps are tracked
        // alongside the drag logic.
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves outside a pinch can pan. At 1x the anchor still moves,
                // so the drag does not jump when the zoom later rises.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (dragAnchored && zoom > 1.0f) {
                        applyPan(event.getRawX() - lastRawX, event.getRawY() - lastRawY);
                    }
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    dragAnchored = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                dragAnchored = true;
                break;
            default:
                // A finger added or lifted: the next one-finger move starts a new drag.
                dragAnchored = false;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Adds the step to the running total so it can be undone at 1x; with no player view set, the
     * total still changes but nothing is drawn.
     */
    private void applyPan(float dx, float dy) {
        panX += dx;
        panY += dy;
        if (exoPlayerView != null) {
            exoPlayerView.applyMatrix(dx, dy, matrix);
        }
    }
}
