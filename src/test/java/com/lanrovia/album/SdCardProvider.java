package com.lanrovia.album;

import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.lanrovia.fullimage.NewTagActivityTest;

import org.robolectric.Robolectric;

import java.io.File;

/** The removable storage's document tree of NewTagActivityTest, which also deletes a document. */
public class SdCardProvider extends NewTagActivityTest.Tree {

    /** Serves the card with this root; returns the tree URI the system's picker hands back. */
    static Uri mount(File root) {
        Robolectric.setupContentProvider(SdCardProvider.class, "test.tree");
        return DocumentsContract.buildTreeDocumentUri("test.tree", root.getPath());
    }

    /** DocumentFile.delete asks through DocumentsContract.deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            new File(DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
        }
        return null;
    }
}
