/*
 * A JUnit rule with wait helpers built around Robolectric's paused main looper. before resets
 * shared and device state and routes AsyncTasks through COUNTED. COUNTED's started and running
 * counters are what after, until and settle watch, and after fails once TIMEOUT passes with tasks
 * still running. until alternates 10 ms of app time with 10 ms of real sleep, so background
 * threads and main-thread callbacks both move on, while idle only moves app time.
 */
package com.lanrovia;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.github.ajalt.reprint.core.Reprint;
import com.lanrovia.utils.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device every test runs on. Robolectric keeps classes, and so their static state, from test
 * to test, while each test runs a new App. Before each test: a new app-wide event bus (no
 * subscriber or sticky event of an earlier test), a fingerprint stand-in without hardware or
 * result, this test's App handing out the SharedPreferences objects AppPrefs keeps in static
 * fields (as on a device, where the process has one App), filled with this test's values, the
 * storage permission granted, and the storage of a phone without a card: DCIM lies in the primary
 * storage and App knows no removable root; the app's AsyncTasks are counted. After each test: its
 * background tasks are waited for, so that none of them runs into the next test.
 */
public final class AppState extends ExternalResource {

    /**
     * 20 s of real time, the limit for both after and until.
     */
    private static final long TIMEOUT = 20000;
    /** The app's AsyncTasks run on the platform's pool, counted from their start to their end. */
    private static final AtomicInteger started = new AtomicInteger(), running = new AtomicInteger();
    /**
     * The counters rise on the submitting thread before the pool takes the task, so a queued task
     * already counts as running. The decrement sits in finally, so a task that throws still ends
     * its count instead of holding after until the timeout.
     */
    private static final Executor COUNTED = task -> {
        started.incrementAndGet();
        running.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    };

    @Override
    protected void before() throws Exception {
        // Clearing EventBus's static defaultInstance makes the next getDefault build a new bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // From here on AsyncTasks run through COUNTED, so after and settle see them.
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        Reprint.cancelAuthentication();
        Reprint.setDevice(false, false);
        Reprint.setResult(null);
        shareAppPrefs();
        TestMedia.grantStorage();
        // The external storage root becomes DCIM's parent, so DCIM sits directly in primary
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(TestMedia.dcim().getParentFile().toPath());
        // card() adds to this set, so each test starts with it empty.
        App.getInstance().getExcludedFolders().clear();
    }

    @Override
    protected void after() {
        // Polls only the running count, every 10 ms of real time; the AssertionError fails the
        // test even when its own checks passed.
        for (long end = System.currentTimeMillis() + TIMEOUT; running.get() > 0; sleep()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the test's background tasks still run " + TIMEOUT + " ms after its end");
            }
        }
    }

    /**
     * AppPrefs took its SharedPreferences from the first App of this JVM's sandbox, and Robolectric
     * clears ContextImpl's preferences cache for each test: the cache is given AppPrefs's objects,
     * which take the values this test's App has stored (its defaults), telling no old listener.
     */
    @SuppressWarnings("unchecked")
    private static void shareAppPrefs() throws Exception {
        // sSharedPrefsCache maps a package name to that package's map from preferences file to
        // object; this takes the app's own map.
        Map<File, Object> cache = ((Map<String, Map<File, Object>>) ReflectionHelpers.getStaticField(
                Class.forName("android.app.ContextImpl"), "sSharedPrefsCache")).get(RuntimeEnvironment.getApplication().getPackageName());
        for (Field field : AppPrefs.class.getDeclaredFields()) {
            if (field.getType() == SharedPreferences.class) {
                field.setAccessible(true);
                SharedPreferences kept = (SharedPreferences) field.get(null);
                File file = ReflectionHelpers.getField(kept, "mFile");
                // The preferences name is the file name without .xml, so x.xml gives x.
                SharedPreferences now = RuntimeEnvironment.getApplication().getSharedPreferences(file.getName().replace(".xml", ""), 0);
                // When this test's App already returns the same object, as for the sandbox's first
                // App, nothing is copied.
                if (now != kept) {
                    ((Map<?, ?>) ReflectionHelpers.getField(kept, "mListeners")).clear();
                    // clear() drops keys that only the earlier test stored; the puts below go on
                    // top of it in the same commit.
                    SharedPreferences.Editor editor = kept.edit().clear();
                    for (Map.Entry<String, ?> entry : now.getAll().entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                        else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                        else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                        else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                        else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
                        else editor.putString(entry.getKey(), (String) value);
                    }
                    // commit writes synchronously, so kept holds this test's values before the
                    // cache points to it.
                    editor.commit();
                    // The entry is keyed by this test's file, so later getSharedPreferences calls
                    // for that name return kept.
                    cache.put(ReflectionHelpers.getField(now, "mFile"), kept);
                }
            }
        }
    }

    /**
     * Runs the app until done holds, for work on background threads, which takes real time: polls
     * every 10 ms of real time, running the main looper for 10 ms between polls, and fails after
     * 20 s; then runs what is due.
     */
    public static void until(BooleanSupplier done) {
        // Example: background work taking 35 ms of real time needs about four rounds, and the main
        // looper moves about 40 ms of app time meanwhile.
        for (long end = System.currentTimeMillis() + TIMEOUT; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + TIMEOUT + " ms of real time for the background work, and the condition still fails");
            }
            idle(10);
            sleep();
        }
        // Once done holds, callbacks already due, such as results the finished work posted, run
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until its background tasks, and all that they post and start in turn, have
     * ended: until none runs, and none starts in 300 ms of the app's time.
     */
    public static void settle() {
        until(() -> {
            if (running.get() > 0) {
                return false;
            }
            // Example: if earlier work posted a message 200 ms ahead that starts a task, idle(300)
            // runs it, started passes before, and another round follows.
            int before = started.get();
            idle(300);
            return running.get() == 0 && started.get() == before;
        });
    }

    /** Runs the main looper for ms of the app's time, which passes without real time passing. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A removable card beside the phone's storage, which App has named a storage root of its own. */
    public static File card() {
        // A folder named sd beside the primary storage directory. mkdirs leaves an existing one as
        // it is, and each call registers the path with App again.
        File card = new File(TestMedia.dcim().getParentFile().getParentFile(), "sd");
        card.mkdirs();
        App.getInstance().addExcludedFolder(card.getPath());
        return card;
    }
}
