package seltatra.com.lanrovia.exoplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.video.VideoSize;
import com.seltatra.lanrovia.R;

import java.util.List;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;

/**
 * A view for {@link SimpleExoPlayer} media playback. It renders the video into a {@link VideoSurface} inside
 * the content frame and displays {@link ExoControllerView} playback controls.
 *
 * <p>The layout must provide {@code exo_content_frame} for the video surface and may provide
 * {@code exo_controller_placeholder}, which is replaced with an {@link ExoControllerView}.</p>
 */
public final class ExoPlayerView extends FrameLayout {

    /**
     * Tag for AppLog output; it follows the runtime class name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private final ComponentListener componentListener;
    private final View surfaceView;
    private final ExoControllerView controller;
    private final FrameLayout contentFrame;

    private SimpleExoPlayer player;
    private boolean useController;
    private int controllerShowTimeoutMs;
    private float videoAspectRatio;
    private int displayWidth;
    private int displayHeight;

    public ExoPlayerView(Context context) {
        this(context, null);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.exo_player_view, this);

        componentListener = new ComponentListener();

        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        contentFrame = (FrameLayout) findViewById(R.id.exo_content_frame);
        if (contentFrame != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Added at index 0 so the surface is drawn beneath any other children the layout puts
            // in the content frame.
            surfaceView = new VideoSurface(context);
            ((VideoSurface) surfaceView).setExoPlayerView(this);
            surfaceView.setLayoutParams(params);
            contentFrame.addView(surfaceView, 0);
        } else {
            surfaceView = null;
        }

        // Create a controller.
        View controllerPlaceholder = findViewById(R.id.exo_controller_placeholder);
        if (controllerPlaceholder != null) {
            // The controller takes the placeholder's layout params and child index, so it keeps
            // the placeholder's position and drawing order in the parent.
            controller = new ExoControllerView(context, attrs);
            controller.setLayoutParams(controllerPlaceholder.getLayoutParams());
            ViewGroup parent = ((ViewGroup) controllerPlaceholder.getParent());
            int controllerIndex = parent.indexOfChild(controllerPlaceholder);
            parent.removeView(controllerPlaceholder);
            parent.addView(controller, controllerIndex);

            controller.getChildAt(0).setBackground(App.getInstance().getResources().getDrawable(R.drawable.gradient_black_bottom_bar));
        } else {
            controller = null;
        }
        // Without a controller both the timeout and useController stay off, so later visibility
        // calls do nothing.
        this.controllerShowTimeoutMs = controller != null ? 5000 : 0;
        this.useController = controller != null;
        // Controls start hidden until a player is attached or the view is touched.
        hideController();
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Passing the current player again returns early, so the listener is never registered
        // twice on the same player.
        if (this.player == player) {
            return;
        }
        // Runs before the field is overwritten so these calls reach the previous player, not the
        // new one.
        if (this.player != null) {
            this.player.removeListener(componentListener);
            this.player.setVideoSurface((Surface) null);
        }
        this.player = player;
        // The controller only gets the player while controls are enabled. setUseController hands
        // it over if they are enabled later.
        if (useController) {
            controller.setPlayer(player);
        }
        if (player != null) {
            // With no content frame the surface is null, neither branch runs, and the player is
            // attached with no video target.
            if (surfaceView instanceof TextureView) {
                player.setVideoTextureView((TextureView) surfaceView);
            } else if (surfaceView instanceof SurfaceView) {
                player.setVideoSurfaceView((SurfaceView) surfaceView);
            }
            player.addListener(componentListener);
            // Passing false means controls appear only when they must stay up indefinitely or were
            // already showing that way.
            updateControllerVisibility(false);
        } else {
            hideController();
        }
    }

    /**
     * Of these callbacks only two do anything. The one with playWhenReady and playbackState
     * refreshes the controls, and the video size callback resizes the content frame.
     */
    private final class ComponentListener implements Player.Listener {

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onCues(List<Cue> cues) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onRenderedFirstFrame() {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A state change can switch the controls between timed and indefinite display.
            updateControllerVisibility(false);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {

            AppLog.debug(TAG, "onVideoSizeChanged width %s height %s unappliedRotationDegrees %s pixelWidthHeightRatio %s",
                    videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);

            updateVideoSize(videoSize.width, videoSize.height);
        }
    }


    /**
     * Sizes the content frame to the full screen width, with the height taken from the video's
     * aspect ratio and capped at the screen height. The result is stored for applyMatrix to scale
     * from.
     */
    public void updateVideoSize(int width, int height) {

        if (contentFrame != null) {

            // Calculate video aspect ratio
            videoAspectRatio = height == 0 ? 1 : width * 1.0f / height;

            // A zero height gives a ratio of 1, so the frame becomes square. This also covers the
            // 0x0 call made before any video size is known.
            displayWidth = App.getInstance().getScreenWidth();
            // Example: 1920x1080 video on a 1080-wide screen gives a ratio of 1.777, so the height
            // is 1080 / 1.777 = 607.
            displayHeight = (int) (displayWidth / (videoAspectRatio * 1.0));

            if (displayHeight > App.getInstance().getScreenHeight()) {
                displayHeight = App.getInstance().getScreenHeight();
            }

            // set VideoView final dimension
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displayWidth, displayHeight);
            params.gravity = Gravity.CENTER;
            // Fresh params on each call replace any size applyMatrix set, and centre gravity
            // splits the leftover space evenly.
            contentFrame.setLayoutParams(params);

            AppLog.debug(TAG, "finalWidth %s, finalHeight %s", displayWidth, displayHeight);
        }
    }

