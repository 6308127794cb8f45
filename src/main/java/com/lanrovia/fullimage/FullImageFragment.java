/*
 * Shared base for a full-screen photo page. It tracks three things: whether the window's
 * shared-element enter transition has ended, whether the page is stopped, and whether it is the
 * page the transition opened on. onAttach hooks the enter transition and, when it ends, sets
 * transitionDone and calls onTransitionDone unless the page is stopped by then. Subclass hooks
 * follow the lifecycle: onStop, onDestroyView and onDestroy call stopLoading, the last two also
 * call releaseViews, and a resume that follows a stop calls restoreState.
 */
package com.lanrovia.fullimage;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.App;
import com.lanrovia.BaseFragment;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;

public abstract class FullImageFragment extends BaseFragment {

    protected final String TAG = getClass().getSimpleName();
    protected Photo item;
    protected boolean stopped;
    protected boolean isCurrentItem;
    protected boolean thumbLoaded;
    /**
     * Starts true, so pages other than the initial one never wait on a transition. markInitialItem
     * sets it false until the enter transition ends, or until onAttach finds no transition.
     */
    protected boolean transitionDone = true;
    protected int quarterTurns = 0;
    protected ViewGroup container;

    public final void markInitialItem() {
        AppLog.debug(TAG, "initialItem %s", item == null ? "null photo" : item.getDisplayName());
        isCurrentItem = true;
        // Set false here, so the initial page reports transitionDone only once onAttach's listener
        // or its null-transition branch sets it back.
        transitionDone = false;
    }

    public void markBackPressed() {
        AppLog.debug(TAG, "onBackPressed");
        stopped = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Transition trans = null;
            // Shared-element transitions exist only from API 21. Below that, trans stays null and
            // the else branch marks the transition done at once.
            if (Build.VERSION.SDK_INT >= 21)
                trans = getActivity().getWindow()
                        .getSharedElementEnterTransition();
            if (trans != null) {
                trans.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // The window's transition outlives this page: it keeps no page once done.
                        transition.removeListener(this);
                        AppLog.debug(TAG, "photo %s transitionDone!! ", item.getDisplayName());
                        transitionDone = true;
                        // A back press or onStop between attach and the transition's end sets
                        // stopped, and then the subclass hook is skipped; transitionDone is still
                        // set.
                        if (!stopped)
                            onTransitionDone();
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
                });
            } else {
                transitionDone = true;
                AppLog.debug(TAG, "transition null for %s", item.getDisplayName());
            }
        } catch (NullPointerException e) {
            // A null activity, window or item anywhere in the try block is logged here instead of
            // failing the attach. transitionDone keeps whatever value it had reached.
            AppLog.errorWithCause(TAG, e, "onAttach");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume: isStopped: %s, photo: %s", stopped, item.getDisplayName());
        // Only a resume that follows onStop or markBackPressed restores state. A first resume does
        // nothing beyond the log.
        if (stopped) {
            restoreState();
            stopped = false;
        }
    }

    @Override
    public void onStop() {
        // Set before stopLoading, so a transition that ends after this point no longer triggers
        // onTransitionDone.
        stopped = true;
        stopLoading();
        AppLog.debug(TAG, "onStop: %s", item.getDisplayName());
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        AppLog.debug(TAG, "onDestroyView:%s", item.getDisplayName());
        stopLoading();
        releaseViews();
        // Unregisters only when something registered this page, so pages that never use the bus
        // pass through untouched.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug(TAG, "onConfigurationChanged, %s", item.getDisplayName());
    }

    @Override
    public final void onDestroy() {
        // stopLoading and releaseViews already ran in onDestroyView, so subclass versions must
        // tolerate being called twice.
        stopLoading();
        releaseViews();
        App.getInstance().onMediaEvent(this);
        super.onDestroy();
    }

    public void rotate() {

    }

    public void onDrag(float progress) {

    }

    protected abstract void stopLoading();

    protected abstract void releaseViews();

    protected abstract void restoreState();

    protected void onTransitionDone() {

    }

    public View getTransitionView() {
        return null;
    }

    public boolean allowTransition() {
        return true;
    }

}
