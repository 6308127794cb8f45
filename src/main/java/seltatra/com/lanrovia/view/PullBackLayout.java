/*
 * A FrameLayout whose child can be dragged straight down with ViewDragHelper, then either let go
 * or settled back to the top. Touch events go to the helper. DragCallback limits movement to
 * downward only and reports start, progress as a fraction of the layout height, release and cancel
 * to the optional PullCallback. computeScroll drives the settle animation frame by frame.
 */
package seltatra.com.lanrovia.view;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lanrovia.utils.AppPrefs;

public class PullBackLayout extends FrameLayout {


    private PullCallback callback;

    private final ViewDragHelper dragHelper;

    private final int minFlingVelocity;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper's touch sensitivity comes from AppPrefs; a higher value starts a drag after
        // less movement.
        dragHelper = ViewDragHelper.create(this, AppPrefs.getPullDownSensitivity(), new DragCallback());
        // Device-scaled minimum fling speed, used on release to tell a fling from a slow drag.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setCallback(PullCallback callback) {
        this.callback = callback;
    }

    // DRAG HANDLING

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        dragHelper.processTouchEvent(e);
        // Returning true keeps the rest of the gesture's events coming here, so the helper sees it
        // through to release.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling returns true while the snap-back started in onViewReleased is still
        // moving. Posting another frame brings computeScroll back until it finishes.
        if (dragHelper.continueSettling(true)) {
            android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int dx, int dy) {
            // Horizontal scrolling disabled
            return 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Horizontal scrolling disabled
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Only permit vertical drag down.
            return Math.max(0, top);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero vertical range, here the full layout height, lets the helper treat
            // vertical movement as a drag.
            return PullBackLayout.this.getHeight();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (callback != null) {
                callback.onPullStarted();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (callback != null) {
                // Progress is top divided by height: a child moved 300 pixels down in a 1200-pixel
                // layout reports 0.25.
                callback.onPullProgress((float) top / (float) getHeight());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fast downward release needs only a fiftieth of the height, a slow one a tenth. In
            // a 1000-pixel layout that is 20 versus 100 pixels, using integer division.
            int threshhold = yvel > minFlingVelocity ? getHeight() / 50 : getHeight() / 10;

            if (releasedChild.getTop() > threshhold) {
                // release the photo and dismiss
                if (callback != null) {
                    callback.onPullReleased();
                }
            } else {
                // cancel and scroll view back up
                if (callback != null) {
                    callback.onPullCanceled();
                }

                // Animates the child back to the top-left corner. invalidate starts the
                // computeScroll loop that carries it there.
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }

        }
    }

    public interface PullCallback {

        public void onPullStarted();

        public void onPullCanceled();

        public void onPullReleased();

        public void onPullProgress(float progress);

    }

}
