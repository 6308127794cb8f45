/*
 * Drives the home screen for Robolectric tests by building AlbumListActivity from the launcher
 * intent and recording each controller in started. Later helpers use that list to find an
 * activity's controller or to destroy every screen. Between steps the helpers wait with idle or
 * poll with AppState.until, because the scan and the list load run in the background. Reading
 * helpers first lay the RecyclerView out at a phone's size so its rows exist as children. The
 * usual order is start or startScanned, then grid or waitForCards, then texts, info or menu, then
 * finish.
 */
package com.lanrovia.albumlist;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.database.GalleryDbHelper;
import com.seltatra.lanrovia.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import seltatra.com.lanrovia.model.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.lanrovia.AppState.idle;
import static org.junit.Assert.assertTrue;

/** Starts the home screen as the launcher does, and reads and taps what it shows. */
public final class Home {

    /**
     * Controllers are kept in build order; finish destroys those still alive and empties the list,
     * and controller searches it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Home() {
    }

    public static Intent launch() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Builds the screen (it stops at the expiry dialog), then runs what follows the check. */
    public static AlbumListActivity start(Intent intent) {
        AlbumListActivity activity = build(intent);
        activity.onStorageReady(false, null);
        // The 100 ms idle lets the work posted by onStorageReady run before the activity is
        // returned.
        idle(100);
        return activity;
    }

    /** Builds the screen as Android does; it stops at the expiry dialog. */
    public static AlbumListActivity build(Intent intent) {
        // Controllers left from a test run under another App instance are dropped without being
        // destroyed; only the first entry is checked.
        if (!started.isEmpty() && started.get(0).get().getApplication() != App.getInstance()) {
            started.clear();
        }
        ActivityController<AlbumListActivity> controller = Robolectric.buildActivity(AlbumListActivity.class, intent);
        started.add(controller);
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return controller.setup().get();
    }

    /**
     * Starts the home screen again once the first start's scan has stored the media, as the user's
     * next start does, and waits for its cards. (A list that opens just as the first scan ends can
     * miss the scan's refresh and stay empty.)
     */
    public static AlbumListActivity startScanned(int cards) {
        start(launch());
        waitForScan();
        // finish destroys the first screen and clears started, so the second start builds a fresh
        // activity that loads from the stored media.
        finish();
        AlbumListActivity activity = start(launch());
        waitForCards(activity, cards);
        return activity;
    }

    public static ActivityController<?> controller(AlbumListActivity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Only activities built through build can be found; any other activity fails the test
        // here.
        throw new AssertionError("not started here");
    }

    /** Stores a preference, as the settings screen does. */
    public static void pref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        // Any value that is not a Boolean or an Integer is cast to String, so a Long or a Float
        // throws ClassCastException.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before the next step reads it.
        editor.commit();
    }

    /** Closes the screens started so far, as the user leaving them does. */
    public static void finish() {
        for (ActivityController<?> controller : started) {
            // Activities already destroyed are skipped; the rest are paused, stopped and destroyed
            // in that order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        idle(500);
    }

    /** Waits for the first full-device scan to end. */
    public static void waitForScan() {
        // The scan counts as ended once App reports no scan task; until keeps polling until then.
        AppState.until(() -> App.getInstance().getScanTask() == null);
    }

    public static Fragment fragment(AlbumListActivity activity) {
        // Returns null until the list fragment is attached under this tag.
        return activity.getSupportFragmentManager().findFragmentByTag("AlbumListActivity");
    }

    public static RecyclerView grid(AlbumListActivity activity) {
        return fragment(activity).getView().findViewById(R.id.album_list);
    }

    public static RecyclerView waitForCards(AlbumListActivity activity, int count) {
        // Each null check guards the call that follows it, because the fragment, its view and the
        // adapter appear at different times after start.
        AppState.until(() -> fragment(activity) != null && fragment(activity).getView() != null
                && grid(activity).getAdapter() != null && grid(activity).getAdapter().getItemCount() == count);
        return grid(activity);
    }

    /** Lays the list out as on a phone and returns its rows. */
    public static List<View> rows(RecyclerView list) {
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Lays a view out on a phone's width. */
    public static void layout(View view) {
        // EXACTLY specs fix the size at 1080 by 4000 pixels, so the RecyclerView binds every row
        // that fits into that height; rows past it are not children and are not returned.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The texts of one view id in each row of the list. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            // Every laid-out row must contain a TextView with this id; a row without it throws a
            // NullPointerException.
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static void menu(AlbumListActivity activity, int id) {
        // The menu item is built from the id alone and passed straight to onOptionsItemSelected,
        // without going through the menu view.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle(100);
    }

    public static Dialog dialog() {
        // Returns the latest dialog shown anywhere, so press and title act on whichever dialog
        // opened last.
        return ShadowDialog.getLatestDialog();
    }

    public static void press(DialogAction action) {
        ((MaterialDialog) dialog()).getActionButton(action).performClick();
        idle(100);
    }

    public static String title() {
        return ((MaterialDialog) dialog()).getTitleView().getText().toString();
    }
    /** Tags a stored photo, and the app reloads its albums as after a scan. */
    public static void tag(File file, String tag, boolean favorite) {
        GalleryDbHelper db = App.getInstance().getMediaLoader();
        // Call this only after a scan has stored the file, because the photo is read back by its
        // path.
        Photo photo = db.getPhotoByPath(file.getPath());
        photo.addTag(tag);
        photo.setFavorite(favorite);
        // Tags and favorite are written separately, and the tag is also added to the tag table,
        // before reloadAlbums runs, so the reload sees all three.
        db.updateTags(photo);
        db.updateFavorite(photo);
        db.addTag(tag);
        App.getInstance().reloadAlbums();
    }

    /** Opens the drawer with the toolbar's button, unless it is open, and taps one of its items. */
    public static void drawerItem(AlbumListActivity activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Every ImageButton among the toolbar's children is clicked, which includes the
            // navigation button that opens the drawer.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            // The click only starts the slide; the frames let it finish before the drawer is
            // checked as open.
            frames(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        }
        activity.findViewById(id).performClick();
        frames(drawer);
        // The 2000 ms idle lets the screen chosen in the drawer load before the caller reads it.
        idle(2000);
    }

    /** The drawer slides as the screen draws its frames. */
    private static void frames(DrawerLayout drawer) {
        // Twenty steps of 30 ms, about 600 ms in all, each followed by computeScroll so that the
        // drawer's scroller advances.
        for (int i = 0; i < 20; i++) {
            idle(30);
            drawer.computeScroll();
        }
    }

    /** Taps the info icon of a card and returns the info dialog's view. */
    public static View info(AlbumListActivity activity, int card) {
        // card indexes the rows laid out by rows(), so it must fall within the 4000-pixel height.
        rows(grid(activity)).get(card).findViewById(R.id.album_info).performClick();
        idle(300);
        // Returns the root of the view that holds album_title, which is the whole content of the
        // info dialog.
        return dialog().findViewById(R.id.album_title).getRootView();
    }

}