    /**
     * Resizes the content frame by the matrix's scale factors, relative to the last size from
     * updateVideoSize, and moves it by dx, dy. Only MSCALE_X and MSCALE_Y are read. Example: a
     * scale of 2 on 1080x607 gives 2160x1214. Until updateVideoSize has run, the stored size is 0,
     * so the frame becomes 0x0.
     */
    public void applyMatrix(float dx, float dy, Matrix m) {

        try {

            if (contentFrame != null) {
                float[] values = new float[9];
                m.getValues(values);

                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];

                AppLog.debug(TAG, "scaleX %s scaleY %s", scaleX, scaleY);

                int finalWidth = (int) (scaleX * displayWidth * 1.0);
                int finalHeight = (int) (scaleY * displayHeight * 1.0);

                // set VideoView final dimension
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
                layoutParams.height = finalHeight;
                layoutParams.width = finalWidth;

                AppLog.debug(TAG, "height %s width %s", finalHeight, finalWidth);

                contentFrame.setLayoutParams(layoutParams);
                contentFrame.setTranslationX(contentFrame.getTranslationX() + dx);
                contentFrame.setTranslationY(contentFrame.getTranslationY() + dy);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUseController(boolean useController) {
        // Enabling controls requires a controller. Disabling hides the controller and detaches the
        // player from it.
        Assertions.checkState(!useController || controller != null);
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            controller.setPlayer(player);
        } else if (controller != null) {
            controller.hide();
            controller.setPlayer(null);
        }
    }

    /**
     * Shows the playback controls. Does nothing if playback controls are disabled.
     */
    public void showController() {
        if (useController) {
            updateControllerVisibility(true);
        }
    }

    /**
     * Hides the playback controls. Does nothing if there is no controller.
     */
    public void hideController() {
        if (controller != null) {
            controller.hide();
        }
    }

    /**
     * Returns the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @return The duration in milliseconds.
     * A non-positive value indicates that the controls will remain visible indefinitely.
     */
    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    /**
     * Returns whether the playback controls are currently visible.
     */
    public boolean isControllerVisible() {
        return controller.isVisible();
    }

    /**
     * Sets the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @param controllerShowTimeoutMs The duration in milliseconds. A non-positive value will cause
     *                                the controller to remain visible indefinitely.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        // The timeout can only be set when a controller exists. It takes effect on the next
        // visibility update.
        Assertions.checkState(controller != null);
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    /**
     * Sets the controller visibility listener.
     *
     * @param listener The listener to be notified about visibility changes, or null to remove the
     *                 current listener.
     */
    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        Assertions.checkState(controller != null);
        controller.setVisibilityListener(listener);
    }

    /**
     * Sets the {@link ExoControllerView#setFastForwardIncrementMs(int)}.
     *
     * @param fastForwardMs The fast forward increment, in milliseconds.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        Assertions.checkState(controller != null);
        controller.setFastForwardIncrementMs(fastForwardMs);
    }

    /**
     * Returns the video surface view.
     *
     * @return The surface view, or {@code null} if the layout has no content frame.
     */
    public View getVideoSurfaceView() {
        return surfaceView;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        AppLog.debug(TAG, "onTouchEvent");

        // Only ACTION_DOWN toggles the controls. Returning true claims that gesture, and the rest
        // of its events fall through to return false.
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return  false;
        } else {

            if (controller.isVisible()) {
                controller.hide();
            } else {
                updateControllerVisibility(true);
            }
            return true;
        }

    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Any trackball event shows the controls rather than toggling them.
        if (!useController || player == null) {
            return false;
        }
        updateControllerVisibility(true);
        return true;
    }

    /**
     * onTouch forces the controls to show. Otherwise they show only when they must stay up
     * indefinitely or were already doing so.
     */
    private void updateControllerVisibility(boolean onTouch) {
        if (!useController || player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        boolean showIndefinitely = playbackState == Player.STATE_IDLE
                || playbackState == Player.STATE_ENDED || !player.getPlayWhenReady();
        // Read before setShowTimeoutMs below changes the timeout.
        boolean wasShowingIndefinitely = controller.isVisible() && controller.getShowTimeoutMs() <= 0;
        // A zero timeout keeps the controls visible until hidden explicitly.
        controller.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
        if (onTouch || showIndefinitely || wasShowingIndefinitely) {
            controller.show();
        }
    }

}
