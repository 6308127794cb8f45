/*
 * An AsyncTask that runs a given Runnable on a background thread and then a second Runnable on the
 * main thread. Below API 23 the task always runs. From API 23 on it runs only when write-storage
 * permission is granted. Either Runnable may be null.
 */
package seltatra.com.lanrovia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;

public class RunnableTask extends AsyncTask<String, Integer, String> {
    private Runnable task;
    private Runnable onDone;

    public RunnableTask(Runnable task, Runnable onDone ) {
        this.task = task;
        this.onDone = onDone;
    }

    @Override
    protected String doInBackground(String... params) {
        return runTask(params);
    }

    protected String runTask(String... params) {
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = App.getInstance().getApplicationContext();
            // Without permission the task is skipped, but onDone still runs in onPostExecute.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppLog.debug("wtf", "no permission");
                return null;
            }
        }
        try {
            if (task != null) {
                task.run();
            }
        }
        catch (NullPointerException err) {
            AppLog.errorWithCause("RunnableAsync", err, "NPE");
        }
        return null;
    }

    protected void onTaskComplete(String result) {
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onTaskComplete(result);
    }
}
