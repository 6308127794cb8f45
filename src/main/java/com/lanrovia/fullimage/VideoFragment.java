/*
 * Shows a video item as a Glide-loaded poster with a play icon; tapping the icon lets the user
 * play the video inline in a FensterVideoView with its controller, or open it in ZoomExoActivity.
 * startVideoPlayback wires the controller, listeners and path, and once the player is prepared it
 * starts playback, shows the controller and enters immersive mode. Pager visibility changes,
 * onStop and back presses pause or stop playback. restoreState either shows the controller for a
 * paused video or resets the view to the poster. An EventBus subscription mirrors the info-bar
 * flag onto the controller while a video plays.
 */
package com.lanrovia.fullimage;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.malmstein.fenster.controller.SimpleMediaFensterPlayerController;
import com.malmstein.fenster.view.FensterVideoView;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;
import com.lanrovia.utils.AppEvent;
import seltatra.com.lanrovia.exoplayer.ZoomExoActivity;

public class VideoFragment extends FullImageFragment {
    /**
     * Poster image shown until playback starts and again after it ends; it is also the transition
     * view.
     */
    protected ImageView fullImageView;
    protected ImageView playIcon;

    protected Handler handler;

    //video
    private FensterVideoView videoView;
    /**
     * Fenster controller, bound to videoView only in startVideoPlayback.
     */
    private SimpleMediaFensterPlayerController videoController;

