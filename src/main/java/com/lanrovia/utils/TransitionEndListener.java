/*
 * Abstract adapter for Transition.TransitionListener with empty bodies for all five callbacks.
 * @TargetApi only marks the class for KitKat and later, where android.transition exists, so
 * callers still have to check the SDK level themselves.
 */
package com.lanrovia.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;

/**
 * Transition listener whose methods do nothing, so a subclass overrides only the ones it needs,
 * usually onTransitionEnd and onTransitionCancel.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class TransitionEndListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    /**
     * Empty, so a subclass may override it without calling super.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
