package com.lanrovia.fullimage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media scanner for MediaScannerConnection.scanFile: it answers each path with a
 * MediaStore content URI, or with null (as the scanner does for a file it can't index) while
 * indexes is false (tests set it back). Robolectric's own shadow never answers. The MediaStore provider answers
 * the type of those URIs, as the device's does.
 */
@Implements(MediaScannerConnection.class)
public class DeviceScanner {

    static boolean indexes = true;
    private static long nextId = 1;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        Robolectric.setupContentProvider(MediaStoreTypes.class, MediaStore.AUTHORITY);
        for (String path : paths) {
            if (callback != null) {
                callback.onScanCompleted(path, indexes
                        ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextId++) : null);
            }
        }
    }

    public static class MediaStoreTypes extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
