package com.lanrovia.albumlist;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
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
import com.github.ajalt.reprint.core.Reprint;
import com.lanrovia.App;
import com.lanrovia.TestMedia;
import com.lanrovia.database.GalleryDbHelper;
import com.lanrovia.utils.AppPrefs;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import seltatra.com.lanrovia.model.Photo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the home screen as the launcher does, and reads and taps what it shows. */
public final class Home {

    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static App sharedFor;
    /** What AppPrefs' files held before this test, put back when it ends. */
    private static final Map<SharedPreferences, Map<String, ?>> before = new HashMap<>();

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
        idle(100);
        return activity;
    }

    /** Builds the screen as Android does; it stops at the expiry dialog. */
    public static AlbumListActivity build(Intent intent) {
        TestMedia.grantStorage();
        if (sharedFor != App.getInstance()) {
            shareAppPrefs();
            phoneStorage();
            sharedFor = App.getInstance();
        }
        ActivityController<AlbumListActivity> controller = Robolectric.buildActivity(AlbumListActivity.class, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Starts the home screen after its first scan has run, and waits for its cards. */
    public static AlbumListActivity startScanned(int cards) {
        AlbumListActivity activity = start(launch());
        waitForScan();
        waitForCards(activity, cards);
        return activity;
    }

    public static ActivityController<?> controller(AlbumListActivity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here");
    }

    /**
     * AppPrefs keeps the preference files of the first App of this JVM in static fields, while
     * each test runs a new App with fresh files: this test's values are copied into them, and
     * what they held is put back when the test ends.
     */
    private static void shareAppPrefs() {
        App app = App.getInstance();
        String[] names = {"defaultPrefs", "columnPrefs", "sortPrefs", "tagPrefs"};
        SharedPreferences[] fresh = {PreferenceManager.getDefaultSharedPreferences(app),
                app.getSharedPreferences("albums_column", 0), app.getSharedPreferences("albums_sort", 0),
                app.getSharedPreferences("albums_tags", 0)};
        try {
            for (int i = 0; i < names.length; i++) {
                Field field = AppPrefs.class.getDeclaredField(names[i]);
                field.setAccessible(true);
                SharedPreferences kept = (SharedPreferences) field.get(null);
                keep(kept);
                if (kept != fresh[i]) {
                    copy(fresh[i].getAll(), kept);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void keep(SharedPreferences kept) {
        if (!before.containsKey(kept)) {
            before.put(kept, new HashMap<>(kept.getAll()));
        }
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<String, ?> values, SharedPreferences into) {
        SharedPreferences.Editor editor = into.edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
            else editor.putString(entry.getKey(), (String) value);
        }
        editor.commit();
    }

    /**
     * Robolectric's primary storage directory (external-cache) is not the one that holds DCIM
     * (external-files), so App took the latter for a removable card: the storage is set as a
     * phone has it, where the card roots App finds are none.
     */
    private static void phoneStorage() {
        ShadowEnvironment.setExternalStorageDirectory(TestMedia.dcim().getParentFile().toPath());
        App.getInstance().getExcludedFolders().clear();
    }

    /** Stores a preference, as the settings screen does, in the file the app reads and in AppPrefs'. */
    public static void pref(String key, Object value) {
        try {
            Field field = AppPrefs.class.getDeclaredField("defaultPrefs");
            field.setAccessible(true);
            for (SharedPreferences prefs : new SharedPreferences[]{
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance()), (SharedPreferences) field.get(null)}) {
                keep(prefs);
                SharedPreferences.Editor editor = prefs.edit();
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else editor.putString(key, (String) value);
                editor.commit();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the screens of a test, so that they leave the app-wide event bus, and resets the finger. */
    public static void finish() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        idle(500);
        for (Map.Entry<SharedPreferences, Map<String, ?>> kept : before.entrySet()) {
            copy(kept.getValue(), kept.getKey());
        }
        before.clear();
        EventBus.getDefault().removeAllStickyEvents();
        Reprint.setResult(null);
        Reprint.setDevice(false, false);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the screen until the condition holds; background scans take real time. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = Instant.now().toEpochMilli() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().toEpochMilli() < end);
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(300);
    }

    /** Waits for the first full-device scan to end. */
    public static void waitForScan() {
        waitUntil(() -> App.getInstance().getFolderObserver() == null);
    }

    public static Fragment fragment(AlbumListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("AlbumListActivity");
    }

    public static RecyclerView grid(AlbumListActivity activity) {
        return fragment(activity).getView().findViewById(R.id.album_list);
    }

    public static RecyclerView waitForCards(AlbumListActivity activity, int count) {
        waitUntil(() -> fragment(activity) != null && fragment(activity).getView() != null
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
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The texts of one view id in each row of the list. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static void menu(AlbumListActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle(100);
    }

    public static Dialog dialog() {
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
        Photo photo = db.getPhotoByPath(file.getPath());
        photo.addTag(tag);
        photo.setFavorite(favorite);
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
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            frames(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        }
        activity.findViewById(id).performClick();
        frames(drawer);
        idle(2000);
    }

    /** The drawer slides as the screen draws its frames. */
    private static void frames(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            idle(30);
            drawer.computeScroll();
        }
    }

    /** Taps the info icon of a card and returns the info dialog's view. */
    public static View info(AlbumListActivity activity, int card) {
        rows(grid(activity)).get(card).findViewById(R.id.album_info).performClick();
        idle(300);
        return dialog().findViewById(R.id.album_title).getRootView();
    }

}
