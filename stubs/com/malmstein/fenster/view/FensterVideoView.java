/*
 * Stand-in for the fenster video library (com.malmstein.fenster), which no registry serves.
 * FensterVideoView is the platform VideoView with fenster's setVideo and a play-state listener,
 * told when playback starts or pauses. Its controller is set with VideoView.setMediaController.
 */
package com.malmstein.fenster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.malmstein.fenster.play.FensterVideoStateListener;

public class FensterVideoView extends VideoView {

    private FensterVideoStateListener playStateListener;

    public FensterVideoView(Context context) {
        super(context);
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FensterVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the file to play. It opens once the view has its surface, so a hidden view opens
     * nothing.
     */
    public void setVideo(String path) {
        setVideoPath(path);
    }

    public void setOnPlayStateListener(FensterVideoStateListener listener) {
        playStateListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playStateListener != null) {
            playStateListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playStateListener != null) {
            playStateListener.onPause();
        }
    }
}
