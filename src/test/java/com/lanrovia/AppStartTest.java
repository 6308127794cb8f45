/*
 * Checks what app start-up leaves behind under Robolectric: an open database, stored default
 * preferences and exactly one scheduled content job. It also checks that the launcher activity
 * stops at a dialog that back doesn't close and that starts no scan.
 */
package com.lanrovia;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrovia.albumlist.AlbumListActivity;
import com.seltatra.lanrovia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule public final AppState appState = new AppState();

    @Test
    public void appStartOpensTheDatabaseWritesDefaultsAndSchedulesTheScanJob() {
        Application app = RuntimeEnvironment.getApplication();
        // The Application Robolectric built is the same instance App hands out.
        assertSame(app, App.getInstance());
        // The database file already exists on disk and the media loader's connection is open, so
        // start-up created both.
        assertTrue(app.getDatabasePath("LanroVia").exists());
        assertTrue(App.getInstance().getMediaLoader().getReadableDatabase().isOpen());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default theme is really stored, not just supplied as a fallback: getString is given
        // null as its fallback.
        assertEquals(app.getString(R.string.theme_white_blue),
                prefs.getString(app.getString(R.string.pref_theme), null));
        // Only the key's presence is checked, whatever its value.
        assertTrue(prefs.contains(app.getString(R.string.pref_use_aspect_ratio)));

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job, under ID 1234, with at least one content URI to watch.
        assertEquals(1, jobs.size());
        assertEquals(1234, jobs.get(0).getId());
        assertTrue(jobs.get(0).getTriggerContentUris().length > 0);
    }

    @Test
    public void launcherStopsAtTheExpiryDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry resolves to AlbumListActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AlbumListActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(AlbumListActivity.class, launch).setup().get();
        // Idling runs the work posted during start-up, which is when the dialog appears.
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application not valid", dialog.getTitleView().getText().toString());
        // The check stops the start: no scan runs and the dialog can't be dismissed.
        assertNull(App.getInstance().getScanTask());
        // Back is pressed and its posted work is run; the dialog still shows and the first-launch
        // flag stays false.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("app_first_launch_done", false));
    }
}
