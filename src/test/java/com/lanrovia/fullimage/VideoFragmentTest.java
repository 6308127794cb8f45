/*
 * Drives the full-screen viewer on a one-video album: the play icon opens a player-choice dialog,
 * whose positive button plays the file inline in a VideoView and whose negative button starts
 * ZoomExoActivity. Each test builds the album and opens the viewer through Viewer's helpers, then
 * checks view visibility, player state and the intents the activity starts. The steps wait with
 * idle between actions before asserting on views whose state changes after a delay.
 */
package com.lanrovia.fullimage;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.AppState;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import seltatra.com.lanrovia.exoplayer.ZoomExoActivity;
import seltatra.com.lanrovia.model.Photo;

import static com.lanrovia.AppState.idle;
import static com.lanrovia.fullimage.Viewer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void playAsksForThePlayerAndTheInlinePlayerPlaysTheFileWithItsControls() throws Exception {
        // Position 0 of an album holding only v.mp4 is the video, so the pager's current page must
        // be a VideoFragment; before play only the icon shows and the VideoView stays gone.
        FullImageDisplayActivity activity = open(intent(album("Clips", "v.mp4"), 0));
        assertTrue(page(activity) instanceof VideoFragment);
        View play = view(activity, R.id.video_play_icon);
        VideoView video = view(activity, R.id.video_view);
        View controller = view(activity, R.id.video_controller);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, video.getVisibility());

        play.performClick();
        // The tap opens a dialog instead of playing at once; its positive button picks the inline
        // player, its negative one the external activity checked in the next test.
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose player", choose.getTitleView().getText().toString());
        choose.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait gives the fragment time to swap the play icon for the VideoView and its
        // controller.
        idle(100);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // The VideoView must be given the stored photo's path, read back from the activity's album
        // instead of rebuilt from the file name.
        String path = activity.album.getPhotos().get(0).getPath();
        assertEquals(path, shadowOf(video).getVideoPath());

        // The platform's player reports the file prepared: it plays, and the bars and controls
        // hide until a tap brings them back.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The 600 wait lets the delayed hiding run before the checks; top_bar belongs to the
        // activity, not to the page.
        idle(600);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, controller.getVisibility());
        // A tap on the video brings the MediaController back with its first child shown, while the
        // next button stays gone.
        video.performClick();
        idle(400);
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertTrue(((android.widget.MediaController) controller).isShowing());
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) controller).getChildAt(0).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.fen__media_controller_next).getVisibility());

        // Back stops playback and puts the poster back for the return transition.
        activity.onBackPressed();
        // No wait is needed here: stopping, hiding the video and showing the poster are all
        // checked right after back returns.
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.full_image).getVisibility());
    }

    @Test
    public void exoPlayerOpensZoomExoActivityOnTheVideo() throws Exception {
        FullImageDisplayActivity activity = open(intent(album("Clips", "v.mp4"), 0));
        view(activity, R.id.video_play_icon).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent exo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomExoActivity.class.getName(), exo.getComponent().getClassName());
        // The video reaches ZoomExoActivity as a Photo parcelable under the photo extra, compared
        // by path.
        assertEquals(activity.album.getPhotos().get(0).getPath(), ((Photo) exo.getParcelableExtra("photo")).getPath());
    }
}
