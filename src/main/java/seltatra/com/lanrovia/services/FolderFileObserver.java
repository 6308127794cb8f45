package seltatra.com.lanrovia.services;

import android.os.FileObserver;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaFileKt;
import com.lanrovia.utils.MediaScanner;

/**
 * Watches one directory and its later new folders; event names are appended to rootPath to form
 * full paths.
 */
public class FolderFileObserver extends FileObserver {
    private static final String logTag = "b";
    private Set<String> pendingPaths = new HashSet<>();
    private final Handler handler = new Handler();
    private String rootPath;
    private final List<FolderFileObserver> subfolderObservers = new ArrayList<>();

    public FolderFileObserver(String path) {
        super(path, CREATE | DELETE | DELETE_SELF | MODIFY | MOVED_FROM | MOVE_SELF | MOVED_TO);
        AppLog.debug(logTag, "set to observe:%s", path);

        rootPath = path;
        // A trailing separator lets rootPath + path form a full path, e.g. "/a/b" and "x.jpg" give
        // "/a/b/x.jpg".
        if (!rootPath.endsWith(File.separator))
            rootPath += File.separator;
    }

    // ======================================================================

    @Override
    public synchronized void onEvent(int event, final String path) {

        if (TextUtils.isEmpty(path)) {
            return; // not valid event
        }

        // here we want to ignore google content files
        if (path.contains("com.google") || path.contains("crdownload"))
            return;

        // All events are dropped while the app reports that it needs a refresh.
        if (App.getInstance().isNeedsRefresh()) {
            return;
        }

        // Events on a folder carry the IN_ISDIR bit (0x40000000); masking it lets a new folder
        // reach the CREATE case too.
        switch (event & ALL_EVENTS) {
            // Falls through to CREATE, so a file moved in is handled like a new one.
            case MOVED_TO: // Fired when a file or subdirectory is moved to the watched directory
                AppLog.debug(logTag, "MOVED_TO:root: %s path:%s", rootPath, path);
            case FileObserver.CREATE:
                AppLog.debug(logTag, "CREATE: root: %s path:%s", rootPath, path);
                // check if it's a media file or a new folder
                final String fullPath = rootPath + path;
                final boolean isFolder = new File(fullPath).isDirectory();
                // A media or folder path is scheduled once per 5 second wait; repeat events for it
                // are dropped until the delayed add runs and removes it from pendingPaths.
                if ((isFolder || MediaFileKt.isMediaFile(rootPath + path)) && !pendingPaths.contains(fullPath)) {
                    pendingPaths.add(fullPath);
                    // add the file, or the folder's media as a new album, to the library after a
                    // delay of 5 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFolder) {
                                // The new folder is watched from now on, like those found at start.
                                FolderFileObserver observer = new FolderFileObserver(fullPath);
                                subfolderObservers.add(observer);
                                observer.startWatching();
                                MediaScanner.scanFileOrDirectory(new File(fullPath), null, null, false);
                            } else {
                                MediaScanner.addPhotoToLibrary(rootPath + path, null);
                            }
                            // onEvent changes the set under this lock on the observer's thread.
                            synchronized (FolderFileObserver.this) {
                                pendingPaths.remove(fullPath);
                            }
                        }
                    }, 5000);
                }
                break;
            case FileObserver.MODIFY:
                AppLog.debug(logTag, "MODIFY:root:%s path:%s", rootPath, path);
                // ToDo: handle modify
                break;
            // Falls through to DELETE, so a file moved out is removed from the library like a
            // deleted one.
            case MOVED_FROM: // A file or subdirectory was moved from the monitored directory.
                AppLog.debug(logTag, "MOVED_FROM:root:%s path:%s", rootPath, path);
            case FileObserver.DELETE: // File / Folder deleted
                AppLog.debug(logTag, "DELETE:root:%s path:%s", rootPath, path);
                // Only path and display name are set on this Photo before it is passed to
                // deletePhoto, which matches on the path.
                Photo photo = new Photo();
                photo.setPath(rootPath + path);
                photo.setDisplayName(path);
                App.getInstance().getMediaLoader().deletePhoto(photo);
                break;
            case FileObserver.DELETE_SELF:
                AppLog.debug(logTag, "DELETE_SELF:root:%s path:%s", rootPath, path);
                break;
            case MOVE_SELF:
                // Falls through to default, so MOVE_SELF is logged twice.
                AppLog.debug(logTag, "MOVE_SELF:root:%s path:%s", rootPath, path);
            default:
                AppLog.debug(logTag, "Unknown tag root: %s path:%s", rootPath, path);
                break;
        }
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        for (FolderFileObserver observer : subfolderObservers) {
            observer.stopWatching();
        }
    }

    void finalizeObserver() {
        super.finalize();
    }
}
