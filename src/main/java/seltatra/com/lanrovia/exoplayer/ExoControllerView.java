/*
 * Wraps PlayerControlView's add and remove listener calls in one setter, which remembers the
 * current listener so that the next call can unregister it.
 */
package seltatra.com.lanrovia.exoplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerControlView;

/**
 * The playback controls of {@link ExoPlayerView}: ExoPlayer's PlayerControlView, holding at most
 * one visibility listener at a time.
 */
public class ExoControllerView extends PlayerControlView {

    /**
     * The listener now registered with the superclass; without it, repeated calls to
     * addVisibilityListener would pile up listeners.
     */
    private VisibilityListener visibilityListener;

    public ExoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the listener set before. Null only removes it.
     */
    public void setVisibilityListener(VisibilityListener listener) {
        // The old listener is removed first, so a second call with the same listener leaves it
        // registered only once.
        if (visibilityListener != null) {
            removeVisibilityListener(visibilityListener);
        }
        visibilityListener = listener;
        if (listener != null) {
            addVisibilityListener(listener);
        }
    }
}
