package seltatra.com.lanrovia.exoplayer;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.c;
import android.view.Window;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.c.g;
import com.google.android.exoplayer2.e;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.source.f;
import com.google.android.exoplayer2.source.i;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.util.w;
import com.seltatra.lanrovia.R;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.ExifReader;

/**
 * Plays the Photo passed in the "photo" intent extra and locks the orientation to match the
 * video's shape.
 */
public class ZoomExoActivity extends c {

    ExoPlayerView playerView;
    i mediaSource;
    ac player;

    protected int videoWidth;
    protected int videoHeight;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.ExoPlayerTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayerview);

        overridePendingTransition(R.anim.bottom_top, R.anim.top_bottom);

        playerView = (ExoPlayerView) findViewById(R.id.exo_player_view);

        // The "photo" extra is required. Metadata is read first when the photo is incomplete.
        Photo photo = (Photo) getIntent().getParcelableExtra("photo");
        if (!photo.isComplete()) {
            ExifReader.readMetadata(photo);
        }

        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        h bandwidthMeter = new h();
        com.google.android.exoplayer2.b.a_2.a_3 videoTrackSelectionFactory =
                new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter);
        com.google.android.exoplayer2.b.c trackSelector = new com.google.android.exoplayer2.b.c(videoTrackSelectionFactory);
        j dataSourceFactory = new j(App.getInstance().getApplicationContext(), bandwidthMeter,
                new j(this, w.a(this, getResources().getString(R.string.app_name))));
        mediaSource = new f(Uri.parse(photo.getPath()),
                dataSourceFactory, new c_2(), new Handler(), null);
        player = com.google.android.exoplayer2.i.a(this, trackSelector, new e());
        // Set before setPlayer so the first visibility update uses it. A non-positive timeout
        // keeps the controls up indefinitely.
        playerView.setControllerShowTimeoutMs(0);
        playerView.setPlayer(player);
        player.a(true);
        player.a(mediaSource);

        player.a(new g() {
            @Override
            public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                videoWidth = width;
                videoHeight = height;

                // Square video falls into the portrait branch.
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            @Override
            public void b() {

            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen dimensions change on rotation, so the frame is resized using the last reported
        // video size. Before any size arrives that size is 0x0, which updateVideoSize treats as a
        // 1:1 ratio.
        App.getInstance().updateGridSize();

        playerView.updateVideoSize(videoWidth, videoHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.f();
        }
    }

}
