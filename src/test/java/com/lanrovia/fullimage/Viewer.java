/*
 * Shared helpers for the full-image viewer tests: album writes media under DCIM and runs the app's
 * media scan, intent and open build and start FullImageDisplayActivity, and until, option, page
 * and view drive and inspect it afterwards. Calls go in that order, since open needs the scanned
 * album in the app's store and page and view read the pager's current fragment.
 */
package com.lanrovia.fullimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.seltatra.lanrovia.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import seltatra.com.lanrovia.services.MediaScanTask;

import static com.lanrovia.AppState.idle;

/** Opens the viewer as ImageItem does, on media the app's scan has stored, and runs it as a device would. */
final class Viewer {

    private Viewer() {
    }

    /** Places the files (images by size 400x300, ".mp4" as video) in DCIM/name and runs the app's scan. */
    static File album(String name, String... files) throws Exception {
        for (String file : files) {
            // Only the .mp4 suffix decides the kind, so album("A", "x.jpg", "v.mp4") gives one
            // image and one video.
            if (file.endsWith(".mp4")) TestMedia.video(name, file);
            else TestMedia.image(name, file, 400, 300);
        }
        // Scanning once, after every file is written, stores the album with all its items.
        MediaScanTask.runMediaScan(false);
        // The returned folder is what intent puts in the album extra, so it must match the path
        // the scan stored.
        return new File(TestMedia.dcim(), name);
    }

    /** The intent ImageItem sends for the photo at position of an album opened from the album list. */
    static Intent intent(File album, int position) {
        return new Intent(RuntimeEnvironment.getApplication(), FullImageDisplayActivity.class)
                .putExtra("album", album.getPath()).putExtra("position", position);
    }

    /** Starts the viewer and runs the shared-element enter transition ImageItem starts it with. */
    static FullImageDisplayActivity open(Intent intent) {
        // setup takes the activity through create, start and resume; the short idle lets its first
        // page settle before the transition.
        FullImageDisplayActivity activity = Robolectric.buildActivity(FullImageDisplayActivity.class, intent).setup().get();
        idle(100);
        enter(activity);
        return activity;
    }

    /**
     * Starts the window's shared-element enter transition on the decor and fires a pre-draw so the
     * transition captures its end state; the 500 wait lets it finish, so later checks see views in
     * their final state.
     */
    static void enter(FullImageDisplayActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TransitionManager.beginDelayedTransition(decor, activity.getWindow().getSharedElementEnterTransition());
        decor.getViewTreeObserver().dispatchOnPreDraw();
        idle(500);
    }

    /** Runs the screen, drawing its frames (which start the image loads), until done holds. */
    static void until(Activity activity, BooleanSupplier done) {
        // One 400x600 ARGB_8888 bitmap is reused as the canvas for every pass, and the condition
        // is checked after each frame is drawn.
        Bitmap frame = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        AppState.until(() -> {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            return done.getAsBoolean();
        });
    }

    /** Taps row index of the options dialog the options button opens. */
    static void option(FullImageDisplayActivity activity, int index) {
        activity.findViewById(R.id.media_options).performClick();
        idle(100);
        // The rows come from the dialog shown last, so the options button must have opened it
        // during the wait above; index is an adapter position, and a row that is not laid out
        // gives a null holder.
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.image_options_recycler);
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle(400);
    }

    /**
     * Both page and view read currentPosition, so after a page change they return the new page's
     * fragment and views.
     */
    static FullImageFragment page(FullImageDisplayActivity activity) {
        return activity.pagerAdapter.getFragment(activity.currentPosition);
    }

    static <T extends View> T view(FullImageDisplayActivity activity, int id) {
        // Looks only inside the current page's view, so ids every page shares resolve to this
        // page's copy.
        return page(activity).getView().findViewById(id);
    }
}
