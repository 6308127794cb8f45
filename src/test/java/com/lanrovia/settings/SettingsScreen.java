/*
 * Static helpers shared by the settings tests. They open SettingsActivity, seed the library with
 * scanned images, find preferences and their list rows, tap rows, find items in dialog lists, and
 * run the main looper or draw frames. The PreferenceFragment in album_fragment supplies
 * preferences by key. position ties a preference to its index in the android.R.id.list adapter,
 * and row and tap build on it. Most helpers end with idle so the caller sees the effects of posted
 * work, but background scans still need until.
 */
package com.lanrovia.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovia.AppState;
import com.lanrovia.TestMedia;
import com.lanrovia.utils.MediaScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Drives the settings screen as a user does: opens it, taps its rows and list items, waits. */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Opens the settings as the home screen's menu does. */
    public static SettingsActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    public static SettingsActivity open(Intent intent) {
        // setup drives the activity through its start-up lifecycle, and visible shows its window
        // so views get the sizes that row, item and frames rely on. idle then runs tasks the
        // screen posted while starting.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** An image in DCIM/album of the phone's storage, scanned into the library. */
    public static File album(String album) throws Exception {
        // Returns the album folder rather than the image, so tests can build paths to a.jpg inside
        // it.
        File folder = TestMedia.image(album, "a.jpg", 40, 30).getParentFile();
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        return folder;
    }

    /** An image in DCIM/album of a removable card (no access granted yet), scanned into the library. */
    public static File cardAlbum(String album) throws Exception {
        // The image is moved from the phone storage's DCIM folder to the card, so the scan finds
        // it only at the card path.
        File folder = new File(AppState.card(), "DCIM/" + album);
        folder.mkdirs();
        Files.move(TestMedia.image(album, "a.jpg", 40, 30).toPath(), new File(folder, "a.jpg").toPath());
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        return folder;
    }

    public static PreferenceFragment fragment(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.seltatra.lanrovia.R.id.album_fragment);
    }

    /** The position in the screen's list of the preference with this key. */
    private static int position(SettingsActivity activity, int keyRes) {
        // Matches by identity: the adapter item must be the same Preference object the fragment
        // returns for the key.
        Preference pref = fragment(activity).findPreference(activity.getString(keyRes));
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                return i;
            }
        }
        // A key with no row in the list, such as a preference not on this screen, fails the test
        // here.
        throw new AssertionError("no row for " + activity.getString(keyRes));
    }

    /** The row the screen shows for the preference with this key. */
    public static View row(SettingsActivity activity, int keyRes) {
        ListView list = activity.findViewById(android.R.id.list);
        // getView with a null convert view builds a fresh row, not the one on screen, so its texts
        // show the current values.
        return list.getAdapter().getView(position(activity, keyRes), null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row of the preference with this key. */
    public static void tap(SettingsActivity activity, int keyRes) {
        // The fresh row is passed with i as both position and id, and the list handles it as a
        // click on that preference; idle then lets dialogs and toasts appear.
        int i = position(activity, keyRes);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(row(activity, keyRes), i, i);
        idle();
    }

    /** Lays the whole list out and returns the row showing this text. */
    public static View item(RecyclerView list, String text) {
        // Measuring exactly 3000 px tall and at least 300 px wide makes the RecyclerView bind as
        // many items as fit, so short lists are laid out in full. An item lying beyond 3000 px, or
        // no item with this text, gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 300), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getMeasuredWidth(), 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too;
        // groups are searched depth first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void idle() {
        // Runs the main looper's queued tasks that are due now; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames (which run view animations and scrolls) for the given time. */
    public static void frames(View root, int millis) {
        // The bitmap takes the root's current size. Each loop turn advances 16 ms and draws once,
        // so 16 ms gives one frame and 1000 ms gives 63.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 16) {
            AppState.idle(16);
            root.draw(new Canvas(bitmap));
        }
    }
}
