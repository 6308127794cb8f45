/*
 * Shows and hides a view with animations that subclasses supply, and tracks the animation in
 * progress with the isShowing and isHiding flags. The constructor registers this object as the
 * listener on the view's ViewPropertyAnimator. Through that listener, the end of a hide sets the
 * view to GONE and notifies finishedListener, and both a cancel and an end clear the flags. show
 * and hide cancel any running animation before they start their own, so a call made mid-animation
 * reverses it. ensureVisible and ensureGone change visibility at once without touching the flags.
 */
package com.lanrovia.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public abstract class ViewVisibilityAnimator extends AnimatorListenerAdapter
{
    private final View view;
    private boolean isHiding;
    private boolean isShowing;

    private OnAnimationFinishedListener finishedListener;


    public interface OnAnimationFinishedListener
    {
        void onFinished();
    }


    public abstract ViewPropertyAnimator animateShow(View view);
    public abstract ViewPropertyAnimator animateHide(View view);


    public ViewVisibilityAnimator(View view)
    {
        this.view = view;
        // The end and cancel handling below runs only when a subclass animates through
        // view.animate() and keeps this listener on it.
        this.view.animate().setDuration(DURATION).setListener(this);
    }

    public final void show()
    {
        // Returns if a show is already running, or if the view is visible with no hide in
        // progress. During a hide, show goes ahead and reverses it.
        if (isShowing || (!isHiding && view.getVisibility() == View.VISIBLE)) {
            return;
        }

        // Cancelling first fires onAnimationCancel, which clears both flags; they are set only
        // after that, so the cancel cannot wipe them. Since a cancel clears isHiding, an end
        // callback that follows it does not set the view to GONE.
        view.animate().cancel();
        isShowing = true;
        isHiding = false;
        view.setVisibility(View.VISIBLE);
        animateShow(view);
    }

    public final void ensureVisible()
    {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public final void ensureGone()
    {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    public final void hide()
    {
        // Returns if a hide is already running, or if the view is not visible and no show is in
        // progress.
        if (isHiding || (!isShowing && view.getVisibility() != View.VISIBLE)) {
            return;
        }

        view.animate().cancel();
        isHiding = true;
        isShowing = false;
        // Stays visible while the hide animation runs
        view.setVisibility(View.VISIBLE);
        animateHide(view);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        isShowing = isHiding = false;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Only a hide that finishes sets GONE. A finished show leaves the view VISIBLE, as show
        // already set it.
        if (isHiding) {
            view.setVisibility(View.GONE);
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
        }

        isShowing = isHiding = false;
    }


    public static final class Companion
    {
        private Companion() { }

        private final int readDuration() {
            return ViewVisibilityAnimator.getDuration();
        }

    }

    private static final int DURATION;
    public static final ViewVisibilityAnimator.Companion COMPANION;

    public static final int getDuration() {
        return DURATION;
    }

    static {
        // Static initialisation runs before any instance exists, so the constructor always sees
        // 250 ms as the duration.
        DURATION = 250;
        COMPANION = new ViewVisibilityAnimator.Companion();
    }
}
