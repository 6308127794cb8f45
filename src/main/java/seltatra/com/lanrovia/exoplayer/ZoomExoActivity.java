/*
 * Plays the video at the path of a Photo passed in the intent, reading its metadata first if the
 * photo is incomplete. It builds a progressive media source from that path and hands a new player
 * to the ExoPlayerView in the layout. A listener stores the video size and requests landscape or
 * portrait to match it, and each configuration change refits the view to the stored size. Playback
 * pauses in onStop, and the player is released in onDestroy.
 */
package seltatra.com.lanrovia.exoplayer;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.seltatra.lanrovia.R;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.ExifReader;

public class ZoomExoActivity extends AppCompatActivity {

    ExoPlayerView playerView;
    MediaSource mediaSource;
    SimpleExoPlayer player;

    /**
     * Both stay 0 until the first video size arrives; updateVideoSize treats a zero height as an
     * aspect ratio of 1.
     */
    protected int videoWidth;
    protected int videoHeight;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate and setContentView so the inflated views pick up this theme.
        setTheme(R.style.ExoPlayerTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayerview);

        overridePendingTransition(R.anim.bottom_top, R.anim.top_bottom);

        playerView = (ExoPlayerView) findViewById(R.id.exo_player_view);

        Photo photo = (Photo) getIntent().getParcelableExtra("photo");
        if (!photo.isComplete()) {
            ExifReader.readMetadata(photo);
        }

        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // The factory reads the bandwidth from the meter the player is built with.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        // The outer factory reports transfers to the bandwidth meter and delegates to the inner
        // factory, which sends a user agent built from the app name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(App.getInstance().getApplicationContext(), bandwidthMeter,
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, getResources().getString(R.string.app_name))));
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(Uri.parse(photo.getPath())));
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
        // Throws IllegalStateException if the layout gave the view no controller. With 0,
        // updateControllerVisibility always sets a controller timeout of 0, so shown controls stay
        // until a tap hides them; it runs first so setPlayer already sees this value.
        playerView.setControllerShowTimeoutMs(0);
        playerView.setPlayer(player);
        // Set before prepare so playback starts as soon as enough media is buffered.
        player.setPlayWhenReady(true);
        player.setMediaSource(mediaSource);
        player.prepare();

        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

                videoWidth = videoSize.width;
                videoHeight = videoSize.height;

                // A 1920x1080 video requests landscape; a square 1080x1080 one falls to portrait.
                if (videoWidth > videoHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            @Override
            public void onRenderedFirstFrame() {

            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        App.getInstance().updateGridSize();

        // Resizes the content frame to the new screen width using the size stored by the listener,
        // so an orientation switch requested above ends with a correctly fitted frame.
        playerView.updateVideoSize(videoWidth, videoHeight);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback does not go on behind other screens; the controls resume it.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Frees the player's resources; the player must not be used after this.
            player.release();
        }
    }

}
