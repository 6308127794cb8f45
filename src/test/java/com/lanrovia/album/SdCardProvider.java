package com.lanrovia.album;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The system's document provider for a removable SD card, as far as DocumentFile asks it (query a
 * document, list children, delete): document ids are paths below the folder holding the card.
 */
public class SdCardProvider extends ContentProvider {
    static final String AUTHORITY = "com.lanrovia.test.sdcard";
    private static File base;

    /** Serves the card whose root is this folder; returns the tree URI the picker hands back. */
    static Uri mount(File root) {
        base = root.getParentFile();
        Robolectric.buildContentProvider(SdCardProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, root.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] ids = uri.getPath().endsWith("/children") ? new File(base, id).list() : new String[]{null};
        for (String child : ids) {
            File file = new File(base, child == null ? id : id + "/" + child);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child == null ? id : id + "/" + child)
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg");
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            new File(base, DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
