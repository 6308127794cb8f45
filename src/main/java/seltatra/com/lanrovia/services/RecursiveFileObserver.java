/*
 * A FileObserver whose startWatching walks the directory tree under its root and starts one
 * FolderFileObserver per folder. It skips hidden folders and those on the media loader's excluded
 * list. The child observers handle the events. stopWatching stops and drops every child, and
 * calling startWatching again without a stop in between does nothing.
 */
package seltatra.com.lanrovia.services;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;

/**
 *
 * This is a {@link android.os.FileObserver} that will watch its `path` for changes and
 * will create a tree of {@link android.os.FileObserver} with all of the child paths.
 * It will create FileObservers even for a higher depth level than 1 of the given path.
 *
 */
public class RecursiveFileObserver extends FileObserver {
	/**
	 * Null while not watching. startWatching sets it and stopWatching resets it to null, and the
	 * guards in both methods test for that.
	 */
	private List<FolderFileObserver> observers;
	private String rootPath;
	private int mask;

    public static int eventMask = CLOSE_WRITE | MOVED_FROM | MOVE_SELF;

    /**
     * This default mask is the same one FolderFileObserver uses for its own watches.
     */
    public RecursiveFileObserver(String path) {
        this(path, CREATE | DELETE | DELETE_SELF | MODIFY | MOVED_FROM | MOVE_SELF | MOVED_TO);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        rootPath = path;
        this.mask = mask;
    }

    /** Start watching all non-hidden, non-excluded folders below the root path */
    @Override
    public void startWatching() {
        if (observers != null) {
            return;
        }

        // Exclusions are read once per start, so a folder excluded later is still watched until
        // the next start.
        List<String> excludes = App.getInstance().getMediaLoader().getExcludedPaths();

        observers = new ArrayList<>();

        // An explicit stack walks the tree depth-first without recursion; the child pushed last is
        // visited first.
        Stack<String> stack = new Stack<>();

        // Walk the directory tree
        stack.push(rootPath);
        while (!stack.empty()) {
            String parent = stack.pop();
            // The root gets an observer too. A folder whose listFiles returns null, because it is
            // unreadable or not a directory, keeps its observer but adds no children.
            FolderFileObserver folderFileObserver = new FolderFileObserver(parent);
            observers.add(folderFileObserver);
            File dirFile = new File(parent);
            File[] files = dirFile.listFiles();
            if (null == files) continue;
            for (File file : files) {
                // listFiles never returns . or .., so only the exclusion and hidden tests filter
                // anything. contains needs an exact string match, so /sdcard/DCIM/ in the excludes
                // does not skip /sdcard/DCIM.
                if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")
                        && !excludes.contains(file.getPath()) && !file.isHidden()) {
                    // Add child directories recursively
                    stack.push(file.getPath());
                }
            }
        }
        // Observers are started only after the whole walk, so none fires while the tree is still
        // being listed.
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (observers == null) {
            return;
        }
        // Each FolderFileObserver's stopWatching also stops the observers it added for folders
        // created later.
        for (int i = 0; i < observers.size(); ++i) {
            observers.get(i).stopWatching();
        }
        observers.clear();
        observers = null;
    }

    @Override
    public void onEvent(int event, String path) {
        // The raw event is compared without masking, so folder events that carry the IN_ISDIR bit
        // fall through to DEFAULT.
        switch(event) {
            case FileObserver.ACCESS:
                AppLog.info("RecursiveFileObserver", "ACCESS: " + path);
                break;
            case FileObserver.ATTRIB:
                AppLog.info("RecursiveFileObserver", "ATTRIB: " + path);
                break;
            case FileObserver.CLOSE_NOWRITE:
                AppLog.info("RecursiveFileObserver", "CLOSE_NOWRITE: " + path);
                break;
            case FileObserver.CLOSE_WRITE:
                AppLog.info("RecursiveFileObserver", "CLOSE_WRITE: " + path);
                break;
            case FileObserver.CREATE:
                AppLog.info("RecursiveFileObserver", "CREATE: " + path);
                break;
            case FileObserver.DELETE:
                AppLog.info("RecursiveFileObserver", "DELETE: " + path);
                break;
            case FileObserver.DELETE_SELF:
                AppLog.info("RecursiveFileObserver", "DELETE_SELF: " + path);
                break;
            case FileObserver.MODIFY:
                AppLog.info("RecursiveFileObserver", "MODIFY: " + path);
                break;
            case FileObserver.MOVE_SELF:
                AppLog.info("RecursiveFileObserver", "MOVE_SELF: " + path);
                break;
            case FileObserver.MOVED_FROM:
                AppLog.info("RecursiveFileObserver", "MOVED_FROM: " + path);
                break;
            case FileObserver.MOVED_TO:
                AppLog.info("RecursiveFileObserver", "MOVED_TO: " + path);
                break;
            case FileObserver.OPEN:
                AppLog.info("RecursiveFileObserver", "OPEN: " + path);
                break;
            default:
                AppLog.info("RecursiveFileObserver", "DEFAULT(" + event + "): " + path);
                break;
        }
    }
}
