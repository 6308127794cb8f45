/*
 * An AsyncTask that runs a full-device media scan in the background while a scan notification is
 * shown. When the scan ends it clears the app's stored scan task, removes the notification and
 * marks the initial sync as done in shared preferences. Back on the main thread it clears the
 * scanning flag and posts a refresh request on the EventBus. The static runMediaScan can also be
 * called on its own; it checks storage permission first and returns without scanning if the
 * permission is missing.
 */
package seltatra.com.lanrovia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.App;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaScanner;

public class MediaScanTask extends AsyncTask<String, Integer, String> {

    /**
     * Volatile because it is set on the worker thread and read through isScanning from other
     * threads.
     */
    private volatile boolean scanning;

    private int notificationColor;

    public boolean isScanning() {
        return scanning;
    }

    public MediaScanTask(int notificationColor) {
        this.notificationColor = notificationColor;
    }

    /**
     * Logs the elapsed time in whole seconds, so 2500 ms logs 2. When broadcastEvent is true, it
     * posts a refresh request after scanWholeDevice returns.
     */
    public static void runMediaScan(boolean broadcastEvent) {

        long timer = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = App.getInstance();
            // Below API 23 this permission is granted at install, so the check is skipped there.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppLog.error("MediaScanAsync", "no permission");
                return;
            }
        }

        MediaScanner.scanWholeDevice(null, broadcastEvent);

        timer = System.currentTimeMillis() - timer;
        AppLog.debug("MediaScanAsync", "mediascan done in %s seconds", (timer / 1000));

        if (broadcastEvent) {
            EventBus.getDefault().post(new AppEvent.RefreshRequested());
        }
    }


    @Override
    protected String doInBackground(String... params) {
        return scanInBackground(params);
    }

    protected void onScanComplete(String result) {
        scanning = false;
        // A list opened while the scan's own refresh was being posted still showed the scan as
        // running and waits for this one.
        EventBus.getDefault().post(new AppEvent.RefreshRequested());
        AppLog.debug("MediaScanAsync", "done with async");
    }

    protected String scanInBackground(String... params) {
        scanning = true;
        MediaScanner.showScanNotification(notificationColor);

        // Passing true makes runMediaScan post one refresh here. onScanComplete posts a second one
        // after scanning is cleared.
        runMediaScan(true);

        App app = App.getInstance();
        app.setScanTask(null);

        MediaScanner.cancelScanNotification();

        // The flag is cleared even when runMediaScan returned early for lack of permission.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(App.getInstance().getString(
                R.string.pref_initialsync_pending), false).apply();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        onScanComplete(result);
    }
}