    /**
     * Kept as a single instance so a configuration change can cancel a pending padding update
     * before posting another.
     */
    private Runnable layoutUpdater = new Runnable() {
        @Override
        public void run() {
            updateControllerPadding();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.video_fragment_layout, container, false);

        // EventBus rejects registering the same subscriber twice, so the check keeps a recreated
        // view from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        handler = new Handler(Looper.getMainLooper());
        postponeEnterTransition();

        item = getArguments().getParcelable("photo");
        this.container = rootView.findViewById(R.id.full_image_background);
        fullImageView = rootView.findViewById(R.id.full_image);
        playIcon = rootView.findViewById(R.id.video_play_icon);

        videoView = rootView.findViewById(R.id.video_view);
        videoController = rootView.findViewById(R.id.video_controller);
        // The next and previous buttons are hidden because the fragment plays a single video.
        ImageButton next = videoController.findViewById(R.id.fen__media_controller_next);
        ImageButton prev = videoController.findViewById(R.id.fen__media_controller_previous);
        if (next != null) {
            next.setVisibility(View.GONE);
        }

        if (prev != null) {
            prev.setVisibility(View.GONE);
        }

        // Starts with the controller hidden; the positive dialog action makes it visible, and
        // onPrepared shows it.
        videoController.hide();
        videoController.setVisibility(View.GONE);
        videoView.setVideo("");

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive action plays inline, swapping the poster and icon for the video and
                // controller; the negative action opens ZoomExoActivity with this item under the
                // "photo" extra.
                new MaterialDialog.Builder(getActivity())
                        .title("Choose player")
                        .positiveText("Use Media Player")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                startVideoPlayback();
                                videoView.setVisibility(View.VISIBLE);
                                videoController.setVisibility(View.VISIBLE);
                                playIcon.setVisibility(View.GONE);
                                fullImageView.setVisibility(View.GONE);
                            }
                        })
                        .negativeText("Use Exo Player(Zoomable)")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent(getActivity(), ZoomExoActivity.class);
                                intent.putExtra("photo", item);
                                VideoFragment.this.startActivity(intent);
                            }
                        })
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .buttonRippleColorAttr(R.attr.PureColorAccent)
                        .show();
            }
        });

        fullImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        restoreState();
        return rootView;
    }

    private void updateControllerPadding() {

        // The padding is applied only when the host is a FullImageDisplayActivity and the fragment
        // is attached.
        if (getActivity() == null || !(getActivity() instanceof FullImageDisplayActivity)) {
            return;
        }

        FullImageDisplayActivity activity = (FullImageDisplayActivity) getActivity();
        // The padding is the navigation bar height. Portrait pads only the bottom,
        // landscape both sides: a height of 126 gives (0,0,0,126) or (126,0,126,0).
        int navBarHeight = PureUtils.getNavigationBarHeight();
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            videoController.setPadding(0, 0, 0, navBarHeight);
        } else {
            videoController.setPadding(navBarHeight, 0, navBarHeight, 0);
        }
        videoController.setBackgroundColor(getResources().getColor(R.color.transparent_black));
    }

    /**
     * Updates the controller padding shortly after a configuration change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cancelling the pending update first means a burst of changes produces one padding
        // update, 250 ms after the last.
        handler.removeCallbacks(layoutUpdater);
        handler.postDelayed(layoutUpdater, 250);
    }

    @Override
    protected void restoreState() {
        // A stopped fragment whose video has a nonzero position is returning to a paused video, so
        // only the controller is shown; otherwise the view resets to the poster.
        if (stopped && videoView != null &&
                videoView.getCurrentPosition() != 0 && videoController != null) {
            videoController.show();
        } else {
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }

            if (videoController != null) {
                videoController.setVisibility(View.GONE);
            }
            playIcon.setVisibility(View.VISIBLE);

            // Loads a poster frame from the video path as a square the size of one grid cell.
            Glide.with(this)
                    .load(item.getPath())
                    .apply(new RequestOptions()
                            .override((int) App.getInstance().getGridSize(), (int) App.getInstance().getGridSize()))
                    .into(fullImageView);
        }
    }

    public void startVideoPlayback() {
        // Attaches the controller as both the play-state listener and the media controller before
        // the path is set.
        videoView.setOnPlayStateListener(videoController);
        videoView.setMediaController(videoController);
        videoView.setVideo(item.getPath());

        // Pads the controller clear of the navigation bar for the current orientation.
        updateControllerPadding();

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide/show toolbar
                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).toggleImmersiveMode();
                }
            }
        });

        // Once the player is prepared, playback starts, the controller appears after 500 ms, and
        // the host activity enters immersive mode.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoController != null) {
                            videoController.show();
                        }
                    }
                }, 500);

                if (getActivity() instanceof FullImageDisplayActivity) {
                    ((FullImageDisplayActivity) getActivity()).enterImmersiveMode();
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With looping on, the video restarts from 0. Otherwise the poster and play icon
                // return, and bringToFront raises the icon above its sibling views.
                if (AppPrefs.isLoopVideo()) {
                    videoView.seekTo(0);
                    videoView.start();
                    videoController.show();
                    return;
                }
                playIcon.setVisibility(View.VISIBLE);
                fullImageView.setVisibility(View.VISIBLE);
                videoController.setVisibility(View.GONE);
                playIcon.bringToFront();
            }
        });

        videoView.requestFocus();
    }

    @Override
    public void onDrag(float progress) {
        // The controller is hidden for the whole drag; a progress of 0.3 scales both views to 0.7
        // on a transparent background, and 0 restores full size on black.
        float alpha = 1.0f  - progress;
        AppLog.debug("VideoFragment", "progress:%s alpha:%s", progress, alpha);

        try {
            videoController.hide();
            videoView.setScaleX(alpha);
            videoView.setScaleY(alpha);
            fullImageView.setScaleX(alpha);
            fullImageView.setScaleY(alpha);

            if (alpha != 1.0f) {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
            } else {
                container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
            }
        } catch(NullPointerException e) {
            AppLog.errorWithCause("VideoFragment", e, "NPE");
        }
    }

    @Override
    public void markBackPressed() {
        // Only a playing video is stopped and has its listeners released; the poster is made
        // visible first, so the transition view is on screen.
        if (videoView != null && videoView.isPlaying()) {
            fullImageView.setVisibility(View.VISIBLE);
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            releaseViews();
        }
        super.markBackPressed();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (item == null || videoView == null) {
            return;
        }
        // Paging away pauses playback; returning to a video that has moved past position 0 shows
        // the controller again.
        if (!menuVisible) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
        } else if (videoView.getCurrentPosition() != 0) {
            videoController.show();
        }
    }

    @Override
    public View getTransitionView() {
        return fullImageView;
    }

    @Override
    public void onStop() {
        AppLog.debug("VideoFragment", "onStop");
        // Pauses rather than stops, keeping the position that restoreState later checks to decide
        // whether to show the controller.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        super.onStop();
    }

    @Override
    protected void stopLoading() {
        // Cancels only the poster request; the player itself is handled by the other lifecycle
        // methods.
        Glide.with(this).clear(fullImageView);
    }

    @Override
    protected void releaseViews() {
        // Clears every listener and controller link so that late callbacks do not reach this
        // fragment.
        videoController.setVisibilityListener(null);
        videoView.setOnClickListener(null);
        videoView.setOnPlayStateListener(null);
        videoView.setMediaController(null);
        videoView.setOnCompletionListener(null);
        videoView.setOnPreparedListener(null);
        playIcon.setOnClickListener(null);
        fullImageView.setOnClickListener(null);
    }

    @Override
    public boolean allowTransition() {
        // A transition is allowed only when there is no video view or playback has not moved from
        // position 0.
        return videoView == null || videoView.getCurrentPosition() == 0;
    }

    @Subscribe
    public void onMessageEvent(AppEvent.FlagChanged event) {
        AppLog.debug("VideoFragment", "onMessageEvent: ShowHideInfobar:%s", event.getFlag());
        // Ignores the flag unless a video is playing; false hides the controller, and true shows
        // it and makes it visible.
        if (videoView == null || videoController == null || !videoView.isPlaying()) {
            return;
        }
        if (!event.getFlag()) {
            videoController.setVisibility(View.GONE);
            videoController.hide();
            return;
        }
        videoController.show(0);
        videoController.setVisibility(View.VISIBLE);
    }
}
