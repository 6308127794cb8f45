package com.lanrovia.settings;

import android.content.Intent;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ajalt.reprint.core.Reprint;
import com.lanrovia.App;
import com.lanrovia.TestMedia;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@SuppressWarnings("unchecked")
/** Drives the settings screen as a user does: opens it, taps its rows and list items, waits. */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    /**
     * The state a test of the settings needs around it. AppPrefs keeps in static finals the
     * SharedPreferences that the JVM's first test application gave it. Robolectric keeps classes
     * between tests, but gives each test a new application and clears ContextImpl's preferences
     * cache (ShadowContextImpl.reset). As on a device, where the process has one application, this
     * test's application is made to hand out AppPrefs's own objects, which take this test's values
     * and get their earlier ones back afterwards. EventBus and the fingerprint stand-in also stay
     * between tests: their sticky events and results are cleared before and after.
     */
    public static TestRule appState() {
        return new ExternalResource() {
            private final Map<SharedPreferences, Map<String, ?>> earlier = new HashMap<>();

            @Override
            protected void before() throws Exception {
                clear();
                Application app = RuntimeEnvironment.getApplication();
                Map<File, Object> cache = ((Map<String, Map<File, Object>>) ReflectionHelpers.getStaticField(
                        Class.forName("android.app.ContextImpl"), "sSharedPrefsCache")).get(app.getPackageName());
                for (Field field : AppPrefs.class.getDeclaredFields()) {
                    if (field.getType() == SharedPreferences.class) {
                        field.setAccessible(true);
                        SharedPreferences kept = (SharedPreferences) field.get(null);
                        String name = ((File) ReflectionHelpers.getField(kept, "mFile")).getName().replace(".xml", "");
                        SharedPreferences now = app.getSharedPreferences(name, 0);
                        if (now != kept) {
                            earlier.put(kept, kept.getAll());
                            fill(kept, now.getAll());
                            cache.put(ReflectionHelpers.getField(now, "mFile"), kept);
                        }
                    }
                }
            }

            @Override
            protected void after() {
                clear();
                for (Map.Entry<SharedPreferences, Map<String, ?>> entry : earlier.entrySet()) {
                    fill(entry.getKey(), entry.getValue());
                }
            }
        };
    }

    private static void clear() {
        EventBus.getDefault().removeAllStickyEvents();
        Reprint.setDevice(false, false);
        Reprint.setResult(null);
    }

    /** Gives prefs exactly these values, telling no listener. */
    private static void fill(SharedPreferences prefs, Map<String, ?> values) {
        ((Map<?, ?>) ReflectionHelpers.getField(prefs, "mListeners")).clear();
        SharedPreferences.Editor editor = prefs.edit().clear();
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

    /** Opens the settings as the home screen's menu does. */
    public static SettingsActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    public static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** An image in DCIM/album of the primary storage, scanned into the library. */
    public static File album(String album) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
        folder.mkdirs();
        Files.move(TestMedia.image(album, "a.jpg", 40, 30).toPath(), new File(folder, "a.jpg").toPath());
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        return folder;
    }

    /**
     * An image in DCIM/album of a removable card (no access granted yet), scanned into the
     * library. The card is TestMedia's storage, which Robolectric puts outside
     * Environment.getExternalStorageDirectory(); it is named a storage root of its own, as
     * MediaScanner.scanWholeDevice names the roots other than the primary one.
     */
    public static File cardAlbum(String album) throws Exception {
        File folder = TestMedia.image(album, "a.jpg", 40, 30).getParentFile();
        App.getInstance().addExcludedFolder(TestMedia.dcim().getParent());
        MediaScanner.scanFileOrDirectory(folder, null, null, false);
        return folder;
    }

    public static PreferenceFragment fragment(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.seltatra.lanrovia.R.id.album_fragment);
    }

    /** The position in the screen's list of the preference with this key. */
    private static int position(SettingsActivity activity, int keyRes) {
        Preference pref = fragment(activity).findPreference(activity.getString(keyRes));
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                return i;
            }
        }
        throw new AssertionError("no row for " + activity.getString(keyRes));
    }

    /** The row the screen shows for the preference with this key. */
    public static View row(SettingsActivity activity, int keyRes) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position(activity, keyRes), null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row of the preference with this key. */
    public static void tap(SettingsActivity activity, int keyRes) {
        int i = position(activity, keyRes);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(row(activity, keyRes), i, i);
        idle();
    }

    /** Lays the whole list out and returns the row showing this text. */
    public static View item(RecyclerView list, String text) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames (which run view animations and scrolls) for the given time. */
    public static void frames(View root, int millis) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** Waits, running the main looper, until background work makes the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
