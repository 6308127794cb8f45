/*
 * Robolectric tests that open the settings activity through SettingsScreen's helpers and check
 * what a user sees and what each action leaves behind. They cover the rows and their summaries, an
 * edge swipe and the up arrow that close the screen, the folder chooser that adds a scanned album,
 * and a theme pick. The theme test follows the whole chain: the choice is saved, and the screen
 * restarts itself with a themeChange extra. The restarted screen then posts a sticky ThemeChanged
 * event, and the home screen consumes it and restarts too.
 */
package com.lanrovia.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.App;
import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.albumlist.AlbumListActivity;
import com.lanrovia.utils.AppEvent;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import seltatra.com.lanrovia.model.PhotoAlbum;

import static com.lanrovia.AppState.until;
import static com.lanrovia.settings.SettingsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void screenListsThePreferencesWithTheirValuesAndASwipeClosesIt() {
        SettingsActivity activity = open();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        View theme = row(activity, R.string.pref_theme);
        assertEquals("Theme", text(theme, android.R.id.title));
        // Only the end of the theme summary is fixed; any text before "Current Theme:" is not
        // checked.
        assertTrue(text(theme, android.R.id.summary).endsWith("Current Theme: White Blue"));
        assertEquals("Medium", text(row(activity, R.string.pref_pull_down), android.R.id.summary));
        View aspect = row(activity, R.string.pref_use_aspect_ratio);
        assertEquals("Keep aspect ratio in grids", text(aspect, android.R.id.title));
        // With no stored preference, this box is expected to start checked.
        assertTrue(((CheckBoxPreference) fragment(activity).findPreference(activity.getString(R.string.pref_use_aspect_ratio))).isChecked());
        // Counts every entry of the preference list's adapter, so adding or removing a preference
        // on this screen changes the number.
        assertEquals(29, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        // a swipe from the left edge to the right drags the screen away and closes it
        View decor = activity.getWindow().getDecorView();
        // Every event shares t as its down time, which makes them one gesture; each later event
        // time follows the clock as frames advance it.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        // The finger goes from x=5 to x=245 in 24 steps of 10 px, 240 px in all, at y=200. Each
        // step first draws one 16 ms frame, so time passes between moves.
        for (int x = 15; x <= 245; x += 10) {
            frames(decor, 16);
            decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 245, 200, 0));
        // 1000 ms gives 63 frames of 16 ms, letting the release animation run until the activity
        // finishes.
        frames(decor, 1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void includeAFolderScansThePickedFolderIntoTheLibrary() throws Exception {
        File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
        trip.mkdirs();
        // The image leaves the DCIM folder TestMedia.image writes to and goes straight under
        // external storage, so no earlier scan has seen this folder.
        Files.move(TestMedia.image("Trip", "a.jpg", 40, 30).toPath(), new File(trip, "a.jpg").toPath());
        SettingsActivity activity = open();

        tap(activity, R.string.pref_add_included);
        // The chooser opens at the storage root, as its title shows.
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), chooser.getTitleView().getText().toString());
        item(chooser.getRecyclerView(), "Trip").performClick();
        idle();
        // The latest dialog is fetched again after the click, because the chooser showing Trip may
        // be a different dialog object.
        chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(trip.getPath(), chooser.getTitleView().getText().toString());
        assertEquals("Include", chooser.getActionButton(DialogAction.POSITIVE).getText().toString());
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertFalse(chooser.isShowing());
        // The scan runs off the main thread, so until polls until the album exists with its one
        // photo instead of asserting at once.
        until(() -> {
            PhotoAlbum album = App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), true);
            return album != null && album.getPhotos().size() == 1;
        });
        assertEquals("Trip", App.getInstance().getMediaLoader().getAlbumByPath(trip.getPath(), false).getTitle());
    }

    @Test
    public void anotherThemeRestartsTheScreensWithIt() {
        SettingsActivity activity = open();
        tap(activity, R.string.pref_theme);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(android.R.id.list);
        // The list is measured 300 px wide and at most 1000 px tall, then laid out, so that its
        // theme rows exist as child views to count and click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 300, rows.getMeasuredHeight());
        assertEquals(3, rows.getChildCount());
        // Child 2 is the third theme row; its radio button is its first child.
        android.widget.RadioButton black = (android.widget.RadioButton) ((android.view.ViewGroup) rows.getChildAt(2)).getChildAt(0);
        assertEquals("Black", black.getText().toString());
        black.performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("Black", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_theme), null));
        // Saving a new theme finishes this activity and starts a fresh one with the themeChange
        // extra set to true.
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("themeChange", false));

        // Opening with that intent shows the theme really applies: the new screen uses the black
        // style and posts the sticky event the home screen acts on.
        SettingsActivity restarted = open(again);
        assertEquals(R.style.BaseTheme_BlackWhite, restarted.getThemeResId());
        assertTrue(text(row(restarted, R.string.pref_theme), android.R.id.summary).endsWith("Current Theme: Black"));
        assertNotNull(EventBus.getDefault().getStickyEvent(AppEvent.ThemeChanged.class));

        // back on the home screen, the sticky event restarts it in the new theme
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // On setup the home screen reads the sticky event, shows a toast and removes the event, so
        // a later launch does not restart again.
        AlbumListActivity home = Robolectric.buildActivity(AlbumListActivity.class, launch).setup().get();
        idle();
        assertEquals("Changing theme…", ShadowToast.getTextOfLatestToast());
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.ThemeChanged.class));
        // Advancing the main looper by 300 ms runs the home screen's delayed restart.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(home.isFinishing());
        assertEquals(AlbumListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlainOpenPostsNoThemeEventAndTheUpArrowClosesTheScreen() {
        SettingsActivity activity = open();
        // Without the themeChange extra no sticky event is posted, so the home screen has nothing
        // to restart for.
        assertNull(EventBus.getDefault().getStickyEvent(AppEvent.ThemeChanged.class));
        assertEquals(R.style.BaseTheme_WhiteBlue, activity.getThemeResId());
        // A RoboMenuItem with android.R.id.home stands for the up arrow; true means the activity
        // handled it.
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        // Closing by the up arrow starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
