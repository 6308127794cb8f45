/*
 * An Android service that, on each start command, stops the recursive watchers it already holds
 * and builds a fresh set. It creates one watcher for each folder from App's excluded-folders list
 * and one rooted at the external storage directory. Each recursive watcher walks its tree and
 * starts per-folder watchers, and those add, change or remove media in the library. The watchers
 * are kept in this service's list and are stopped again when the service is destroyed.
 */
package seltatra.com.lanrovia.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;

public class FolderObserverService extends Service {

    private List<FolderFileObserver> fileObservers;
    private final String logTag = "FolderObserverService";
    /**
     * Recursive watchers from the last onStartCommand. The list is created on the first start and
     * kept across later starts, so a repeat start replaces the watchers instead of adding to them.
     */
    private List<RecursiveFileObserver> recursiveObservers;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(logTag, "onStartCommand");

        if (fileObservers != null && fileObservers.size() > 0) {
            // stop currently observing folders
            for (FolderFileObserver folderFileObserver : fileObservers) {
                folderFileObserver.finalizeObserver();
            }
            fileObservers.clear();
        }

        // The old watchers must be stopped first. Otherwise a repeated start would leave them
        // running beside the new ones, and each file change would be reported to both.
        if (recursiveObservers != null && recursiveObservers.size() > 0) {
            for (RecursiveFileObserver recursiveFileObserver : recursiveObservers) {
                recursiveFileObserver.stopWatching();
            }
            recursiveObservers.clear();
        }

        if (recursiveObservers == null) {
            recursiveObservers = new ArrayList<>();
        }

        // Each folder from getExcludedFolders gets its own recursive watcher, as does the storage
        // root. startWatching on each one builds that watcher's own subtree of per-folder
        // observers.
        for (String path : App.getInstance().getExcludedFolders()) {
            RecursiveFileObserver fileObserver = new RecursiveFileObserver(path);
            recursiveObservers.add(fileObserver);
            fileObserver.startWatching();
        }

        String path = Environment.getExternalStorageDirectory().getPath();
        RecursiveFileObserver fileObserver = new RecursiveFileObserver(path);
        recursiveObservers.add(fileObserver);
        fileObserver.startWatching();

        // Returns the base Service result, so the service keeps the platform's default restart
        // behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(logTag, "onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(logTag, "onDestroy");
        // The watches end with the service.
        if (recursiveObservers != null) {
            for (RecursiveFileObserver recursiveFileObserver : recursiveObservers) {
                recursiveFileObserver.stopWatching();
            }
            recursiveObservers.clear();
        }

    }
}
