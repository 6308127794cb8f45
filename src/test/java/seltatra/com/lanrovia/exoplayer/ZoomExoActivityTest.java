/*
 * Scans one test video into the library, opens ZoomExoActivity on it, and checks that the
 * activity's player is attached to its ExoPlayerView, loaded with that file's path and set to play
 * when ready. After ten seconds of main-looper time the controls must still show and a video
 * surface must exist. Pausing and stopping the activity must then clear play-when-ready before it
 * is destroyed.
 */
package seltatra.com.lanrovia.exoplayer;

import android.content.Intent;
import android.os.Looper;

import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.services.MediaScanTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZoomExoActivityTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void preparesExoPlayerOnTheVideoAndShowsItsControls() throws Exception {
        TestMedia.video("Clips", "v.mp4");
        MediaScanTask.runMediaScan(false);
        // With only this one video scanned, it is the first photo of the first album.
        Photo video = App.getInstance().getAlbums().get(0).getPhotos().get(0);
        // The intent VideoFragment's "Use Exo Player(Zoomable)" sends
        ActivityController<ZoomExoActivity> controller = Robolectric.buildActivity(ZoomExoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZoomExoActivity.class).putExtra("photo", video)).setup();
        ZoomExoActivity activity = controller.get();
        ExoPlayerView view = activity.findViewById(R.id.exo_player_view);
        // Prepared on the file, to play as soon as it is ready; its controls show and stay up. The
        // few bytes TestMedia writes are no real video, and no codec decodes here.
        assertSame(activity.player, view.getPlayer());
        assertEquals(video.getPath(), activity.player.getCurrentMediaItem().playbackProperties.uri.getPath());
        assertTrue(activity.player.getPlayWhenReady());
        // Advancing the main looper by ten seconds runs any task posted with a delay up to then,
        // such as a hide timeout, before the controls are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(view.isControllerVisible());
        assertNotNull(view.getVideoSurfaceView());

        // Pause then stop keeps the lifecycle order; after stop the player no longer wants to
        // play.
        controller.pause().stop();
        assertFalse(activity.player.getPlayWhenReady());
        controller.destroy();
    }
}
