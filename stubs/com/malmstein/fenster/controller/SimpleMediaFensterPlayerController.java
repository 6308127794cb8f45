/*
 * Stand-in for the fenster video library (com.malmstein.fenster), which no registry serves.
 * SimpleMediaFensterPlayerController is a platform MediaController placed in a layout, so a
 * VideoView takes it as its controller; its controls (previous, play/pause, next, seek bar and
 * times) are plain widgets inside this view instead of the platform's floating window. show()
 * shows them and hides them again after a timeout (0 keeps them up), hide() hides them; while
 * shown, the button, seek bar and times follow playback once a second. The previous and next
 * buttons carry the ids fen__media_controller_previous and fen__media_controller_next of the
 * app's resources.
 */
package com.malmstein.fenster.controller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.malmstein.fenster.play.FensterVideoStateListener;

import java.util.Locale;

public class SimpleMediaFensterPlayerController extends MediaController implements FensterVideoStateListener {

    private final LinearLayout controls;
    private final ImageButton pauseButton;
    private final SeekBar seekBar;
    private final TextView currentTime;
    private final TextView endTime;
    private MediaPlayerControl player;
    private boolean showing;
    private FensterPlayerControllerVisibilityListener visibilityListener;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // Refreshes the button, seek bar and times once a second while shown
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (showing) {
                refresh();
                // A fixed one-second step, not aligned to whole seconds of playback as in the
                // platform controller.
                postDelayed(this, 1000);
            }
        }
    };

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // Nothing here sets a click listener on the previous or next button.
        addButton(android.R.drawable.ic_media_previous, "fen__media_controller_previous");
        pauseButton = addButton(android.R.drawable.ic_media_play, null);
        addButton(android.R.drawable.ic_media_next, "fen__media_controller_next");
        currentTime = addTime();
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        endTime = addTime();
        addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show(3000);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000));
                    currentTime.setText(time(player.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // show(0) keeps the controls up with no timeout while dragging; the platform
                // controller uses one hour here.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show(3000);
            }
        });
    }

    private ImageButton addButton(int icon, String idName) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (idName != null) {
            button.setId(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        }
        controls.addView(button);
        return button;
    }

    private TextView addTime() {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setPadding(8, 0, 8, 0);
        controls.addView(text);
        return text;
    }

    /**
     * Minutes are not split into hours, unlike the platform controller: 3,725,000 ms gives 62:05
     * where it shows 1:02:05.
     */
    private static String time(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void refresh() {
        if (player == null) {
            return;
        }
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        seekBar.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        currentTime.setText(time(position));
        endTime.setText(time(Math.max(duration, 0)));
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
    public void setEnabled(boolean enabled) {
        // The previous and next buttons keep whatever enabled state they had.
        super.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    @Override
    public void show(int timeout) {
        showing = true;
        controls.setVisibility(View.VISIBLE);
        removeCallbacks(hideTask);
        if (timeout > 0) {
            postDelayed(hideTask, timeout);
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
        // INVISIBLE keeps the row's space in the layout, where the platform controller takes its
        // window away.
        controls.setVisibility(View.INVISIBLE);
        removeCallbacks(hideTask);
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
        refresh();
    }

    @Override
    public void onPause() {
        refresh();
    }
}
