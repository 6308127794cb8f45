/*
 * Answers content queries under MediaStore.AUTHORITY from rows that the test records. register
 * installs the provider, and add stores one row per file and returns that file's content URI. Rows
 * live in two lists: add picks one by MIME prefix, while query and getType pick one by whether the
 * URI has a "video" path segment. query returns only the projected columns, narrowed to the ids
 * passed as selection arguments. insert, delete and update change nothing.
 */
package com.lanrovia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media store: a plain provider under MediaStore's authority that serves, for the
 * columns asked, a row for each file the test says Android's media scanner has indexed.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Rows stay in insertion order, which is the order query returns them in.
     */
    private final List<ContentValues> images = new ArrayList<>();
    private final List<ContentValues> videos = new ArrayList<>();
    /** As when storage is not mounted: queries give no cursor. */
    public boolean unavailable;
    /** The content URI each file was last indexed under, by path. */
    public final Map<String, Uri> uris = new HashMap<>();

    /**
     * Robolectric creates the provider and binds it to the authority, so resolver calls against
     * MediaStore URIs reach this instance.
     */
    public static TestMediaStore register() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Indexes the file (folder = bucket) and returns its content URI, as the media scanner does. */
    public Uri add(File file, String mime, int width, int height, long dateTaken, double lat, double lon) {
        boolean video = mime.startsWith("video/");
        // Ids are shared by both lists and start at 1: the third file added gets id 3, whether it
        // is an image or a video. Rows are never removed, so ids never repeat.
        long id = images.size() + videos.size() + 1;
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // The bucket is the parent folder's name, so DCIM/Trip/a.jpg falls in bucket Trip.
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        // The size is read from disk when the file is added; File.length gives 0 if the file does
        // not exist.
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Videos get a fixed duration of 3000 ms and images get 0.
        row.put(MediaStore.MediaColumns.DURATION, video ? 3000 : 0);
        // Position is stored under the literal column names "latitude" and "longitude".
        row.put("latitude", lat);
        row.put("longitude", lon);
        (video ? videos : images).add(row);
        // Adding the same path again points its URI at the new id, while the earlier row stays in
        // its list.
        uris.put(file.getPath(), ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return uris.get(file.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers get null here, not an empty cursor, and must handle both.
        if (unavailable) {
            return null;
        }
        // Columns follow the projection exactly; a column the row lacks comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A URI with a "video" segment, such as the video EXTERNAL_CONTENT_URI, reads videos; any
        // other URI reads images. Each row's id is compared as a string with the selection
        // arguments, so {"2","5"} returns rows 2 and 5 and null arguments return every row. The
        // selection text and sortOrder are never read.
        for (ContentValues row : uri.getPathSegments().contains("video") ? videos : images) {
            // The only selection asked of it is "_id=? OR _id=? ...".
            if (selectionArgs != null && !Arrays.asList(selectionArgs).contains(row.getAsString(MediaStore.MediaColumns._ID))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // ContentValues.get returns the stored Long, Integer, Double or String, and
                // MatrixCursor keeps it as it is.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because rows come only from add.
        return true;
    }

    /** The MIME type of the indexed file with this URI. */
    @Override
    public String getType(Uri uri) {
        // Compares the last path segment with the row id, so .../images/media/3 gives the MIME
        // type of image row 3. An unknown id, or an id that belongs to the other list, gives null.
        for (ContentValues row : uri.getPathSegments().contains("video") ? videos : images) {
            if (row.getAsString(MediaStore.MediaColumns._ID).equals(uri.getLastPathSegment())) {
                return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
