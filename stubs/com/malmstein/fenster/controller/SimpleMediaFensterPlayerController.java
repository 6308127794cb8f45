/*
 * Stand-in for the fenster video library (com.malmstein.fenster), which no registry serves.
 * SimpleMediaFensterPlayerController is the platform MediaController placed in a layout: its
 * controls (previous, rewind, play/pause, fast-forward, next, seek bar and times) stay inside
 * this view instead of a floating window. show() shows them and hides them again after a
 * timeout (0 keeps them up), hide() hides them; while shown and playing, the seek bar and times
 * follow playback. The previous and next buttons carry the ids fen__media_controller_previous and
 * fen__media_controller_next of the app's resources.
 */
package com.malmstein.fenster.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.malmstein.fenster.play.FensterVideoStateListener;

public class SimpleMediaFensterPlayerController extends MediaController implements FensterVideoStateListener {

    private final View controls;
    private MediaPlayerControl player;
    private boolean showing;
    private FensterPlayerControllerVisibilityListener visibilityListener;

    // Refreshes the seek bar and times once a second while shown and playing
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (showing && player != null) {
                SimpleMediaFensterPlayerController.super.show(0);
                if (player.isPlaying()) {
                    postDelayed(this, 1000);
                }
            }
        }
    };

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        controls = makeControllerView();
        addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameButton("prev", "fen__media_controller_previous");
        nameButton("next", "fen__media_controller_next");
    }

    private void nameButton(String platformName, String name) {
        View button = controls.findViewById(Resources.getSystem().getIdentifier(platformName, "id", "android"));
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        if (button != null && id != 0) {
            button.setId(id);
        }
    }

    /**
     * The controls stay in this view, so no anchor window is used.
     */
    @Override
    public void setAnchorView(View view) {
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        super.setMediaPlayer(player);
    }

    @Override
    public void show(int timeout) {
        showing = true;
        controls.setVisibility(View.VISIBLE);
        if (player != null) {
            // Updates play/pause and the progress, and schedules the hide after the timeout
            super.show(timeout);
        }
        removeCallbacks(progressTick);
        post(progressTick);
        if (visibilityListener != null) {
            visibilityListener.onControlsVisibilityChange(true);
        }
    }

    @Override
    public void hide() {
        showing = false;
        controls.setVisibility(View.INVISIBLE);
        removeCallbacks(progressTick);
        if (visibilityListener != null) {
            visibilityListener.onControlsVisibilityChange(false);
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    public void setVisibilityListener(FensterPlayerControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void onPlay() {
        if (showing) {
            removeCallbacks(progressTick);
            post(progressTick);
        }
    }

    @Override
    public void onPause() {
        if (showing && player != null) {
            super.show(0);
        }
    }
}
