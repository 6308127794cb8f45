/*
 * Robolectric shadow of MediaScannerConnection.scanFile. Each path is added to the current
 * Application's media store and reported to the callback at once, one call per path, in order.
 */
package com.lanrovia;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner for MediaScannerConnection.scanFile: it indexes each path into the
 * test's media store and answers with the file's content URI, or with null (as the scanner does
 * for a file it can't index) while indexes is false (tests set it back). Robolectric's own shadow
 * never answers.
 */
@Implements(MediaScannerConnection.class)
public class DeviceScanner {

    /**
     * Static, so a test that sets it to false leaves it false for later tests until it is set
     * back.
     */
    public static boolean indexes = true;
    private static TestMediaStore store;
    private static Context storeOf;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Paths ending in .mp4 are stored as video/mp4 and all others as image/jpeg; the
            // mimeTypes argument is ignored.
            Uri uri = indexes ? store().add(new File(path), path.endsWith(".mp4") ? "video/mp4" : "image/jpeg", 0, 0, 0, 0, 0) : null;
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** The media store of this test's device, which the scanner fills. */
    public static TestMediaStore store() {
        // A new Application means a new test, so a store is registered once per test and reused
        // within it.
        if (storeOf != RuntimeEnvironment.getApplication()) {
            store = TestMediaStore.register();
            storeOf = RuntimeEnvironment.getApplication();
        }
        return store;
    }
}
